import javax.microedition.lcdui.Graphics;

// base class for screens that paint and take key input
public abstract class Screen {

    // visibility flag
    public boolean visible = false;

    // paint this screen onto the given Graphics context
    public abstract void paint(Graphics g);

    // respond to a key event
    public abstract void handleKey(int keyCode);
}
