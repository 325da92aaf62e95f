/*
 * Drives the street search, the place-type lists, saving the cursor position and managing saved
 * places through simulated keys and menu picks on the shared canvas. Before each test,
 * noSavedPlaces resets the place type, homes the view and removes every saved place, so place
 * counts start at zero. Assertions read the result lists, the status label and the cursor
 * converted back to world coordinates. Some also count pixels of a rendered icon colour, sampled
 * from iconSmall at a column tied to the type's index.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Find a street, find a place, save a position and manage saved places.
 */
public class SearchJobsTest {
    static MapCanvas c;
    /**
     * This is the same registry the canvas uses, so places added here appear in its lists.
     */
    static PlaceRegistry poi;

    @BeforeClass
    public static void startMidlet() throws Exception {
        MapJobsTest.startMidlet();
        c = MapHarness.c();
        poi = c.world.poi;
    }

    @Before
    public void noSavedPlaces() {
        // selectedType is reset to -1, so a place type chosen in another test does not carry over.
        poi.selectedType = -1;
        MapHarness.home(300, 300, 10, 88, 110);
        while (poi.userCount > 0) poi.removeUserPlace(0);
    }

    /**
     * Opens menu entry 1 and presses UP then FIRE; UP from the top of a list wraps to its last
     * entry (see SearchRulesTest), which here leads to the saved places.
     */
    static void savedPlacesList() {
        MapHarness.menu(1);
        MapHarness.press(MapHarness.UP, MapHarness.FIRE);
    }

    @Test
    public void typingSelectsTheFirstMatchingStreetAndFireCentresOnIt() {
        MapHarness.menu(0);
        // The street list starts unfiltered with nine names.
        assertEquals(9, c.resultList.itemCount);
        assertEquals("H\u00e0m Nghi", c.resultList.items[0]);
        // Typing moves the selection to the first match and leaves the list unfiltered, so the
        // DOWN below goes on to the next street.
        MapHarness.type("loi");
        assertEquals("L\u00ea L\u1ee3i", c.resultList.items[c.resultList.selected]);
        MapHarness.press(MapHarness.DOWN, MapHarness.FIRE);
        assertEquals("L\u00fd T\u1ef1 Tr\u1ecdng", c.statusLabel.text);
        // Lý Tự Trọng runs along world y 150; its middle edge is from x 450 to 750
        assertEquals(150, c.world.toWorldY(c.cursor.y));
        // The middle of that edge is (450 + 750) / 2 = 600, checked within 10.
        assertEquals(600, c.world.toWorldX(c.cursor.x), 10);
        // Once a result is chosen, the menu button is active and the cursor can move again.
        assertTrue(c.menuButton.active && c.cursor.movable);
    }

    @Test
    public void aPlaceTypeListsItsPlacesAndFireGoesToOne() {
        MapHarness.menu(1);
        assertEquals(25, c.pickList.itemCount);
        // Eighteen DOWN presses select type index 18, the same index used for the icon column 18 *
        // 11 below.
        for (int i = 0; i < 18; i++) MapHarness.press(MapHarness.DOWN);
        MapHarness.press(MapHarness.FIRE);
        assertEquals(2, c.resultList.itemCount);
        assertEquals("Rex", c.resultList.items[0]);
        MapHarness.press(MapHarness.DOWN, MapHarness.DOWN, MapHarness.FIRE);
        assertTrue(c.statusLabel.text.endsWith("Caravelle"));
        assertEquals(610, c.world.toWorldX(c.cursor.x), 2);
        assertEquals(470, c.world.toWorldY(c.cursor.y), 2);
        int[] icon = new int[1];
        poi.iconSmall.getRGB(icon, 0, 1, 18 * 11, 0, 1, 1);
        // Passes when at least 121 pixels of the rendered map have the sampled icon colour.
        assertTrue("hotel icons", MapHarness.count(MapHarness.render(), icon[0] & 0xffffff) >= 121);
        // a market by the map's bottom edge: the view stops short and the cursor follows it
        MapHarness.menu(1);
        // Eleven DOWN presses choose another type, whose place lies near the map's bottom edge.
        for (int i = 0; i < 11; i++) MapHarness.press(MapHarness.DOWN);
        MapHarness.press(MapHarness.FIRE);
        MapHarness.press(MapHarness.DOWN, MapHarness.FIRE);
        assertEquals(290, c.world.toWorldX(c.cursor.x), 2);
        assertEquals(780, c.world.toWorldY(c.cursor.y), 2);
        assertEquals("Ch\u1ee3 B\u1ebfn Th\u00e0nh", c.statusLabel.text);
    }

    @Test
    public void aTypedNameIsSavedAtTheCursorAndAnEmptyOneIsNot() {
        MapHarness.menu(2);
        MapHarness.type("nha");
        MapHarness.soft(MapHarness.LEFT_SOFT);
        assertEquals(1, poi.userCount);
        assertEquals("nha", poi.userNames[0]);
        // The saved position is the cursor's position in world coordinates.
        assertEquals(c.world.toWorldX(c.cursor.x), poi.userX[0]);
        assertEquals(c.world.toWorldY(c.cursor.y), poi.userY[0]);
        MapHarness.menu(2);
        // With no name typed, nothing is saved, and the button label is back to Menu, so the
        // dialog closed.
        MapHarness.soft(MapHarness.LEFT_SOFT);
        assertEquals(1, poi.userCount);
        assertEquals("Menu", c.menuButton.label);
        // a full list of 25 takes no 26th place, and the program goes on
        for (int i = 1; i < 25; i++) poi.addUserPlace("nha", 0, 0);
        MapHarness.menu(2);
        MapHarness.type("x");
        MapHarness.soft(MapHarness.LEFT_SOFT);
        assertEquals(25, poi.userCount);
        assertEquals("Menu", c.menuButton.label);
    }

    @Test
    public void savedPlacesCanBeVisitedRenamedAndDeletedAndStayStored() {
        // Added straight to the registry; cho sits at (88, 110), the same spot the setup homes the
        // view to.
        poi.addUserPlace("ban", 20, 30);
        poi.addUserPlace("cho", 88, 110);
        savedPlacesList();
        assertEquals(2, c.resultList.itemCount);
        // go to the second place
        MapHarness.press(MapHarness.UP, MapHarness.FIRE);
        // Clears the action menu's selection, so the DOWN, FIRE that follows starts from a known
        // state.
        c.actionMenu.selected = -1;
        MapHarness.press(MapHarness.DOWN, MapHarness.FIRE);
        assertEquals("cho", c.statusLabel.text);
        assertEquals(poi.userX[1], c.world.toWorldX(c.cursor.x), 2);
        int[] icon = new int[1];
        poi.iconSmall.getRGB(icon, 0, 1, 25 * 11, 0, 1, 1);
        assertTrue("saved place icons", MapHarness.count(MapHarness.render(), icon[0] & 0xffffff) >= 121);
        // the street search still takes its keys after the action menu was used
        MapHarness.menu(0);
        MapHarness.press(MapHarness.DOWN, MapHarness.FIRE);
        // The status shows a street, which proves the keys reached the search list and not the
        // action menu left open before.
        assertEquals("H\u00e0m Nghi", c.statusLabel.text);
        // rename the first
        savedPlacesList();
        MapHarness.press(MapHarness.DOWN, MapHarness.FIRE, MapHarness.DOWN, MapHarness.FIRE);
        // Two CLEAR presses take "ban" down to "b", and typing "en" then makes "ben".
        MapHarness.press(MapHarness.CLEAR, MapHarness.CLEAR);
        MapHarness.type("en");
        MapHarness.soft(MapHarness.LEFT_SOFT);
        assertEquals("ben", c.resultList.items[0]);
        // delete the second
        MapHarness.press(MapHarness.DOWN, MapHarness.FIRE, MapHarness.DOWN, MapHarness.FIRE);
        assertEquals(1, c.resultList.itemCount);
        // the left key now goes to the chosen place and keeps it
        MapHarness.press(MapHarness.DOWN);
        MapHarness.soft(MapHarness.LEFT_SOFT);
        assertEquals("ben", c.statusLabel.text);
        // A new registry reads the store back from tpHCM.map, which proves the rename and the
        // delete were written.
        PlaceRegistry stored = new PlaceRegistry(c.world);
        stored.loadPlaces("tpHCM.map");
        assertEquals(1, stored.userCount);
        assertEquals("ben", stored.userNames[0]);
    }
}
