import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows a titled block of wrapped text in a scrollable box. setText splits the string once into
 * pairs of line start and length. It breaks at newlines and, when a line grows wider than width-30
 * pixels in Theme.plainFont, at its last space or else in mid-word. paint draws linesPerPage lines
 * starting at scroll, with a scroll thumb when the text is longer than a page. The up and down
 * keys keep scroll within 0..nLine-linesPerPage.
 */
public final class ScrollText extends Screen { 
    private String text;
    public int x, y, width, height;
    private short[] lineStarts;
    private short[] lineLengths;
    private int nLine;
    public String title;
    private Font titleFont, bodyFont;
    private int linesPerPage;
    public int scroll;
    private int thumbHeight, trackHeight;
    
    public ScrollText(String title, int x, int y, int w, int h) {
        // Room for 100 lines. The split loop stops at 99 so that slot 99 can take the closing
        // piece, and text beyond it is not shown.
        lineStarts = new short[100];
        lineLengths = new short[100];
        this.title = title;
        this.x = x; this.y = y; width = w; height = h;
        // Lines are 20 pixels high in the space left after 36 pixels of title and margins; height
        // 200 gives 8 lines, a track of 164 and a thumb of 41.
        linesPerPage = (height-36) / 20;
        trackHeight = height-36;
        thumbHeight = trackHeight / 4;
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    
    public final void setText(String string) {
        int syl = -1, p = 0;
        int i = 0, maxWidth = width - 30;
        Font font = Theme.plainFont;
                
        nLine = 0;
        for (; i < string.length() && nLine != 99; i++) {
           if (string.charAt(i) == '\n') {
                lineStarts[nLine] = (short)p;
                lineLengths[nLine++] = (short)(i-p);
                p = i+1;
           }
           else {
            // Measures the current line including character i; once it exceeds maxWidth the line
            // is closed before i.
            if (font.substringWidth(string, p, i-p+1) > maxWidth) {
                // wrap at the last space of the line if there is one
                if (syl > p) {
                    lineStarts[nLine] = (short)p;
                    lineLengths[nLine++] = (short)(syl - p);
                    p = syl + 1;
                } else {
                    // No space inside this line, so it is cut before i and i starts the next line.
                    lineStarts[nLine] = (short)p;
                    lineLengths[nLine++] = (short)(i - p);
                    p = i;
                }
           }
           
           // Recorded after the width test, so a space that itself overflows cannot serve as the
           // break for its own line.
           if (string.charAt(i) == ' ') {
                syl = i;
            }
           }
        }
        // Adds the text after the last break; an empty string, or one ending in a newline, adds no
        // extra line.
        if (i > p) {
            lineStarts[nLine] = (short)p;
            lineLengths[nLine++] = (short)(i-p);
        }
        text = string;
        scroll = 0;
        System.out.println("nLine " + nLine + "");
    }
    
    public final void paint(Graphics g) {
        int line, xx = x, yy = y + 30;
        BarPainter.drawBar(x, y, width, height, 0, g);
        g.setFont(titleFont);
        g.setColor(0xFFFFFF);
        g.drawString(title, xx+10, y + 6, 0);
        
        BarPainter.drawBar(x+8, y+26, width-16, trackHeight, 1, g);
        g.setFont(bodyFont);
        // Scrolling applies only when the lines overflow a page; scroll is the first line shown.
        if (linesPerPage < nLine) {
            g.setColor(0);
            // Scales scroll into the track. With track 164, thumb 41, 20 lines and 8 per page, the
            // offset is (164-41-4)*scroll/12, which is 119 at the last scroll position of 12.
            g.fillRect(x + width-14, y + 28 + (trackHeight-thumbHeight-4) * scroll / (nLine - linesPerPage), 5, thumbHeight);
        
            g.setColor(0xFFFFFF);
            for (line = 0; line < linesPerPage; line++) {
                g.drawSubstring(text, lineStarts[line + scroll], lineLengths[line + scroll], xx + 15, yy, 0);
                yy += 20;
            }
        }
        else {
            g.setColor(0xffffff);
            for (line = 0; line < nLine; line++) {
                g.drawSubstring(text, lineStarts[line], lineLengths[line], xx + 15, yy, 0);
                yy += 20;
            }
        }
    }
    
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case -2: // down
                // The first test keeps the limit positive. Scroll stops at nLine-linesPerPage so
                // that the last page stays full.
                if (nLine > linesPerPage && scroll < nLine - linesPerPage) {
                    scroll++;
                }
                return;

            case -1: // up
                if (scroll > 0) {
                    scroll--;
                }
                return;
            default:
        }
    }
}
