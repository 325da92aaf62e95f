import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts AppMidlet once in MicroEmulator without a window and drives its MapCanvas by keys.
 */
final class MapHarness {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CLEAR = -8;

    static AppMidlet midlet;
    static MapCanvas canvas;

    static synchronized MapCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "AppMidlet"});
            waitForCanvas(null);
        }
        return canvas;
    }

    // starts AppMidlet again in the same emulator, as a user does after an exit
    static MapCanvas restart() throws Exception {
        MapCanvas old = canvas;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitForCanvas(old);
        return canvas;
    }

    private static void waitForCanvas(MapCanvas old) throws Exception {
        canvas = null;
        for (int i = 0; i < 200 && (canvas == null || !canvas.world.mapLoaded); i++) {
            Thread.sleep(50);
            if (MIDletBridge.getCurrentMIDlet() instanceof AppMidlet) {
                midlet = (AppMidlet) MIDletBridge.getCurrentMIDlet();
                Object current = Display.getDisplay(midlet).getCurrent();
                if (current instanceof MapCanvas && current != old) canvas = (MapCanvas) current;
            }
        }
        Thread.sleep(300);
    }

    static MapCanvas c() {
        return canvas;
    }

    static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // presses and releases a key, leaving the game loop time to take it
    static void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            sleep(120);
            canvas.keyReleased(key);
            sleep(60);
        }
    }

    // holds a key down until the condition holds, as a user watching the screen would
    static void holdUntil(int key, BooleanSupplier reached) {
        canvas.keyPressed(key);
        for (int i = 0; i < 600 && !reached.getAsBoolean(); i++) sleep(5);
        canvas.keyReleased(key);
        sleep(120);
    }

    // a soft key fires its command on the fifth paint after the press
    static void soft(int key) {
        press(key);
        sleep(400);
    }

    // Menu, then the main menu row
    static void menu(int row) {
        soft(LEFT_SOFT);
        canvas.mainMenu.selected = -1;
        for (int i = 0; i <= row; i++) press(DOWN);
        press(FIRE);
    }

    // Menu > Lựa chọn > Chọn bản đồ, then the map file at index
    static void chooseMap(int index) {
        menu(3);
        for (int i = 0; i < 6; i++) press(DOWN);
        press(FIRE);
        for (int i = 0; i <= index; i++) press(DOWN);
        press(FIRE);
        sleep(300);
    }

    // types text with the keypad, waiting out the multi-tap time between letters of one key
    static void type(String text) {
        String[] keys = {" ", ".,-!?'@:1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
        int last = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            for (int k = 0; k < keys.length; k++) {
                int at = keys[k].indexOf(c);
                if (at < 0) continue;
                if (k == last) sleep(1100);
                for (int t = 0; t <= at; t++) press(48 + k);
                last = k;
                break;
            }
        }
        sleep(1200);
    }

    // back to the bare map at a known view and cursor
    static void home(int viewX, int viewY, int zoom, int cursorX, int cursorY) {
        canvas.handleCommand(8);
        canvas.world.zoom = zoom;
        canvas.world.viewX = viewX;
        canvas.world.viewY = viewY;
        canvas.setCursorPosition(cursorX, cursorY);
        canvas.world.invalidateCache();
        sleep(200);
    }

    // the map as MapView paints it now
    static int[] render() {
        Image image = Image.createImage(canvas.screenWidth, canvas.screenHeight);
        canvas.world.paint(image.getGraphics());
        int[] rgb = new int[canvas.screenWidth * canvas.screenHeight];
        image.getRGB(rgb, 0, canvas.screenWidth, 0, 0, canvas.screenWidth, canvas.screenHeight);
        return rgb;
    }

    static int count(int[] rgb, int color) {
        int n = 0;
        for (int p : rgb) {
            if ((p & 0xffffff) == color) n++;
        }
        return n;
    }
}
