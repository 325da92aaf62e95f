/*
 * Checks the running map screen from key presses through to canvas state, labels and rendered
 * pixels. Most tests first call MapHarness.home to fix the view, zoom and cursor, then press or
 * hold keys and compare what changed. All tests share one MapCanvas, started once in startMidlet,
 * so a test that changes shared settings such as visible place type 18 or the route method resets
 * them itself. Pixel checks paint MapView into an off-screen image through MapHarness.render and
 * count exact colours, using lower bounds rather than exact counts.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Start, cursor, pan, zoom, the status under the cursor and routes, driven by keys through the
 * MapCanvas that AppMidlet starts, on tpHCM.map.
 */
public class MapJobsTest {
    /**
     * The canvas shared by every test; OptionJobsTest reuses the same instance.
     */
    static MapCanvas c;

    @BeforeClass
    public static void startMidlet() throws Exception {
        c = MapHarness.start();
        // The expected street names, places and coordinates belong to map 0, so another map left
        // chosen is swapped back first.
        if (c.world.mapIndex != 0) MapHarness.chooseMap(0);
    }

    static String scaleFor(int zoom) {
        // The index is zoom - 7, so zoom 10 gives "G = 500m" and zoom 11 gives "G = 200m"; a zoom
        // outside 7..12 throws.
        return new String[] {"G = 2Km", "G = 1Km", "G = 1Km", "G = 500m", "G = 200m", "G = 100m"}[zoom - 7];
    }

    static String worldPos() {
        MapView w = c.world;
        // The cursor's world position as "x,y", the text posLabel is expected to show.
        return w.toWorldX(c.cursor.x) + "," + w.toWorldY(c.cursor.y);
    }

    static int redPixels() {
        int n = 0;
        for (int p : MapHarness.render()) {
            // Counts pixels with zero green and blue and red at least 128, the pure-red family
            // that Graph.drawSelection paints a picked street in.
            if ((p & 0xffff) == 0 && (p >> 16 & 0xff) >= 128) n++;
        }
        return n;
    }

    @Test
    public void startShowsTheMapWithItsLabelsAndCursor() {
        assertTrue(c.world.mapLoaded);
        assertEquals(scaleFor(c.world.zoom), c.scaleLabel.text);
        assertEquals("Menu", c.menuButton.label);
        assertTrue(c.menuButton.active && c.cursor.visible);
        MapHarness.home(430, 470, 10, 88, 100);
        // Holding DOWN makes the game loop move the cursor and refresh posLabel before the
        // comparison.
        MapHarness.holdUntil(MapHarness.DOWN, () -> c.cursor.y > 100);
        assertEquals(worldPos(), c.posLabel.text);
        int[] map = MapHarness.render();
        assertTrue("mesh", MapHarness.count(map, 0xfec6ad) > 1000);
        assertTrue("park", MapHarness.count(map, 0xbcd59d) > 100);
        assertTrue("lane", MapHarness.count(map, 0xe8e8e8) > 100);
        assertTrue("district label", MapHarness.count(map, 0x5353e8) > 10);
    }

    @Test
    public void arrowsMoveTheCursorAndPanAtTheEdge() {
        MapHarness.home(300, 300, 10, 88, 110);
        // Starting at x = 88, the cursor itself moves while the view stays put.
        MapHarness.holdUntil(MapHarness.RIGHT, () -> c.cursor.x > 88);
        assertTrue(c.cursor.x > 88);
        assertEquals(worldPos(), c.posLabel.text);
        // Starting near the right edge, the cursor stops at screenWidth - 10 and further presses
        // pan the view instead.
        MapHarness.home(300, 300, 10, 150, 110);
        MapHarness.holdUntil(MapHarness.RIGHT, () -> c.world.viewX > 300);
        assertEquals(c.screenWidth - 10, c.cursor.x);
        assertTrue(c.world.viewX > 300);
        assertEquals(worldPos(), c.posLabel.text);
    }

    @Test
    public void digitsPanTheViewUpToTheMapEdges() {
        MapHarness.home(300, 300, 10, 88, 110);
        // Key 6 pans in steps of 20 pixels, so viewX - 300 is a multiple of 20.
        MapHarness.press(54);
        assertEquals(0, (c.world.viewX - 300) % 20);
        assertTrue(c.world.viewX > 300);
        // The view may run 10 pixels past each map edge: from -10 up to the map size minus the
        // screen size plus 10.
        int maxX = c.world.mapWidth - c.screenWidth + 10, maxY = c.world.mapHeight - c.screenHeight + 10;
        MapHarness.holdUntil(54, () -> c.world.viewX >= maxX);
        assertEquals(maxX, c.world.viewX);
        MapHarness.holdUntil(50, () -> c.world.viewY <= -10);
        assertEquals(-10, c.world.viewY);
        MapHarness.holdUntil(52, () -> c.world.viewX <= -10);
        MapHarness.holdUntil(56, () -> c.world.viewY >= maxY);
        assertEquals(-10, c.world.viewX);
        assertEquals(maxY, c.world.viewY);
    }

    @Test
    public void oneAndThreeZoomAboutTheCursorBetweenSevenAndTwelve() {
        MapHarness.home(400, 400, 10, 88, 110);
        // The world point under the cursor before zooming, which zoom must keep within 2 world
        // units.
        int wx = c.world.toWorldX(88), wy = c.world.toWorldY(110);
        MapHarness.press(49);
        assertEquals(11, c.world.zoom);
        assertEquals("G = 200m", c.scaleLabel.text);
        assertTrue(Math.abs(c.world.toWorldX(c.cursor.x) - wx) <= 2 && Math.abs(c.world.toWorldY(c.cursor.y) - wy) <= 2);
        // From 11 the first press reaches 12 and the second changes nothing, since 12 is the top.
        MapHarness.press(49, 49);
        assertEquals(12, c.world.zoom);
        // Five presses take 12 down to 7 and the sixth is held at the bottom.
        MapHarness.press(51, 51, 51, 51, 51, 51);
        assertEquals(7, c.world.zoom);
        assertEquals("G = 2Km", c.scaleLabel.text);
    }

    @Test
    public void theStatusNamesTheRoadOrShownPlaceUnderTheCursor() {
        MapHarness.home(100, 650, 10, 100, 80);
        // Above the road nothing is picked, so no red highlight is drawn.
        assertEquals(0, redPixels());
        MapHarness.holdUntil(MapHarness.DOWN, () -> c.cursor.y >= 100);
        assertEquals("L\u00ea L\u1ee3i", c.statusLabel.text);
        assertTrue("highlight", redPixels() > 50);
        // With place type 18 shown, the place under the cursor is named instead of the road
        // beneath it.
        c.world.poi.visibleTypes[18] = 1;
        MapHarness.home(430, 470, 10, 100, 80);
        MapHarness.holdUntil(MapHarness.DOWN, () -> c.cursor.y >= 100);
        assertEquals("Kh\u00e1ch s\u1ea1n Rex", c.statusLabel.text);
        // at zoom 8 places are not drawn, so the hotel picked above no longer hides the roads
        MapHarness.press(51, 51);
        MapHarness.holdUntil(MapHarness.UP, () -> c.world.toWorldY(c.cursor.y) <= 370);
        assertEquals("H\u00e0m Nghi", c.statusLabel.text);
        c.world.poi.visibleTypes[18] = 0;
    }

    @Test
    public void sevenNineAndFiveFindARouteAndShowItsDetails() {
        // Method 0 and an empty cache make findRoute search afresh by plain distance instead of
        // returning a kept route.
        c.world.graph.routeMethod = 0;
        c.world.graph.routeCache = null;
        MapHarness.home(100, 650, 10, 100, 90);
        MapHarness.holdUntil(MapHarness.DOWN, () -> c.cursor.y >= 100);
        // Key 7 sets the start pin on Lê Lợi; further on, 9 sets the end pin on Pasteur and 5 runs
        // the search.
        MapHarness.press(55);
        MapHarness.home(660, 100, 10, 90, 90);
        MapHarness.holdUntil(MapHarness.DOWN, () -> c.cursor.y >= 100);
        assertEquals("Pasteur", c.statusLabel.text);
        MapHarness.press(57, 53);
        assertTrue(c.backButton.active);
        assertEquals("Chi ti\u1ebft", c.backButton.label);
        String[] lines = c.world.graph.route.split("\n");
        assertEquals("L\u00ea L\u1ee3i: 166 m", lines[0]);
        assertEquals("H\u1ebbm s\u1ed1 15", lines[1].substring(0, 9));
        assertEquals("Pasteur: 166 m", lines[3]);
        assertTrue(lines[4].startsWith("T\u1ed5ng c\u1ed9ng: "));
        // The right soft key opens the details view and a second press closes it.
        MapHarness.soft(MapHarness.RIGHT_SOFT);
        assertTrue(c.textView.visible);
        assertEquals("Chi ti\u1ebft t\u00ecm \u0111\u01b0\u1eddng", c.textView.title);
        MapHarness.soft(MapHarness.RIGHT_SOFT);
        assertFalse(c.textView.visible);
        // Pressing 5 again drops the route and gives the soft key back to Menu.
        MapHarness.press(53);
        assertFalse(c.backButton.active);
        assertTrue(c.menuButton.active);
    }
}
