/*
 * Checks ValueUtil's search that ignores case and marks, its eight-way direction from one point to
 * another, and splitting a short into bytes and joining them back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ValueUtilTest {

    @Test
    public void findIgnoresCaseAndVietnameseMarks() {
        assertEquals(0, ValueUtil.find("L\u00ea L\u1ee3i", "le loi"));
        assertEquals(7, ValueUtil.find("Nguy\u1ec5n Hu\u1ec7", "HUE"));
        assertEquals(0, ValueUtil.find("\u0110\u01af\u1edcNG", "duong"));
        assertEquals(4, ValueUtil.find("Ng\u00f5 Tr\u1ea1m", "tram"));
        // An empty query matches at index 0, and a query longer than the text returns -1.
        assertEquals(0, ValueUtil.find("Pasteur", ""));
        assertEquals(-1, ValueUtil.find("Pasteur", "pasteurs"));
        assertEquals(-1, ValueUtil.find("H\u00e0m Nghi", "hem"));
    }

    @Test
    public void getDirectionGivesTheFortyFiveDegreeSector() {
        // The steps go round counter-clockwise with y growing downward: 0 is +x, 2 is -y, and 6 is
        // +y.
        int[][] steps = {{1, 0}, {1, -1}, {0, -1}, {-1, -1}, {-1, 0}, {-1, 1}, {0, 1}, {1, 1}};
        for (int d = 0; d < 8; d++) {
            assertEquals(d, ValueUtil.getDirection(50, 50, 50 + 40 * steps[d][0], 50 + 40 * steps[d][1]));
        }
        assertEquals(0, ValueUtil.getDirection(0, 0, 100, 40));
        // Sector edges lie at 22.5 degrees, where the slope is about 0.414. A slope of 40/100
        // stays in sector 0, and 45/100 crosses into sector 7.
        assertEquals(7, ValueUtil.getDirection(0, 0, 100, 45));
        assertEquals(2, ValueUtil.getDirection(0, 0, -40, -100));
        assertEquals(3, ValueUtil.getDirection(0, 0, -45, -100));
    }

    @Test
    public void splitBytesJoinBackToTheSameShort() {
        // Includes zero, both extremes and negatives, so joining the two bytes back must restore
        // the sign.
        short[] values = {0, 1, 255, 256, -1, -300, 1234, 32767, -32768};
        for (short v : values) {
            assertEquals(v, ValueUtil.joinBytes(ValueUtil.splitByte(v, true), ValueUtil.splitByte(v, false)));
        }
        // true selects the high byte and false the low one.
        assertEquals((byte) 0x12, ValueUtil.splitByte((short) 0x1234, true));
        assertEquals((byte) 0x34, ValueUtil.splitByte((short) 0x1234, false));
    }
}
