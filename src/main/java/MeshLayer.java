import javax.microedition.lcdui.Graphics;

// Mesh layer: filled triangle regions under the roads

public final class MeshLayer {

    private MapView map;

    // Mesh data - loaded from the .map file
    public short[] vertexIndices;     // node indices for triangle corners (triangle-ordered)
    public short[] meshStarts;        // start position per region in vertexIndices
    public short[] meshBounds;        // bounds: [minX,maxX,minY,maxY] per region
    public byte[] meshColors;         // palette index per region
    public short meshCount;

    // Color palette - 9 fill colors
    public int[] palette = {
        0xfec6ad,
        0xffcfe1,
        0xd38ebc,
        0xbcd59d,
        0xfcc97a,
        0xec7c9f,
        0xf5a462,
        0xffbc5e,
        0xd3bf5e
    };

    public MeshLayer(MapView map) {
        this.map = map;
    }

    // Draw all mesh regions whose bounds overlap the screen
    // Color is palette[colorCode % palette.length]
    public final void draw(Graphics graphics) {
        // Regions are culled by their screen bounds before their triangles are drawn.
        int regionIndex = 0;
        while (regionIndex < this.meshCount) {
            int screenMinX = this.map.toScreenX(this.meshBounds[regionIndex * 4]);
            int screenMaxX = this.map.toScreenX(this.meshBounds[regionIndex * 4 + 1]);
            int screenMinY = this.map.toScreenY(this.meshBounds[regionIndex * 4 + 2]);
            int screenMaxY = this.map.toScreenY(this.meshBounds[regionIndex * 4 + 3]);

            // A region is drawn if its bounds touch the screen, including regions that only reach
            // the edge.
            if (screenMaxX >= 0 && screenMinX <= this.map.canvas.screenWidth
                    && screenMaxY >= 0 && screenMinY <= this.map.canvas.screenHeight) {

                // colorCode must be 0 or more, because Java's % keeps the sign of a negative byte.
                int colorCode = this.meshColors[regionIndex];
                graphics.setColor(this.palette[colorCode % this.palette.length]);

                int triStart = this.meshStarts[regionIndex];
                int triEnd = this.meshStarts[regionIndex + 1];

                int tri = triStart;
                // Each triangle uses three node indices, so a region's index range must be a
                // multiple of 3.
                while (tri < triEnd) {
                    int vA = this.vertexIndices[tri];
                    int vB = this.vertexIndices[tri + 1];
                    int vC = this.vertexIndices[tri + 2];

                    graphics.fillTriangle(
                        this.map.nodeScreenX(vA), this.map.nodeScreenY(vA),
                        this.map.nodeScreenX(vB), this.map.nodeScreenY(vB),
                        this.map.nodeScreenX(vC), this.map.nodeScreenY(vC)
                    );
                    tri += 3;
                }
            }
            regionIndex++;
        }
    }
}
