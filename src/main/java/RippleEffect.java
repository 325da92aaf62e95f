/*
 * Draws a short zoom outline, one rectangle per frame. startExpand or startShrink records a centre
 * and a mode, and each draw call paints the current step and moves through steps 0 to 4 before
 * going back to idle.
 */
import javax.microedition.lcdui.Graphics;

public final class RippleEffect
{
    /**
     * Example: width 240 gives widths 120, 144, 168, 192 and 216; heights follow the same rule.
     */
    public RippleEffect(int width, int height)
    {
        mode = 0;
        this.width = width;
        this.height = height;
        widths = new int[5];
        heights = new int[5];
        for(int k = 0; k < 5; k++)
        {
            widths[k] = width / 2 + (width / 10) * k;
            heights[k] = height / 2 + (height / 10) * k;
        }

    }

    public final void draw(Graphics g)
    {
        switch(mode)
        {
        case 1: // ripple effect in
            // The sizes come from the tables, but the corner comes from the centre. For example,
            // centerX 120 at step 2 gives x = 60 - 24 = 36.
            g.drawRect(centerX / 2 - (centerX / 10) * step, centerY / 2 -
                       (centerY / 10) * step, widths[step], heights[step]);
            step++;
            if(step <= 4)
            {
                return;
            } else
            {
                mode = 0;
                return;
            }
        case 2: // ripple effect out
            g.drawRect(centerX / 2 - (centerX / 10) * step, centerY / 2 -
                       (centerY / 10) * step, widths[step], heights[step]);
            step--;
            if(step >= 0)
            {
                return;
            } else
            {
                mode = 0;
                return;
            }
        case 0:
        default:
            return;
        }
    }

    public final void startExpand(int x, int y)
    {
        centerX = x;
        centerY = y;
        mode = 1;
        step = 0;
    }

    public final void startShrink(int x, int y)
    {
        centerX = x;
        centerY = y;
        mode = 2;
        step = 4 ;
    }

    private int mode; // 0 = none, 1 = expand, 2 = shrink
    private int step;
    private int centerX;
    private int centerY;
    private int[] widths;
    private int[] heights;
    private int width;
    private int height;
}
