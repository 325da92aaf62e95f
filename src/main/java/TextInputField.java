/*
 * Edits text by multi-tap. Repeated presses of the same digit key cycle through that key's letters
 * and overwrite the character just typed, while a different key inserts a new character. paint
 * shows the text, highlights the pending character and blinks a caret. On the first paint more
 * than 1000 ms after the last tap, it ends the pending tap and calls the listener's
 * selectSearchResult with tag, as deletions also do. Every key is passed on to nextHandler after
 * it is handled here.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextInputField extends Screen {
    /** Multi-tap text input field
     *
     */

    public int x;

    public int y;
    public int width;
    public int height;
    /**
     * This is the number of characters in use; the capacity is buffer.length.
     */
    public int length;

    private char[] buffer;
    /**
     * Insertion point in 0..length. While a tap is pending, the pending character is at cursor-1.
     */
    private int cursor;
    /**
     * Position in the current key's label of the character the next repeat press will write.
     */
    private int tapIndex;
    /**
     * Key code of the pending multi-tap, or 0 when none is pending.
     */
    private int lastKey;

    public int tag;
    private long lastTapTime;
    private String[] keyLabels = {
        "0",
        ".,-!?'@:1",
        "abc2",
        "def3",
        "ghi4",
        "jkl5",
        "mno6",
        "pqrs7",
        "tuv8",
        "wxyz9"
    };

    private MapCanvas listener;

    public Screen nextHandler;

    /**
     * Counts 0..19 across paints; the caret is drawn during the first 10.
     */
    private int blinkCounter=0;
    private Font font;
    private boolean uppercase;

    public TextInputField(int x, int y, int width, int height, int length) {

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // The constructor's length argument sets the capacity only; the text starts empty.
        this.buffer = new char[length];
        this.length = 0;
        this.cursor = 0;
        this.uppercase = false;

        this.font = Theme.plainFont;
    }

    public final void paint(Graphics g) {

        BarPainter.drawBar(x, y, width, height, 1, g);

        g.setFont(font);

        g.setColor(0xffffff);
        g.drawChars(buffer, 0, length, x + 2, y + 2, 0);


        g.setColor(0xff9b00);
        if (lastKey != 0) {
            int pos = font.charsWidth(buffer, 0, cursor - 1);
            g.fillRect(x + 2 + pos, y + 2, font.charWidth(buffer[cursor-1]), height - 4);

            g.setColor(0);
            g.drawChar(buffer[cursor-1], x + 2 + pos, y + 2, 0);

            // The timeout is checked only here, so the tap ends on the first paint after one
            // second.
            if (System.currentTimeMillis() - lastTapTime > 1000) {
                lastKey = 0;
                if (listener != null) {
                    listener.selectSearchResult(tag);
                }
            }
        } else if (blinkCounter < 10){
            int pos = font.charsWidth(buffer, 0, cursor);

            g.drawLine(x + 2 + pos, y + 2, x + 2 + pos, y + height - 2);
        }

        blinkCounter++;
        if (blinkCounter >= 20) { blinkCounter = 0; }
    }

    private void insertChar(char c) {
        if (length < buffer.length) {
            if (uppercase) {
                    c = Character.toUpperCase(c);
            }

            // Shifts the tail right to open a gap. For example, "ac" with cursor 1 becomes "abc"
            // with cursor 2.
            System.arraycopy(buffer, cursor, buffer, cursor+1, length - cursor);
            buffer[cursor++] = c;
            length++;

            // handleKey sets lastKey only after this call. So this fires only when an earlier tap
            // was still pending, not for the first tap after idle.
            if (lastKey != 0) {
                if (listener != null) {
                    listener.selectSearchResult(tag);
                }
            }
        }
    }

    private void replaceChar(char c) {
        if (uppercase) {
            c = Character.toUpperCase(c);
        }
        // This relies on cursor still sitting just after the pending character; the arrow and
        // delete keys clear lastKey so this holds.
        buffer[cursor-1] = c;
    }

    private void deleteChar() {
        if (cursor > 0) {
            // Shifts the tail left over the character before the cursor.
            System.arraycopy(buffer, cursor, buffer, cursor-1, length - cursor);
            length--;
            cursor--;

            if (listener != null) {
                listener.selectSearchResult(tag);
            }

        }
    }

    public final void handleKey(int key) {
        switch (key) {
            case -3:
                if (cursor > 0) { cursor--; }
                lastKey = 0;
                break;
            case -4:
                if (cursor < length) { cursor++; }
                lastKey = 0;
                break;

            case Canvas.KEY_STAR:
                // Case applies on the next insert or replace; a pending tap stays open, so its
                // next repeat press is recased.
                uppercase = !uppercase;
                break;

            case Canvas.KEY_POUND:
                insertChar(' ');
                // the space ends a pending multi-tap, so the next tap starts a new letter
                lastKey = 0;
                break;

            case -8:
                deleteChar();
                lastKey = 0;
                break;

            default:
                if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                    if (lastKey == key) {
                        // With key 2 ("abc2"), the first press inserts 'a'; repeat presses give
                        // 'b', 'c', '2', then wrap back to 'a'.
                        replaceChar(keyLabels[key - Canvas.KEY_NUM0].charAt(tapIndex));

                        tapIndex = (tapIndex + 1) % keyLabels[key - Canvas.KEY_NUM0].length();
                        lastTapTime = System.currentTimeMillis();
                    } else {
                        // A full buffer takes no new character, so no multi-tap starts
                        if (length >= buffer.length) { break; }

                        tapIndex = 0;
                        insertChar(keyLabels[key - Canvas.KEY_NUM0].charAt(tapIndex));

                        tapIndex = (tapIndex + 1) % keyLabels[key - Canvas.KEY_NUM0].length();
                        lastTapTime = System.currentTimeMillis();
                        lastKey = key;
                    }
                }
        }



        if (nextHandler != null) {
            nextHandler.handleKey(key);
        }
    }

    public final String getText() {
        return new String(buffer, 0, length);
    }

    /**
     * s must fit in the capacity; the cursor is placed at the end.
     */
    public final void setText(String s) {
        s.getChars(0, s.length(), buffer, 0);
        this.length = s.length();
        this.cursor = s.length();
        this.uppercase = false;
    }

    public final void setListener(MapCanvas canvas) {
        this.listener = canvas;
    }

    public final void clear() {
        // The old characters stay in the buffer, but only the first length characters are drawn or
        // returned.
        length = 0;
        cursor = 0;
        uppercase = false;
    }

}
