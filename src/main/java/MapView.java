/*
 * Displays a city map read from a binary resource and handles zooming, panning, picking and route
 * pins on it. loadMap reads node coordinates, edges, streets, mesh regions and places into this
 * object and its Graph, PlaceRegistry and MeshLayer, and draws a progress bar while it reads.
 * paint rebuilds an offscreen buffer only when the view or zoom has changed. On every frame it
 * then draws the route, the selection, a mask outside the map and the pins on top. All drawing
 * shares viewX, viewY and zoom through the toScreen and toWorld transforms, which MeshLayer also
 * calls back into. Keys and the canvas's cursor calls change those values, and clampView keeps the
 * map on screen afterwards.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapView extends Screen {

    // Node coordinates
    public short[] nodeX;
    /**
     * Parallel to nodeX: node i is at world point (nodeX[i], nodeY[i]), and mesh vertices index
     * into both arrays.
     */
    public short[] nodeY;
    /**
     * Read from the map header, and it sizes both coordinate arrays.
     */
    public short nodeCount;

    // Map bounds
    public short minX;
    /**
     * Set to 0 after each load, so the map spans world 0..mapWidth by 0..mapHeight, which the mask
     * and clampView rely on.
     */
    public short minY;
    public short mapWidth;
    public short mapHeight;

    // Owning canvas
    public MapCanvas canvas;

    // Hover/selection state
    private short hoverIndex = -1;
    /**
     * Road index from the last graph pick, or -1 for none, and at most one of hitRoad and hitPoi
     * is set after a pick.
     */
    private short hitRoad = -1;
    private short hitPoi = -1;

    // Route endpoints
    private int startX, startY;
    private int endX, endY;
    /**
     * -1 means no pin, and toggleRoute needs both edges set before it searches.
     */
    private short startEdge = -1;
    private short endEdge = -1;

    // Cursor
    public short cursorX, cursorY;

    // Icon image
    public Image iconImage;

    // Buffer for offscreen rendering
    private Image mapBuffer;
    private Graphics bufferGraphics;

    // Sub-objects
    public Graph graph;
    public PlaceRegistry poi;
    private MeshLayer meshLayer;

    // Current view state
    public int viewX, viewY;
    /**
     * Kept between 7 and 12 by zoomIn and zoomOut. At 10 one world unit is one pixel, and each
     * step up doubles the scale.
     */
    public int zoom;
    /**
     * The view and zoom the buffer was last drawn at. paint compares them to decide whether the
     * buffer must be rebuilt.
     */
    private int lastViewX, lastViewY;
    private int lastZoom;
    private boolean routeFound = false;
    public boolean mapLoaded = false;
    /**
     * Used until the first updateScale call, which replaces it with a value derived from
     * baseSpacing.
     */
    public int gridSpacing = 150;
    /**
     * Read from the map header, and every grid spacing in updateScale is a multiple or fraction of
     * it.
     */
    public int baseSpacing;

    // Map file list
    public final String[] mapFiles = {
        "tpHCM.map",
        "HaNoi.map",
        "Hue.map",
        "VungTau.map"
    };
    /**
     * A value outside the list is reset to 0 when the next map loads.
     */
    public byte mapIndex;

    public boolean showCoordinates;
    /**
     * Read only while the buffer is rebuilt, so a change shows after the next view change or
     * invalidateCache call.
     */
    public boolean showGrid;

    /**
     * Top-left corner of the loading bar, set by loadMap before its first drawProgress call.
     */
    private int progressX, progressY;

    /**
     * The buffer is sized to the canvas screen at construction time, so every later full-screen
     * fill and mask uses those same dimensions.
     */
    public MapView(MapCanvas canvas) {
        graph   = new Graph(this);
        poi     = new PlaceRegistry(this);
        meshLayer = new MeshLayer(this);

        this.canvas = canvas;

        mapBuffer = Image.createImage(canvas.screenWidth, canvas.screenHeight);
        bufferGraphics = mapBuffer.getGraphics();

        // If the icon fails to load, only a message is printed and iconImage stays null.
        try {
            iconImage = Image.createImage("/images/icon.png");
        } catch (Exception ex) {
            System.out.println("load image error");
        }
    }

    // read arrays from the stream; errors are logged and reading stops
    private static void readShorts(short[] out, DataInputStream in) {
        // If a read fails, the error is logged and the loop stops, so the rest of out keeps its
        // old values and the stream is left mid-section.
        try {
            int i = 0;
            while (i < out.length) {
                out[i] = in.readShort();
                i++;
            }
        } catch (Exception ex) {
            System.err.println(ex.toString());
        }
    }

    private static void readStrings(String[] out, DataInputStream in) {
        try {
            int i = 0;
            while (i < out.length) {
                // Each string is a signed length byte followed by that many two-byte chars. A
                // length from 128 to 255 reads as negative, the allocation throws, and the catch
                // ends the whole call.
                int len = in.readByte();
                char[] chars = new char[len];
                int j = 0;
                while (j < len) {
                    chars[j] = in.readChar();
                    j++;
                }
                out[i] = new String(chars);
                i++;
            }
        } catch (Exception ex) {
            System.err.println(ex.toString());
        }
    }

    /**
     * The reads below must follow the file layout exactly. That layout is: header check value, map
     * name, width, height, base spacing, seven counts, then the data sections: nodes, edges,
     * streets (link starts, link targets, street names), meshes and places. The header and each
     * section end with one extra short that is read and printed. Dropping or reordering any read
     * shifts every field after it.
     */
    public final void loadMap(Graphics g) {
        // A one-element array, so the shared readStrings helper can fill in the single map name.
        String[] nameBuf = new String[1];

        // The logo and progress bar are drawn straight onto g, the canvas graphics, not the map
        // buffer.
        Image logoImage = BarPainter.loadImage("/images/logo.png");

        g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);

        //paint background
        g.setColor(0x2b2b2b);
        g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);

        // (screen - 79) / 2 centres a 79-pixel box. On a 240 by 320 screen the logo's top-left is
        // (80, 120).
        g.drawImage(logoImage,
                   (this.canvas.screenWidth - 79) / 2,
                   (this.canvas.screenHeight - 79) / 2, Graphics.TOP | Graphics.LEFT);

        // progress bar position below the logo
        this.progressX = (this.canvas.screenWidth - 80) / 2;
        // The bar starts 73 pixels below the logo's top and is 8 pixels tall, so it ends just
        // above the map name drawn at offset 82.
        this.progressY = (this.canvas.screenHeight - 79) / 2 + 73;

        // Pushes the logo to the display before the slow reads begin.
        this.canvas.flushGraphics();

        if (this.mapIndex < 0 || this.mapIndex >= this.mapFiles.length) {
            this.mapIndex = 0;
        }

        System.out.println("Loading file " + this.mapIndex);

        String currentMapFile = this.mapFiles[this.mapIndex];

        DataInputStream input = null;
        try {
            // open map file from the JAR
            InputStream is = this.getClass().getResourceAsStream(currentMapFile);
            input = new DataInputStream(is);

            // The first short must equal 8405. Otherwise loading stops with mapLoaded false, and
            // the previous view state is kept.
            if (input.readShort() != 8405) {
                input.close();
                this.mapLoaded = false;
                return;
            }

            readStrings(nameBuf, input);

            g.setColor(0xffffff);
            g.setFont(Theme.boldFont);
            // show map name below logo
            g.drawString(nameBuf[0], this.canvas.screenWidth / 2, (this.canvas.screenHeight - 79) / 2 + 82, Graphics.HCENTER | Graphics.TOP);

            // The order of these reads is the header order, so each field takes the next short in
            // the file.
            this.mapWidth    = input.readShort();
            this.mapHeight   = input.readShort();
            this.baseSpacing = input.readShort();

            this.nodeCount = input.readShort();
            this.graph.edgeCount    = input.readShort();
            this.graph.roadCount    = input.readShort();
            this.graph.linkCount    = input.readShort();
            this.graph.targetCount  = input.readShort();
            this.meshLayer.meshCount  = input.readShort();
            this.poi.count      = input.readShort();

            System.out.println("Header: "+nodeCount+" "+graph.edgeCount+" "+graph.roadCount+" "+graph.linkCount+
                " "+graph.targetCount+" "+meshLayer.meshCount+" "+poi.count);
            this.nodeX = new short[nodeCount];
            this.nodeY = new short[nodeCount];
            // Runs only after the graph counts above are stored.
            this.graph.allocate();
            // mesh
            this.meshLayer.meshStarts = new short[this.meshLayer.meshCount+1];
            this.meshLayer.meshBounds = new short[this.meshLayer.meshCount*4];
            this.meshLayer.meshColors = new byte[this.meshLayer.meshCount];
            // poi
            this.poi.names = new String[this.poi.count];
            this.poi.types = new byte[this.poi.count];
            this.poi.positions = new short[this.poi.count];

            // load data from file
            System.out.println("test..."+input.readShort());
            System.out.println("free:"+Runtime.getRuntime().freeMemory());
            // The percentages are fixed steps through the file, not byte counts. Each call redraws
            // the bar and flushes it.
            drawProgress(0, g);
            readShorts(nodeX, input);
            drawProgress(5, g);
            readShorts(nodeY, input);
            drawProgress(10, g);
            System.out.println("test..."+input.readShort());
            System.out.println("free:"+Runtime.getRuntime().freeMemory());
            drawProgress(20, g);
            readShorts(graph.edgeFrom, input);
            drawProgress(25, g);
            readShorts(graph.edgeTo, input);
            drawProgress(30, g);
            // One type byte per edge, so the read fills edgeTypes exactly.
            input.readFully(graph.edgeTypes);
            drawProgress(35, g);
            // Runs after all three edge arrays are read and before the street sections.
            graph.buildEdges();
            System.out.println("test..."+input.readShort());
            System.out.println("free:"+Runtime.getRuntime().freeMemory());
            drawProgress(40, g);
            readShorts(graph.linkStarts, input);
            drawProgress(50, g);
            readShorts(graph.linkTargets, input);
            readStrings(graph.streetNames, input);
            System.out.println("test..."+input.readShort());
            System.out.println("free:"+Runtime.getRuntime().freeMemory());
            drawProgress(60, g);
            // Runs once both link arrays and the street names are read.
            graph.buildLinks();
            drawProgress(80, g);
            readShorts(meshLayer.meshStarts, input);
            // The last meshStarts entry is the total index count. For two regions with starts {0,
            // 6, 9} that gives 9 indices, which draw as three triangles.
            this.meshLayer.vertexIndices = new short[meshLayer.meshStarts[meshLayer.meshCount]];
            readShorts(meshLayer.vertexIndices, input);
            drawProgress(85, g);
            readShorts(meshLayer.meshBounds, input);
            input.readFully(meshLayer.meshColors);
            System.out.println("test..."+input.readShort());
            System.out.println("free:"+Runtime.getRuntime().freeMemory());
            drawProgress(90, g);
            readStrings(poi.names, input);
            drawProgress(95, g);
            input.readFully(poi.types);
            readShorts(poi.positions, input);
            System.out.println("test..."+input.readShort());
            System.out.println("free:"+Runtime.getRuntime().freeMemory());
            drawProgress(100, g);
            input.close();

        } catch(IOException e) {
            try { input.close(); } catch(IOException e2) { }
            this.mapLoaded = false;
            return;
        }

        this.minX = 0;
        this.minY = 0;

        // A view at 0,0 starts from half the map's width and height. Any other view is kept when a
        // map is reloaded.
        if (this.viewX == 0 && this.viewY == 0) {
            this.viewX = this.mapWidth / 2;
            this.viewY = this.mapHeight / 2;
        }

        // the grid and scale label follow the zoom the map opens at
        updateScale(this.zoom);
        // Runs after all sections are read, and mapLoaded is set only after this returns.
        this.poi.loadPlaces(currentMapFile);
        this.mapLoaded = true;
    }


    // force the buffer to be redrawn on the next paint
    public final void invalidateCache() {
        // zoom - 1 never equals zoom, so paint's change test fails on the next frame and the
        // buffer is rebuilt.
        this.lastZoom = this.zoom - 1;
    }


    @Override
    public final void paint(Graphics g) {
        Theme.pulse();

        g.setClip(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);

        // Before a successful load, the screen is only cleared to black.
        if (!this.mapLoaded) {
            g.setColor(0);
            g.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
            return;
        }

        // recompute buffer if view changed
        if (this.lastViewX != this.viewX || this.lastViewY != this.viewY || this.lastZoom != this.zoom) {
            this.lastViewX = this.viewX;
            this.lastViewY = this.viewY;
            this.lastZoom  = this.zoom;

            // Layers are drawn back to front: background fill, meshes, grid, roads, then places. A
            // later layer covers an earlier one.
            this.bufferGraphics.setColor(0x8adbff);
            this.bufferGraphics.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);

            this.meshLayer.draw(this.bufferGraphics);

            if (this.showGrid) {
                drawGrid(this.bufferGraphics);
            }

            this.graph.draw(this.viewX, this.viewY, this.zoom, this.bufferGraphics);
            this.poi.paint(this.bufferGraphics);
        }

        // Everything after the buffer is drawn fresh each frame, so route, selection and pin
        // changes show without a buffer rebuild.
        g.drawImage(this.mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        // draw found route
        if (this.routeFound) {
            this.graph.drawRoute(g);
        }

        // draw selected road highlight
        if (this.hitRoad > -1) {
            this.graph.drawSelection(g);
        }

        // draw black mask outside the map bounds
        int left = toScreenX(this.minX);
        int right = toScreenX(this.mapWidth);
        int top = toScreenY(this.minY);
        int bottom = toScreenY(this.mapHeight);

        g.setColor(0);
        if (left > 0) {
            g.fillRect(0, 0, left, this.canvas.screenHeight);
        }

        if (right < this.canvas.screenWidth) {
            g.fillRect(right, 0, this.canvas.screenWidth - right, this.canvas.screenHeight);
        }

        if (top > 0) {
            g.fillRect(0, 0, this.canvas.screenWidth, top);
        }

        if (bottom < this.canvas.screenHeight) {
            g.fillRect(0, bottom, this.canvas.screenWidth, this.canvas.screenHeight - bottom);
        }

        // draw hover marker (yellow square)
        g.setColor(0xffff00);
        // The 11 by 11 square runs from cursorX - 5 to cursorX + 5, so it is centred on the
        // cursor.
        if (this.hoverIndex > -1) {
            g.fillRect(this.cursorX - 5, this.cursorY - 5, 11, 11);
        }

        if (this.hitPoi > -1) {
            this.poi.drawSelection(this.hitPoi, g);
        }

        // route start/end pins
        if (this.startEdge != -1) {
            drawStartPin(g);
        }

        if (this.endEdge != -1) {
            drawEndPin(g);
        }
    }

    // draw grid line
    private void drawGrid(Graphics g) {
        // viewX << 10 >> zoom is the world x at the left screen edge, and dividing by gridSpacing
        // gives the first grid column index. firstRow does the same for y. gridSpacing must be
        // above 0, or the division and both loops fail.
        int firstColumn = (this.viewX << 10 >> this.zoom) / this.gridSpacing;
        int firstRow    = (this.viewY << 10 >> this.zoom) / this.gridSpacing;

        g.setColor(0xaaaaaa);
        // Stroke style 1 is Graphics.DOTTED in MIDP, so grid lines are dotted.
        g.setStrokeStyle(1);

        // The first column can fall left of the screen, and lines are drawn until one lands at or
        // past the right edge.
        int x = firstColumn;
        while (true) {
            int screen = toScreenX(x * this.gridSpacing);
            if (screen >= this.canvas.screenWidth) break;
            g.drawLine(screen, 0, screen, this.canvas.screenHeight);
            x++;
        }
        int y = firstRow;
        while (true) {
            int screen = toScreenY(y * this.gridSpacing);
            if (screen >= this.canvas.screenHeight) break;
            g.drawLine(0, screen, this.canvas.screenWidth, screen);
            y++;
        }
        // Back to SOLID, so later drawing on this graphics context is not dotted.
        g.setStrokeStyle(0);
    }

    // draw start marker (off-screen clamps to edge)
    private void drawStartPin(Graphics g) {
        // The icon image is a strip of 11 by 11 cells. This pin uses the cell at x 0 on screen, 44
        // at a corner and 22 on a side, each rotated to face its edge.
        int sx = toScreenX(this.startX);
        int sy = toScreenY(this.startY);

        if (sx >= 0 && sx < this.canvas.screenWidth && sy >= 0 && sy < this.canvas.screenHeight) {
            g.drawRegion(this.iconImage, 0, 0, 11, 11, Sprite.TRANS_NONE, sx - 5, sy - 5, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // An off-screen pin is clamped onto the screen border. For example, on a 240 by 320
        // screen, sx = -30 and sy = 100 give (0, 100), which takes the left-edge case below, drawn
        // at (0, 95).
        int cx = sx;
        int cy = sy;
        if (cx < 0) cx = 0;
        if (cx >= this.canvas.screenWidth) cx = this.canvas.screenWidth - 1;
        if (cy < 0) cy = 0;
        if (cy >= this.canvas.screenHeight) cy = this.canvas.screenHeight - 1;

        // Corners are tested before sides, because a corner point also matches two side tests.
        if (cx == 0 && cy == 0) {
            g.drawRegion(this.iconImage, 44, 0, 11, 11, Sprite.TRANS_NONE, cx, cy, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (cx == 0 && cy == this.canvas.screenHeight - 1) {
            g.drawRegion(this.iconImage, 44, 0, 11, 11, Sprite.TRANS_ROT270, cx, cy - 11, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (cx == this.canvas.screenWidth - 1 && cy == 0) {
            g.drawRegion(this.iconImage, 44, 0, 11, 11, Sprite.TRANS_ROT90, cx - 11, cy, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (cx == this.canvas.screenWidth - 1 && cy == this.canvas.screenHeight - 1) {
            g.drawRegion(this.iconImage, 44, 0, 11, 11, Sprite.TRANS_ROT180, cx - 11, cy - 11, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (cx == 0) {
            g.drawRegion(this.iconImage, 22, 0, 11, 11, Sprite.TRANS_NONE, cx, cy - 5, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (cx == this.canvas.screenWidth - 1) {
            g.drawRegion(this.iconImage, 22, 0, 11, 11, Sprite.TRANS_ROT180, cx - 11, cy - 5, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (cy == 0) {
            g.drawRegion(this.iconImage, 22, 0, 11, 11, Sprite.TRANS_ROT90, cx - 5, cy, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Past the earlier tests the point is off screen and not on the left, right or top border,
        // so it lies on the bottom border.
        if (cy != this.canvas.screenHeight - 1) return;
        g.drawRegion(this.iconImage, 22, 0, 11, 11, Sprite.TRANS_ROT270, cx - 5, cy - 11, Graphics.TOP | Graphics.LEFT);
    }

    // draw end marker (same offscreen handling, different icon row)
    private void drawEndPin(Graphics g) {
        // The same clamping and case order as drawStartPin, but with the cells at x 11, 55 and 33.
        int sx = toScreenX(this.endX);
        int sy = toScreenY(this.endY);

        if (sx >= 0 && sx < this.canvas.screenWidth && sy >= 0 && sy < this.canvas.screenHeight) {
            g.drawRegion(this.iconImage, 11, 0, 11, 11, Sprite.TRANS_NONE, sx - 5, sy - 5, Graphics.TOP | Graphics.LEFT);
            return;
        }

        int cx = sx;
        int cy = sy;
        if (cx < 0) cx = 0;
        if (cx >= this.canvas.screenWidth) cx = this.canvas.screenWidth - 1;
        if (cy < 0) cy = 0;
        if (cy >= this.canvas.screenHeight) cy = this.canvas.screenHeight - 1;

        if (cx == 0 && cy == 0) {
            g.drawRegion(this.iconImage, 55, 0, 11, 11, Sprite.TRANS_NONE, cx, cy, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (cx == 0 && cy == this.canvas.screenHeight - 1) {
            g.drawRegion(this.iconImage, 55, 0, 11, 11, Sprite.TRANS_ROT270, cx, cy - 11, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (cx == this.canvas.screenWidth - 1 && cy == 0) {
            g.drawRegion(this.iconImage, 55, 0, 11, 11, Sprite.TRANS_ROT90, cx - 11, cy, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (cx == this.canvas.screenWidth - 1 && cy == this.canvas.screenHeight - 1) {
            g.drawRegion(this.iconImage, 55, 0, 11, 11, Sprite.TRANS_ROT180, cx - 11, cy - 11, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (cx == 0) {
            g.drawRegion(this.iconImage, 33, 0, 11, 11, Sprite.TRANS_NONE, cx, cy - 5, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (cx == this.canvas.screenWidth - 1) {
            g.drawRegion(this.iconImage, 33, 0, 11, 11, Sprite.TRANS_ROT180, cx - 11, cy - 5, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (cy == 0) {
            g.drawRegion(this.iconImage, 33, 0, 11, 11, Sprite.TRANS_ROT90, cx - 5, cy, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if (cy != this.canvas.screenHeight - 1) return;
        g.drawRegion(this.iconImage, 33, 0, 11, 11, Sprite.TRANS_ROT270, cx - 5, cy - 11, Graphics.TOP | Graphics.LEFT);
    }

    // coordinate transforms (world fixed-point <-> screen px)
    public final int toScreenX(int x) {
        // World to screen: shifting left by zoom and right by 10 scales by 2^(zoom - 10). At zoom
        // 11 with viewX 500, world x 1000 maps to 2000 - 500 = 1500.
        return (x << this.zoom >> 10) - this.viewX;
    }

    public final int toScreenY(int y) {
        return (y << this.zoom >> 10) - this.viewY;
    }

    public final int nodeScreenX(int idx) {
        return (this.nodeX[idx] << this.zoom >> 10) - this.viewX;
    }

    public final int nodeScreenY(int idx) {
        return (this.nodeY[idx] << this.zoom >> 10) - this.viewY;
    }

    public final int toWorldX(int sx) {
        // + binds tighter than the shifts, so this is (sx + viewX) << 10 >> zoom. At zoom 9, sx
        // 100 and viewX 400 give 500 << 10 >> 9 = 1000.
        return sx + this.viewX << 10 >> this.zoom;
    }

    public final int toWorldY(int sy) {
        return sy + this.viewY << 10 >> this.zoom;
    }

    // zoom in
    private boolean zoomIn(int focusSx, int focusSy) {
        // 12 is the largest zoom. Returning false tells handleKey to skip the ripple.
        if (this.zoom == 12) {
            return false;
        }

        // world point at half of the given screen position
        int focusWx = toWorldX(focusSx / 2);
        int focusWy = toWorldY(focusSy / 2);

        this.zoom++;

        // With the view at 0, toScreenX returns the focus point's absolute pixel at the new zoom.
        // Using that as the view puts the point at the top-left, and clampView then corrects the
        // view and moves the cursor.
        this.viewX = 0;
        this.viewY = 0;

        int sx = toScreenX(focusWx);
        this.viewY = toScreenY(focusWy);
        this.viewX = sx;

        clampView(0);
        updateScale(this.zoom);
        return true;
    }

    // zoom out
    private boolean zoomOut(int focusSx, int focusSy) {
        // 7 is the smallest zoom.
        if (this.zoom == 7) {
            return false;
        }
        // world point at the negated screen position
        int focusWx = toWorldX(-focusSx);
        int focusWy = toWorldY(-focusSy);

        // Both focus coordinates are taken at the old zoom, before this decrement, and the new
        // view comes from them in the same way as in zoomIn.
        this.zoom--;

        this.viewX = 0;
        this.viewY = 0;

        int sx = toScreenX(focusWx);
        this.viewY = toScreenY(focusWy);
        this.viewX = sx;

        clampView(0);
        updateScale(this.zoom);
        return true;
    }

    // grid spacing and scale label for each zoom level
    private void updateScale(int z) {
        // Only zooms 7 to 12 have a case, and any other value leaves gridSpacing and the label
        // unchanged. With baseSpacing 150, the grid lines fall 37 px apart at zoom 7, 75 px at
        // zoom 10 and 60 px at zoom 12. A baseSpacing below 10 gives 0 at zoom 12.
        switch (z) {
            case 7:
                this.gridSpacing = this.baseSpacing * 2;
                this.canvas.scaleLabel.text = "G = 2Km";
                break;
            case 8:
                this.gridSpacing = this.baseSpacing;
                this.canvas.scaleLabel.text = "G = 1Km";
                break;
            case 9:
                this.gridSpacing = this.baseSpacing;
                this.canvas.scaleLabel.text = "G = 1Km";
                break;
            case 10:
                this.gridSpacing = this.baseSpacing / 2;
                this.canvas.scaleLabel.text = "G = 500m";
                break;
            case 11:
                this.gridSpacing = this.baseSpacing / 5;
                this.canvas.scaleLabel.text = "G = 200m";
                break;
            case 12:
                this.gridSpacing = this.baseSpacing / 10;
                this.canvas.scaleLabel.text = "G = 100m";
                break;
        }
    }

    // pick cascade: POI trước (chỉ được zoom > 8), sau road
    private void pickAt(int sx, int sy) {
        // Everything is cleared first, so a pick that hits nothing leaves no selection and no
        // status text.
        this.canvas.statusLabel.text = "";
        this.hitRoad = -1;
        this.hitPoi = -1;

        // Places can be hit only above zoom 8, where they are drawn.
        if (this.zoom > 8) {
            this.hitPoi = this.poi.pick(sx, sy);
        }
        // A road is tried only when no place was hit, so places take priority.
        if (this.hitPoi == -1) {
            this.hitRoad = this.graph.pick(sx, sy);
        }
    }

    // pin the route start on the road under the cursor
    private void setStart() {
        if (this.hitRoad != -1) {
            this.startEdge = this.hitRoad;
            // The graph's pick point is read as screen coordinates and stored as world units, so
            // drawStartPin can project it back at any view.
            this.startX = toWorldX(this.graph.pickX);
            this.startY = toWorldY(this.graph.pickY);
        }
    }

    // pin the route end on the road under the cursor
    private void setEnd() {
        if (this.hitRoad != -1) {
            this.endEdge = this.hitRoad;
            this.endX = toWorldX(this.graph.pickX);
            this.endY = toWorldY(this.graph.pickY);
        }
    }

    // graph: search by name
    public final void searchRoads(String name) {
        this.graph.search(name);
    }

    // POI: go to the listed place of that name
    public final void goToPlace(String name) {
        this.poi.navigateTo(name);
    }

    // Tim duong - toggle route search and its buttons
    private void toggleRoute() {
        // A second press clears the shown route and gives the menu button back.
        if (this.routeFound) {
            this.routeFound = false;
            // hide details button, show menu button
            this.canvas.backButton.active = false;
            this.canvas.menuButton.active = true;
        } else {
            if (this.startEdge == -1 || this.endEdge == -1) {
                return;
            }
            // When findRoute returns false, routeFound stays false and the buttons and text view
            // are left unchanged.
            this.routeFound = this.graph.findRoute(this.startX, this.startY, this.startEdge, this.endX, this.endY, this.endEdge, this.canvas.graphics);
            if (!this.routeFound) return;
            this.canvas.textView.setText(this.graph.route);
            this.canvas.textView.title = "Chi ti\u1ebft t\u00ecm \u0111\u01b0\u1eddng";
            // details button replaces the menu button
            this.canvas.backButton.label = "Chi ti\u1ebft";
            this.canvas.backButton.actionId = 5;
            this.canvas.backButton.active = true;
            this.canvas.menuButton.active = false;
        }
    }

    // POI picker: forwards to PlaceRegistry.listByType
    public final int listPlaces(String[] outBuf, byte filterType) {
        // the listed type's icons are drawn from now on, so the buffer is redrawn
        invalidateCache();
        return this.poi.listByType(outBuf, filterType);
    }

    // input dispatcher
    @Override
    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM1: // zoom in
                // The ripple starts only when the zoom actually changed, so nothing animates at
                // the zoom limits.
                if (zoomIn(this.canvas.cursor.x, this.canvas.cursor.y)) {
                    this.canvas.ripple.startExpand(this.canvas.cursor.x, this.canvas.cursor.y);
                    return;
                }
                break;
            case Canvas.KEY_NUM3: // zoom out
                if (zoomOut(this.canvas.cursor.x, this.canvas.cursor.y)) {
                    this.canvas.ripple.startShrink(this.canvas.cursor.x, this.canvas.cursor.y);
                    return;
                }
                break;
            case Canvas.KEY_NUM5: // route
                toggleRoute();
                break;
            case Canvas.KEY_NUM7: // route start pin
                setStart();
                return;
            case Canvas.KEY_NUM9: // route end pin
                setEnd();
                return;
        }
    }

    // cursor move: convert screen -> world position, recompute pick
    public final void moveCursor(int sx, int sy) {
        // The same inverse transform as toWorldX and toWorldY. The label shows the world point
        // under the cursor as "x,y".
        int wx = sx + this.viewX << 10 >> this.zoom;
        int wy = sy + this.viewY << 10 >> this.zoom;
        this.canvas.posLabel.text = new StringBuffer().append(wx).append(",").append(wy).toString();

        pickAt(sx, sy);
    }

    // view pan: shift view, update position label and clear selection
    public final void pan(int dx, int dy, int cursorX, int cursorY) {
        // dx and dy are screen pixels at the current zoom, because the view offset is kept in
        // pixels.
        this.viewX += dx;
        this.viewY += dy;
        // Passing 1 keeps the cursor fixed while the clamp corrects the view.
        clampView(1);

        // Computed after the clamp, so the label matches the corrected view.
        int wx = cursorX + this.viewX << 10 >> this.zoom;
        int wy = cursorY + this.viewY << 10 >> this.zoom;
        this.canvas.posLabel.text = new StringBuffer().append(wx).append(",").append(wy).toString();

        // Screen positions have shifted, so hover and pick results are cleared. The route pins are
        // kept, because they are stored in world units.
        this.hoverIndex = -1;
        this.hitRoad = -1;
        this.hitPoi = -1;
        this.canvas.statusLabel.text = "";
    }

    private void drawProgress(int pct, Graphics g) {
        g.setColor(0xffffff);
        g.drawRect(this.progressX, this.progressY, 79, 7);
        // The frame spans 80 by 8 pixels and the fill sits 2 pixels inside it, 76 wide at most. At
        // 35 percent the fill is 76 * 35 / 100 = 26 pixels.
        int fillW = 76 * pct / 100;
        g.fillRect(this.progressX + 2, this.progressY + 2, fillW, 4);
        this.canvas.flushGraphics();
    }

    // center the view on a world point
    public final void centerOn(int x, int y) {
        int sx = toScreenX(x);
        int sy = toScreenY(y);

        // sx + viewX is the absolute pixel of the point, and subtracting half the screen centres
        // it. On a 240 px wide screen, a point at absolute pixel 500 gives viewX = 380.
        this.viewX = sx + this.viewX - this.canvas.screenWidth  / 2;
        this.viewY = sy + this.viewY - this.canvas.screenHeight / 2;

        // The cursor goes to the screen centre, where the point now lies, before clampView adjusts
        // both together.
        this.canvas.setCursorPosition(this.canvas.screenWidth / 2, this.canvas.screenHeight / 2);
        clampView(0);
    }

    // clamp view to map bounds; with 0 the cursor follows the shift
    private void clampView(int fixedCursor) {
        // The map edges in screen pixels before correction, which is where the adjustments below
        // start from.
        int leftScreen   = toScreenX(this.minX);
        int rightScreen  = toScreenX(this.mapWidth);
        int topScreen    = toScreenY(this.minY);
        int bottomScreen = toScreenY(this.mapHeight);

        int adjustX = 0;
        int adjustY = 0;

        int mapPixW = this.mapWidth << this.zoom >> 10;
        int mapPixH = this.mapHeight << this.zoom >> 10;

        // A map narrower than the screen minus 20 px is centred. On a 240 px screen with a 100 px
        // map, padH is 70. With leftScreen 50, adjustX is -20, and the left edge moves to 70.
        if (mapPixW < this.canvas.screenWidth - 20) {
            int padH = (this.canvas.screenWidth - mapPixW) / 2;
            adjustX = leftScreen - padH;
        } else {
            // Otherwise the map may leave at most a 10 px gap at either side. With leftScreen 30,
            // adjustX is 20 and the edge moves to 10. The right-side test runs last, so it
            // overrides.
            if (leftScreen > 10) adjustX = leftScreen - 10;
            if (rightScreen < this.canvas.screenWidth - 10) {
                adjustX = -(this.canvas.screenWidth - 10 - rightScreen);
            }
        }

        // The same rules vertically, with padV and a 10 px gap at the top and bottom.
        if (mapPixH < this.canvas.screenHeight - 20) {
            int padV = (this.canvas.screenHeight - mapPixH) / 2;
            adjustY = topScreen - padV;
        } else {
            if (topScreen > 10) adjustY = topScreen - 10;
            if (bottomScreen < this.canvas.screenHeight - 10) {
                adjustY = -(this.canvas.screenHeight - 10 - bottomScreen);
            }
        }

        this.viewX += adjustX;
        this.viewY += adjustY;

        // The cursor moves opposite to the correction, so it stays over the same world point.
        if (fixedCursor == 0) {
            this.canvas.cursor.move(-adjustX, -adjustY);
        }
    }

    // center the view on a node
    public final void centerOnNode(int idx) {
        centerOn(this.nodeX[idx], this.nodeY[idx]);
    }

    // release map data
    public final void unloadData() {
        // Node coordinates are dropped here. Graph and place data are released by their own
        // classes. The selection, pins and route pointed into that data, so they go too.
        this.nodeX = null;
        this.nodeY = null;
        // Pins, selection and route are reset together, because their edge and place indices are
        // only valid for the data being dropped.
        this.hitRoad = this.hitPoi = this.startEdge = this.endEdge = -1;
        this.routeFound = false;
        this.canvas.statusLabel.text = "";
        this.graph.clear();
        this.poi.clear();
    }
}
