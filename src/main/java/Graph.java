import javax.microedition.lcdui.Graphics;

/**
 * Road network of the loaded map. Edges are two-way roads between MapView nodes; streets group
 * edges under one name. Draws the roads, picks the road under a screen point and finds routes.
 */
public final class Graph {

    private MapView map;

    // counts from the map header
    public short edgeCount;
    public short roadCount;
    public short linkCount;
    public short targetCount;

    // edges: node indices and road class, 0 main road to 3 lane
    public short[] edgeFrom;
    public short[] edgeTo;
    public byte[] edgeTypes;

    // street r owns the edges linkTargets[linkStarts[r]] up to linkTargets[linkStarts[r + 1] - 1]
    public short[] linkStarts;
    public short[] linkTargets;
    public String[] streetNames;
    public int streetCount;

    // made by buildEdges and buildLinks: each node's edges, each edge's length and street
    private int[] nodeEdgeStarts;
    private short[] nodeEdges;
    private int[] edgeLengths;
    private short[] edgeStreets;

    // nearest point of the last pick, in screen pixels, and the street it hit
    public int pickX, pickY;
    private int pickStreet = -1;

    // route: 0 shortest, 1 favours main roads, 2 favours few turns
    public byte routeMethod;
    public volatile boolean cancelRequested;
    public String route;
    // start x, y, edge, end x, y, edge and routeVersion of the route kept in routeX and routeY
    public int[] routeCache;
    public int routeVersion;
    private int[] routeX, routeY;

    // added to the cost of method 2 each time the street changes, in world units
    private static final int TURN_PENALTY = 200;
    private static final int[] ROAD_COLORS = {0xffc040, 0xffe890, 0xffffff, 0xe8e8e8};

    public Graph(MapView map) {
        this.map = map;
    }

    public final void allocate() {
        this.edgeFrom = new short[this.edgeCount];
        this.edgeTo = new short[this.edgeCount];
        this.edgeTypes = new byte[this.edgeCount];
        this.linkStarts = new short[this.linkCount];
        this.linkTargets = new short[this.targetCount];
        this.streetCount = this.roadCount;
        this.streetNames = new String[this.roadCount];
    }

    // each node's list of edges and each edge's length in world units
    public final void buildEdges() {
        int n = this.map.nodeCount;
        this.nodeEdgeStarts = new int[n + 1];
        this.nodeEdges = new short[this.edgeCount * 2];
        this.edgeLengths = new int[this.edgeCount];
        for (int e = 0; e < this.edgeCount; e++) {
            this.nodeEdgeStarts[this.edgeFrom[e] + 1]++;
            this.nodeEdgeStarts[this.edgeTo[e] + 1]++;
            this.edgeLengths[e] = distance(this.map.nodeX[this.edgeFrom[e]], this.map.nodeY[this.edgeFrom[e]],
                this.map.nodeX[this.edgeTo[e]], this.map.nodeY[this.edgeTo[e]]);
        }
        for (int i = 0; i < n; i++) {
            this.nodeEdgeStarts[i + 1] += this.nodeEdgeStarts[i];
        }
        int[] fill = new int[n];
        for (int e = 0; e < this.edgeCount; e++) {
            int a = this.edgeFrom[e], b = this.edgeTo[e];
            this.nodeEdges[this.nodeEdgeStarts[a] + fill[a]++] = (short) e;
            this.nodeEdges[this.nodeEdgeStarts[b] + fill[b]++] = (short) e;
        }
    }

    // each edge's street
    public final void buildLinks() {
        this.edgeStreets = new short[this.edgeCount];
        for (int r = 0; r + 1 < this.linkCount; r++) {
            for (int k = this.linkStarts[r]; k < this.linkStarts[r + 1]; k++) {
                this.edgeStreets[this.linkTargets[k]] = (short) r;
            }
        }
    }

    // band half-width of a road class at a zoom; 0 draws a plain line
    private static int bandWidth(int type, int zoom) {
        return (4 - type) * (zoom - 6) / 3;
    }

    public final void draw(int viewX, int viewY, int zoom, Graphics g) {
        int w = this.map.canvas.screenWidth, h = this.map.canvas.screenHeight;
        for (int e = 0; e < this.edgeCount; e++) {
            int x1 = (this.map.nodeX[this.edgeFrom[e]] << zoom >> 10) - viewX;
            int y1 = (this.map.nodeY[this.edgeFrom[e]] << zoom >> 10) - viewY;
            int x2 = (this.map.nodeX[this.edgeTo[e]] << zoom >> 10) - viewX;
            int y2 = (this.map.nodeY[this.edgeTo[e]] << zoom >> 10) - viewY;
            // skip edges wholly beyond one side of the screen
            if ((x1 < -16 && x2 < -16) || (x1 > w + 16 && x2 > w + 16)
                    || (y1 < -16 && y2 < -16) || (y1 > h + 16 && y2 > h + 16)) {
                continue;
            }
            g.setColor(ROAD_COLORS[this.edgeTypes[e]]);
            BarPainter.fillBand(x1, y1, x2, y2, bandWidth(this.edgeTypes[e], zoom), g);
        }
    }

    /**
     * The edge passing within 5 pixels of the screen point, the nearest if several do, else -1.
     * A hit names its street in the status label and keeps the nearest point in pickX, pickY.
     */
    public final short pick(int sx, int sy) {
        short best = -1;
        long bestD = 26;
        for (int e = 0; e < this.edgeCount; e++) {
            int ax = this.map.nodeScreenX(this.edgeFrom[e]), ay = this.map.nodeScreenY(this.edgeFrom[e]);
            int dx = this.map.nodeScreenX(this.edgeTo[e]) - ax, dy = this.map.nodeScreenY(this.edgeTo[e]) - ay;
            long len2 = (long) dx * dx + (long) dy * dy;
            long t = (long) (sx - ax) * dx + (long) (sy - ay) * dy;
            if (t < 0 || len2 == 0) t = 0;
            if (t > len2) t = len2;
            int px = ax + (len2 == 0 ? 0 : (int) (dx * t / len2));
            int py = ay + (len2 == 0 ? 0 : (int) (dy * t / len2));
            long d = (long) (sx - px) * (sx - px) + (long) (sy - py) * (sy - py);
            if (d < bestD) {
                bestD = d;
                best = (short) e;
                this.pickX = px;
                this.pickY = py;
            }
        }
        if (best != -1) {
            this.pickStreet = this.edgeStreets[best];
            this.map.canvas.statusLabel.text = this.streetNames[this.pickStreet];
        }
        return best;
    }

    // the street of the last pick, drawn over the map in a pulsing red
    public final void drawSelection(Graphics g) {
        if (this.pickStreet < 0) return;
        g.setColor(Theme.pulseLevel << 16);
        for (int k = this.linkStarts[this.pickStreet]; k < this.linkStarts[this.pickStreet + 1]; k++) {
            int e = this.linkTargets[k];
            BarPainter.fillBand(this.map.nodeScreenX(this.edgeFrom[e]), this.map.nodeScreenY(this.edgeFrom[e]),
                this.map.nodeScreenX(this.edgeTo[e]), this.map.nodeScreenY(this.edgeTo[e]),
                bandWidth(this.edgeTypes[e], this.map.zoom), g);
        }
    }

    // centres the map on the middle edge of the named street and names it in the status label
    public final void search(String name) {
        for (int r = 0; r < this.streetCount; r++) {
            if (this.streetNames[r].equals(name) && this.linkStarts[r] < this.linkStarts[r + 1]) {
                int e = this.linkTargets[(this.linkStarts[r] + this.linkStarts[r + 1]) / 2];
                this.map.centerOn((this.map.nodeX[this.edgeFrom[e]] + this.map.nodeX[this.edgeTo[e]]) / 2,
                    (this.map.nodeY[this.edgeFrom[e]] + this.map.nodeY[this.edgeTo[e]]) / 2);
                this.map.canvas.statusLabel.text = name;
                return;
            }
        }
    }

    // cost of going len world units along edge e
    private int cost(int e, int len) {
        return this.routeMethod == 1 ? len * (1 + this.edgeTypes[e]) : len;
    }

    // the node that edge state s arrives at
    private int arrival(int s) {
        return (s & 1) == 0 ? this.edgeTo[s >> 1] : this.edgeFrom[s >> 1];
    }

    private static int distance(int x1, int y1, int x2, int y2) {
        return (int) Math.sqrt((double) (x2 - x1) * (x2 - x1) + (double) (y2 - y1) * (y2 - y1));
    }

    /**
     * Cheapest path from the start point on startEdge to the end point on endEdge, in world units.
     * Searches over edge states: state 2e arrives at edgeTo[e], state 2e + 1 at edgeFrom[e]. Returns
     * false when there is no path or when cancelRequested turns true on the way.
     */
    public final boolean findRoute(int startX, int startY, short startEdge, int endX, int endY, short endEdge, Graphics g) {
        this.cancelRequested = false;
        int[] key = {startX, startY, startEdge, endX, endY, endEdge, this.routeVersion};
        if (this.routeCache != null) {
            int i = 0;
            while (i < key.length && key[i] == this.routeCache[i]) i++;
            if (i == key.length) return true;
        }
        this.routeCache = null;
        this.routeX = null;
        this.routeY = null;

        // show that a search is running
        int w = this.map.canvas.screenWidth;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, w, this.map.canvas.screenHeight);
        g.setColor(0x2b2b2b);
        g.fillRect(10, 40, w - 20, 24);
        g.setColor(0xffffff);
        g.setFont(Theme.plainFont);
        g.drawString("\u0110ang t\u00ecm \u0111\u01b0\u1eddng...", w / 2, 44, Graphics.HCENTER | Graphics.TOP);
        this.map.canvas.flushGraphics();

        int states = this.edgeCount * 2;
        int[] dist = new int[states];
        int[] prev = new int[states];
        boolean[] done = new boolean[states];
        for (int s = 0; s < states; s++) {
            dist[s] = Integer.MAX_VALUE;
            prev[s] = -1;
        }
        short[] nx = this.map.nodeX, ny = this.map.nodeY;
        dist[2 * startEdge] = cost(startEdge, distance(startX, startY, nx[this.edgeTo[startEdge]], ny[this.edgeTo[startEdge]]));
        dist[2 * startEdge + 1] = cost(startEdge, distance(startX, startY, nx[this.edgeFrom[startEdge]], ny[this.edgeFrom[startEdge]]));

        // on one edge the direct way is a candidate too; -2 marks it
        int best = startEdge == endEdge ? cost(startEdge, distance(startX, startY, endX, endY)) : Integer.MAX_VALUE;
        int bestState = startEdge == endEdge ? -2 : -1;
        while (true) {
            if (this.cancelRequested) return false;
            int s = -1;
            for (int i = 0; i < states; i++) {
                if (!done[i] && dist[i] != Integer.MAX_VALUE && (s == -1 || dist[i] < dist[s])) s = i;
            }
            if (s == -1 || dist[s] >= best) break;
            done[s] = true;
            int e = s >> 1;
            int node = arrival(s);
            int turn = this.routeMethod == 2 && this.edgeStreets[e] != this.edgeStreets[endEdge] ? TURN_PENALTY : 0;
            if (node == this.edgeFrom[endEdge] || node == this.edgeTo[endEdge]) {
                int total = dist[s] + turn + cost(endEdge, distance(nx[node], ny[node], endX, endY));
                if (total < best) {
                    best = total;
                    bestState = s;
                }
            }
            for (int k = this.nodeEdgeStarts[node]; k < this.nodeEdgeStarts[node + 1]; k++) {
                int f = this.nodeEdges[k];
                int next = this.edgeFrom[f] == node ? 2 * f : 2 * f + 1;
                int c = dist[s] + cost(f, this.edgeLengths[f]);
                if (this.routeMethod == 2 && this.edgeStreets[f] != this.edgeStreets[e]) c += TURN_PENALTY;
                if (c < dist[next]) {
                    dist[next] = c;
                    prev[next] = s;
                }
            }
        }
        if (bestState == -1) return false;

        // walk back from the last state; the path runs start point, nodes, end point
        int n = 0;
        for (int s = bestState; s >= 0; s = prev[s]) n++;
        this.routeX = new int[n + 2];
        this.routeY = new int[n + 2];
        int[] edges = new int[n + 1];
        this.routeX[0] = startX;
        this.routeY[0] = startY;
        this.routeX[n + 1] = endX;
        this.routeY[n + 1] = endY;
        edges[n] = endEdge;
        int i = n;
        for (int s = bestState; s >= 0; s = prev[s]) {
            int node = arrival(s);
            this.routeX[i] = nx[node];
            this.routeY[i] = ny[node];
            edges[--i] = s >> 1;
        }

        // one line per street with its length in metres, then the total
        StringBuffer text = new StringBuffer();
        int total = 0, part = 0;
        for (i = 0; i <= n; i++) {
            int len = distance(this.routeX[i], this.routeY[i], this.routeX[i + 1], this.routeY[i + 1]);
            part += len;
            total += len;
            if (i == n || this.edgeStreets[edges[i]] != this.edgeStreets[edges[i + 1]]) {
                text.append(this.streetNames[this.edgeStreets[edges[i]]]).append(": ")
                    .append(part * 1000 / this.map.baseSpacing).append(" m\n");
                part = 0;
            }
        }
        text.append("T\u1ed5ng c\u1ed9ng: ").append(total * 1000 / this.map.baseSpacing).append(" m");
        this.route = text.toString();
        this.routeCache = key;
        return true;
    }

    // the found route over the map
    public final void drawRoute(Graphics g) {
        if (this.routeX == null) return;
        g.setColor(0x2040e0);
        for (int i = 0; i + 1 < this.routeX.length; i++) {
            BarPainter.fillBand(this.map.toScreenX(this.routeX[i]), this.map.toScreenY(this.routeY[i]),
                this.map.toScreenX(this.routeX[i + 1]), this.map.toScreenY(this.routeY[i + 1]), 2, g);
        }
    }

    // drops the map's arrays and the pick and route state
    public final void clear() {
        this.edgeCount = this.roadCount = this.linkCount = this.targetCount = 0;
        this.streetCount = 0;
        this.edgeFrom = this.edgeTo = this.linkStarts = this.linkTargets = null;
        this.edgeTypes = null;
        this.streetNames = null;
        this.nodeEdgeStarts = null;
        this.nodeEdges = null;
        this.edgeLengths = null;
        this.edgeStreets = null;
        this.pickStreet = -1;
        this.route = null;
        this.routeCache = null;
        this.routeX = this.routeY = null;
    }
}
