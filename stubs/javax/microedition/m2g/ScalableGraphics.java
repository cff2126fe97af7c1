/*
 * Draws only the ellipse, polyline and polygon children of the root, one level deep, through the
 * root's rotate, scale and translate; unlike JSR-226, the viewport size set on the image plays no
 * part.
 */
package javax.microedition.m2g;

import javax.microedition.lcdui.Graphics;

import lib.graphics.polygon.PolygonFiller;

/**
 * Stand-in for JSR-226 ScalableGraphics (absent from MicroEmulator): draws an SVGImage's
 * polyline, polygon and ellipse elements, in document order, onto the bound Graphics
 * through the root's view transform (rotate, then scale, then translate).
 */
public class ScalableGraphics {

    public static final int RENDERING_QUALITY_LOW = 1;
    public static final int RENDERING_QUALITY_HIGH = 2;

    private Graphics target;
    private int quality = RENDERING_QUALITY_HIGH;
    private float cos;
    private float sin;
    private float scale;
    private float offsetX;
    private float offsetY;

    public static ScalableGraphics createInstance() {
        return new ScalableGraphics();
    }

    public void setRenderingQuality(int mode) {
        // Any value is stored, where JSR-226 throws IllegalArgumentException for a mode other than
        // the two constants; here any value but LOW draws wide strokes as filled quads.
        quality = mode;
    }

    public void bindTarget(Object graphics) {
        if (target != null) {
            throw new IllegalStateException("target already bound");
        }
        target = (Graphics) graphics;
    }

    public void releaseTarget() {
        // No check that a target was bound, where JSR-226 throws IllegalStateException.
        target = null;
    }

    public void render(int x, int y, ScalableImage image) {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
        SVGImage.SvgElement root = ((SVGImage.SvgDocument) ((SVGImage) image).getDocument()).root;
        double angle = Math.toRadians(root.rotate);
        cos = (float) Math.cos(angle);
        sin = (float) Math.sin(angle);
        scale = root.scale;
        offsetX = x + root.translate.getX();
        offsetY = y + root.translate.getY();
        int color = target.getColor();
        for (int i = 0; i < root.children.size(); i++) {
            draw((SVGImage.SvgElement) root.children.elementAt(i));
        }
        target.setColor(color);
    }

    private void draw(SVGImage.SvgElement e) {
        int fill = e.getColor("fill", 0x000000);
        int stroke = e.getColor("stroke", -1);
        int width = Math.round(e.getFloat("stroke-width", 1f) * scale);
        if (e.name.equals("ellipse")) {
            int cx = screenX(e.getFloat("cx", 0), e.getFloat("cy", 0));
            int cy = screenY(e.getFloat("cx", 0), e.getFloat("cy", 0));
            int rx = Math.round(e.getFloat("rx", 0) * scale);
            int ry = Math.round(e.getFloat("ry", 0) * scale);
            if (fill >= 0) {
                target.setColor(fill);
                target.fillArc(cx - rx, cy - ry, 2 * rx, 2 * ry, 0, 360);
            }
            if (stroke >= 0) {
                target.setColor(stroke);
                target.drawArc(cx - rx, cy - ry, 2 * rx, 2 * ry, 0, 360);
            }
            return;
        }
        if (!e.name.equals("polyline") && !e.name.equals("polygon")) {
            return;
        }
        float[] p = parsePoints((String) e.traits.get("points"));
        int n = p.length / 2;
        int[] xs = new int[n];
        int[] ys = new int[n];
        for (int i = 0; i < n; i++) {
            xs[i] = screenX(p[2 * i], p[2 * i + 1]);
            ys[i] = screenY(p[2 * i], p[2 * i + 1]);
        }
        if (fill >= 0) {
            target.setColor(fill);
            PolygonFiller.fillPolygon(target, xs, ys);
        }
        if (stroke >= 0) {
            target.setColor(stroke);
            int last = e.name.equals("polygon") ? n : n - 1;
            for (int i = 0; i < last; i++) {
                segment(xs[i], ys[i], xs[(i + 1) % n], ys[(i + 1) % n], width);
            }
        }
    }

    /** A line of the given width, as a quad of two triangles when wider than one pixel. */
    private void segment(int x1, int y1, int x2, int y2, int width) {
        if (width <= 1 || quality == RENDERING_QUALITY_LOW) {
            target.drawLine(x1, y1, x2, y2);
            return;
        }
        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length == 0) {
            target.fillArc(x1 - width / 2, y1 - width / 2, width, width, 0, 360);
            return;
        }
        int nx = (int) Math.round(-dy * width / (2 * length));
        int ny = (int) Math.round(dx * width / (2 * length));
        target.fillTriangle(x1 + nx, y1 + ny, x2 + nx, y2 + ny, x2 - nx, y2 - ny);
        target.fillTriangle(x1 + nx, y1 + ny, x2 - nx, y2 - ny, x1 - nx, y1 - ny);
        // Round joins so consecutive segments meet without gaps.
        target.fillArc(x2 - width / 2, y2 - width / 2, width, width, 0, 360);
    }

    private int screenX(float ux, float uy) {
        return Math.round(offsetX + scale * (cos * ux - sin * uy));
    }

    private int screenY(float ux, float uy) {
        return Math.round(offsetY + scale * (sin * ux + cos * uy));
    }

    /** "x1,y1 x2,y2 ..." (commas and whitespace both separate numbers). */
    private static float[] parsePoints(String points) {
        if (points == null) {
            return new float[0];
        }
        float[] values = new float[points.length()];
        int count = 0;
        int start = -1;
        for (int i = 0; i <= points.length(); i++) {
            char c = i < points.length() ? points.charAt(i) : ' ';
            boolean separator = c == ',' || c == ' ' || c == '\t' || c == '\n' || c == '\r';
            if (!separator && start < 0) {
                start = i;
            } else if (separator && start >= 0) {
                values[count++] = Float.parseFloat(points.substring(start, i));
                start = -1;
            }
        }
        float[] result = new float[count & ~1];
        System.arraycopy(values, 0, result, 0, result.length);
        return result;
    }
}
