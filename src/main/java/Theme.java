import javax.microedition.lcdui.Font;

/**
 * Global settings for UI look and feel
 */
public final class Theme {

    // pixels the cursor moves and the map pans per frame while a key is held
    public static int cursorStep = 5;
    public static int panStep = 20;
    public static int panelWidth = 40;
    // frame time of the game loop in ms
    public static int frameDelay = 50;

    public static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static int pulseLevel = 128;
    private static int pulseStep = 0x0f;

    /**
     * Moves the pulse level back and forth between 128 and 255
     */
    public static void pulse() {
        // With a step of 15 the level runs 128, 143 up to 248. Then 263 is clamped to 255 and the
        // step turns negative, down to 128 again.
        pulseLevel += pulseStep;
        if (pulseLevel <= 128) { pulseStep = 0x0f; pulseLevel = 128; }
        if (pulseLevel >= 0xff) { pulseStep = -0x0f; pulseLevel = 255; }
    }
}
