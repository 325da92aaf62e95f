/*
 * A vertical text menu drawn on a bar, with a slide-in effect and wrap-around selection.
 * startAnimation sets visible and, when showing, sets animStep to 5. Each paint uses
 * offsets[animStep] to draw the bar that many pixels lower and shorter, then counts down, so the
 * drop shrinks 16, 8, 4, 2, 1, 0. Up and down keys move the selection, and fire passes actionId to
 * the listener's handleCommand.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListMenu extends Screen {
    public int x, y, width, height;
    public int selected, count;
    public String[] items;
    private MapCanvas listener;
    public int actionId;
    private Font font;
    private int[] offsets;
    private int animStep;

    public ListMenu(int x, int y, int w, int h) {
        offsets = new int[]{0, 1, 2, 4, 8, 16};
        this.x = x; this.y = y;
        width = w; height = h; 
        // -1 means no row is highlighted yet; up from -1 goes to the last item and down goes to
        // the first.
        selected = -1;
        items = new String[5];
        count = 0;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
    
    public final void setItems(String[] strings) {
        items = strings;
        // Keeps the caller's array as is; count follows its length.
        count = strings.length;
    }
    
    public final void paint(Graphics g) {
        int yy, hh, tt;
        tt = offsets[animStep];
        yy = y + tt;
        hh = height - tt;
        tt = yy + 10;
        if (animStep > 0) animStep--;
        // Undoes any translation left by an earlier painter, so x and y act as screen coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        BarPainter.drawBar(x, yy, width, hh, 0, g);
        g.setFont(font);
        for (int i = 0; i < count; i++) {
            if (i == selected) 
                g.setColor(0xFF9B00);
            else 
                g.setColor(0xFFFFFF);
            g.drawString(items[i], x + 10, tt, 0);
            // Rows are 18 pixels apart, starting 10 pixels below the top of the bar.
            tt += 18;
        }
    }
    
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case -1: // up
                if (--selected < 0) {
                    selected = count-1;
                }
                break;
            case -2: // down
                if (++selected >= count) {
                    selected = 0;
                }
                break;
            
            case -5: // fire
                if (listener != null)
                    listener.handleCommand(actionId);
        }
    }
    
    public final void startAnimation(boolean isVisible) {
        visible = isVisible;
        if (visible)
            animStep = 5;
    }
    
    public final void setListener(MapCanvas listener) {
        this.listener = listener;
    }
}
