/*
 * A soft-key button that is painted only while active and tells a MapCanvas its actionId after a
 * short highlight. flash() starts a five-frame countdown. Each paint during the countdown draws an
 * orange fill instead of the bar. On the last highlighted frame, paint calls the listener's
 * handleCommand. Command -7 marks the right soft key, whose label is right-aligned.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Button {
    public int command;
    public String label;
    private int x, y, width, height;
    public boolean active;
    public int actionId;
    
    private Font font;
    private MapCanvas listener;
    /**
     * Highlighted frames still to draw; 0 means normal drawing.
     */
    private int flashTicks;
    
    public Button(int x, int y, int w, int h, int cmd) {
        this.x = x; this.y = y; width = w; height = h; 
        this.command = cmd;
        
        flashTicks = 0;
        label = "";
        active = false;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
    
    public final void paint(Graphics g) {
        if (!active) return;
        // Clipping keeps the bar and label inside the button rectangle.
        g.setClip(x, y, width, height);
        if (flashTicks == 0) {
            BarPainter.drawBar(x, y, width, height, 0, g);
            g.setFont(font);
            g.setColor(0xFFFFFF);

            // right soft key label is right-aligned
            if (command == -7)
                g.drawString(label, x + width - 10, y + 3, Graphics.TOP | Graphics.RIGHT);
            else
                g.drawString(label, x+10, y+3, 0);
        } else {
            g.setColor(0xFF9B00);
            g.fillRect(x, y, width, height);
            g.setFont(font);
            g.setColor(0xFFFFFF);
            if (command == -7)
                g.drawString(label, x + width - 10, y + 3, Graphics.TOP | Graphics.RIGHT);
            else
                g.drawString(label, x+10, y+3, 0);
            
            // Counting down from 5, the command fires once, on the fifth highlighted paint
            // (flashTicks 1), and flashTicks then returns to 0.
            if (flashTicks == 1 && listener != null)
                listener.handleCommand(actionId);
            flashTicks--;
        }
    }
    
    public final void flash() {
        // Inactive buttons ignore flash, so they never fire; a new flash during a countdown
        // restarts it at 5.
        if (active)
            flashTicks = 5;
    }
    
    public final void setListener(MapCanvas listener) {
        this.listener = listener;
    }
}
