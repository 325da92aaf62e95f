/*
 * Drives the options menu, help, map choice and exit, then checks what a new start restores from
 * the saved config record. Tests run on the shared canvas from MapJobsTest.startMidlet and reset
 * the settings they change (grid, tiled bars, place type 18, map index) at their end or in finally
 * blocks. configDefaultsFallbacksAndRecentredCursor writes the "config" record store directly and
 * builds fresh MapCanvas objects to check what the constructor reads from it: defaults, fallbacks
 * and kept values.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Options, help, exit and restore; and the config record under them.
 */
public class OptionJobsTest {
    static MapCanvas c;

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Uses MapJobsTest's startup so both classes share one emulator on map 0, whichever class
        // runs first.
        MapJobsTest.startMidlet();
        c = MapHarness.c();
    }

    // both route pins set on Lê Lợi, and the cursor on it
    static void pinsOnARoad() {
        MapHarness.home(100, 650, 10, 100, 90);
        MapHarness.holdUntil(MapHarness.DOWN, () -> c.cursor.y >= 100);
        MapHarness.press(55, 57);
        assertEquals("L\u00ea L\u1ee3i", c.statusLabel.text);
    }

    /**
     * Draws a 32 by 32 bar and reads pixel (5, 5), whose colour depends on
     * BarPainter.useTiledImages.
     */
    static int barPixel() {
        Image image = Image.createImage(32, 32);
        BarPainter.drawBar(0, 0, 32, 32, 1, image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 5, 5, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void eachOptionChangesWhatIsDrawnAndItsRow() {
        // The grid is turned on so its grey pixels can be counted before the toggle hides them.
        c.world.showGrid = true;
        c.world.poi.visibleTypes[18] = 0;
        MapHarness.home(430, 470, 10, 88, 110);
        MapHarness.menu(3);
        // Row labels are copied before the toggles so each changed row can be checked afterwards.
        String[] rows = c.pickList.items.clone();
        boolean tiled = BarPainter.useTiledImages, coordinates = c.posLabel.visible;
        int method = c.world.graph.routeMethod, version = c.world.graph.routeVersion;
        assertTrue(MapHarness.count(MapHarness.render(), 0xaaaaaa) > 100);
        // Each DOWN then FIRE moves to the next option row and toggles it: tiled bars,
        // coordinates, grid with scale, route method, then place types.
        MapHarness.press(MapHarness.DOWN, MapHarness.FIRE);
        assertEquals(!tiled, BarPainter.useTiledImages);
        assertEquals(BarPainter.useTiledImages ? 0x283040 : 0x3f3f3f, barPixel());
        MapHarness.press(MapHarness.DOWN, MapHarness.FIRE);
        assertEquals(!coordinates, c.posLabel.visible);
        MapHarness.press(MapHarness.DOWN, MapHarness.FIRE);
        assertFalse(c.world.showGrid || c.scaleLabel.visible);
        assertEquals(0, MapHarness.count(MapHarness.render(), 0xaaaaaa));
        MapHarness.press(MapHarness.DOWN, MapHarness.FIRE);
        // The method cycles 0, 1, 2; changing it drops routeCache and raises routeVersion, which
        // is part of findRoute's cache key, so no kept route matches.
        assertEquals((method + 1) % 3, c.world.graph.routeMethod);
        assertNull(c.world.graph.routeCache);
        assertEquals(version + 1, c.world.graph.routeVersion);
        for (int i = 0; i < 4; i++) assertFalse(rows[i].equals(c.pickList.items[i]));
        // For example, method 2 wraps to 0 and the row then ends in "1".
        assertTrue(c.pickList.items[3].endsWith("" + ((method + 1) % 3 + 1)));
        // the check list of place types shown
        MapHarness.press(MapHarness.DOWN, MapHarness.FIRE);
        assertEquals(27, c.pickList.itemCount);
        // Nineteen DOWN presses reach the row that toggles place type 18, as the next assertion
        // checks.
        for (int i = 0; i < 19; i++) MapHarness.press(MapHarness.DOWN);
        MapHarness.press(MapHarness.FIRE);
        assertEquals(1, c.world.poi.visibleTypes[18]);
        int[] icon = new int[1];
        // Reads the first pixel of icon 18 in the iconSmall strip, at column 18 * 11, so its
        // colour can be counted on the map.
        c.world.poi.iconSmall.getRGB(icon, 0, 1, 18 * 11, 0, 1, 1);
        assertTrue("hotel icons", MapHarness.count(MapHarness.render(), icon[0] & 0xffffff) >= 121);
        c.world.poi.visibleTypes[18] = 0;
        BarPainter.useTiledImages = tiled;
        c.world.showGrid = true;
    }

    @Test
    public void choosingAMapLoadsThatCityWithoutTheOldSelection() {
        pinsOnARoad();
        // Loading map 1 must drop the old pick and both pins.
        MapHarness.chooseMap(1);
        try {
            assertEquals(1, c.world.mapIndex);
            assertEquals("Tr\u00e0ng Ti\u1ec1n", c.world.graph.streetNames[7]);
            assertEquals(10, c.world.poi.count);
            assertEquals(10, c.world.zoom);
            assertFalse(c.statusLabel.text.startsWith("L\u00ea"));
            MapHarness.press(53);
            assertFalse("no route from the old pins", c.backButton.active);
        } finally {
            // A press of 5 clears any route before map 0 is loaded back.
            MapHarness.press(53);
            MapHarness.chooseMap(0);
        }
        assertEquals("L\u00ea L\u1ee3i", c.world.graph.streetNames[4]);
    }

    @Test
    public void helpShowsTheChosenTopicAndScrollsIt() {
        MapHarness.home(300, 300, 10, 88, 110);
        MapHarness.menu(4);
        // The help menu lists four topics, and DOWN and UP then scroll the chosen topic one line
        // per press.
        assertEquals(4, c.pickList.itemCount);
        MapHarness.press(MapHarness.DOWN, MapHarness.DOWN, MapHarness.FIRE);
        assertTrue(c.textView.visible);
        assertEquals("T\u00ecm ki\u1ebfm v\u00e0 nh\u1eadp ch\u1eef", c.textView.title);
        MapHarness.press(MapHarness.DOWN, MapHarness.DOWN);
        assertEquals(2, c.textView.scroll);
        MapHarness.press(MapHarness.UP);
        assertEquals(1, c.textView.scroll);
        // The left soft key closes help and the soft key reads Menu again.
        MapHarness.soft(MapHarness.LEFT_SOFT);
        assertFalse(c.textView.visible);
        assertEquals("Menu", c.menuButton.label);
    }

    @Test
    public void exitSavesWhatANewStartRestores() throws Exception {
        // Settings are left away from their defaults so that the restart proves they came from the
        // saved record.
        pinsOnARoad();
        c.world.showGrid = false;
        c.world.graph.routeMethod = 2;
        c.world.poi.visibleTypes[18] = 1;
        MapHarness.home(960, 1040, 11, 100, 80);
        MapHarness.holdUntil(MapHarness.DOWN, () -> c.cursor.y >= 100);
        assertEquals("Kh\u00e1ch s\u1ea1n Rex", c.statusLabel.text);
        MapCanvas old = c;
        int cursorY = c.cursor.y;
        // Row 5 of the main menu exits, which saves the config.
        MapHarness.menu(5);
        // the frame the game loop paints after the exit, with a place selected and the pins set
        old.world.paint(Image.createImage(old.screenWidth, old.screenHeight).getGraphics());
        // The new canvas must take the map, zoom, view, cursor, grid, route method and place types
        // from the saved record.
        c = MapHarness.restart();
        assertNotSame(old, c);
        assertEquals(0, c.world.mapIndex);
        assertEquals(11, c.world.zoom);
        assertEquals(960, c.world.viewX);
        assertEquals(1040, c.world.viewY);
        assertEquals(100, c.cursor.x);
        assertEquals(cursorY, c.cursor.y);
        assertFalse(c.world.showGrid);
        assertEquals(2, c.world.graph.routeMethod);
        assertEquals(1, c.world.poi.visibleTypes[18]);
        // These shared settings are set back for the other tests.
        c.world.poi.visibleTypes[18] = 0;
        c.world.showGrid = true;
    }

    // the config record as saveConfig writes it, with method and cursor as given
    static void storeConfig(int method, int cursorX) throws Exception {
        // Every byte is zero except three: byte 5 is set to 9, which the tests read back as zoom
        // 9; byte 7 holds the cursor x and byte 13 the route method.
        byte[] record = new byte[41];
        record[5] = 9;
        record[7] = (byte) cursorX;
        record[13] = (byte) method;
        RecordStore store = RecordStore.openRecordStore("config", true);
        // The first record added gets id 1, so later calls overwrite that record.
        if (store.getNumRecords() == 0) store.addRecord(record, 0, 41);
        else store.setRecord(1, record, 0, 41);
        store.closeRecordStore();
    }

    @Test
    public void configDefaultsFallbacksAndRecentredCursor() throws Exception {
        boolean tiled = BarPainter.useTiledImages;
        try {
            // Deletion fails when no store exists, which is ignored; either way the constructor
            // finds no record and must use defaults.
            RecordStore.deleteRecordStore("config");
        } catch (Exception e) {
        }
        MapCanvas fresh = new MapCanvas(MapHarness.midlet);
        assertEquals(10, fresh.world.zoom);
        assertTrue(fresh.world.showCoordinates && fresh.world.showGrid);
        assertEquals(0, fresh.world.graph.routeMethod);
        assertEquals(0, fresh.world.poi.visibleTypes[18]);
        assertEquals(c.screenWidth / 2, fresh.cursor.x);
        assertEquals(c.screenHeight / 2, fresh.cursor.y);
        // Method 3 is out of range and falls back to 0, a cursor x of 0 is recentred, and the zero
        // grid byte turns the grid off.
        storeConfig(3, 0);
        fresh = new MapCanvas(MapHarness.midlet);
        assertEquals(9, fresh.world.zoom);
        assertEquals(0, fresh.world.graph.routeMethod);
        assertFalse(fresh.world.showGrid);
        assertEquals(c.screenWidth / 2, fresh.cursor.x);
        // A valid method 2 is kept; with x = 5 the cursor keeps both x and its zero y.
        storeConfig(2, 5);
        fresh = new MapCanvas(MapHarness.midlet);
        assertEquals(2, fresh.world.graph.routeMethod);
        assertEquals(5, fresh.cursor.x);
        assertEquals(0, fresh.cursor.y);
        // Puts back the flag that reading these records may have changed.
        BarPainter.useTiledImages = tiled;
    }
}
