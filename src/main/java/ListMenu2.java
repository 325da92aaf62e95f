/*
 * Draws a list of strings inside a box painted by BarPainter, one 20-pixel row per item, with an
 * optional 11-pixel icon before each label and a scroll thumb when there are more items than rows.
 * handleKey moves the selection with wrap-around and then shifts scrollOffset so the selected row
 * stays visible. Key code -5 passes the stored command to the MapCanvas listener. Each item setter
 * clears the selection to -1 and scrolls back to the top.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListMenu2 extends Screen {
    /**
     * List selector
     */

    public int x;
    public int y;
    public int width;
    public int height;

    public String[] items;
    public int itemCount;

    public int selected;
    public int command;

    public int scrollOffset;
    private int thumbHeight;
    public int visibleRows;
    private MapCanvas listener;

    private Image iconImage;
    public byte[] iconIndices;

    private Font font;

    public ListMenu2(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        selected = -1;

        items = new String[5];
        itemCount = 0;

        // Any leftover height is unused; for example, a height of 90 gives 4 rows.
        visibleRows = this.height / 20;
        scrollOffset = 0;
        // The thumb is always a quarter of the box height, whatever the item count.
        thumbHeight = this.height / 4;

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public final void setItems(String[] items) {
        this.itemCount = items.length;
        this.items = items;

        selected = -1;
        scrollOffset = 0;
    }

    /**
     * The new array holds nulls until the caller fills the public items field.
     */
    public final void setItemCount(int itemCount) {
        this.itemCount = itemCount;
        this.items = new String[itemCount];

        selected = -1;
        scrollOffset = 0;
    }

    /**
     * Only the first itemCount entries are shown and selectable, so the array may be longer than
     * the count.
     */
    public final void setItemsWithCount(String[] items, int itemCount) {
        this.itemCount = itemCount;
        this.items = items;

        selected = -1;
        scrollOffset = 0;
    }

    /**
     * iconIndices is indexed by item position and must cover itemCount entries; a negative entry
     * draws no icon.
     */
    public final void setIcons(Image im, byte[] indices) {
        this.iconImage = im;
        this.iconIndices = indices;
    }

    public final void paint(Graphics g) {

        int row = 0;

        int yPos = this.y + 20 / 2;
        BarPainter.drawBar(this.x, this.y, width, height, 1, g);

        g.setFont(font);

        if (visibleRows < itemCount) {
            g.setColor(0);
            // The thumb top moves over height - thumbHeight - 4 pixels in proportion to
            // scrollOffset / (itemCount - visibleRows). For example, height 80 gives thumb 20 and
            // travel 56; with 10 items, 4 rows and offset 3, the top is 56*3/6 = 28 pixels below
            // y+2. Multiplying before dividing keeps integer precision.
            g.fillRect(this.x + width - 7, y + 2 + ( (height - thumbHeight - 4) * scrollOffset / (itemCount - visibleRows)), 5, thumbHeight);
            row = 0;
            yPos = this.y + 20/2;

            while (row < visibleRows) {
                paintItem(row + scrollOffset, yPos, g);
                row++;
                yPos += 20;
            }
        } else {
            row = 0;
            yPos = this.y + 20/2;

            while (row < itemCount) {
                paintItem(row, yPos, g);
                row++;
                yPos += 20;
            }
        }
    }

    private void paintItem(int i, int yPos, Graphics g) {

        if (i == this.selected) {
            g.setColor(0xff9b00);
            g.fillRect(this.x + 2, yPos - 2, width - 4, 20);
            g.setColor(0);
        } else {
            g.setColor(0xffffff);
        }

        if (iconImage != null) {
            if (iconIndices[i] > -1) {
                // Icons sit side by side in one strip of 11x11 cells, so index n is taken from
                // source x 11*n. The label then moves to x+25 to clear it.
                g.drawRegion(iconImage, 11 * iconIndices[i], 0, 11, 11, 0, this.x + 7, yPos + 2, 0);
            }

            g.drawString(items[i], this.x + 25, yPos, 0);
        } else {
            g.drawString(items[i], this.x + 7, yPos, 0);
        }
    }

    public final void handleKey(int key) {

        switch (key) {
            case -2:
                selected++;
                if (selected >= itemCount) { selected = 0; }
                break;
            case -1:
                selected--;
                if (selected < 0) { selected = itemCount-1; }
                break;
            case -5:
                if (this.listener != null) {
                    this.listener.handleCommand(command);
                }
                break;
        }

        // For example, with 4 rows and offset 0, moving to item 4 sets offset 1. Wrapping from the
        // last item to item 0 resets offset to 0.
        if (selected > -1) {
            if (selected - scrollOffset > visibleRows - 1) { scrollOffset = selected - visibleRows + 1; }
            if (selected - scrollOffset < 0) { scrollOffset = selected; }
        }
    }

    public final void setListener(MapCanvas canvas) {
        this.listener = canvas;
    }
}
