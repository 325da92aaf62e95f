/*
 * The on-screen pointer. move shifts it, keeps it at least 10 pixels inside the screen and pans
 * the world one step when it presses against an edge. paint draws the pointer image around the
 * point and reports the position to the world only when it has changed since the last paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Cursor { 
    public int x, y, lastX, lastY;
    private MapCanvas map;
    public boolean visible;
    public boolean movable;
    private Image image;
    /**
     * True for one paint after the cursor moved, cleared on the next paint without movement.
     */
    private boolean dirty;

    public Cursor(MapCanvas home) {
        map = home;
        x = map.screenWidth / 2;
        y = map.screenHeight / 2;
        visible = true;
        movable = true;
        image = BarPainter.loadImage("/images/pointer.png");
    }
    
    /**
     * Moves by dx, dy inside a 10-pixel margin; hitting an edge also pans the world one panStep
     * that way.
     */
    public final void move(int dx, int dy) {
        // When movable is false, moves are ignored entirely. A diagonal move into a corner can pan
        // twice in one call.
        if (movable) {
            x += dx; y += dy;
            if (x < 10) {
                x = 10;
                map.world.pan(-Theme.panStep, 0, x, y);
            }
            if (x > map.screenWidth-10) {
                x = map.screenWidth-10;
                map.world.pan(Theme.panStep, 0, x, y);
            }
            if (y < 10) {
                y = 10;
                map.world.pan(0, -Theme.panStep, x, y);
            }
            if (y > map.screenHeight-10) {
                y = map.screenHeight-10;
                map.world.pan(0, Theme.panStep, x, y);
            }
        }
    }
    
    public final void paint(Graphics g) {
        if (visible) {
            g.setClip(0, 0, map.screenWidth, map.screenHeight);
            // The image's top-left corner is drawn 15 pixels up and left of the cursor point.
            g.drawImage(image, x-15, y-15, 0);
            // lastX and lastY start at 0, so the first paint away from the origin also reports the
            // starting position.
            if (lastX != x || lastY != y) {
                lastX = x; lastY = y;
                map.world.moveCursor(x, y);
                dirty = true;
            } else
            if (dirty)
                dirty = false;
        }
    }
}
