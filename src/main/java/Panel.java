/*
 * A container that paints an optional bar and title, then its child screens under the title, and
 * sends keys to a single target screen. Children are painted in insertion order, only when
 * visible. The graphics origin is first moved to the content corner, so each child draws relative
 * to it. setExpanded(true) starts the same 16-8-4-2-1 slide-in used by ListMenu, while collapsing
 * only clears the flag.
 */
import javax.microedition.lcdui.Graphics;

public final class Panel  {
    public int x, y, width, height;
    private boolean showBorder;
    public boolean expanded;
    public int nChild;
    public Screen target;
    public String title;
    private Screen[] children;
    private int[] offsets;
    private int animStep;
    
    public Panel(int x, int y, int w, int h, boolean border) {
        offsets = new int[]{0, 1, 2, 4, 8, 16};
        this.x = x; this.y = y; width = w; height = h;
        showBorder = border;
        expanded = false;
        children = new Screen[2];
        nChild = 0;
    }
    
    public final void addChild(Screen screen) {
        // When full, the array grows by two slots, e.g. 2 to 4, keeping existing children in
        // order.
        if (nChild == children.length) {
            System.out.println(nChild + " " + children.length);
            Screen[] temp = new Screen[nChild + 2];
            System.arraycopy(children, 0, temp, 0, nChild);
            children = temp;
        }
        children[nChild++] = screen;
    }
    
    public final void paint(Graphics g) {
        int tx = x, ty, th;
        ty = y + offsets[animStep];
        th = height - offsets[animStep];
        if (animStep > 0) animStep--;
        // Clearing earlier translation makes tx and ty screen coordinates; the later translate
        // leaves the origin at the content corner for the children.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        if (showBorder)
            BarPainter.drawBar(tx, ty, width, th, 0, g);
        if (title != null) {
            g.setFont(Theme.boldFont);
            g.setColor(0xFFFFFF);
            g.drawString(title, tx+10, ty+6, 0);
            // With a title, the children start 20 pixels lower.
            ty += 20;
        }
        g.translate(tx, ty);
        for (int i = 0; i < nChild; i++) {
            if (children[i].visible) {
                children[i].paint(g);
            }
        }
    }
    
    /**
     * Keys go only to target, not to every child; with no target they are dropped.
     */
    public final void handleKey(int keyCode) {
        if (target != null)
            target.handleKey(keyCode);
    }
    
    public final void setExpanded(boolean value) {
        if (expanded == value) return;
        expanded = value;
        if (expanded) {   
            animStep = 5;
        }
    }
}
