/*
 * Paints bars and thick line segments onto an LCDUI Graphics. fillBand turns a segment into a
 * four-corner quad and fills it as two triangles. drawBar fills a rectangle with tiled images or
 * with a flat colour plus bevel lines, depending on the shared useTiledImages flag, so loadImages
 * must run before that flag is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BarPainter
{
	private static Image[] barImages = new Image[2];	
	public static boolean useTiledImages = false;	// 否則用3D風格的矩形
	
	/**
	 * Index 0 or 1 picks a style; highlight and shadow colours are swapped between the two.
	 */
	private static int[] fillColors = new int[] {0x7F7F7F, 0x3F3F3F};
	private static int[] highlightColors = new int[] {0xB7B7B7, 0x3C3C3C};
	private static int[] shadowColors = new int[] {0x3C3C3C, 0xB7B7B7};

	// 以兩個三角形畫出有寬度的線, 寬度為 0 時只畫單線
	public static void fillBand (int fromX, int fromY, int toX, int toY, int width, Graphics g)
	{
		int arrx1, arry1;
		int arrx2, arry2; 
		int arrx3, arry3; 
		int arrx4, arry4; 
		
		if (width < 0)
			return;
		else if (width == 0) 
		{
			g.drawLine (fromX, fromY, toX, toY);
			return;
		}
			
		// Corners 1 and 2 flank the start point and corners 3 and 4 flank the end point, each
		// margin pixels away, so the band is 2*margin thick.
		int margin = width;
		switch (ValueUtil.getDirection (fromX, fromY, toX, toY))
		{
			case 4:
				arrx1 = arrx2 = fromX;
				arry1 = fromY - margin;
				arry2 = fromY + margin;
				arrx3 = arrx4 = toX;
				arry3 = toY + margin;
				arry4 = toY - margin;
				break;
			case 5:
				// Diagonal directions shift both x and y, so the width is reduced through
				// offsetTable: width 4 gives 3, which moves a corner about 4.2 pixels. Width must
				// not exceed 16 here.
				margin = offsetTable[margin];
				arrx1 = fromX - margin;
				arry1 = fromY - margin;
				arrx2 = fromX + margin;
				arry2 = fromY + margin;
				arrx3 = toX + margin;
				arry3 = toY + margin;
				arrx4 = toX - margin;
				arry4 = toY - margin;
				break;
			case 6:
				arrx1 = fromX - margin;
				arry1 = arry2 = fromY;
				arrx2 = fromX + margin;
				arrx3 = toX + margin;
				arry3 = arry4 = toY;
				arrx4 = toX - margin;
				break;
			case 3:
				
				margin = offsetTable[margin];
				arrx1 = fromX + margin;
				arry1 = fromY - margin;
				arrx2 = fromX - margin;
				arry2 = fromY + margin;
				
				arrx3 = toX - margin;
				arry3 = toY + margin;
				arrx4 = toX + margin;
				arry4 = toY - margin;
				break;
			case 0:
				arrx1 = arrx2 = fromX;
				arry1 = fromY + margin;
				arry2 = fromY - margin;
				arrx3 = arrx4 = toX;
				arry3 = toY - margin;
				arry4 = toY + margin;
				break;
			case 1:
				margin = offsetTable[margin];
				arrx1 = fromX + margin;
				arry1 = fromY + margin;
				arrx2 = fromX - margin;
				arry2 = fromY - margin;
				arrx3 = toX - margin;
				arry3 = toY - margin;
				arrx4 = toX + margin;
				arry4 = toY + margin;
				break;
			case 2:
				arrx1 = fromX + margin;
				arry1 = arry2 = fromY;
				arrx2 = fromX - margin;
				arrx3 = toX - margin;
				arry3 = arry4 = toY;
				arrx4 = toX + margin;
				break;

			default:
				margin = offsetTable[margin];
				arrx1 = fromX - margin;
				arry1 = fromY + margin;
				arrx2 = fromX + margin;
				arry2 = fromY - margin;
				
				arrx3 = toX + margin;
				arry3 = toY - margin;				
				arrx4 = toX - margin;
				arry4 = toY + margin;
				break;
		}
		// Triangles 1-2-3 and 3-4-1 share the edge from corner 1 to corner 3 and together cover
		// the quad.
		g.fillTriangle (arrx1, arry1, arrx2, arry2, arrx3, arry3);
		g.fillTriangle (arrx3, arry3, arrx4, arry4, arrx1, arry1);	
	}
	
    /**
     * Entry n is roughly n divided by the square root of two.
     */
    private static int[] offsetTable = new int[] { 0,1,1, 2, 3, 4, 4, 5, 6, 6, 7, 8, 9, 9, 10, 11, 11 };
	
	public static void loadImages ()
	{	// 這兩個圖用來填塞矩形
		barImages[0] = loadImage ("/images/bar1.png");
		barImages[1] = loadImage ("/images/bar2.png");		
	}	
	
	public static void drawBar (int x, int y, int w, int h, int index, Graphics g)
	{
		// The clip trims tiles that overhang the bar, and it stays set after the method returns.
		g.setClip (x, y, w, h);
		if (useTiledImages) 
		{
			for (int dy = 0; dy < h; dy += 32)
			{
				for (int dx = 0; dx < w; dx += 32)
				{
					g.drawImage (barImages[index], x + dx, y + dy, 0);
				}
			}		
		}
		else
		{
			g.setColor (fillColors[index]);
			g.fillRect (x, y, w, h);
			
			g.setColor (highlightColors[index]);
			g.drawLine (x, y, x, y + h);
			g.drawLine (x, y, x + w, y);
			
			g.setColor (shadowColors[index]);
			// The shadow lines use w-1 and h-1 so they land on the last pixel row and column
			// inside the bar.
			g.drawLine (x + w - 1, y, x + w  -1, y + h - 1);
			g.drawLine (x, y + h - 1, x + w - 1, y + h - 1);
		}		
	}
	
	public static Image loadImage (String fileName)
	{
		// If createImage throws, this stays null and is returned as null.
		Image generatedImage = null;
		try { 
			generatedImage = Image.createImage (fileName);
		}
		catch (Exception e1) {   
		}
		if (generatedImage == null) 		
			System.out.println ("Load image '" + fileName + "': Error!");
		else
			System.out.println ("Load image '" + fileName + "': Done.");		
		return generatedImage;
	}
}
