package lib.graphics.polygon;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the polygon fill helper library (MIDP 2.0 Graphics fills only rectangles, arcs and
 * triangles): scan conversion with the even-odd rule, one span per pixel row, in the current
 * colour.
 */
public final class PolygonFiller {

    private PolygonFiller() {
    }

    /** Fills the closed polygon through the points (xs[i], ys[i]); fewer than 3 points draw nothing. */
    public static void fillPolygon(Graphics g, int[] xs, int[] ys) {
        int n = Math.min(xs.length, ys.length);
        if (n < 3) {
            return;
        }
        int minY = ys[0];
        int maxY = ys[0];
        for (int i = 1; i < n; i++) {
            minY = Math.min(minY, ys[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        minY = Math.max(minY, g.getClipY());
        maxY = Math.min(maxY, g.getClipY() + g.getClipHeight() - 1);
        int[] crossings = new int[n];
        for (int y = minY; y <= maxY; y++) {
            int count = 0;
            // Sample at the pixel centre; an edge covers rows from its lower to below its upper y.
            for (int i = 0, j = n - 1; i < n; j = i++) {
                int y1 = ys[j];
                int y2 = ys[i];
                if ((y1 <= y && y2 > y) || (y2 <= y && y1 > y)) {
                    int x1 = xs[j];
                    int x2 = xs[i];
                    crossings[count++] = x1 + (int) (((long) (y - y1) * (x2 - x1)) / (y2 - y1));
                }
            }
            // Insertion sort: there are few crossings per row.
            for (int a = 1; a < count; a++) {
                int v = crossings[a];
                int b = a - 1;
                while (b >= 0 && crossings[b] > v) {
                    crossings[b + 1] = crossings[b];
                    b--;
                }
                crossings[b + 1] = v;
            }
            for (int a = 0; a + 1 < count; a += 2) {
                g.fillRect(crossings[a], y, crossings[a + 1] - crossings[a] + 1, 1);
            }
        }
    }
}
