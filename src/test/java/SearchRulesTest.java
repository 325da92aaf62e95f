/*
 * Checks the rules under the search screens: multi-tap typing in TextInputField, wrapping and
 * scrolling in ListMenu2, and the sorted saved places of PlaceRegistry with their stored records.
 * Each test builds fresh objects and only borrows the canvas from MapJobsTest's startup. Separate
 * map names keep the records of the last two tests apart.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules under the street and place search: multi-tap input, list selection, the sorted saved
 * places and their records.
 */
public class SearchRulesTest {
    static MapCanvas c;

    @BeforeClass
    public static void startMidlet() throws Exception {
        MapJobsTest.startMidlet();
        c = MapHarness.c();
    }

    /**
     * Builds a field that holds up to size characters and feeds it the key codes in order.
     */
    static TextInputField field(int size, int... keys) {
        TextInputField f = new TextInputField(0, 0, 100, 20, size);
        for (int k : keys) f.handleKey(k);
        return f;
    }

    @Test
    public void multiTapCyclesLettersAndOtherKeysCommit() {
        assertEquals("c", field(20, 50, 50, 50).getText());
        // The fifth press of 50 is back at a, so that key cycles through four entries.
        assertEquals("a", field(20, 50, 50, 50, 50, 50).getText());
        assertEquals("ad", field(20, 50, 51).getText());
        // -4 commits the letter, and 42 makes the next letter upper case.
        assertEquals("aA", field(20, 50, -4, 42, 50).getText());
        assertEquals("a a", field(20, 50, 35, 50).getText());
        // a, d and g are entered; -8 removes the g, and two presses of 51 give e.
        assertEquals("ade", field(20, 50, 51, 52, -8, 51, 51).getText());
        // -3 moves the cursor left, so d goes in before a.
        assertEquals("da", field(20, 50, -3, 51).getText());
        // With room for two characters, the third letter is dropped.
        assertEquals("gj", field(2, 52, 53, 54, 54).getText());
    }

    @Test
    public void listSelectionWrapsAndScrollsToStayInView() {
        ListMenu2 list = new ListMenu2(0, 0, 100, 100);
        list.setItems(new String[] {"a", "b", "c", "d", "e", "f", "g", "h"});
        list.handleKey(-1);
        // UP on the first item wraps to the last. An offset of 3 for item 7 of 8 means five rows
        // fit in the list.
        assertEquals(7, list.selected);
        assertEquals(3, list.scrollOffset);
        list.handleKey(-2);
        assertEquals(0, list.selected);
        assertEquals(0, list.scrollOffset);
        for (int i = 0; i < 6; i++) list.handleKey(-2);
        assertEquals(6, list.selected);
        // Item 6 on the bottom row of five gives offset 6 - 5 + 1 = 2.
        assertEquals(2, list.scrollOffset);
    }

    @Test
    public void savedPlacesStaySortedWithEqualNamesAfterEarlierOnes() {
        MapView map = new MapView(c);
        map.zoom = 10;
        map.poi.loadPlaces("sorted.map");
        // Two separate String objects with equal text let assertSame show that the later one is
        // inserted after the earlier one.
        String first = new String("bo");
        String second = new String("bo");
        map.poi.addUserPlace("ca", 0, 0);
        map.poi.addUserPlace(first, 0, 0);
        map.poi.addUserPlace("an", 0, 0);
        map.poi.addUserPlace(second, 0, 0);
        assertEquals("an", map.poi.userNames[0]);
        assertSame(first, map.poi.userNames[1]);
        assertSame(second, map.poi.userNames[2]);
        assertEquals("ca", map.poi.userNames[3]);
    }

    @Test
    public void savedRecordsReadBackCutToTwentyBytesWithNegativeCoordinates() {
        MapView map = new MapView(c);
        map.zoom = 10;
        // Stored coordinates come out as the given position plus viewX and viewY. For example,
        // (100, 2) reads back as (-200, -3) and (400, 300) as (100, 295).
        map.viewX = -300;
        map.viewY = -5;
        map.poi.loadPlaces("records.map");
        // The 26-letter name comes back cut to its first 20 characters.
        map.poi.addUserPlace("abcdefghijklmnopqrstuvwxyz", 100, 2);
        map.poi.addUserPlace("cafe", 400, 300);
        PlaceRegistry read = new PlaceRegistry(map);
        read.loadPlaces("records.map");
        assertEquals(2, read.userCount);
        assertEquals("abcdefghijklmnopqrst", read.userNames[0]);
        assertEquals(-200, read.userX[0]);
        assertEquals(-3, read.userY[0]);
        assertEquals("cafe", read.userNames[1]);
        assertEquals(100, read.userX[1]);
        assertEquals(295, read.userY[1]);
    }
}
