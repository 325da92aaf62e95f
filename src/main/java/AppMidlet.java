/*
 * Builds the full-screen MapCanvas in startApp, starts it and makes it the current display.
 * destroyApp stops that canvas, so it relies on startApp having run first. exit runs
 * destroyApp(false) and then notifyDestroyed, so the canvas is stopped before the platform ends
 * the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts MapCanvas and its game loop, and stops them on exit.
 */
public class AppMidlet extends MIDlet{
    private Display display;
    private MapCanvas canvas;
    
    public void startApp() {
        display = Display.getDisplay(this);
        canvas = new MapCanvas(this);
        canvas.setFullScreenMode(true);
        canvas.start();
        display.setCurrent(canvas);
    }
    
    public void pauseApp() {
    }
    public void destroyApp(boolean unconditional) {
        System.out.println("exit");
        canvas.stop();
        System.gc();
    }
    public final void exit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
