/*
 * Draws a road map and its overlays onto a MIDP Graphics: roads as filled bands with outlines,
 * junction fans and direction arrows, area polygons, the route line, a GPS track, waypoints,
 * flags, road labels, POI icons and labels, and a heading tape that lays POIs out by bearing.
 * Every drawing method sets one of the static scratch points pointA to pointD from grid
 * coordinates, projects it, tests it against the clip rectangle and turns it into pixels by adding
 * offsetX and mirroring y around offsetY. Until setViewport runs, the offsets are -1 and the clip
 * is ±100. Because the scratch points are shared, calls must not overlap. POI images load lazily
 * through two caches.
 */
package com.evsator.collections;

import com.evsator.cache.CacheEntry;
import com.evsator.cache.GeoPoint;
import com.evsator.cache.GeoPoint2;
import com.evsator.cache.GeoPoint3;
import com.evsator.cache.GpsStatus;
import com.evsator.cache.OverlayPainter;
import com.evsator.cache.PoiLoader;
import com.evsator.cache.RoadSegment;
import com.evsator.cache.Waypoint;
import com.evsator.guidance.PolylineNode;
import com.evsator.ui.AppConfig;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.graphics.polygon.PolygonFiller;

public final class MapRenderer {
    /**
     * Scratch points shared by every method. Each call overwrites them, so one method's values are
     * valid only until the next projection. drawRouteLine and drawTrack also use pointB to carry
     * the previous vertex between loop passes.
     */
    private static GeoPoint pointA = new GeoPoint(0, 0);
    private static GeoPoint pointB = new GeoPoint(0, 0);
    private static GeoPoint pointC = new GeoPoint(0, 0);
    private static GeoPoint pointD = new GeoPoint(0, 0);

    /**
     * Bottom pixel row of the selected POI label in the last drawOverlay call, or -1 when no
     * selected label was drawn.
     */
    public static int selectedLabelBottom = -1;
    /**
     * Added to projected x to get a screen column. The matching offsetY is the screen row where
     * projected y is zero. Both are set by setViewport.
     */
    public static int offsetX = -1;
    public static int offsetY = -1;
    /**
     * Font height cached by the first prepareFont call. While it is still -1, drawOverlay's row
     * height is 1.
     */
    private static int textHeight = -1;
    /**
     * Clip edges in projected units; these defaults hold until setViewport is called.
     */
    private static int clipLeft = -100;
    private static int clipRight = 100;
    private static int clipTop = -100;
    private static int clipBottom = 100;
    /**
     * Keyed by POI type index. A value is an Image or the marker string "x" stored after a decode
     * failure; reading the marker makes the Image cast in loadPoiImage throw, which skips
     * reloading.
     */
    private static AvlIntTree poiImageCache = new AvlIntTree();
    /**
     * Keyed by POI group index from AppConfig.poiTypeGroups. It shares one image among all types
     * of a group.
     */
    private static AvlIntTree namedImageCache = new AvlIntTree();

    static {
        Image.createImage(1, 1);
    }

    /**
     * Draws the route as a red band about six pixels wide, walking from node through parent links.
     * Each pair of consecutive vertices becomes a quadrilateral made of two filled triangles.
     */
    public static final void drawRouteLine(Graphics g, PolylineNode node) {
        if (node == null) {
            return;
        }
        g.setColor(16711680);
        boolean first = true;
        while (node != null) {
            // The first node only seeds pointB; a band piece is drawn from the second node on.
            node.fillPoint(pointA);
            pointA.project();
            if (!first) {
                // In projected units, x and y that both rise or both fall from B to A give a
                // diagonal run. For it the corners are offset by (+3,+3) and (-3,-3) in screen
                // pixels; every other run, including level and upright ones, uses (-3,+3) and
                // (+3,-3). This keeps the offset across the segment rather than along it.
                if ((pointA.x > pointB.x && pointA.y > pointB.y) || (pointA.x < pointB.x && pointA.y < pointB.y)) {
                    g.fillTriangle(((int) pointA.x) + offsetX + 3, toScreenY(pointA.y) + 3, (((int) pointB.x) + offsetX) - 3, toScreenY(pointB.y) - 3, ((int) pointB.x) + offsetX + 3, toScreenY(pointB.y) + 3);
                    g.fillTriangle(((int) pointA.x) + offsetX + 3, toScreenY(pointA.y) + 3, (((int) pointA.x) + offsetX) - 3, toScreenY(pointA.y) - 3, (((int) pointB.x) + offsetX) - 3, toScreenY(pointB.y) - 3);
                } else {
                    g.fillTriangle((((int) pointA.x) + offsetX) - 3, toScreenY(pointA.y) + 3, ((int) pointA.x) + offsetX + 3, toScreenY(pointA.y) - 3, ((int) pointB.x) + offsetX + 3, toScreenY(pointB.y) - 3);
                    g.fillTriangle((((int) pointA.x) + offsetX) - 3, toScreenY(pointA.y) + 3, ((int) pointB.x) + offsetX + 3, toScreenY(pointB.y) - 3, (((int) pointB.x) + offsetX) - 3, toScreenY(pointB.y) + 3);
                }
            }
            // pointB takes A's projected values only after drawing, so the next pass joins the
            // next parent node to this one.
            node = node.parent;
            pointB.x = pointA.x;
            pointB.y = pointA.y;
            first = false;
        }
    }

    /**
     * Walks the track's stored points from the start, drawing one frame of the marker bitmap
     * centered on each point inside the clip rectangle and a line back to the previous point.
     * imageType picks both the frame and the colour: 0 gives blue lines, anything else red.
     */
    public static final void drawTrack(GpsStatus route, Graphics g, int[] buffer, int[] bitmap, int width, int height, int numImages, int imageType) {
        // Half the frame height and half of one frame's width (width / numImages), so the frame is
        // centered on the point. For example, width 48 with 3 images gives hw 8.
        int hh = height >> 1;
        int hw = (width / numImages) >> 1;
        boolean lastPointVisible = false;
        if (imageType == 0) {
            g.setColor(255);
        } else {
            g.setColor(16711680);
        }
        if (route != null) {
            // resetBits rewinds the reader. readDelta then fills pointA with each next point and
            // returns false after the last one.
            route.resetBits();
            while (route.readDelta(pointA)) {
                pointA.project();
                // isVisible runs only when projection marked the point visible, and it also
                // records pointA.inside for the line test below.
                if (pointA.visible && isVisible(pointA)) {
                    drawBuffer(g, buffer, bitmap, width, height, numImages, imageType, (((int) pointA.x) + offsetX) - hw, toScreenY(pointA.y) - hh);
                }
                // The connecting line is drawn only when this point or the previous one lay inside
                // the clip rectangle and the route is not at its end.
                if (pointA.visible && ((pointA.inside || lastPointVisible) && !route.atEnd())) {
                    g.drawLine(((int) pointA.x) + offsetX, toScreenY(pointA.y), ((int) pointB.x) + offsetX, toScreenY(pointB.y));
                }
                pointB.x = pointA.x;
                pointB.y = pointA.y;
                // Remembers whether this point was inside, so a line that leaves the rectangle is
                // still drawn from its last inside point.
                lastPointVisible = pointA.inside;
            }
        }
    }

    /**
     * Draws each non-null waypoint that lies inside the clip rectangle, using bitmap frame
     * imageType. When config flag 14 is set, a label box is added below any waypoint that has a
     * non-empty label. imageType 1 picks one pair of box colours and any other value a second
     * pair.
     */
    public static final void drawWaypoints(Waypoint[] waypoints, Graphics g, int[] buffer, int[] bitmap, int width, int height, int frames, int imageType, int fontSize) {
        int wpFillColor;
        int wpBorderColor;
        Font font = null;
        int fontHeight = 0;
        if (imageType == 1) {
            wpBorderColor = 3773268;
            wpFillColor = 6545058;
        } else {
            wpBorderColor = 9648531;
            wpFillColor = 14574558;
        }
        // Labels depend on flag 14 of AppConfig.binaryConfig. The font is built only when they are
        // shown, so font stays null otherwise.
        boolean showLabels = TrafficUtils.isFlagSet(AppConfig.binaryConfig, 14);
        if (showLabels) {
            // fontSize must be one of Font's size constants: 0, 8 or 16.
            font = Font.getFont(64, 0, fontSize);
            g.setFont(font);
            fontHeight = font.getHeight();
        }
        if (waypoints != null) {
            for (int i = 0; i < waypoints.length; i++) {
                if (waypoints[i] != null) {
                    Waypoint waypoint = waypoints[i];
                    pointA.set((long) waypoint.x, (long) waypoint.y);
                    pointA.project();
                    if (pointA.visible && isVisible(pointA)) {
                        // imageType is passed as the frame index, and the point is the frame's
                        // top-left corner, not its center as in drawTrack.
                        drawBuffer(g, buffer, bitmap, width, height, frames, imageType, ((int) pointA.x) + offsetX, toScreenY(pointA.y));
                        if (showLabels) {
                            if (!(waypoint.label == null || waypoint.label.length() <= 0)) {
                                int len = font.stringWidth(waypoint.label);
                                // The box sits 9 pixels below the point, with 8 pixels of padding
                                // added to the text width.
                                TrafficUtils.drawLabeledBox(g, ((int) pointA.x) + offsetX, toScreenY(pointA.y) + 9, len + 8, fontHeight, waypoint.label, wpBorderColor, wpFillColor, 16777215, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cuts frame frameIdx out of a horizontal strip of frames stored row by row in bitmap, copies
     * it into buffer and draws it with alpha at (x, y). Nothing is drawn when bitmap is null.
     * buffer must hold at least frameWidth × height ints, and frameIdx must be below frames.
     */
    public static final void drawBuffer(Graphics g, int[] buffer, int[] bitmap, int width, int height, int frames, int frameIdx, int x, int y) {
        if (bitmap != null) {
            // Example: width 60 with 3 frames gives frameWidth 20, and frame 1 starts at pixel 20
            // of each source row.
            int frameWidth = width / frames;
            int firstPixel = frameWidth * frameIdx;
            int d = 0;
            int s = firstPixel;
            int dw = frameWidth;
            for (int i = 0; i < height; i++) {
                // Copies one frame row: the source advances a full strip row (width), the
                // destination a frame row (frameWidth).
                System.arraycopy(bitmap, s, buffer, d, dw);
                s += width;
                d += frameWidth;
            }
            // Drawn as an image, which the host places by the canvas origin (its drawRGB does not).
            g.drawImage(Image.createRGBImage(buffer, frameWidth, buffer.length / frameWidth, true), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Sets the clip rectangle in projected units, which isVisible and clipSegment test against,
     * and the pixel offsets used by toScreenX and toScreenY.
     */
    public static final void setViewport(int leftX, int topY, int rightX, int bottomY, int offsetx, int offsety) {
        clipLeft = leftX;
        clipTop = topY;
        clipRight = rightX;
        clipBottom = bottomY;
        offsetX = offsetx;
        offsetY = offsety;
    }

    /**
     * Draws image centered on the waypoint's grid position, but only if that position projects
     * inside the clip rectangle. Nothing is drawn when image or waypoint is null.
     */
    public static final void drawFlag(Graphics g, Image image, GeoPoint2 waypoint) {
        if (image != null && waypoint != null) {
            pointA.set((long) waypoint.gridX, (long) waypoint.gridY);
            pointA.project();
            if (isVisible(pointA)) {
                // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER.
                TrafficUtils.drawImageSafe(g, image, ((int) pointA.x) + offsetX, toScreenY(pointA.y), 3);
            }
        }
    }

    /**
     * Draws an arrow from the base toward direction, as two halves in different colours with black
     * edges. direction is a screen angle, clockwise from the +x axis (y grows downward): x takes
     * its cosine and y its sine, read as thousandths. The tip is size pixels away; the side points
     * are half as far, at direction + 180 ± 75 degrees.
     */
    public static final void drawArrow(Graphics g, int baseX, int baseY, int size, short direction, int unfilledColor, int filledColor) {
        // Example: direction 0 with size 40 puts the tip at (baseX + 40, baseY), assuming
        // cosineOf(0) is 1000 and sineOf(0) is 0.
        int arrowHeadX = baseX + ((TrafficUtils.cosineOf(direction) * size) / 1000);
        int arrowHeadY = baseY + ((TrafficUtils.sineOf(direction) * size) / 1000);
        // First side point at direction + 105 degrees. For direction 0 and size 40 the cosine is
        // about -259 and the sine about 966, giving baseX - 5 (Java truncates -5.18 toward zero)
        // and baseY + 19.
        int subArrowHeadX = baseX + ((TrafficUtils.cosineOf((short) TrafficUtils.normalizeDegrees((short) ((direction + 180) - 75))) * size) / 2000);
        int subArrowHeadY = baseY + ((TrafficUtils.sineOf((short) TrafficUtils.normalizeDegrees((short) ((direction + 180) - 75))) * size) / 2000);
        // The first half, tip–base–first side point, is filled in unfilledColor. The two black
        // lines outline only its outer edges; the shared tip–base edge is not outlined.
        g.setColor(unfilledColor);
        g.fillTriangle(arrowHeadX, arrowHeadY, baseX, baseY, subArrowHeadX, subArrowHeadY);
        g.setColor(0);
        g.drawLine(arrowHeadX, arrowHeadY, subArrowHeadX, subArrowHeadY);
        g.drawLine(baseX, baseY, subArrowHeadX, subArrowHeadY);
        // Second side point at direction + 255 degrees, mirroring the first; for direction 0 and
        // size 40 it lands near (baseX - 5, baseY - 19). This half is filled in filledColor.
        subArrowHeadX = baseX + ((TrafficUtils.cosineOf((short) TrafficUtils.normalizeDegrees((short) ((direction + 180) + 75))) * size) / 2000);
        subArrowHeadY = baseY + ((TrafficUtils.sineOf((short) TrafficUtils.normalizeDegrees((short) ((direction + 180) + 75))) * size) / 2000);
        g.setColor(filledColor);
        g.fillTriangle(arrowHeadX, arrowHeadY, baseX, baseY, subArrowHeadX, subArrowHeadY);
        g.setColor(0);
        g.drawLine(arrowHeadX, arrowHeadY, subArrowHeadX, subArrowHeadY);
        g.drawLine(baseX, baseY, subArrowHeadX, subArrowHeadY);
    }

    /**
     * Fills the area described by entry's segment chain as one polygon: each segment's start
     * point, then the last segment's end point. The fill is red when any segment has direction >=
     * 0, otherwise the road class's fill colour. Any exception, including a null entry, is caught
     * and printed.
     */
    public static final void drawArea(Graphics g, CacheEntry entry, int zoom) {
        int segmentCount = 0;
        int minx = Integer.MAX_VALUE;
        int maxx = Integer.MIN_VALUE;
        int miny = Integer.MAX_VALUE;
        int maxy = Integer.MIN_VALUE;
        boolean isHighlighted = false;
        try {
            RoadSegment seg = entry.firstSegment;
            // The first pass finds the grid bounding box of all endpoints, counts the segments and
            // notes whether any segment lies on the route.
            while (seg != null) {
                if (seg.start.gridX < minx) {
                    minx = seg.start.gridX;
                }
                if (seg.start.gridX > maxx) {
                    maxx = seg.start.gridX;
                }
                if (seg.start.gridY < miny) {
                    miny = seg.start.gridY;
                }
                if (seg.start.gridY > maxy) {
                    maxy = seg.start.gridY;
                }
                if (seg.end.gridX < minx) {
                    minx = seg.end.gridX;
                }
                if (seg.end.gridX > maxx) {
                    maxx = seg.end.gridX;
                }
                if (seg.end.gridY < miny) {
                    miny = seg.end.gridY;
                }
                if (seg.end.gridY > maxy) {
                    maxy = seg.end.gridY;
                }
                if (seg.direction >= 0) {
                    isHighlighted = true;
                }
                seg = seg.next;
                segmentCount++;
            }
            // Draws only when the bounding box overlaps the square of half-size tolerance around
            // the map center. Because maxx >= minx, each pair of ORs reduces to one bound. An
            // empty chain passes this test but then draws nothing, since no point is seen.
            int tolerance = RoadSegment.tolerance(zoom);
            if ((minx >= GeoPoint.centerX - tolerance || maxx >= GeoPoint.centerX - tolerance) && ((minx <= GeoPoint.centerX + tolerance || maxx <= GeoPoint.centerX + tolerance) && ((miny >= GeoPoint.centerY - tolerance || maxy >= GeoPoint.centerY - tolerance) && (miny <= GeoPoint.centerY + tolerance || maxy <= GeoPoint.centerY + tolerance)))) {
                seg = entry.firstSegment;
                boolean visibleSomePoints = false;
                // Holds one vertex per segment plus the closing end point of the last segment.
                int[] x = new int[(segmentCount + 1)];
                int[] y = new int[(segmentCount + 1)];
                RoadSegment lastSeg = null;
                int index = 0;
                while (seg != null) {
                    pointA.set((long) seg.start.gridX, (long) seg.start.gridY);
                    pointA.project();
                    // The polygon is drawn if at least one start point is visible after
                    // projection. The final end point is not part of this test.
                    if (pointA.visible) {
                        visibleSomePoints = true;
                    }
                    int nextIndex = index + 1;
                    x[index] = ((int) pointA.x) + offsetX;
                    y[index] = toScreenY(pointA.y);
                    index = nextIndex;
                    lastSeg = seg;
                    seg = seg.next;
                }
                if (visibleSomePoints) {
                    if (lastSeg != null) {
                        pointA.set((long) lastSeg.end.gridX, (long) lastSeg.end.gridY);
                        pointA.project();
                        x[index] = ((int) pointA.x) + offsetX;
                        y[index] = toScreenY(pointA.y);
                    }
                    if (isHighlighted) {
                        g.setColor(16711680);
                    } else {
                        // fillColors is indexed by entry.roadClass; an index out of range throws
                        // and is caught below.
                        g.setColor(AppConfig.fillColors[entry.roadClass]);
                    }
                    PolygonFiller.fillPolygon(g, x, y);
                }
            }
        } catch (Exception exp) {
            System.out.println(exp.getMessage());
            exp.printStackTrace();
        }
    }

    /**
     * Returns whether p lies strictly inside the clip rectangle and stores the answer in p.inside.
     * Points exactly on an edge count as outside.
     */
    private static boolean isVisible(GeoPoint p) {
        if (p.x > ((long) clipLeft) && p.x < ((long) clipRight) && p.y > ((long) clipTop) && p.y < ((long) clipBottom)) {
            p.inside = true;
            return true;
        }
        p.inside = false;
        return false;
    }

    /**
     * Truncates the projected value to int, then shifts it by offsetX.
     */
    public static final int toScreenX(long x) {
        return ((int) x) + offsetX;
    }

    /**
     * Projected y grows upward and screen y downward, so y is negated. Example: y 30 with offsetY
     * 120 gives row 90.
     */
    public static final int toScreenY(long y) {
        return (-((int) y)) + offsetY;
    }

    /**
     * Draws a signpost at the midpoint of segment: four one-pixel vertical strokes 20 pixels high,
     * a dark disc at the foot and the label in a box above. Nothing is drawn for a null segment or
     * way, an empty label, or a midpoint outside the clip rectangle.
     */
    public static final void drawRoadLabel(Graphics g, RoadSegment segment, Font font, String label) {
        if (segment == null || segment.way == null) {
            return;
        }
        if (label != null && label.length() > 0) {
            // The midpoint is found in grid units with an arithmetic shift, which rounds odd sums
            // toward negative infinity.
            pointA.set((long) ((segment.start.gridX + segment.end.gridX) >> 1), (long) ((segment.start.gridY + segment.end.gridY) >> 1));
            pointA.project();
            if (isVisible(pointA)) {
                int xx = ((int) pointA.x) + offsetX;
                int yy = toScreenY(pointA.y);
                g.setColor(8553602);
                g.drawLine(xx - 1, yy, xx - 1, yy - 20);
                g.setColor(4342082);
                g.drawLine(xx, yy, xx, yy - 20);
                g.setColor(0);
                g.drawLine(xx + 1, yy, xx + 1, yy - 20);
                g.setColor(16777215);
                g.drawLine(xx + 2, yy, xx + 2, yy - 20);
                g.setColor(4210752);
                // The disc is 10 pixels across and centered on the midpoint.
                g.fillArc(xx - 5, yy - 5, 10, 10, 0, 360);
                // The box bottom-related y is 10 pixels above the foot minus the font height, and
                // the box is 4 pixels wider than the text.
                TrafficUtils.drawLabeledBox(g, ((int) pointA.x) + offsetX, (toScreenY(pointA.y) - 10) - font.getHeight(), font.stringWidth(label) + 4, font.getHeight(), label, 10461087, 2105376, 16777215, 1);
            }
        }
    }

    /**
     * Returns the icon for a POI type and never null. Indices below 1024 use a per-type file from
     * the map folder, then the group's cached image, then the group's file. Indices from 1024 up
     * use the matching field of AppConfig.tomtomList. When all of these fail, a 1×1 image is
     * cached and returned.
     */
    private static Image loadPoiImage(int poiTypeIdx) {
        Image image = null;
        // Indices from 1024 up name entries of the external list and skip the per-type table.
        // Lower indices need a non-empty file name in poiTypeImages.
        boolean imageFileValid = poiTypeIdx >= 1024 || (AppConfig.poiTypeImages[poiTypeIdx] != null && AppConfig.poiTypeImages[poiTypeIdx].length() > 0);
        boolean exceptionOccured = false;
        if (imageFileValid) {
            try {
                // A cached "x" marker fails this cast; the caught exception then blocks another
                // load attempt in this call.
                image = (Image) poiImageCache.get(poiTypeIdx);
            } catch (Exception e) {
                exceptionOccured = true;
            }
            if (image == null && !exceptionOccured) {
                InputStream imageStream = null;
                if (poiTypeIdx < 1024) {
                    // Per-type file under the map path, wrapped in ByteStream.
                    imageStream = new ByteStream(TrafficUtils.openStream(AppConfig.getMapPath() + "/" + AppConfig.poiTypeImages[poiTypeIdx]));
                } else {
                    // Index 1024 maps to field 0; for example, 1030 reads field 6. The last four
                    // characters of that field are replaced by ".png". A field shorter than four
                    // characters throws out of this method, since no try covers it.
                    String fnpoi = TrafficUtils.getField(AppConfig.tomtomList, poiTypeIdx - 1024);
                    String fileName = fnpoi.substring(0, fnpoi.length() - 4) + ".png";
                    InputStream inputStream = TrafficUtils.openBufferedStream(AppConfig.logRoot + "TTPOI/" + fileName);
                    if (inputStream != null) {
                        imageStream = new ByteStream(inputStream);
                    }
                    // If no PNG stream opens, the same base name is tried with ".bmp".
                    if (imageStream == null) {
                        fileName = fnpoi.substring(0, fnpoi.length() - 4) + ".bmp";
                        inputStream = TrafficUtils.openBufferedStream(AppConfig.logRoot + "TTPOI/" + fileName);
                        if (inputStream != null) {
                            imageStream = new ByteStream(inputStream);
                        }
                    }
                }
                if (imageStream != null) {
                    try {
                        // A decoded image is cached before the stream is closed. A decode failure
                        // stores "x" instead, and a debug message is logged when debug logging is
                        // on.
                        image = Image.createImage(imageStream);
                        poiImageCache.put(poiTypeIdx, image);
                        imageStream.close();
                    } catch (Exception e2) {
                        poiImageCache.put(poiTypeIdx, "x");
                        if (AppConfig.debugLogging) {
                            Log.debug("Exception loading POI images : " + e2.getMessage());
                        }
                        try {
                            imageStream.close();
                        } catch (Exception e1) {
                        }
                    }
                }
            }
        }
        // Falls back to the image already loaded for this type's group and caches it under the
        // type as well. Indices from 1024 up skip this and the next step, since the 1024 test
        // comes before the poiTypeGroups lookups.
        if (image == null && poiTypeIdx < 1024) {
            image = (Image) namedImageCache.get(AppConfig.poiTypeGroups[poiTypeIdx]);
            if (image != null) {
                poiImageCache.put(poiTypeIdx, image);
            }
        }
        // Loads the group's file only when nothing was found yet and the group file name is longer
        // than two characters. A success fills both caches.
        if (!(image != null || poiTypeIdx >= 1024 || AppConfig.groupImages[AppConfig.poiTypeGroups[poiTypeIdx]] == null || AppConfig.groupImages[AppConfig.poiTypeGroups[poiTypeIdx]].length() <= 2)) {
            InputStream imageStream = TrafficUtils.openStream(AppConfig.getMapPath() + "/" + AppConfig.groupImages[AppConfig.poiTypeGroups[poiTypeIdx]]);
            if (imageStream != null) {
                try {
                    image = Image.createImage(imageStream);
                    poiImageCache.put(poiTypeIdx, image);
                    namedImageCache.put(AppConfig.poiTypeGroups[poiTypeIdx], image);
                } catch (Exception e3) {
                }
                try {
                    imageStream.close();
                } catch (Exception e4) {
                }
            }
        }
        // The 1×1 placeholder is cached under the type, and under the group for indices below
        // 1024, so a lookup that failed returns the placeholder without repeating the file
        // attempts.
        if (image == null) {
            image = Image.createImage(1, 1);
            poiImageCache.put(poiTypeIdx, image);
            if (poiTypeIdx < 1024) {
                namedImageCache.put(AppConfig.poiTypeGroups[poiTypeIdx], image);
            }
        }
        return image;
    }

    /**
     * Draws a heading tape along the top edge (type 0) or bottom edge (type 1) with ticks every 10
     * degrees within ±headingWidth of heading, a triangle for targetHeading, and every POI in that
     * span as a bearing line with icon and label. direction -1 or 1 moves the selection to the
     * previous or next POI in bearing order. With no selection, a press at (pressX, pressY) on a
     * label selects it, and the selection is returned.
     */
    public static final GeoPoint3 drawOverlay(Graphics g, PoiLoader poiLoader, GeoPoint2 currentLocation, int heading, int headingWidth, int targetHeading, int yPos, int type, GeoPoint3 selectedPoi, int direction, int pressX, int pressY) {
        boolean showAcronyms = TrafficUtils.isFlagSet(AppConfig.binaryConfig, 2);
        int labelColor = 16728128;
        int labelShadow = 16752800;
        int selectedColor = 16711680;
        int selectedShadow = 16728128;
        int px2 = -1;
        int dbx = -1;
        Font scaleFont = Font.getFont(64, 0, 0);
        g.setColor(0);
        g.setFont(scaleFont);
        // Each tick's offset is made signed: normalizeDegrees then subtracting 360 above 180.
        // Example: heading 350 and tick 10 give normalizeDegrees(-340) = 20, so the tick is 20
        // degrees right of center.
        for (int degrees = 0; degrees < 360; degrees += 10) {
            int cursorDistance = TrafficUtils.normalizeDegrees(degrees - heading);
            if (cursorDistance > 180) {
                cursorDistance -= 360;
            }
            if (cursorDistance >= (-headingWidth) && cursorDistance <= headingWidth) {
                // With clip width 240 and headingWidth 60, an offset of 20 gives x = 120 +
                // 120·20/60 = 160.
                int headingPointX = headingToX(headingWidth, cursorDistance, g.getClipWidth());
                if (type == 1) {
                    g.drawLine(headingPointX, g.getClipHeight() - 10, headingPointX, g.getClipHeight() - 1);
                }
                if (type == 0) {
                    g.drawLine(headingPointX, 10, headingPointX, 0);
                }
                String cursorText = Integer.toString(degrees);
                if (degrees == 0) {
                    cursorText = "N";
                }
                if (degrees == 90) {
                    cursorText = "E";
                }
                if (degrees == 180) {
                    cursorText = "S";
                }
                if (degrees == 270) {
                    cursorText = "W";
                }
                if (type == 1) {
                    // Anchor 33 is BOTTOM | HCENTER, so bottom-edge labels sit above their ticks.
                    // Anchor 17 (TOP | HCENTER) hangs top-edge labels below them.
                    g.drawString(cursorText, headingPointX, g.getClipHeight() - 10, 33);
                }
                if (type == 0) {
                    g.drawString(cursorText, headingPointX, 10, 17);
                }
            }
        }
        int targetHeadingDistance = TrafficUtils.normalizeDegrees(targetHeading - heading);
        if (targetHeadingDistance > 180) {
            targetHeadingDistance -= 360;
        }
        // The target triangle uses strict bounds, so a target exactly at ±headingWidth is not
        // marked, although a tick there is. The triangle is 20 pixels wide, with its tip 10 pixels
        // in from the screen edge.
        if (targetHeadingDistance > (-headingWidth) && targetHeadingDistance < headingWidth) {
            int headingPointX2 = headingToX(headingWidth, targetHeadingDistance, g.getClipWidth());
            if (type == 1) {
                g.fillTriangle(headingPointX2, g.getClipHeight() - 10, headingPointX2 - 10, g.getClipHeight(), headingPointX2 + 10, g.getClipHeight());
            }
            if (type == 0) {
                g.fillTriangle(headingPointX2, 10, headingPointX2 - 10, 0, headingPointX2 + 10, 0);
            }
        }
        // With flag 2 set, labels use prepareFont's small italic font; otherwise they use the tape
        // font.
        Font labelFont = showAcronyms ? prepareFont(g) : scaleFont;
        GeoPoint3 firstStopPoi = null;
        // Collects POIs in bearing order. The key is the signed relative heading shifted left four
        // bits, and index() >> 4 recovers the heading when drawing.
        UnbalancedIntTree sortedPoi = new UnbalancedIntTree();
        int minStopDeltaHeading = Integer.MIN_VALUE;
        int s = 0;
        while (s < poiLoader.poiCount) {
            GeoPoint3 stopPoi = poiLoader.getPoi(s, showAcronyms);
            // Turns the bearing between the POI and currentLocation into an angle relative to
            // heading. A raw result of exactly 0 is skipped before normalizing.
            int relativeHeading = -stopPoi.getPoint().bearingTo(currentLocation) - heading - 90;
            if (relativeHeading != 0) {
                int stopHeading = TrafficUtils.normalizeDegrees(relativeHeading);
                if (stopHeading > 180) {
                    stopHeading -= 360;
                }
                if (stopHeading < headingWidth && stopHeading > (-headingWidth)) {
                    sortedPoi.putCounted(stopHeading << 4, stopPoi);
                    // Without a selection, the first POI in range seeds the candidate, and any
                    // later one with a strictly smaller absolute offset replaces it. Ties keep the
                    // earlier POI.
                    if (minStopDeltaHeading == Integer.MIN_VALUE && selectedPoi == null) {
                        firstStopPoi = stopPoi;
                        minStopDeltaHeading = stopHeading;
                    }
                    if (selectedPoi == null && TrafficUtils.abs(stopHeading) < TrafficUtils.abs(minStopDeltaHeading)) {
                        minStopDeltaHeading = stopHeading;
                        firstStopPoi = stopPoi;
                    }
                }
            }
            s++;
        }
        boolean selectNext = false;
        // Navigation runs only with a selection and a non-zero direction. It walks the sorted POIs
        // to find the one that matches selectedPoi.
        if (!(direction == 0 || selectedPoi == null)) {
            GeoPoint3 prevPoi = null;
            Cursor iter = sortedPoi.iterator();
            while (iter.hasNext()) {
                iter.next();
                if (iter.value() == null) {
                    break;
                }
                GeoPoint3 nextPoi = (GeoPoint3) iter.value();
                if (selectNext) {
                    firstStopPoi = nextPoi;
                    break;
                }
                boolean isSelectedPoi = nextPoi.matches(selectedPoi);
                boolean isFirstPoi = prevPoi == null;
                // Moving back picks the POI before the match, or the match itself when it comes
                // first.
                if (isSelectedPoi && direction == -1) {
                    if (!isFirstPoi) {
                        firstStopPoi = prevPoi;
                        break;
                    }
                    firstStopPoi = nextPoi;
                    break;
                } else if (!isSelectedPoi || direction != 1) {
                    prevPoi = nextPoi;
                } else {
                    selectNext = true;
                    firstStopPoi = nextPoi;
                }
            }
        }
        // The navigated or nearest POI replaces the selection only when no press is given (pressX
        // < 0). If no match was found, firstStopPoi is null and the selection is unchanged.
        if (!(firstStopPoi == null || pressX >= 0)) {
            selectedPoi = firstStopPoi;
        }
        Cursor iter2 = sortedPoi.iterator();
        int rowNo = 0;
        int minRow = yPos;
        // Labels are spread over numRows rows to reduce overlap. numRows is 4 unless type is 0 or
        // 1.
        int rowHeight = textHeight + 2;
        int numRows = 4;
        if (type == 1) {
            // Bottom tape: rows fill from yPos down to 20 pixels above the tape. Example: clip
            // height 300, yPos 40 and rowHeight 14 give 17 rows.
            numRows = ((g.getClipHeight() - 20) - minRow) / rowHeight;
        }
        if (type == 0) {
            // Top tape: rows fill two thirds of the height, for example 200 / 14 = 14 rows.
            numRows = ((g.getClipHeight() * 2) / 3) / rowHeight;
        }
        selectedLabelBottom = -1;
        while (iter2.hasNext()) {
            iter2.next();
            if (iter2.value() == null) {
                break;
            }
            GeoPoint3 poi = (GeoPoint3) iter2.value();
            int cursorDistance2 = iter2.index() >> 4;
            Image poiImage = loadPoiImage(poi.type);
            // rowNo increments before use, so the first label goes in row 1 and the count wraps to
            // 0 at numRows. With 4 rows the order is 1, 2, 3, 0, 1, and so on.
            rowNo++;
            if (rowNo == numRows) {
                rowNo = 0;
            }
            int py2 = -1;
            // dtx is the bearing line's top x. For type 1 the line is upright and the label sits
            // yPos plus the row offset down, centered on the icon's half height.
            int dtx = headingToX(headingWidth, cursorDistance2, g.getClipWidth());
            if (type == 1) {
                px2 = dtx;
                dbx = dtx;
                py2 = (minRow + (rowNo * rowHeight)) + (poiImage.getHeight() / 2);
            }
            if (type == 0) {
                py2 = ((rowNo * rowHeight) + 10) + textHeight + 2;
                // For type 0 the x offset shrinks with depth (see the five-argument headingToX),
                // so bearing lines slant toward the center at the bottom and labels follow them.
                px2 = headingToX(headingWidth, cursorDistance2, g.getClipWidth(), py2, g.getClipHeight());
                dbx = headingToX(headingWidth, cursorDistance2, g.getClipWidth(), g.getClipHeight(), g.getClipHeight());
            }
            g.setColor(0);
            g.drawLine(dtx, 0, dbx, g.getClipHeight());
            if (poiImage != null) {
                TrafficUtils.drawImageSafe(g, poiImage, px2, py2, 17);
                // loadPoiImage always returns an image, so this branch always runs. It moves the
                // label start past the icon's right half plus 3 pixels.
                px2 += (poiImage.getWidth() / 2) + 3;
            }
            String label = null;
            if (poi.name != null && poi.name.length() > 0) {
                label = poi.name + " " + TrafficUtils.formatDistance(poi.getPoint().realDistance(currentLocation));
            }
            if (label == null) {
                label = TrafficUtils.formatDistance(poi.getPoint().realDistance(currentLocation));
            }
            int labelWidth = labelFont.stringWidth(label);
            // Hit test, used only when nothing is selected and a press was given. The press must
            // fall right of the icon's left edge plus 3, left of the label's right end, and within
            // the label's height plus 2 below py2.
            if (selectedPoi == null && pressX >= 0 && pressX > ((px2 - (poiImage.getWidth() / 2)) + 3) && pressY > py2 && pressY < py2 + labelFont.getHeight() + 2 && pressX < px2 + labelWidth) {
                selectedPoi = poi;
            }
            // The selected POI gets a two-pixel red bearing line and a highlighted box, and
            // selectedLabelBottom records the box's bottom row.
            if (poi.matches(selectedPoi)) {
                g.setColor(16711680);
                g.drawLine(dtx, 0, dbx, g.getClipHeight());
                g.drawLine(dtx + 1, 0, dbx + 1, g.getClipHeight());
                TrafficUtils.drawLabeledBox(g, (px2 + 3) + (labelWidth / 2), py2, labelWidth + 6, labelFont.getHeight(), label, selectedColor, selectedShadow, 0, 1);
                selectedLabelBottom = py2 + labelFont.getHeight();
            } else {
                TrafficUtils.drawLabeledBox(g, (px2 + 3) + (labelWidth / 2), py2, labelWidth + 6, labelFont.getHeight(), label, labelColor, labelShadow, 0, 0);
            }
        }
        // Passing this back as selectedPoi on the next call keeps the selection and lets direction
        // move it.
        return selectedPoi;
    }

    /**
     * Maps a signed angle offset linearly onto the width: 0 gives the center, and ±headingWidth
     * gives the right or left edge. headingWidth must not be 0.
     */
    private static int headingToX(int headingWidth, int cursorDistance, int w) {
        return (w / 2) + (((w / 2) * cursorDistance) / headingWidth);
    }

    /**
     * Like the linear form, but the offset is scaled by (h − 2y/3)/h: full at y 0 and one third at
     * y h. Example: w 240, headingWidth 60, offset 30 and h 300 give 180 at the top and 140 at the
     * bottom.
     */
    private static int headingToX(int headingWidth, int cursorDistance, int w, int y, int h) {
        return (w / 2) + (((((w / 2) * cursorDistance) / headingWidth) * (h - ((y * 2) / 3))) / h);
    }

    /**
     * Sets a small italic proportional font (face 64, style 2, size 8) and black on g, and returns
     * the font.
     */
    private static Font prepareFont(Graphics g) {
        Font font = Font.getFont(64, 2, 8);
        g.setFont(font);
        g.setColor(0);
        // Only the first call stores the height, so textHeight follows this font and no other.
        if (textHeight < 0) {
            textHeight = font.getHeight();
        }
        return font;
    }

    /**
     * Resets OverlayPainter, then draws icons (flag 1) and name labels (flag 2) for POIs inside
     * the clip rectangle. When ghostPoint is given, it also raises an overlay for each POI nearer
     * than its type's warning distance. Nothing else happens when neither flag is set or
     * AppConfig.poiTypeImages is null.
     */
    public static final void drawPois(Graphics g, PoiLoader poiLoader, GeoPoint2 ghostPoint) {
        boolean showFirstLabels = TrafficUtils.isFlagSet(AppConfig.binaryConfig, 1);
        boolean showSecondLabels = TrafficUtils.isFlagSet(AppConfig.binaryConfig, 2);
        int labelColor = 16728128;
        int labelShadow = 16752800;
        int addToOverlay = 0;
        OverlayPainter.reset();
        if (showFirstLabels || showSecondLabels) {
            if (AppConfig.poiTypeImages != null) {
                Image lastPoiImage = null;
                short lastPoiType = -1;
                Font font = null;
                if (showSecondLabels) {
                    font = prepareFont(g);
                }
                int lastPoiTypeMinLod = -1;
                int i = 0;
                while (i < poiLoader.poiCount) {
                    GeoPoint3 poi = poiLoader.getPoi(i, showSecondLabels);
                    pointA.set((long) poi.lonCode, (long) poi.latCode);
                    pointA.project();
                    if (isVisible(pointA)) {
                        // The image and warning index are looked up again only when the type
                        // changes from the previous POI. Runs of one type reuse them.
                        if (lastPoiType != poi.type) {
                            if (ghostPoint != null) {
                                lastPoiTypeMinLod = poiLoader.lookupIndex(poi.type);
                            }
                            lastPoiType = poi.type;
                            lastPoiImage = loadPoiImage(poi.type);
                        }
                        // The warning fires when half the distance to ghostPoint is below the
                        // type's warning distance. For example, a distance of 900 gives 450, which
                        // triggers on a limit of 500. A type with no index (negative) never warns.
                        if (ghostPoint != null && lastPoiTypeMinLod >= 0 && (ghostPoint.distanceToPoint(poi.lonCode, poi.latCode) / ((long) 2)) < ((long) AppConfig.poiWarningDistances[lastPoiTypeMinLod])) {
                            OverlayPainter newOverlay = OverlayPainter.show(new OverlayPainter(poi.getPoint(), poi.latCode, lastPoiTypeMinLod, poi), ghostPoint);
                            if (newOverlay != null) {
                                newOverlay.text = poi.name;
                            }
                        }
                        if (pointA.visible) {
                            // addToOverlay counts drawn labels. Once it reaches 10, icons stop
                            // too, although the warning checks continue for later POIs.
                            if (lastPoiImage != null && showFirstLabels && pointA.inside && addToOverlay < 10) {
                                TrafficUtils.drawImageSafe(g, lastPoiImage, ((int) pointA.x) + offsetX, toScreenY(pointA.y), 3);
                            }
                            // font is non-null here, because this branch needs showSecondLabels,
                            // which also built it. The label box is 25 pixels below the POI and 6
                            // pixels wider than the name.
                            if (showSecondLabels && addToOverlay < 10 && pointA.inside && poi.name != null && poi.name.length() > 0) {
                                int labelWidth = font.stringWidth(poi.name);
                                addToOverlay++;
                                g.setColor(0);
                                TrafficUtils.drawLabeledBox(g, ((int) pointA.x) + offsetX, toScreenY(pointA.y) + 25, labelWidth + 6, font.getHeight(), poi.name, labelColor, labelShadow, 0, 1);
                            }
                        }
                    }
                    i++;
                }
            }
        }
    }

    /**
     * Draws one road segment and returns the screen length of its first edge line in pixels, or 0
     * if culled, off range, not outlined or failing. A road with positive line width becomes a
     * band between edges A–B and C–D. It is filled, outlined, capped at dead ends, marked with
     * arrows and joined to neighbours by junction fans.
     */
    public static final int drawRoad(Graphics g, RoadSegment segment, int lod) {
        boolean drawnFill = false;
        int length = 0;
        try {
            int tolerance = RoadSegment.tolerance(lod);
            // Quick cull in grid units: the segment is skipped when both endpoints lie beyond the
            // same side of the square of half-size tolerance around the map center.
            if ((segment.start.gridX < GeoPoint.centerX - tolerance && segment.end.gridX < GeoPoint.centerX - tolerance) || (segment.start.gridX > GeoPoint.centerX + tolerance && segment.end.gridX > GeoPoint.centerX + tolerance) || (segment.start.gridY < GeoPoint.centerY - tolerance && segment.end.gridY < GeoPoint.centerY - tolerance) || (segment.start.gridY > GeoPoint.centerY + tolerance && segment.end.gridY > GeoPoint.centerY + tolerance)) {
                return 0;
            }
            // buildSegments must run on both endpoints before their start and end offset fields
            // are read below.
            segment.start.buildSegments();
            segment.end.buildSegments();
            // The A offsets give one edge (pointA to pointB) and the B offsets the other (pointC
            // to pointD). With zero or negative width, only the centreline A–B is set.
            if (AppConfig.lineWidths[segment.way.roadClass] > 0) {
                pointA.set((long) (segment.start.gridX + segment.startAX), (long) (segment.start.gridY + segment.startAY));
                pointB.set((long) (segment.end.gridX + segment.endAX), (long) (segment.end.gridY + segment.endAY));
                pointA.project();
                pointB.project();
                pointC.set((long) (segment.start.gridX + segment.startBX), (long) (segment.start.gridY + segment.startBY));
                pointD.set((long) (segment.end.gridX + segment.endBX), (long) (segment.end.gridY + segment.endBY));
                pointC.project();
                pointD.project();
            } else {
                pointA.set((long) segment.start.gridX, (long) segment.start.gridY);
                pointB.set((long) segment.end.gridX, (long) segment.end.gridY);
                pointA.project();
                pointB.project();
            }
            if (pointA.visible || pointB.visible) {
                // Returns 0 when either endpoint's projection is beyond ±1,000,000, or when
                // pointB.y is below -100,000.
                if (pointA.x <= 1000000 && pointA.x >= -1000000 && pointA.y <= 1000000 && pointA.y >= -1000000 && pointB.x <= 1000000 && pointB.x >= -1000000 && pointB.y <= 1000000) {
                    if (pointB.y < -100000) {
                        return 0;
                    }
                    if (AppConfig.fillColors[segment.way.roadClass] >= 0) {
                        g.setColor(AppConfig.fillColors[segment.way.roadClass]);
                    }
                    // Stroke 1 is Graphics.DOTTED and 0 is SOLID. A route segment (direction >= 0)
                    // is always solid and drawn in red.
                    if (AppConfig.dotted[segment.way.roadClass] && segment.direction < 0) {
                        g.setStrokeStyle(1);
                    } else {
                        g.setStrokeStyle(0);
                    }
                    if (segment.direction >= 0) {
                        g.setColor(16711680);
                    }
                    // clipSegment writes the clipped ends back into the points, so the two
                    // triangles fill quad A, B, D, C using already clipped corners. Because &&
                    // short-circuits, C–D is not clipped when A–B is rejected.
                    if (AppConfig.lineWidths[segment.way.roadClass] != 0 && !AppConfig.areaFilled[segment.way.roadClass] && AppConfig.fillColors[segment.way.roadClass] >= 0 && clipSegment(pointA, pointB) > 0 && clipSegment(pointC, pointD) > 0) {
                        fillTriangle(g, (int) pointA.x, (int) pointA.y, (int) pointB.x, (int) pointB.y, (int) pointD.x, (int) pointD.y);
                        fillTriangle(g, (int) pointA.x, (int) pointA.y, (int) pointC.x, (int) pointC.y, (int) pointD.x, (int) pointD.y);
                        drawnFill = true;
                    }
                    // The outline is skipped only when a fill was drawn and the line colour equals
                    // the fill colour. A route segment with no fill gets a red outline.
                    if (!drawnFill || AppConfig.lineColors[segment.way.roadClass] != AppConfig.fillColors[segment.way.roadClass]) {
                        if (segment.direction >= 0 && !drawnFill) {
                            g.setColor(16711680);
                        } else {
                            g.setColor(AppConfig.lineColors[segment.way.roadClass]);
                        }
                        // Only edge A–B sets the returned length. The second edge is drawn even if
                        // its clip rejects it.
                        if (clipSegment(pointA, pointB) > 0) {
                            length = drawSegmentLine(g, pointA, pointB);
                            if (AppConfig.lineWidths[segment.way.roadClass] > 0) {
                                clipSegment(pointC, pointD);
                                drawSegmentLine(g, pointC, pointD);
                                // A cap line closes the band at an endpoint only when nextAt
                                // reports no other segment there.
                                if (segment.start.firstSegment.nextAt(segment.start) == null) {
                                    drawSegmentLine(g, pointA, pointC);
                                }
                                if (segment.end.firstSegment.nextAt(segment.end) == null) {
                                    drawSegmentLine(g, pointB, pointD);
                                }
                            }
                        }
                    }
                    if (AppConfig.lineWidths[segment.way.roadClass] > 0 && AppConfig.fillColors[segment.way.roadClass] >= 0) {
                        // A one-way arrow on every third segment (position % 3 == 1) longer than
                        // 30 units. Its base spans the two edge midpoints and its tip lies at
                        // AL/(AL+BL) along the centreline. Example: length 64 gives AL 130 and BL
                        // 50, so the tip is at 130/180, about 72% toward the end.
                        if (segment.way.oneway == 1 && segment.position % 3 == 1 && segment.length > 30) {
                            g.setStrokeStyle(0);
                            g.setColor(2105472);
                            // TL = 2(AL + BL) = 360 for any length. The point sums carry the other
                            // factor of 2, so the tip is a weighted average of the start and end
                            // centres.
                            int AL = 90 + (2560 / segment.length);
                            int BL = 90 - (2560 / segment.length);
                            int TL = (AL + BL) << 1;
                            fillTriangle(g, (int) (pointA.x + pointB.x) / 2, (int) (pointA.y + pointB.y) / 2, (int) (pointD.x + pointC.x) / 2, (int) (pointD.y + pointC.y) / 2, (int) (((((long) AL) * (pointB.x + pointD.x)) + (((long) BL) * (pointA.x + pointC.x))) / ((long) TL)), (int) (((((long) AL) * (pointB.y + pointD.y)) + (((long) BL) * (pointA.y + pointC.y))) / ((long) TL)));
                        }
                        // Route arrows on every second segment longer than 50 units. Direction 1
                        // points toward the end; any other non-negative value swaps the weights to
                        // point toward the start.
                        if (AppConfig.lineWidths[segment.way.roadClass] > 0 && segment.direction >= 0 && segment.position % 2 == 1 && segment.length > 50) {
                            g.setStrokeStyle(0);
                            g.setColor(11542560);
                            int AL2 = 90 + (2560 / segment.length);
                            int BL2 = 90 - (2560 / segment.length);
                            int TL2 = (AL2 + BL2) << 1;
                            if (segment.direction == 1) {
                                fillTriangle(g, (int) (pointA.x + pointB.x) / 2, (int) (pointA.y + pointB.y) / 2, (int) (pointD.x + pointC.x) / 2, (int) (pointD.y + pointC.y) / 2, (int) (((((long) AL2) * (pointB.x + pointD.x)) + (((long) BL2) * (pointA.x + pointC.x))) / ((long) TL2)), (int) (((((long) AL2) * (pointB.y + pointD.y)) + (((long) BL2) * (pointA.y + pointC.y))) / ((long) TL2)));
                            } else {
                                fillTriangle(g, (int) (pointA.x + pointB.x) / 2, (int) (pointA.y + pointB.y) / 2, (int) (pointD.x + pointC.x) / 2, (int) (pointD.y + pointC.y) / 2, (int) (((((long) AL2) * (pointA.x + pointC.x)) + (((long) BL2) * (pointB.x + pointD.x))) / ((long) TL2)), (int) (((((long) AL2) * (pointA.y + pointC.y)) + (((long) BL2) * (pointB.y + pointD.y))) / ((long) TL2)));
                            }
                        }
                        // Junction fans are drawn at an endpoint that accepts this segment, and
                        // always on the route.
                        if (segment.start.acceptsSegment(segment) || segment.direction >= 0) {
                            drawEndpoints(g, segment.start, segment);
                        }
                        if (segment.end.acceptsSegment(segment) || segment.direction >= 0) {
                            drawEndpoints(g, segment.end, segment);
                        }
                    }
                    return length;
                }
                return 0;
            }
            // Any exception is printed and the segment counts as not drawn.
            return 0;
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return 0;
        }
    }

    /**
     * Draws one road segment with projectLinear instead of project. Below lod 10 it draws just a
     * centreline. From lod 10 up it fills the band, adds outlines only above lod 12 for classes
     * whose maxZooms is lower than lod, then adds cached junction fans. Exceptions are printed.
     */
    public static final void drawSegmentLod(Canvas canvas, Graphics g, RoadSegment segment, int lod) {
        try {
            int clipTolerance = RoadSegment.clipTolerance(lod);
            // The tolerance cull applies only to segments off the route; route segments always go
            // on.
            if (segment.direction >= 0 || !(((segment.start.gridX < GeoPoint.centerX - clipTolerance && segment.end.gridX < GeoPoint.centerX - clipTolerance) || ((segment.start.gridX > GeoPoint.centerX + clipTolerance && segment.end.gridX > GeoPoint.centerX + clipTolerance) || ((segment.start.gridY < GeoPoint.centerY - clipTolerance && segment.end.gridY < GeoPoint.centerY - clipTolerance) || (segment.start.gridY > GeoPoint.centerY + clipTolerance && segment.end.gridY > GeoPoint.centerY + clipTolerance)))))) {
                // At low lod the centreline uses the class's dotted style even on the route,
                // unlike the detailed branch.
                if (lod < 10) {
                    pointA.set((long) segment.start.gridX, (long) segment.start.gridY);
                    pointB.set((long) segment.end.gridX, (long) segment.end.gridY);
                    pointA.projectLinear();
                    pointB.projectLinear();
                    if (AppConfig.fillColors[segment.way.roadClass] >= 0) {
                        g.setColor(AppConfig.fillColors[segment.way.roadClass]);
                    }
                    if (AppConfig.dotted[segment.way.roadClass]) {
                        g.setStrokeStyle(1);
                    } else {
                        g.setStrokeStyle(0);
                    }
                    if (clipSegment(pointA, pointB) > 0) {
                        drawSegmentLine(g, pointA, pointB);
                    }
                } else {
                    segment.start.buildSegments();
                    segment.end.buildSegments();
                    if (AppConfig.lineWidths[segment.way.roadClass] > 0) {
                        pointA.set((long) (segment.start.gridX + segment.startAX), (long) (segment.start.gridY + segment.startAY));
                        pointB.set((long) (segment.end.gridX + segment.endAX), (long) (segment.end.gridY + segment.endAY));
                        pointA.projectLinear();
                        pointB.projectLinear();
                        pointC.set((long) (segment.start.gridX + segment.startBX), (long) (segment.start.gridY + segment.startBY));
                        pointD.set((long) (segment.end.gridX + segment.endBX), (long) (segment.end.gridY + segment.endBY));
                        pointC.projectLinear();
                        pointD.projectLinear();
                    } else {
                        pointA.set((long) segment.start.gridX, (long) segment.start.gridY);
                        pointB.set((long) segment.end.gridX, (long) segment.end.gridY);
                        pointA.projectLinear();
                        pointB.projectLinear();
                    }
                    // Unlike drawRoad, both endpoints must be visible, and the same coordinate
                    // bounds apply.
                    if (pointA.visible && pointB.visible && pointA.x <= 1000000 && pointA.x >= -1000000 && pointA.y <= 1000000 && pointA.y >= -1000000 && pointB.x <= 1000000 && pointB.x >= -1000000 && pointB.y <= 1000000) {
                        if (pointB.y < -100000) {
                            return;
                        }
                        boolean drawnFill = false;
                        if (AppConfig.fillColors[segment.way.roadClass] >= 0) {
                            g.setColor(AppConfig.fillColors[segment.way.roadClass]);
                            if (AppConfig.dotted[segment.way.roadClass] && segment.direction < 0) {
                                g.setStrokeStyle(1);
                            } else {
                                g.setStrokeStyle(0);
                            }
                            if (segment.direction >= 0) {
                                g.setColor(16711680);
                            }
                            if (AppConfig.lineWidths[segment.way.roadClass] != 0 && !AppConfig.areaFilled[segment.way.roadClass]) {
                                if (clipSegment(pointA, pointB) > 0 && clipSegment(pointC, pointD) > 0) {
                                    fillTriangle(g, (int) pointA.x, (int) pointA.y, (int) pointB.x, (int) pointB.y, (int) pointD.x, (int) pointD.y);
                                    fillTriangle(g, (int) pointA.x, (int) pointA.y, (int) pointC.x, (int) pointC.y, (int) pointD.x, (int) pointD.y);
                                }
                                // drawnFill becomes true even when clipping rejected the fill
                                // triangles, so the outline and colour tests below treat the band
                                // as filled.
                                drawnFill = true;
                            }
                        }
                        // The segment ends here when filled and its line colour equals its fill
                        // colour, so no outline or fans are drawn.
                        if (drawnFill & (AppConfig.lineColors[segment.way.roadClass] == AppConfig.fillColors[segment.way.roadClass])) {
                            return;
                        }
                        // Example: at lod 14, a class with maxZooms 13 gets outlines and one with
                        // maxZooms 15 does not.
                        if (lod > 12 && AppConfig.maxZooms[segment.way.roadClass] < lod) {
                            g.setColor(AppConfig.lineColors[segment.way.roadClass]);
                            if (segment.direction >= 0 && !drawnFill) {
                                g.setColor(16711680);
                            }
                            if (clipSegment(pointA, pointB) > 0) {
                                drawSegmentLine(g, pointA, pointB);
                            }
                            if (AppConfig.lineWidths[segment.way.roadClass] > 0) {
                                if (clipSegment(pointC, pointD) > 0) {
                                    drawSegmentLine(g, pointC, pointD);
                                }
                                if (segment.start.firstSegment.nextAt(segment.start) == null) {
                                    drawSegmentLine(g, pointA, pointC);
                                }
                                if (segment.end.firstSegment.nextAt(segment.end) == null) {
                                    drawSegmentLine(g, pointB, pointD);
                                }
                            }
                        }
                        // Fans need a band. Zero-width roads stop here.
                        if (AppConfig.lineWidths[segment.way.roadClass] <= 0) {
                            return;
                        }
                        if (segment.start.acceptsSegment(segment) || segment.direction >= 0) {
                            drawEndpointsCached(g, segment.start, segment);
                        }
                        if (segment.end.acceptsSegment(segment) || segment.direction >= 0) {
                            drawEndpointsCached(g, segment.end, segment);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Fills the gap around a junction node with a triangle fan. The corner from the first segment
     * with positive width is the apex, and each consecutive pair from successive nextAt(waypoint)
     * calls adds one triangle. The colour comes from segment's class, or red when the node has a
     * forward segment. This uses project and overwrites pointA to pointC.
     */
    private static void drawEndpoints(Graphics g, GeoPoint2 waypoint, RoadSegment segment) {
        RoadSegment startDrawingFrom;
        g.setColor(AppConfig.fillColors[segment.way.roadClass]);
        RoadSegment drawPoly = waypoint.firstSegment;
        // Only the first segment is checked for width. If it has none, the next segment becomes
        // the apex whatever its width.
        if (AppConfig.lineWidths[drawPoly.way.roadClass] <= 0) {
            drawPoly = drawPoly.nextAt(waypoint);
        }
        if (drawPoly == null) {
            return;
        }
        if (waypoint.hasForwardSegment()) {
            g.setColor(16711680);
        }
        drawPoly.projectFrom(pointA, waypoint);
        pointA.project();
        int j = 0;
        // Fewer than three segments after the apex lookup leave startDrawingFrom null, so nothing
        // is filled.
        RoadSegment currentPoly = drawPoly.nextAt(waypoint);
        if (currentPoly != null) {
            startDrawingFrom = currentPoly.nextAt(waypoint);
        } else {
            startDrawingFrom = null;
        }
        while (startDrawingFrom != null) {
            j++;
            // Four triangles at most. A fifth prints a message and returns.
            if (j == 5) {
                System.out.println("error : force break out of point drawing");
                return;
            }
            currentPoly.projectFrom(pointB, waypoint);
            startDrawingFrom.projectFrom(pointC, waypoint);
            pointB.project();
            pointC.project();
            fillTriangle(g, (int) pointA.x, (int) pointA.y, (int) pointB.x, (int) pointB.y, (int) pointC.x, (int) pointC.y);
            currentPoly = startDrawingFrom;
            startDrawingFrom = startDrawingFrom.nextAt(waypoint);
        }
    }

    /**
     * Same fan as drawEndpoints but projected with projectLinear, matching drawSegmentLod's edges.
     */
    private static void drawEndpointsCached(Graphics g, GeoPoint2 waypoint, RoadSegment segment) {
        RoadSegment startDrawingFrom;
        g.setColor(AppConfig.fillColors[segment.way.roadClass]);
        RoadSegment drawPoly = waypoint.firstSegment;
        if (AppConfig.lineWidths[drawPoly.way.roadClass] <= 0) {
            drawPoly = drawPoly.nextAt(waypoint);
        }
        if (drawPoly == null) {
            return;
        }
        if (waypoint.hasForwardSegment()) {
            g.setColor(16711680);
        }
        drawPoly.projectFrom(pointA, waypoint);
        pointA.projectLinear();
        int j = 0;
        RoadSegment currentPoly = drawPoly.nextAt(waypoint);
        if (currentPoly != null) {
            startDrawingFrom = currentPoly.nextAt(waypoint);
        } else {
            startDrawingFrom = null;
        }
        while (startDrawingFrom != null) {
            j++;
            if (j == 5) {
                System.out.println("error : force break out of point drawing");
                return;
            }
            currentPoly.projectFrom(pointB, waypoint);
            startDrawingFrom.projectFrom(pointC, waypoint);
            pointB.projectLinear();
            pointC.projectLinear();
            fillTriangle(g, (int) pointA.x, (int) pointA.y, (int) pointB.x, (int) pointB.y, (int) pointC.x, (int) pointC.y);
            currentPoly = startDrawingFrom;
            startDrawingFrom = startDrawingFrom.nextAt(waypoint);
        }
    }

    /**
     * Takes projected coordinates and applies offsetX and the y flip to all three corners.
     */
    private static void fillTriangle(Graphics g, int x, int y, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x + offsetX, toScreenY((long) y), x2 + offsetX, toScreenY((long) y2), x3 + offsetX, toScreenY((long) y3));
    }

    /**
     * Draws a line between two projected points and returns its Manhattan length in pixels.
     * Example: screen points (0,0) and (3,-4) give 7.
     */
    private static int drawSegmentLine(Graphics g, GeoPoint a, GeoPoint b) {
        int ax = (int) a.x;
        int ay = (int) a.y;
        int bx = (int) b.x;
        int by = (int) b.y;
        int x = ax + offsetX;
        int y = toScreenY((long) ay);
        int x2 = bx + offsetX;
        int y2 = toScreenY((long) by);
        g.drawLine(x, y, x2, y2);
        return Math.abs(x2 - x) + Math.abs(y2 - y);
    }

    // Clips the segment to the clip rectangle using 10-bit fixed-point interpolation; returns 0 when fully outside.
    private static int clipSegment(GeoPoint a, GeoPoint b) {
        int t;
        // Projected coordinates are truncated to int before clipping.
        int ax = (int) a.x;
        int ay = (int) a.y;
        int bx = (int) b.x;
        int by = (int) b.y;
        // Trivial reject: both ends beyond the same edge.
        if ((ay < clipTop && by < clipTop) || ((ay > clipBottom && by > clipBottom) || ((ax < clipLeft && bx < clipLeft) || (ax > clipRight && bx > clipRight)))) {
            return 0;
        }
        // Also rejects any coordinate beyond ±10,000. This keeps (difference << 10) and t ×
        // coordinate products well inside int range.
        if (ax < -10000 || bx < -10000 || ay < -10000 || by < -10000 || ax > 10000 || bx > 10000 || ay > 10000 || by > 10000) {
            return 0;
        }
        // t is the crossing fraction in 1024ths. Example: a (-200,0), b (0,100) and clipLeft -100
        // give t = (100 << 10)/200 = 512, so a becomes (-100, 50). Each later edge test uses
        // coordinates already updated by the earlier ones.
        if (ax < clipLeft && bx > clipLeft) {
            t = ((clipLeft - ax) << 10) / (bx - ax);
            ax = clipLeft;
            ay += ((-(t * ay)) + (t * by)) / 1024;
        }
        // Mirror case: b is the end left of the edge, so b moves and a stays fixed.
        if (bx < clipLeft && ax > clipLeft) {
            t = ((clipLeft - ax) << 10) / (bx - ax);
            bx = clipLeft;
            by = ay + ((-(t * ay)) + (t * by)) / 1024;
        }
        // Right edge: the end beyond it moves to clipRight.
        if (ax < clipRight && bx > clipRight) {
            t = ((clipRight - ax) << 10) / (bx - ax);
            bx = clipRight;
            by = ay + ((-(t * ay)) + (t * by)) / 1024;
        }
        if (bx < clipRight && ax > clipRight) {
            t = ((clipRight - ax) << 10) / (bx - ax);
            ax = clipRight;
            ay += ((-(t * ay)) + (t * by)) / 1024;
        }
        // The y edges work the same way, interpolating x instead.
        if (ay < clipTop && by > clipTop) {
            t = ((clipTop - ay) << 10) / (by - ay);
            ay = clipTop;
            ax += ((-(t * ax)) + (t * bx)) / 1024;
        }
        if (by < clipTop && ay > clipTop) {
            t = ((clipTop - ay) << 10) / (by - ay);
            by = clipTop;
            bx = ax + ((-(t * ax)) + (t * bx)) / 1024;
        }
        if (ay < clipBottom && by > clipBottom) {
            t = ((clipBottom - ay) << 10) / (by - ay);
            by = clipBottom;
            bx = ax + ((-(t * ax)) + (t * bx)) / 1024;
        }
        if (by < clipBottom && ay > clipBottom) {
            t = ((clipBottom - ay) << 10) / (by - ay);
            ay = clipBottom;
            ax += ((-(t * ax)) + (t * bx)) / 1024;
        }
        // Writes the clipped ends back into a and b, so callers keep the shortened points. A
        // return of 1 means the segment was not rejected.
        a.x = ax;
        a.y = ay;
        b.x = bx;
        b.y = by;
        return 1;
    }
}
