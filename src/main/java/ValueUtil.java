/**
 * Small static helpers for numbers, bytes, directions and Vietnamese text.
 */
public final class ValueUtil {

    // Marked letters outside U+1EA0..U+1EF9 and the plain letter each folds to, lower then upper case.
    private static final String MARKED = "\u00e0\u00e1\u00e2\u00e3\u00e8\u00e9\u00ea\u00ec\u00ed\u00f2\u00f3\u00f4\u00f5"
        + "\u00f9\u00fa\u00fd\u0103\u0111\u0129\u0169\u01a1\u01b0"
        + "\u00c0\u00c1\u00c2\u00c3\u00c8\u00c9\u00ca\u00cc\u00cd\u00d2\u00d3\u00d4\u00d5"
        + "\u00d9\u00da\u00dd\u0102\u0110\u0128\u0168\u01a0\u01af";
    private static final String PLAIN = "aaaaeeeiioooouuyadiuouaaaaeeeiioooouuyadiuou";

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    // below 0 when a sorts before b, as String.compareTo
    public static int compare(String a, String b) {
        return a.compareTo(b);
    }

    /**
     * Index of part in text, or -1. Case and Vietnamese marks are ignored, so "le loi" finds
     * "L\u00ea L\u1ee3i".
     */
    public static int find(String text, String part) {
        int n = text.length(), m = part.length();
        for (int i = 0; i + m <= n; i++) {
            int j = 0;
            while (j < m && fold(text.charAt(i + j)) == fold(part.charAt(j))) {
                j++;
            }
            if (j == m) return i;
        }
        return -1;
    }

    // the plain lower-case letter of c
    private static char fold(char c) {
        // U+1EA0..U+1EF9 runs A, E, I, O, U, Y with tone marks, upper and lower case in turn.
        if (c >= 0x1EA0 && c <= 0x1EF9) {
            if (c < 0x1EB8) return 'a';
            if (c < 0x1EC8) return 'e';
            if (c < 0x1ECC) return 'i';
            if (c < 0x1EE4) return 'o';
            if (c < 0x1EF2) return 'u';
            return 'y';
        }
        int i = MARKED.indexOf(c);
        return i >= 0 ? PLAIN.charAt(i) : Character.toLowerCase(c);
    }

    // the signed 16-bit value of two bytes, high byte first
    public static short joinBytes(byte high, byte low) {
        return (short)(high << 8 | low & 0xFF);
    }

    public static byte splitByte(short value, boolean high) {
        return (byte)(high ? value >> 8 : value);
    }

    /**
     * 45-degree sector of the line's direction: 0 right, 1 up-right, 2 up, 3 up-left, 4 left,
     * 5 down-left, 6 down, 7 down-right. Screen y grows downwards.
     */
    public static int getDirection(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX, dy = toY - fromY;
        int ax = abs(dx), ay = abs(dy);
        // 169 / 408 is tan(22.5 degrees), the border between a straight and a diagonal sector.
        if (ay * 408 <= ax * 169) return dx >= 0 ? 0 : 4;
        if (ax * 408 <= ay * 169) return dy < 0 ? 2 : 6;
        if (dy < 0) return dx > 0 ? 1 : 3;
        return dx < 0 ? 5 : 7;
    }
}
