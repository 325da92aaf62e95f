/*
 * A single string drawn with its own colour, font and anchor at a fixed point, usable wherever a
 * Screen is expected. It skips painting when not visible and ignores keys. Its fields are public
 * and read on each paint, so changes appear on the next frame.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Screen {
    public String text;
    public int x, y;
    public int color;
    public int anchor;
    public Font font;
    public TextLabel(String text, int x, int y, int color, int anchor, Font font) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.color = color;
        this.anchor = anchor;
        this.font = font;
    }
    public final void paint(Graphics g) {
        if (!visible) return;
        
        g.setColor(color);
        g.setFont(font);
        g.drawString(text, x, y, anchor);
    }
    
    public final void handleKey(int keyCode) {
    }
}
