/*
 * Tests Graph's road picking and route search on the world that MapJobsTest's startup loads, with
 * the canvas and graph kept in statics that every test shares. Helper edge finds an edge id from
 * the world coordinates of its two ends. Helper route runs one search from a fixed start to a
 * fixed end with a chosen method. A stub Graphics that cancels covers stopping a search, and a
 * hand-built four-node MapView covers the disconnected and single-road cases.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Graph's pick and route search on the shipped tpHCM.map.
 */
public class RouteRulesTest {
    /**
     * Shared by all tests in this class, so a test that changes routeMethod or routeCache must
     * leave them usable for the next one.
     */
    static MapCanvas c;
    static Graph graph;

    @BeforeClass
    public static void startMidlet() throws Exception {
        MapJobsTest.startMidlet();
        c = MapHarness.c();
        graph = c.world.graph;
    }

    /**
     * Gives a fresh off-screen Graphics the size of the canvas, because findRoute takes one and
     * draws on it during the search.
     */
    static Graphics screen() {
        return Image.createImage(c.screenWidth, c.screenHeight).getGraphics();
    }

    // the edge between two world points
    static short edge(MapView map, int x1, int y1, int x2, int y2) {
        // Scans every edge in id order, and the match is directional: passing the ends in reverse
        // order finds nothing and fails the test.
        for (short e = 0; e < map.graph.edgeCount; e++) {
            int a = map.graph.edgeFrom[e], b = map.graph.edgeTo[e];
            if (map.nodeX[a] == x1 && map.nodeY[a] == y1 && map.nodeX[b] == x2 && map.nodeY[b] == y2) return e;
        }
        throw new AssertionError("no edge");
    }

    static String route(int method) {
        graph.routeMethod = (byte) method;
        // Clearing the cache forces a new search, because a call with the same start and end
        // reuses the kept route whatever method is set.
        graph.routeCache = null;
        // The start (200, 750) lies on the edge from (150, 750) to (250, 750), and the end (750,
        // 200) lies on the edge from (750, 250) to (750, 150).
        assertTrue(graph.findRoute(200, 750, edge(c.world, 150, 750, 250, 750), 750, 200,
            edge(c.world, 750, 250, 750, 150), screen()));
        return graph.route;
    }

    @Test
    public void pickTakesARoadWithinFivePixelsAndItsNearestPoint() {
        MapHarness.home(100, 650, 10, 20, 20);
        // Under this view the road is at screen y 100, so y 105 is five pixels off and is taken,
        // and pickX and pickY give the nearest point on the road.
        assertEquals(edge(c.world, 150, 750, 250, 750), graph.pick(100, 105));
        assertEquals(100, graph.pickX);
        assertEquals(100, graph.pickY);
        // Six pixels away, the pick fails with -1.
        assertEquals(-1, graph.pick(100, 106));
        // beyond the end of the unnamed dead end the nearest point is its end node
        MapHarness.home(150, 350, 10, 20, 20);
        assertEquals(edge(c.world, 150, 450, 250, 450), graph.pick(104, 103));
        assertEquals(100, graph.pickX);
        assertEquals(100, graph.pickY);
        // Picking leaves the status label empty.
        assertEquals("", c.statusLabel.text);
    }

    @Test
    public void theThreeMethodsGiveShortestMainRoadAndFewTurnRoutes() {
        // Each call overwrites graph.route and routeCache, so the cache read below holds the
        // few-turns search.
        String shortest = route(0), main = route(1), fewTurns = route(2);
        assertTrue(shortest, shortest.startsWith("L\u00ea L\u1ee3i: 166 m\nH\u1ebbm s\u1ed1 15: "));
        assertTrue(main, main.startsWith("L\u00ea L\u1ee3i: 500 m\nNguy\u1ec5n Hu\u1ec7: 1333 m\nH\u00e0m Nghi: 1333 m\nPasteur: 500 m\n"));
        // The few-turns route uses two roads of 1833 m each, which add up to the total of 3666 m.
        assertEquals("L\u00ea L\u1ee3i: 1833 m\nPasteur: 1833 m\nT\u1ed5ng c\u1ed9ng: 3666 m", fewTurns);
        // the same start and end again reuse the kept route
        int[] kept = graph.routeCache;
        // Slots 2 and 5 of the kept cache are passed back as the start and end edges.
        assertTrue(graph.findRoute(200, 750, (short) kept[2], 750, 200, (short) kept[5], screen()));
        assertSame(kept, graph.routeCache);
        // Restores the shortest method for the other tests that share this graph.
        graph.routeMethod = 0;
    }

    @Test
    public void aCancelDuringTheSearchStopsIt() {
        // Only drawString has an effect: any text the search draws raises cancelRequested.
        Graphics cancelling = new Graphics() {
            public void setClip(int x, int y, int w, int h) {
            }
            public void setColor(int rgb) {
            }
            public void fillRect(int x, int y, int w, int h) {
            }
            public void setFont(Font font) {
            }
            public void drawString(String s, int x, int y, int anchor) {
                graph.cancelRequested = true;
            }
        };
        graph.routeCache = null;
        // The flag is raised before the call as well as from drawString, and a cancelled search
        // returns false and keeps no cache.
        graph.cancelRequested = true;
        assertFalse(graph.findRoute(200, 750, edge(c.world, 150, 750, 250, 750), 750, 200,
            edge(c.world, 750, 250, 750, 150), cancelling));
        assertNull(graph.routeCache);
    }

    @Test
    public void disconnectedRoadsHaveNoRouteAndOneRoadTheDirectOne() {
        // Four nodes lie on y 0 at x 0, 100, 300 and 400. Edge 0 joins nodes 0 and 1, using the
        // default edgeFrom of 0, and edge 1 joins nodes 2 and 3.
        MapView map = new MapView(c);
        map.baseSpacing = 300;
        map.nodeCount = 4;
        map.nodeX = new short[] {0, 100, 300, 400};
        map.nodeY = new short[4];
        Graph g = map.graph;
        g.edgeCount = 2;
        g.roadCount = 2;
        g.linkCount = 3;
        g.targetCount = 2;
        // allocate comes before the assignments below, and the entries left unset stay at their
        // default of zero.
        g.allocate();
        g.edgeFrom[1] = 2;
        g.edgeTo[0] = 1;
        g.edgeTo[1] = 3;
        g.linkStarts[1] = 1;
        g.linkStarts[2] = 2;
        g.linkTargets[1] = 1;
        g.streetNames[0] = "A";
        g.streetNames[1] = "";
        g.buildEdges();
        g.buildLinks();
        // The start is on edge 0 and the end is on edge 1, and no link joins the two edges, so the
        // search fails.
        assertFalse(g.findRoute(50, 0, (short) 0, 350, 0, (short) 1, screen()));
        // Both points are on edge 0, 80 world units apart, and with baseSpacing 300 the route is
        // reported as 266 m.
        assertTrue(g.findRoute(10, 0, (short) 0, 90, 0, (short) 0, screen()));
        assertEquals("A: 266 m\nT\u1ed5ng c\u1ed9ng: 266 m", g.route);
    }
}
