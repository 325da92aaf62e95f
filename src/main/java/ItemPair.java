/*
 * Holds the left and right soft-key buttons at indices 0 and 1 and paints whichever are set.
 * Soft-key codes -6 and -7 flash the matching button, which fires its action some frames later.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemPair {
    public Button[] items;
    public ItemPair() {
        items = new Button[2];
    }
    public final void paint(Graphics g) {
        if (items[0] != null) items[0].paint(g);
        if (items[1] != null) items[1].paint(g);
    }
    
    /**
     * index must be 0 or 1, because the array has two slots.
     */
    public final void setItem(Button item, int index) {
        items[index] = item;
    }
    
    
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case -6: // left soft key
                if (items[0] != null)
                    items[0].flash();
                break;
            
            case -7: // right soft key
                if (items[1] != null)
                    items[1].flash();
                break;
                
            default:
        }
    }
}
