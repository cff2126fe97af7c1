/*
 * Renders map content onto a MIDP Graphics: route chains, GPX tracks, labeled points, road links,
 * layer outlines and fills, POI icons with labels, and a compass strip that ranks nearby POIs by
 * bearing. The map-drawing methods project grid coordinates through the shared static scratch
 * points. They then map them to the screen by adding offsetX to x and by toScreenY, which negates
 * y and adds offsetY. setViewport sets the clip box and that origin; until it runs the box is ±100
 * and both offsets are -1. Line work passes through clipSegment, or the same clipping inlined in
 * drawFeatureLines, and POI icons load on demand into two static caches. Because all this state is
 * static, two drawing calls running at once would overwrite each other's points.
 */
package com.evsator.draw;

import com.evsator.map.CacheEntry;
import com.evsator.map.Compass;
import com.evsator.map.CoordIterator;
import com.evsator.map.GpxTrack;
import com.evsator.map.LabeledPoint;
import com.evsator.map.LinkNode;
import com.evsator.map.MapLayer;
import com.evsator.map.MapPoint;
import com.evsator.map.PoiLabel;
import com.evsator.map.PoiLoader;
import com.evsator.map.PoiRecord;
import com.evsator.map.RoadLink;
import com.evsator.map.RouteCursor;
import com.evsator.routing.RouteNode;
import com.evsator.screens.AppSettings;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import render.polygon.fill.PolygonFiller;

/**
 * Has only static members; nothing in the class reads instance state.
 */
public final class RouteRenderer
{
    // Scratch points shared by the drawing methods
    private static Compass tempPointA = new Compass(0, 0);
    /**
     * After projection, tempPointB holds the previous point in drawChain and drawPath, the second
     * end of a link in drawRoadLink, and a clipped end in drawFeatureLines.
     */
    private static Compass tempPointB = new Compass(0, 0);
    /**
     * tempPointC and tempPointD hold the far edge of a wide road link in drawRoadLink, and the two
     * outer vertices of each junction arrow in drawJunctionArrows.
     */
    private static Compass tempPointC = new Compass(0, 0);
    private static Compass tempPointD = new Compass(0, 0);

    // Viewport clipping bounds
    private static int clipMinX = -100;
    /**
     * The bounds are compared with Compass x and y after project() and before offsetX or toScreenY
     * are applied, so they live in projected space where y grows upward; isInViewport treats a
     * point exactly on a bound as outside.
     */
    private static int clipMaxX = 100;
    private static int clipMinY = -100;
    private static int clipMaxY = 100;

    // Icon caches: by POI kind, and by shared icon index
    private static AvlTreeMap pngCache = new AvlTreeMap();
    /**
     * pngCache maps a POI kind to its Image, briefly holding the string "x" after a failed decode;
     * fileImageCache maps an index from AppSettings.poiIconIndex to an Image already decoded for
     * it, so kinds sharing that index decode it once.
     */
    private static AvlTreeMap fileImageCache = new AvlTreeMap();

    /**
     * Stays -1 until applyLabelFont first runs, then holds the small italic font's height, which
     * drawCompass uses for its label row spacing.
     */
    private static int labelFontHeight;

    /**
     * Screen position of the projected origin: screen x is projected x plus offsetX, and screen y
     * is offsetY minus projected y; setViewport sets both.
     */
    public static int offsetX;
    public static int offsetY;

    /**
     * Bottom y of the selected label from the last drawCompass call, or -1 when that call drew no
     * selected label.
     */
    public static int lastLabelBottom;

    static
    {
        Image.createImage(1, 1);
        // -1 marks these as unset; applyLabelFont tests labelFontHeight for a negative value
        // before measuring its font.
        labelFontHeight = -1;
        offsetX = -1;
        offsetY = -1;
        lastLabelBottom = -1;
    }

    public RouteRenderer()
    {
    }

    // ========================================================================
    // ROUTE DRAWING
    // ========================================================================

    public static final void drawChain(Graphics g, RouteNode first)
    {
        // Walks from first back through predecessor links and draws each hop as a band about 6 px
        // wide made of two filled triangles, keeping the previous projected point in tempPointB. A
        // null start draws nothing, and so does a single node.
        if (first == null)
            return;

        // Use red for route
        g.setColor(0xff0000);

        boolean isFirst = true;
        for (RouteNode node = first; node != null; node = node.predecessor)
        {
            node.fillResult(tempPointA);
            tempPointA.project();

            if (!isFirst)
            {
                // When x and y both grow or both shrink, the hop runs up-right or down-left on
                // screen, because projected y points up. Corners offset by (+3,+3) and (-3,-3)
                // screen pixels then lie across it; otherwise (-3,+3) and (+3,-3) are used.
                // Example: A=(10,10), B=(0,0) takes the first branch. Hops with equal x or equal y
                // fall to the second branch.
                if ((tempPointA.x > tempPointB.x && tempPointA.y > tempPointB.y) || (tempPointA.x < tempPointB.x && tempPointA.y < tempPointB.y))
                {
                    g.fillTriangle((int) tempPointA.x + offsetX + 3, toScreenY(tempPointA.y) + 3, (int) tempPointB.x + offsetX - 3, toScreenY(tempPointB.y) - 3, (int) tempPointB.x + offsetX + 3, toScreenY(tempPointB.y) + 3);
                    g.fillTriangle((int) tempPointA.x + offsetX + 3, toScreenY(tempPointA.y) + 3, (int) tempPointA.x + offsetX - 3, toScreenY(tempPointA.y) - 3, (int) tempPointB.x + offsetX - 3, toScreenY(tempPointB.y) - 3);
                }
                else
                {
                    g.fillTriangle((int) tempPointA.x + offsetX - 3, toScreenY(tempPointA.y) + 3, (int) tempPointA.x + offsetX + 3, toScreenY(tempPointA.y) - 3, (int) tempPointB.x + offsetX + 3, toScreenY(tempPointB.y) - 3);
                    g.fillTriangle((int) tempPointA.x + offsetX - 3, toScreenY(tempPointA.y) + 3, (int) tempPointB.x + offsetX + 3, toScreenY(tempPointB.y) - 3, (int) tempPointB.x + offsetX - 3, toScreenY(tempPointB.y) + 3);
                }
            }
            // The first node only seeds tempPointB; lines are drawn from the second node on.
            isFirst = false;
            tempPointB.x = tempPointA.x;
            tempPointB.y = tempPointA.y;
        }
    }

    // ========================================================================
    // PATH / POI DRAWING
    // ========================================================================

    public static final void drawPath(GpxTrack track, Graphics g, int[] buf, int[] palette, int srcW, int srcH, int cellW, int cellH)
    {
        // firstNode holds whether the previous track point was in view. Together with the current
        // point's inView it decides whether the joining line is drawn, so lines that enter or
        // leave the viewport are kept.
        boolean firstNode = false;
        // Half the cell width and half the strip height centre each stamped cell on its point.
        // srcW / cellW >> 1 is (srcW / cellW) >> 1, so srcW 64 and cellW 4 give 16 px cells and
        // halfW 8.
        int halfW = srcW / cellW >> 1;
        int halfH = srcH >> 1;

        // cellH both picks the cell that drawPolyline stamps and the line colour: 0 gives blue,
        // any other value red.
        if (cellH == 0)
            g.setColor(0xff);
        else
            g.setColor(0xff0000);

        if (track != null)
            synchronized (track)
            {
                track.resetBits();

                while (track.nextPoint(tempPointA))
                {
                    tempPointA.project();
                    // isInViewport also stores inView on the point, which the line test below and
                    // firstNode read. An invalid point skips that call and keeps its old inView,
                    // but the line test still rejects it through valid.
                    if (tempPointA.valid && isInViewport(tempPointA))
                    {
                        drawPolyline(g, buf, palette, srcW, srcH, cellW, cellH, (int) tempPointA.x + offsetX - halfW, toScreenY(tempPointA.y) - halfH);
                    }

                    // Where isInZeroRun reports true, no joining line is drawn, though the point
                    // may still get a stamp.
                    if (tempPointA.valid && (tempPointA.inView || firstNode) && !track.isInZeroRun())
                    {
                        g.drawLine((int) tempPointA.x + offsetX, toScreenY(tempPointA.y), (int) tempPointB.x + offsetX, toScreenY(tempPointB.y));
                    }
                    // tempPointB takes the projected point, so the next line starts from it.
                    tempPointB.x = tempPointA.x;
                    tempPointB.y = tempPointA.y;
                    firstNode = tempPointA.inView;
                }
            }
    }

    /**
     * Stamps one icon cell at each non-null labeled point inside the viewport, with the cell's
     * top-left at the point. With display flag 14 set it also draws the point's text in a box 9 px
     * below. cellH 1 chooses green box colours and other values purple. iconIndex is passed to
     * Font.getFont as the size, so it must be one of the MIDP Font size constants or Font.getFont
     * throws.
     */
    public static final void drawPois(LabeledPoint[] points, Graphics g, int[] buf, int[] palette, int srcW, int srcH, int cellW, int cellH, int iconIndex)
    {
        Font labelFont = null;

        int bgColor, borderColor;
        if (cellH == 1)
        {
            bgColor = 0x399354;
            borderColor = 0x63DEA2;
        }
        else
        {
            bgColor = 0x933993;
            borderColor = 0xDE63DE;
        }

        // labelFont is created only under this flag, and the label branch below tests the same
        // flag first, so it is not used while null.
        boolean showLabels = Util.isFlagSet(AppSettings.displayFlags, 14);
        if (showLabels)
        {
            labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, iconIndex);
            g.setFont(labelFont);
            labelFont.getHeight();
        }

        if (points != null)
            for (int i = 0; i < points.length; i++)
            {
                if (points[i] != null)
                {
                    LabeledPoint pt = points[i];
                    // The point's x and y are copied into the scratch point before projection, so
                    // the record itself is left unchanged.
                    tempPointA.set(pt.x, pt.y);
                    tempPointA.project();

                    if (tempPointA.valid && isInViewport(tempPointA))
                    {
                        drawPolyline(g, buf, palette, srcW, srcH, cellW, cellH, (int) tempPointA.x + offsetX, toScreenY(tempPointA.y));

                        if (showLabels && pt.text != null && pt.text.length() > 0)
                        {
                            int w = labelFont.stringWidth(pt.text);
                            // The box is as tall as the font and 8 px wider than the text.
                            Util.drawTextBox(g, (int) tempPointA.x + offsetX, toScreenY(tempPointA.y) + 9, w + 8, labelFont.getHeight(), pt.text, bgColor, borderColor, 0xFFFFFF, 0);
                        }
                    }
                }
            }
    }

    /**
     * Centres the image on the projected map point when that point lies strictly inside the
     * viewport; a null image or point draws nothing.
     */
    public static final void drawImageAt(Graphics g, Image iconImage, MapPoint point)
    {
        if (iconImage == null)
            return;
        if (point == null)
            return;

        tempPointA.set(point.gridX, point.gridY);
        tempPointA.project();

        if (tempPointA.valid && isInViewport(tempPointA))
        {
            Util.drawIcon(g, iconImage, (int) tempPointA.x + offsetX, toScreenY(tempPointA.y), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Copies one cell out of a strip of srcW-wide pixel rows into buf and draws it with drawRGB,
     * alpha included. cellW is the number of cells across, so a cell is srcW / cellW wide, and
     * cellH picks the cell. Example: srcW 64, cellW 4, cellH 2 give rowWidth 16 and sourceStart
     * 32, so row r copies palette[32 + 64r .. 47 + 64r] into buf[16r .. 16r + 15]. buf needs at
     * least srcH * rowWidth ints, and the drawn height is buf.length / rowWidth. A null palette
     * draws nothing.
     */
    public static final void drawPolyline(Graphics g, int[] buf, int[] palette, int srcW, int srcH, int cellW, int cellH, int offX, int offY)
    {
        if (palette == null)
            return;

        int rowWidth = 0;
        rowWidth = (srcW / cellW);
        int sourceStart = rowWidth * cellH;
        int copyLen = rowWidth;

        for (int row = 0; row < srcH; row++)
        {
            System.arraycopy(palette, sourceStart + row * srcW, buf, 0 + row * rowWidth, copyLen);
        }

        // offX and offY are the top-left corner on screen: drawPath passes the point minus half
        // the cell to centre it, while drawPois passes the point itself.
        g.drawRGB(buf, 0, rowWidth, offX, offY, rowWidth, buf.length / rowWidth, true);
    }

    // ========================================================================
    // VIEWPORT & COORDINATE HELPERS
    // ========================================================================

    public static final void setViewport(int minX, int minY, int maxX, int maxY, int originX, int originY)
    {
        // min and max are projected coordinates compared before any offset. originX and originY
        // are the screen values added to projected x and from which projected y is subtracted.
        clipMinX = minX;
        clipMinY = minY;
        clipMaxX = maxX;
        clipMaxY = maxY;
        offsetX = originX;
        offsetY = originY;
    }

    /**
     * Draws a two-tone arrow whose tip lies radius away along heading. Two side points lie half as
     * far out, at heading + 180 - 75 and heading + 180 + 75. Each half is filled in its own colour
     * and outlined in black. Example: heading 0 puts the side points at 105 and 255, and the
     * head-coloured half uses the 105 point.
     */
    public static final void drawCompassArrow(Graphics g, int cx, int cy, int radius, short heading, int headColor, int tailColor)
    {
        int headX = cx + Util.cos(heading) * radius / 1000;
        int headY = cy + Util.sin(heading) * radius / 1000;

        int lX = cx + Util.cos((short) Util.normalize((short) (heading + 180 - 75))) * radius / 2000;
        int lY = cy + Util.sin((short) Util.normalize((short) (heading + 180 - 75))) * radius / 2000;
        g.setColor(headColor);
        g.fillTriangle(headX, headY, cx, cy, lX, lY);
        g.setColor(0);
        g.drawLine(headX, headY, lX, lY);
        g.drawLine(cx, cy, lX, lY);

        int rX = cx + Util.cos((short) Util.normalize((short) (heading + 180 + 75))) * radius / 2000;
        int rY = cy + Util.sin((short) Util.normalize((short) (heading + 180 + 75))) * radius / 2000;
        g.setColor(tailColor);
        g.fillTriangle(headX, headY, cx, cy, rX, rY);
        g.setColor(0);
        g.drawLine(headX, headY, rX, rY);
        g.drawLine(cx, cy, rX, rY);
    }

    /**
     * Fills the links of a RoadLink as one polygon. A first pass finds the bounding box of the
     * links' start points, counts them and notes any highlighted link. A second pass projects each
     * start point, plus the last link's end point, into arrays of count + 1 screen points. The
     * fill is red when any link is highlighted, otherwise the road colour. entry must be a
     * RoadLink, since the cast sits before the try and throws for any other type.
     */
    public static final void drawSegments(Graphics g, CacheEntry entry, int bufSize)
    {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int count = 0;
        boolean hasSelected = false;

        RoadLink rl = (RoadLink) entry;
        try
        {
            for (LinkNode seg = rl.head; seg != null; seg = seg.next)
            {
                if (seg.start.gridX < minX)
                {
                    minX = seg.start.gridX;
                }
                if (seg.start.gridX > maxX)
                {
                    maxX = seg.start.gridX;
                }

                if (seg.start.gridY < minY)
                {
                    minY = seg.start.gridY;
                }
                if (seg.start.gridY > maxY)
                {
                    maxY = seg.start.gridY;
                }

                if (seg.highlight >= 0)
                {
                    hasSelected = true;
                }
                count++;
            }

            // The link is skipped when its box lies wholly more than 8000 grid units to one side
            // of Compass.centerX or centerY. Example: with centerX 50000 and every start x between
            // 30000 and 41000, both minX and maxX fall below 42000, so nothing is drawn.
            if ((minX < Compass.centerX - 8000 && maxX < Compass.centerX - 8000) || (minX > Compass.centerX + 8000 && maxX > Compass.centerX + 8000) || (minY < Compass.centerY - 8000 && maxY < Compass.centerY - 8000) || (minY > Compass.centerY + 8000 && maxY > Compass.centerY + 8000))
                return;

            LinkNode seg = rl.head;
            int index = 0;
            LinkNode prevSeg = null;
            boolean anyInView = false;
            // One slot per start point plus one for the last end point, which closes the outline.
            int[] xPoints = new int[count + 1];
            int[] yPoints = new int[count + 1];

            while (seg != null)
            {
                tempPointA.set(seg.start.gridX, seg.start.gridY);
                tempPointA.project();

                // A single valid point is enough to fill the whole polygon; invalid points still
                // go into the arrays at their projected positions.
                if (tempPointA.valid)
                    anyInView = true;

                xPoints[index] = (int) tempPointA.x + offsetX;
                yPoints[index] = toScreenY(tempPointA.y);
                index++;

                prevSeg = seg;
                seg = seg.next;
            }

            // Returns when no point projected as valid, which also covers a chain with no links.
            if (!anyInView)
                return;

            if (prevSeg != null)
            {
                // Close the outline with the end point of the last link
                tempPointA.set(prevSeg.end.gridX, prevSeg.end.gridY);
                tempPointA.project();
                xPoints[index] = (int) tempPointA.x + offsetX;
                yPoints[index] = toScreenY(tempPointA.y);
            }

            if (hasSelected)
                g.setColor(0xff0000);
            else
                g.setColor(AppSettings.roadColors[rl.roadType]);

            PolygonFiller.fillPolygon(g, xPoints, yPoints);
        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Handles each feature the cursor yields. A layer whose filledFlags entry is false gets
     * outlines from drawFeatureLines, in the dashed or solid stroke and the outline colour chosen
     * by the feature's start value. A filled layer gets a polygon in the road colour for that
     * value.
     */
    public static final void drawLayers(Canvas canvas, Graphics g, MapLayer layer, int transparency)
    {
        if (layer == null)
            return;

        RouteCursor cursor = layer.openCursor();

        while (!cursor.isDone())
        {
            if (!AppSettings.filledFlags[layer.layerIndex])
            {
                if (AppSettings.dashedFlags[cursor.getStartValue()])
                    g.setStrokeStyle(1);
                else
                    g.setStrokeStyle(0);

                g.setColor(AppSettings.outlineColors[cursor.getStartValue()]);
                drawFeatureLines(g, cursor, transparency);
            }
            else
            {
                // Filled shape: projected polygon, closed with its first point
                g.setColor(AppSettings.roadColors[cursor.getStartValue()]);
                int topY = cursor.getTopY();
                int bottomY = cursor.getBottomY();
                int rightX = cursor.getRightX();
                int endX = cursor.getEndX();
                try
                {
                    // The feature is skipped when the extent the cursor reports lies wholly more
                    // than 8000 units to one side of the compass centre, as in drawSegments.
                    if (!((topY < Compass.centerX - 8000 && bottomY < Compass.centerX - 8000) || (topY > Compass.centerX + 8000 && bottomY > Compass.centerX + 8000) || (rightX < Compass.centerY - 8000 && endX < Compass.centerY - 8000) || (rightX > Compass.centerY + 8000 && endX > Compass.centerY + 8000)))
                    {
                        boolean inView = false;
                        int step = 0;
                        CoordIterator iter = cursor.snapshot();
                        // step serves as the vertex count: fewer than 3 cannot make a polygon, and
                        // the arrays get step + 1 slots so the first vertex can be repeated at the
                        // end. If the iterator yields more than step points, the write runs past
                        // the array and the catch below prints the exception.
                        if ((step = cursor.getStep()) > 2)
                        {
                            int[] xPoints = new int[step + 1];
                            int[] yPoints = new int[step + 1];
                            int i = 0;
                            while (!iter.isDone())
                            {
                                tempPointA.set(iter.getX(), iter.getY());
                                tempPointA.project();

                                if (tempPointA.valid)
                                    inView = true;

                                xPoints[i] = (int) tempPointA.x + offsetX;
                                yPoints[i] = toScreenY(tempPointA.y);

                                // The first vertex is copied into the last slot to close the
                                // polygon.
                                if (i == 0)
                                {
                                    xPoints[step] = (int) tempPointA.x + offsetX;
                                    yPoints[step] = toScreenY(tempPointA.y);
                                }
                                i++;
                                iter.advance();
                            }

                            if (inView)
                                PolygonFiller.fillPolygon(g, xPoints, yPoints);
                        }
                    }
                }
                catch (Exception ex)
                {
                    System.out.println(ex.getMessage());
                    ex.printStackTrace();
                }
            }
            // advance sits outside the try, so a feature that throws is passed over rather than
            // read again on the next loop.
            cursor.advance();
        }
    }

    /**
     * Takes the same arguments as drawSegments and returns without drawing in every case.
     */
    public static final void checkVisibility(Graphics g, CacheEntry entry, int bufSize)
    {
        // The bounds are never narrowed here, so the test has no effect
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;

        try
        {
            if ((minX < Compass.centerX - 8000 && maxX < Compass.centerX - 8000) || (minX > Compass.centerX + 8000 && maxX > Compass.centerX + 8000) || (minY < Compass.centerY - 8000 && maxY < Compass.centerY - 8000) || (minY > Compass.centerY + 8000 && maxY > Compass.centerY + 8000))
                return;
        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
        }
    }

    public static final int drawSegmentStub(Graphics g, CacheEntry entry, int param)
    {
        // Always reports nothing drawn
        return 0;
    }

    /**
     * Sets inView as a side effect, which drawPath, findPoiAt and drawPoiIcons read later. The
     * bounds are strict, so a point exactly on clipMinX counts as outside.
     */
    private static boolean isInViewport(Compass p)
    {
        if (p.x > clipMinX && p.x < clipMaxX && p.y > clipMinY && p.y < clipMaxY)
        {
            p.inView = true;
            return true;
        }
        p.inView = false;
        return false;
    }

    public static final int toScreenX(long worldX)
    {
        // Same mapping that the drawing code writes inline as (int) x + offsetX, except that here
        // the cast comes after the addition.
        return (int) (worldX + offsetX);
    }

    public static final int toScreenY(long worldY)
    {
        // Negates because projected y grows upward and screen y downward; example: offsetY 160 and
        // worldY 40 give screen y 120.
        return (int) (-worldY + offsetY);
    }

    public static final void drawLabelMarker(Graphics g, LinkNode node, Font font, String text)
    {
        if (node == null)
            return;
        if (node.road == null)
            return;
        if (text == null)
            return;
        if (text.length() <= 0)
            return;

        // + binds tighter than >>, so this is the halved sum; example: start x 100 and end x 301
        // give 200.
        tempPointA.set(node.start.gridX + node.end.gridX >> 1, node.start.gridY + node.end.gridY >> 1);
        tempPointA.project();

        if (isInViewport(tempPointA))
        {
            int sx = (int) tempPointA.x + offsetX;
            int sy = toScreenY(tempPointA.y);
            g.setColor(0x828482);
            g.drawLine(sx - 1, sy, sx - 1, sy - 20);
            g.setColor(0x424142);
            g.drawLine(sx, sy, sx, sy - 20);
            g.setColor(0);
            g.drawLine(sx + 1, sy, sx + 1, sy - 20);
            g.setColor(0xffffff);
            g.drawLine(sx + 2, sy, sx + 2, sy - 20);
            g.setColor(0x404040);
            g.fillArc(sx - 5, sy - 5, 10, 10, 0, 360);
            // The box sits 10 px plus one font height above the point and is 4 px wider than the
            // text.
            Util.drawTextBox(g, (int) tempPointA.x + offsetX, toScreenY(tempPointA.y) - 10 - font.getHeight(), font.stringWidth(text) + 4, font.getHeight(), text, 0x9F9F9F, 0x202020, 0xffffff, 1);
        }
    }

    /**
     * Loads the icon for a POI kind. Kinds below 1023 use the bundled icon files; from 1024 on, a .png or .bmp image
     * named after the POI file in the TTPOI folder.
     */
    private static Image loadPoiIcon(int typeIndex)
    {
        Image icon = null;

        // Kinds from 1023 up always try a file; lower kinds try only when poiIconFiles has a
        // non-empty name for them.
        boolean hasIconFile = typeIndex >= 1023 || AppSettings.poiIconFiles[typeIndex] != null && AppSettings.poiIconFiles[typeIndex].length() > 0;

        boolean cacheHit = false;
        if (hasIconFile)
        {
            try
            {
                // If the lookup throws, cacheHit is set and no load is attempted for this kind in
                // this call.
                icon = (Image) pngCache.get(typeIndex);
            }
            catch (Exception ex)
            {
                cacheHit = true; // don't retry failed loads
            }

            if (icon == null && !cacheHit)
            {
                InputStream inStream = null;

                if (typeIndex < 1023)
                {
                    // Lower kinds load a bundled resource at resourceRoot() + "/" + name.
                    inStream = new ResourceStream2(Util.openResource(new StringBuffer(String.valueOf(AppSettings.resourceRoot())).append("/").append(AppSettings.poiIconFiles[typeIndex]).toString()));
                }
                else
                {
                    String poiName = null;
                    poiName = Util.lookupString(AppSettings.poiNames, typeIndex - 1024);
                    // The last four characters of the POI file name are replaced, so "cafes.dat"
                    // looks for "cafes.png" in dataPath + "TTPOI/", then for "cafes.bmp" when the
                    // png cannot be opened. A name shorter than four characters makes substring
                    // throw, and that exception leaves this method.
                    String pngTitle = new StringBuffer(String.valueOf(poiName.substring(0, poiName.length() - 4))).append(".png").toString();
                    InputStream pngStream = Util.openFile(new StringBuffer(String.valueOf(AppSettings.dataPath)).append("TTPOI/").append(pngTitle).toString());
                    if (pngStream != null)
                    {
                        inStream = new ResourceStream2(pngStream);
                    }
                    if (inStream == null)
                    {
                        String bmpTitle = new StringBuffer(String.valueOf(poiName.substring(0, poiName.length() - 4))).append(".bmp").toString();
                        InputStream bmpStream = Util.openFile(new StringBuffer(String.valueOf(AppSettings.dataPath)).append("TTPOI/").append(bmpTitle).toString());
                        if (bmpStream != null)
                        {
                            inStream = new ResourceStream2(bmpStream);
                        }
                    }
                }

                if (inStream != null)
                {
                    try
                    {
                        icon = Image.createImage(inStream);
                        pngCache.put(typeIndex, icon);
                        inStream.close();
                    }
                    catch (Exception ex)
                    {
                        // "x" is only a marker. Each later step that finds an icon, and the 1x1
                        // placeholder, is stored under the same kind and replaces it.
                        pngCache.put(typeIndex, "x");
                        if (AppSettings.debugEnabled)
                            Log.write(new StringBuffer("Exception loading POI images : ").append(ex.getMessage()).toString());
                        try
                        {
                            inStream.close();
                        }
                        catch (Exception closeEx)
                        {
                        }
                    }
                }
            }
        }

        // Reuse an icon already loaded for the same shared icon index
        if (icon == null && typeIndex < 1023 && (icon = (Image) fileImageCache.get(AppSettings.poiIconIndex[typeIndex])) != null)
        {
            // Also stored under the kind, so the next call finds it in pngCache.
            pngCache.put(typeIndex, icon);
        }

        // Load the shared fallback icon for this kind
        if (icon == null && typeIndex < 1023 && AppSettings.poiFallbackFiles[AppSettings.poiIconIndex[typeIndex]] != null && AppSettings.poiFallbackFiles[AppSettings.poiIconIndex[typeIndex]].length() > 2)
        {
            // The fallback file is chosen by the shared icon index. A decoded image is stored
            // under both the kind and that index, while a failed decode leaves icon null for the
            // placeholder below.
            InputStream fbStream = Util.openResource(new StringBuffer(String.valueOf(AppSettings.resourceRoot())).append("/").append(AppSettings.poiFallbackFiles[AppSettings.poiIconIndex[typeIndex]]).toString());
            if (fbStream != null)
            {
                try
                {
                    icon = Image.createImage(fbStream);
                    pngCache.put(typeIndex, icon);
                    fileImageCache.put(AppSettings.poiIconIndex[typeIndex], icon);
                }
                catch (Exception ex)
                {
                }
                try
                {
                    fbStream.close();
                }
                catch (Exception closeEx)
                {
                }
            }
        }

        // No icon available: cache a 1x1 placeholder so loading is not retried
        if (icon == null)
        {
            // The placeholder is also stored under the shared index, so other kinds with that
            // index pick it up instead of trying the fallback again. With this step every normal
            // return gives a non-null Image, which findPoiAt relies on when it reads the size
            // directly.
            icon = Image.createImage(1, 1);
            pngCache.put(typeIndex, icon);
            if (typeIndex < 1023)
                fileImageCache.put(AppSettings.poiIconIndex[typeIndex], icon);
        }
        return icon;
    }

    /**
     * Draws the compass strip and the nearest POIs by bearing. Returns the selected POI, which can change by stepping
     * with cycleDir or by a tap at (hitX, hitY).
     */
    public static final PoiRecord drawCompass(Graphics g, PoiLoader loader, MapPoint location, int currentBearing, int rangeDegrees, int headingLine, int startY, int mode, PoiRecord tapSelected, int cycleDir, int hitX, int hitY)
    {
        Util.isFlagSet(AppSettings.displayFlags, 1);
        boolean useLabels = Util.isFlagSet(AppSettings.displayFlags, 2);

        int bgColor = 0xFF4040;
        int borderColor = 0xFFA0A0;
        int selectedBgColor = 0xFF0000;
        int selectedBorder = 0xFF4040;

        int textY = -1;
        Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        g.setColor(0);
        g.setFont(labelFont);

        // Draw tick marks every 10° within rangeDegrees
        for (int tick = 0; tick < 360; tick += 10)
        {
            // After Util.normalize, offsets above 180 have 360 subtracted so they are signed, e.g.
            // 340 becomes -20. Ticks outside ±rangeDegrees are skipped, while offsets exactly at
            // ±rangeDegrees are drawn.
            int delta = Util.normalize(tick - currentBearing);
            if (delta > 180)
                delta -= 360;
            if (delta < -rangeDegrees || delta > rangeDegrees)
                continue;

            // Example: clip width 240, range 60 and delta 30 give 120 + 120 * 30 / 60 = 180.
            int tickX = compassX(rangeDegrees, delta, g.getClipWidth());

            // mode 1 puts the strip along the bottom edge and mode 0 along the top; any other mode
            // draws no ticks, labels or heading marker.
            if (mode == 1)
                g.drawLine(tickX, g.getClipHeight() - 10, tickX, g.getClipHeight() - 1);
            if (mode == 0)
                g.drawLine(tickX, 10, tickX, 0);

            String tickLabel = Integer.toString(tick);
            if (tick == 0)
                tickLabel = "N";
            if (tick == 90)
                tickLabel = "E";
            if (tick == 180)
                tickLabel = "S";
            if (tick == 270)
                tickLabel = "W";

            try
            {
                // 33 is Graphics.HCENTER | Graphics.BOTTOM and 17 is Graphics.HCENTER |
                // Graphics.TOP, so labels sit above the bottom ticks or below the top ones.
                if (mode == 1)
                    g.drawString(tickLabel, tickX, g.getClipHeight() - 10, 33);
                if (mode == 0)
                    g.drawString(tickLabel, tickX, 10, 17);
            }
            catch (Throwable e)
            {
            }
        }

        // Draw heading marker (triangle pointing up, or down)
        int headingDelta = Util.normalize(headingLine - currentBearing);
        if (headingDelta > 180)
            headingDelta -= 360;
        // Unlike the ticks, the marker needs a delta strictly inside the range.
        if (headingDelta > -rangeDegrees && headingDelta < rangeDegrees)
        {
            int headingX = compassX(rangeDegrees, headingDelta, g.getClipWidth());

            if (mode == 1)
                g.fillTriangle(headingX, g.getClipHeight() - 10, headingX - 10, g.getClipHeight(), headingX + 10, g.getClipHeight());
            if (mode == 0)
                g.fillTriangle(headingX, 10, headingX - 10, 0, headingX + 10, 0);
        }
        // applyLabelFont switches to the small italic font and measures labelFontHeight on first
        // use. Without this flag the medium plain font stays set, and labelFontHeight keeps
        // whatever value it had.
        if (useLabels)
            labelFont = applyLabelFont(g);

        // === Phase 1: Collect & rank POI candidates ===
        ObjectTreeMap bearingRank = new ObjectTreeMap();
        // Integer.MIN_VALUE marks that no nearest POI has been picked yet.
        int nearestDelta = Integer.MIN_VALUE;
        PoiRecord nearestPoi = null;

        // distanceRank keys are distance << 4, and putDuplicate keeps POIs whose keys are equal. A
        // distance of 2^27 (134217728) or more overflows the shift.
        ObjectTreeMap distanceRank = new ObjectTreeMap();
        for (int i = 0; i < loader.poiCount; i++)
        {
            PoiRecord poi = loader.getPoi(i, useLabels);

            // The POI's angle on the strip is minus its bearing to the location, less
            // currentBearing and 90, then made signed like the tick offsets. Only POIs strictly
            // within ±rangeDegrees are ranked by distance.
            int retAngle = -poi.toCoordinate().bearingTo(location) - currentBearing - 90;
            if (retAngle != 0)
            {
                retAngle = Util.normalize(retAngle);
                if (retAngle > 180)
                    retAngle -= 360;

                if (retAngle < rangeDegrees && retAngle > -rangeDegrees)
                {
                    int ret = poi.toCoordinate().realDistance(location);
                    distanceRank.putDuplicate(ret << 4, poi);
                }
            }
        }

        // Top 25 closest
        int rankCount = 0;
        // The ranked POIs are read in distanceRank order and re-keyed by angle << 4 into
        // bearingRank, which the drawing loop iterates; reading stops once 25 are accepted.
        Cursor rankCursor = distanceRank.iterator();
        while (rankCount < 25 && rankCursor.hasNext())
        {
            rankCursor.next();
            if (rankCursor.current() == null)
                break;
            PoiRecord poi = (PoiRecord) rankCursor.current();

            int angleValue = -poi.toCoordinate().bearingTo(location) - currentBearing - 90;
            if (angleValue != 0)
            {
                angleValue = Util.normalize(angleValue);
                if (angleValue > 180)
                    angleValue -= 360;

                if (angleValue < rangeDegrees && angleValue > -rangeDegrees)
                {
                    bearingRank.putDuplicate(angleValue << 4, poi);
                    rankCount++;

                    // With no selection passed in, the first accepted POI seeds nearestPoi, and
                    // later ones replace it when their absolute angle is smaller. The pick is
                    // therefore the ranked POI nearest the strip centre. With a selection passed
                    // in, nearestPoi stays null here.
                    if (nearestDelta == Integer.MIN_VALUE && tapSelected == null)
                    {
                        nearestPoi = poi;
                        nearestDelta = angleValue;
                    }

                    if (tapSelected == null && Util.angleAbs(angleValue) < Util.angleAbs(nearestDelta))
                    {
                        nearestDelta = angleValue;
                        nearestPoi = poi;
                    }
                }
            }
        }

        // Step the selection to the previous or next POI by bearing
        boolean foundNext = false;

        // Walks bearingRank in order. With cycleDir -1 it picks the POI before the selected one,
        // or the selected one itself when it comes first. With cycleDir 1 it picks the one after,
        // or the selected one when it is last, since nearestPoi was set to it on the match. If the
        // selected POI is not among those ranked, nearestPoi stays null and the selection is kept.
        if (cycleDir != 0 && tapSelected != null)
        {
            PoiRecord lastPoi = null;
            Cursor cycleCursor = bearingRank.iterator();
            while (cycleCursor.hasNext())
            {
                cycleCursor.next();
                if (cycleCursor.current() == null)
                    break;
                PoiRecord poi = (PoiRecord) cycleCursor.current();
                if (foundNext)
                {
                    nearestPoi = poi;
                    break;
                }

                if (poi.matches(tapSelected) && cycleDir == -1)
                {
                    if (lastPoi != null)
                    {
                        nearestPoi = lastPoi;
                        break;
                    }
                    nearestPoi = poi;
                    break;
                }

                if (poi.matches(tapSelected) && cycleDir == 1)
                {
                    foundNext = true;
                    nearestPoi = poi;
                }
                else
                {
                    lastPoi = poi;
                }
            }
        }

        // A tap (hitX of 0 or more) skips this, so the hit test in the drawing loop can set the
        // selection instead.
        if (nearestPoi != null && hitX < 0)
            tapSelected = nearestPoi;

        // === Phase 2: Draw POI marker icons + labels ===
        Cursor bearingCursor = bearingRank.iterator();
        int col = 0;
        int rowHeight = labelFontHeight + 2;
        int rowsPerCol = 4;

        // Rows are one label height plus 2 px apart. mode 1 fits rows between startY and 20 px
        // above the bottom, e.g. height 320, startY 40 and rowHeight 14 give 18 rows. mode 0 uses
        // two thirds of the height, e.g. 640 / 3 / 14 = 15 rows.
        if (mode == 1)
            rowsPerCol = (g.getClipHeight() - 20 - startY) / rowHeight;
        if (mode == 0)
            rowsPerCol = (g.getClipHeight() << 1) / 3 / rowHeight;

        lastLabelBottom = -1;

        while (bearingCursor.hasNext())
        {
            bearingCursor.next();
            if (bearingCursor.current() == null)
                break;

            PoiRecord poi = (PoiRecord) bearingCursor.current();
            // The shift undoes the << 4 applied when the key was stored and keeps the sign, e.g.
            // -320 gives back -20.
            int bearingDelta = bearingCursor.key() >> 4;

            Image icon = loadPoiIcon(poi.kind);

            // col grows before use, so the first label goes in row 1 and rows wrap to 0 on
            // reaching rowsPerCol; with rowsPerCol 4 the rows run 1, 2, 3, 0, 1.
            col++;
            if (col == rowsPerCol)
            {
                col = 0;
            }

            int drawY = -1;
            int px3 = -1;
            int px4 = compassX(rangeDegrees, bearingDelta, g.getClipWidth());
            if (mode == 1)
            {
                // In mode 1 the bearing line is vertical at px4, and icon and text start from the
                // same x.
                textY = px3 = px4;
                drawY = col * rowHeight + startY + icon.getHeight() / 2;
            }

            if (mode == 0)
            {
                drawY = col * rowHeight + 10 + labelFontHeight + 2;
                // In mode 0, compassY pulls x toward the centre as y grows, so the bearing lines
                // slant inward. Example: width 240, range 60, delta 30, height 300 and drawY 100
                // give 120 + 60 * (300 - 66) / 300 = 166. At the bottom edge the same values give
                // 120 + 60 * 100 / 300 = 140.
                textY = compassY(rangeDegrees, bearingDelta, g.getClipWidth(), drawY, g.getClipHeight());
                px3 = compassY(rangeDegrees, bearingDelta, g.getClipWidth(), g.getClipHeight(), g.getClipHeight());
            }

            g.setColor(0);
            g.drawLine(px4, 0, px3, g.getClipHeight());

            if (icon != null)
            {
                try
                {
                    Util.drawIcon(g, icon, textY, drawY, Graphics.HCENTER | Graphics.TOP);
                }
                catch (Throwable e)
                {
                }
                // The text starts 3 px past the icon's right half.
                textY += icon.getWidth() / 2 + 3;
            }

            String caption = null;
            if (poi.label != null && poi.label.length() > 0)
                caption = new StringBuffer(String.valueOf(poi.label)).append(" ").append(Util.formatDistance(poi.toCoordinate().realDistance(location))).toString();
            if (caption == null)
                caption = Util.formatDistance(poi.toCoordinate().realDistance(location));

            int textW = labelFont.stringWidth(caption);

            // A tap selects this POI when it falls within one font height below drawY and strictly
            // between px4 and px4 + textW + 6. A later row that also matches takes over, since the
            // loop goes on.
            if (hitX >= 0 && hitY >= drawY && hitY < drawY + labelFont.getHeight() && hitX > px4 && hitX < px4 + textW + 6)
                tapSelected = poi;

            try
            {
                // The selected POI gets a doubled red bearing line and a red box, and its box
                // bottom is kept in lastLabelBottom.
                if (poi.matches(tapSelected))
                {
                    g.setColor(0xff0000);
                    g.drawLine(px4, 0, px3, g.getClipHeight());
                    g.drawLine(px4 + 1, 0, px3 + 1, g.getClipHeight());
                    Util.drawTextBox(g, textY + 3 + textW / 2, drawY, textW + 6, labelFont.getHeight(), caption, selectedBgColor, selectedBorder, 0x000000, 1);
                    lastLabelBottom = drawY + labelFont.getHeight();
                }
                else
                {
                    Util.drawTextBox(g, textY + 3 + textW / 2, drawY, textW + 6, labelFont.getHeight(), caption, bgColor, borderColor, 0x000000, 0);
                }
            }
            catch (Throwable e)
            {
            }
        }

        // Returns the tapped POI, the cycled or nearest one, or the selection passed in when none
        // of those applied.
        return tapSelected;
    }

    /** Maps a bearing offset within rangeDegrees to an x position across the width. */
    private static int compassX(int rangeDegrees, int delta, int width)
    {
        // Example: width 240, range 60 and delta -60 give 120 + 120 * -60 / 60 = 0, while delta 0
        // gives the centre, 120. The multiplication runs before the division, so small deltas are
        // not truncated to zero.
        return width / 2 + width / 2 * delta / rangeDegrees;
    }

    private static int compassY(int rangeDegrees, int delta, int width, int vertStretch, int mode)
    {
        // The offset from compassX is scaled by (mode - 2 * vertStretch / 3) / mode, where mode
        // receives the clip height and vertStretch a y position. The scale falls from 1 at y = 0
        // to 1/3 at the bottom edge.
        return width / 2 + width / 2 * delta / rangeDegrees * (mode - (vertStretch << 1) / 3) / mode;
    }

    /**
     * Sets the small italic proportional font and black colour. It measures labelFontHeight only
     * on the first call, so later calls keep that first height.
     */
    private static Font applyLabelFont(Graphics g)
    {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0);

        if (labelFontHeight < 0)
        {
            labelFontHeight = font.getHeight();
        }
        return font;
    }

    /**
     * Returns the first POI whose icon covers the tapped point, or null.
     */
    public static final PoiRecord findPoiAt(PoiLoader loader, int touchX, int touchY)
    {
        // Returns null when display flag 1 is off, the same flag drawPoiIcons needs before it
        // draws any icon.
        boolean hasMarker = Util.isFlagSet(AppSettings.displayFlags, 1);
        if (!hasMarker)
            return null;

        Image primaryIcon = null;
        // The icon and its half size are reloaded only when the kind changes from the previous POI
        // in loader order.
        short lastKind = -1;
        int iconW = 0;
        int iconH = 0;

        for (int i = 0; i < loader.poiCount; i++)
        {
            PoiRecord candidate = loader.getPoi(i, false);
            tempPointA.set(candidate.lonCode, candidate.latCode);
            tempPointA.project();
            if (!isInViewport(tempPointA))
                continue;

            if (lastKind != candidate.kind)
            {
                lastKind = candidate.kind;
                primaryIcon = loadPoiIcon(candidate.kind);
                // Half the icon size plus 1 px is the hit radius: a 16 x 16 icon gives 9. The test
                // is strict, so a tap exactly 9 px from the centre misses.
                iconW = primaryIcon.getWidth() / 2 + 1;
                iconH = primaryIcon.getHeight() / 2 + 1;
            }

            if (tempPointA.valid && primaryIcon != null && hasMarker && tempPointA.inView && (int) tempPointA.x + offsetX - iconW < touchX && (int) tempPointA.x + offsetX + iconW > touchX && toScreenY(tempPointA.y) - iconH < touchY && toScreenY(tempPointA.y) + iconH > touchY)
            {
                if (AppSettings.debugEnabled)
                    Log.write(new StringBuffer("POI clickec : ").append(candidate.label).toString());
                // The first match in loader order is returned.
                return candidate;
            }
        }
        return null;
    }

    /**
     * Draws POI icons and labels, at most 10 labelled POIs per call, and shows the labels of POIs within range of the
     * given location.
     */
    public static final void drawPoiIcons(Graphics g, PoiLoader loader, MapPoint location)
    {
        boolean hasMarker = Util.isFlagSet(AppSettings.displayFlags, 1);
        boolean useLabels = Util.isFlagSet(AppSettings.displayFlags, 2);

        int bgColor = 0xFF4040;
        int borderColor = 0xFFA0A0;

        int labelDrawCount = 0;
        // Labels are expired before the flag checks, so this runs even when nothing is drawn.
        PoiLabel.expireLabels();

        if (!hasMarker && !useLabels)
            return;
        // loadPoiIcon indexes poiIconFiles, so there is nothing to load without it.
        if (AppSettings.poiIconFiles == null)
            return;

        Image currentIcon = null;
        short lastKind = -1;
        Font font = null;

        if (useLabels)
            font = applyLabelFont(g);
        // Stays -1 until a kind is seen with a non-null location; it indexes
        // AppSettings.poiRanges.
        int poiRange = -1;

        for (int i = 0; i < loader.poiCount; i++)
        {
            PoiRecord poi = loader.getPoi(i, useLabels);
            tempPointA.set(poi.lonCode, poi.latCode);
            tempPointA.project();
            // The result is not needed here; the call stores inView on the point for the tests
            // below.
            isInViewport(tempPointA);

            if (lastKind != poi.kind)
            {
                if (location != null)
                    poiRange = loader.indexOf(poi.kind);
                lastKind = poi.kind;
                currentIcon = loadPoiIcon(poi.kind);
            }

            // A POI counts as in range when weightedDistance / 2 is below its kind's poiRanges
            // entry. Such POIs go to PoiLabel.show, and when that returns an existing label, its
            // text is refreshed from the POI.
            if (location != null && poiRange >= 0 && location.weightedDistance(poi.lonCode, poi.latCode) / 2 < AppSettings.poiRanges[poiRange])
            {
                PoiLabel existing = PoiLabel.show(new PoiLabel(poi.toCoordinate(), poi.latCode, poiRange, poi), location);
                if (existing != null)
                {
                    existing.text = poi.label;
                }
            }

            if (tempPointA.valid)
            {
                try
                {
                    // labelDrawCount counts labels only, but reaching 10 also stops icons for the
                    // rest of the loop.
                    if (currentIcon != null && hasMarker && tempPointA.inView && labelDrawCount < 10)
                    {
                        Util.drawIcon(g, currentIcon, (int) tempPointA.x + offsetX, toScreenY(tempPointA.y), Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                catch (Throwable e)
                {
                }

                if (useLabels && labelDrawCount < 10 && tempPointA.inView && poi.label != null && poi.label.length() > 0)
                {
                    int w = font.stringWidth(poi.label);
                    labelDrawCount++;
                    g.setColor(0);
                    try
                    {
                        // The label box is 25 px below the point and 6 px wider than the text.
                        Util.drawTextBox(g, (int) tempPointA.x + offsetX, toScreenY(tempPointA.y) + 25, w + 6, font.getHeight(), poi.label, bgColor, borderColor, 0x000000, 1);
                    }
                    catch (Throwable e)
                    {
                    }
                }
            }
        }
    }

    // ========================================================================
    // ROAD LINK RENDERING
    // ========================================================================

    /**
     * Draws one road link, filled when its road type has a width, with direction and junction arrows. Returns the
     * drawn outline length in pixels.
     */
    public static final int drawRoadLink(Graphics g, LinkNode seg, int param)
    {
        int x = 0;
        int drawnLength = 0;
        try
        {
            // Skipped when both ends lie more than 8000 grid units past the compass centre on the
            // same side.
            if (seg.start.gridX < Compass.centerX - 8000 && seg.end.gridX < Compass.centerX - 8000 || seg.start.gridX > Compass.centerX + 8000 && seg.end.gridX > Compass.centerX + 8000 || seg.start.gridY < Compass.centerY - 8000 && seg.end.gridY < Compass.centerY - 8000 || seg.start.gridY > Compass.centerY + 8000 && seg.end.gridY > Compass.centerY + 8000)
                return 0;

            // Both end points run buildSegments before the junction code below uses them.
            seg.start.buildSegments();
            seg.end.buildSegments();

            int roadType = seg.road.roadType;

            // A road type with width uses two edges. A to B runs from the start and end shifted by
            // offsetA and offsetB, and C to D from the same points shifted by ctrlA and ctrlB. A
            // road without width uses only the centre line A to B.
            if (AppSettings.roadWidths[roadType] > 0)
            {
                tempPointA.set(seg.offsetAX + seg.start.gridX, seg.offsetAY + seg.start.gridY);
                tempPointB.set(seg.offsetBX + seg.end.gridX, seg.offsetBY + seg.end.gridY);
                tempPointA.project();
                tempPointB.project();
                tempPointC.set(seg.ctrlAX + seg.start.gridX, seg.ctrlAY + seg.start.gridY);
                tempPointD.set(seg.ctrlBX + seg.end.gridX, seg.ctrlBY + seg.end.gridY);
                tempPointC.project();
                tempPointD.project();
            }
            else
            {
                tempPointA.set(seg.start.gridX, seg.start.gridY);
                tempPointB.set(seg.end.gridX, seg.end.gridY);
                tempPointA.project();
                tempPointB.project();
            }
            // Nothing is drawn when both ends failed projection.
            if (!tempPointA.valid && !tempPointB.valid)
                return 0;

            // Projected values far outside the screen are dropped before clipSegment casts them to
            // int.
            if (tempPointA.x > 1000000L || tempPointA.x < -1000000L || tempPointA.y > 1000000L || tempPointA.y < -1000000L || tempPointB.x > 1000000L || tempPointB.x < -1000000L || tempPointB.y > 1000000L || tempPointB.y < -100000L)
                return 0;

            // clipSegment rewrites A and B to the part inside the clip box; 0 means no part is
            // left.
            if ((x = clipSegment(tempPointA, tempPointB)) == 0)
                return 0;

            // A negative road colour leaves the current colour in place.
            if (AppSettings.roadColors[roadType] >= 0)
                g.setColor(AppSettings.roadColors[roadType]);

            // The stroke is dashed only for an unhighlighted link of a dashed type.
            if (AppSettings.dashedFlags[roadType] && seg.highlight < 0)
                g.setStrokeStyle(1);
            else
                g.setStrokeStyle(0);

            // A highlighted link is drawn red and solid.
            if (seg.highlight >= 0)
                g.setColor(0xff0000);

            boolean didFillRoad = false;
            // A road with width, not of a filled type and with a colour is filled as the quad A,
            // B, D, C using two triangles. C to D is clipped first, and the fill is skipped when
            // that clip leaves nothing.
            if (AppSettings.roadWidths[roadType] != 0 && !AppSettings.filledFlags[roadType] && AppSettings.roadColors[roadType] >= 0)
            {
                if (x > 0)
                    x = clipSegment(tempPointC, tempPointD);
                if (x > 0)
                {
                    fillTriangleAt(g, (int) tempPointA.x, (int) tempPointA.y,
                                      (int) tempPointB.x, (int) tempPointB.y,
                                      (int) tempPointD.x, (int) tempPointD.y);
                    fillTriangleAt(g, (int) tempPointA.x, (int) tempPointA.y,
                                      (int) tempPointC.x, (int) tempPointC.y,
                                      (int) tempPointD.x, (int) tempPointD.y);
                    didFillRoad = true;
                }
            }

            // The outline is drawn when there was no fill or when the outline colour differs from
            // the fill colour; a filled highlighted road gets the outline colour, not red.
            if (!didFillRoad || AppSettings.outlineColors[roadType] != AppSettings.roadColors[roadType])
            {
                if (seg.highlight >= 0 && !didFillRoad)
                    g.setColor(0xff0000);
                else
                    g.setColor(AppSettings.outlineColors[roadType]);

                if ((x = clipSegment(tempPointA, tempPointB)) > 0)
                {
                    // drawnLength is the length of the A to B line only; the other edge and the
                    // end lines are not counted.
                    drawnLength = drawSegmentLine(g, tempPointA, tempPointB);

                    if (AppSettings.roadWidths[roadType] > 0)
                    {
                        clipSegment(tempPointC, tempPointD);
                        drawSegmentLine(g, tempPointC, tempPointD);
                        // Where an end point has no other linked segment, that end is closed with
                        // a line from A to C or from B to D.
                        if (seg.start.firstSegment.findLinked(seg.start) == null)
                        {
                            drawSegmentLine(g, tempPointA, tempPointC);
                        }
                        if (seg.end.firstSegment.findLinked(seg.end) == null)
                        {
                            drawSegmentLine(g, tempPointB, tempPointD);
                        }
                    }
                }
            }

            // Arrows and junction fans are drawn only for roads with width and a colour.
            if (AppSettings.roadWidths[roadType] > 0 && AppSettings.roadColors[roadType] >= 0)
            {
                // A one-way arrow goes on every third link by index when the link is longer than
                // 30. Its base joins the midpoints of A-B and C-D, and its tip is a weighted mix
                // of the B-D end and the A-C end. wL + wR is 180 and + binds before <<, so wT is
                // 360. Example: length 64 gives wL 130 and wR 50, putting the tip 130/180 of the
                // way from the start toward the end.
                if (seg.road.arrowMode == 1 && seg.index % 3 == 1 && seg.length > 30)
                {
                    g.setStrokeStyle(0);
                    g.setColor(0x202080);

                    int wL = 90 + 2560 / seg.length;
                    int wR = 90 - 2560 / seg.length;
                    int wT = wL + wR << 1;
                    int mx1 = (int) (tempPointA.x + tempPointB.x) / 2;
                    int my1 = (int) (tempPointA.y + tempPointB.y) / 2;
                    int mx2 = (int) (tempPointC.x + tempPointD.x) / 2;
                    int my2 = (int) (tempPointC.y + tempPointD.y) / 2;
                    int filled = (int) ((wL * (tempPointB.x + tempPointD.x) + wR * (tempPointA.x + tempPointC.x)) / wT);
                    int midY2 = (int) ((wL * (tempPointB.y + tempPointD.y) + wR * (tempPointA.y + tempPointC.y)) / wT);

                    fillTriangleAt(g, mx1, my1, mx2, my2, filled, midY2);
                }

                // Highlighted links get a dark red arrow on every second link by index when the
                // link is longer than 50. highlight 1 points it toward the end and any other
                // highlight toward the start.
                if (AppSettings.roadWidths[roadType] > 0 && seg.highlight >= 0 && seg.index % 2 == 1 && seg.length > 50)
                {
                    g.setStrokeStyle(0);
                    g.setColor(0xB02020);

                    int wL = 90 + 2560 / seg.length;
                    int wR = 90 - 2560 / seg.length;
                    int wT = wL + wR << 1;
                    int mx1 = (int) (tempPointA.x + tempPointB.x) / 2;
                    int my1 = (int) (tempPointA.y + tempPointB.y) / 2;
                    int mx2 = (int) (tempPointC.x + tempPointD.x) / 2;
                    int my2 = (int) (tempPointC.y + tempPointD.y) / 2;

                    if (seg.highlight == 1)
                    {
                        int filledX = (int) ((wL * (tempPointB.x + tempPointD.x)
                                           + wR * (tempPointA.x + tempPointC.x)) / wT);
                        int filledY = (int) ((wL * (tempPointB.y + tempPointD.y)
                                           + wR * (tempPointA.y + tempPointC.y)) / wT);
                        fillTriangleAt(g, mx1, my1, mx2, my2, filledX, filledY);
                    }
                    else
                    {
                        int filledX = (int) ((wL * (tempPointA.x + tempPointC.x)
                                           + wR * (tempPointB.x + tempPointD.x)) / wT);
                        int filledY = (int) ((wL * (tempPointA.y + tempPointC.y)
                                           + wR * (tempPointB.y + tempPointD.y)) / wT);
                        fillTriangleAt(g, mx1, my1, mx2, my2, filledX, filledY);
                    }
                }

                // Junction arrows are drawn at an end point that accepts this link, and at both
                // ends of a highlighted link.
                if (seg.start.acceptsSegment(seg) || seg.highlight >= 0)
                {
                    drawJunctionArrows(g, seg.start, seg);
                }
                if (seg.end.acceptsSegment(seg) || seg.highlight >= 0)
                {
                    drawJunctionArrows(g, seg.end, seg);
                }
            }
            return drawnLength;
        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
            return 0;
        }
    }

    /**
     * Draws the outline of a map feature as clipped line segments. Returns the drawn length in pixels.
     */
    private static int drawFeatureLines(Graphics g, RouteCursor cursor, int offset)
    {
        int topY = cursor.getTopY();
        int bottomY = cursor.getBottomY();
        int rightX = cursor.getRightX();
        int endX = cursor.getEndX();
        // Integer.MIN_VALUE marks that no previous vertex exists yet, so the first vertex only
        // becomes the corner.
        int cornerX = Integer.MIN_VALUE;
        int cornerY = Integer.MIN_VALUE;
        boolean cornerInViewport = false;
        int segmentCount = 0;
        try
        {
            if (topY < Compass.centerX - 8000 && bottomY < Compass.centerX - 8000 || topY > Compass.centerX + 8000 && bottomY > Compass.centerX + 8000 || rightX < Compass.centerY - 8000 && endX < Compass.centerY - 8000 || rightX > Compass.centerY + 8000 && endX > Compass.centerY + 8000)
                return 0;

            CoordIterator iter = cursor.snapshot();
            // Features with fewer than three points draw nothing, plain lines included.
            if (cursor.getStep() <= 2)
                return 0;

            while (!iter.isDone())
            {
                tempPointA.set(iter.getX(), iter.getY());
                tempPointA.project();
                // The unclipped position is saved before clipping overwrites tempPointA.
                int vertexX = (int) tempPointA.x;
                int vertexY = (int) tempPointA.y;

                // A segment is drawn when either of its two vertices projected as valid.
                boolean midpointInViewport = cornerInViewport;
                if (tempPointA.valid)
                    midpointInViewport = true;

                if (midpointInViewport && cornerX != Integer.MIN_VALUE)
                {
                    // Clip the segment from this point back to the previous one into tempPointA/tempPointB
                    int x0 = (int) tempPointA.x;
                    int y0 = (int) tempPointA.y;
                    int x1 = cornerX;
                    int y1 = cornerY;
                    boolean clipResult = false;

                    // Same arithmetic as clipSegment, on local copies. Any break leaves clipResult
                    // false, so the segment is dropped and tempPointA keeps its projected
                    // position.
                    clip:
                    {
                        if (y0 < clipMinY && y1 < clipMinY || y0 > clipMaxY && y1 > clipMaxY || x0 < clipMinX && x1 < clipMinX || x0 > clipMaxX && x1 > clipMaxX || x0 < -10000 || x1 < -10000 || y0 < -10000 || y1 < -10000 || x0 > 10000 || x1 > 10000 || y0 > 10000 || y1 > 10000)
                            break clip;

                        if (x0 < clipMinX && x1 > clipMinX)
                        {
                            int t = (int) ((long) (clipMinX - x0) << 10) / (x1 - x0);
                            if (t < 0 || t > 1024)
                                break clip;
                            x0 = clipMinX;
                            y0 = (int) (y0 + (-(t * y0) + t * y1) / 1024L);
                        }
                        if (x1 < clipMinX && x0 > clipMinX)
                        {
                            int t = (int) (((long) (clipMinX - x0) << 10) / (x1 - x0));
                            if (t < 0 || t > 1024)
                                break clip;
                            x1 = clipMinX;
                            y1 = (int) (y0 + (-(t * y0) + t * y1) / 1024L);
                        }
                        if (x0 < clipMaxX && x1 > clipMaxX)
                        {
                            int t = (int) (((long) (clipMaxX - x0) << 10) / (x1 - x0));
                            if (t < 0 || t > 1024)
                                break clip;
                            x1 = clipMaxX;
                            y1 = (int) (y0 + (-(t * y0) + t * y1) / 1024L);
                        }
                        if (x1 < clipMaxX && x0 > clipMaxX)
                        {
                            int t = (int) (((long) (clipMaxX - x0) << 10) / (x1 - x0));
                            if (t < 0 || t > 1024)
                                break clip;
                            x0 = clipMaxX;
                            y0 = (int) (y0 + (-(t * y0) + t * y1) / 1024L);
                        }
                        if (y0 < clipMinY && y1 > clipMinY)
                        {
                            int t = (int) (((long) (clipMinY - y0) << 10) / (y1 - y0));
                            if (t < 0 || t > 1024)
                                break clip;
                            y0 = clipMinY;
                            x0 = (int) (x0 + (-(t * x0) + t * x1) / 1024L);
                        }
                        if (y1 < clipMinY && y0 > clipMinY)
                        {
                            int t = (int) (((long) (clipMinY - y0) << 10) / (y1 - y0));
                            if (t < 0 || t > 1024)
                                break clip;
                            y1 = clipMinY;
                            x1 = (int) (x0 + (-(t * x0) + t * x1) / 1024L);
                        }
                        if (y0 < clipMaxY && y1 > clipMaxY)
                        {
                            int t = (int) (((long) (clipMaxY - y0) << 10) / (y1 - y0));
                            if (t < 0 || t > 1024)
                                break clip;
                            y1 = clipMaxY;
                            x1 = (int) (x0 + (-(t * x0) + t * x1) / 1024L);
                        }
                        if (y1 < clipMaxY && y0 > clipMaxY)
                        {
                            int t = (int) (((long) (clipMaxY - y0) << 10) / (y1 - y0));
                            if (t < 0 || t > 1024)
                                break clip;
                            y0 = clipMaxY;
                            x0 = (int) (x0 + (-(t * x0) + t * x1) / 1024L);
                        }
                        tempPointA.x = x0;
                        tempPointA.y = y0;
                        tempPointB.x = x1;
                        tempPointB.y = y1;
                        clipResult = true;
                    }

                    if (clipResult)
                        segmentCount += drawSegmentLine(g, tempPointA, tempPointB);
                }

                // The next segment is measured from this vertex as projected, not from its
                // clipped end.
                cornerX = vertexX;
                cornerY = vertexY;
                cornerInViewport = tempPointA.valid;
                iter.advance();
            }
            return segmentCount;
        }
        catch (Exception ex)
        {
            System.out.println(ex.getMessage());
            ex.printStackTrace();
            return 0;
        }
    }

    // ========================================================================
    // JUNCTION ARROWS
    // ========================================================================

    private static void drawJunctionArrows(Graphics g, MapPoint junction, LinkNode seg)
    {
        // Fans up to four triangles around a junction. One vertex comes from arrowSeg: the first
        // segment at the junction, or the next one when the first has no width. The other two come
        // from each following pair returned by nextAt. Example: with later segments n1..n5 the
        // triangles use (n1,n2), (n2,n3), (n3,n4) and (n4,n5); then the count reaches 5 and the
        // method returns, which also ends the loop if nextAt never returns null. The colour is
        // seg's road colour, or red when the junction has a forward segment.
        g.setColor(AppSettings.roadColors[seg.road.roadType]);
        LinkNode arrowSeg = junction.firstSegment;
        if (AppSettings.roadWidths[arrowSeg.road.roadType] <= 0)
            arrowSeg = arrowSeg.nextAt(junction);
        if (arrowSeg == null)
            return;

        if (junction.hasForwardSegment())
        {
            g.setColor(0xff0000);
        }
        arrowSeg.fillPoint(tempPointA, junction);
        tempPointA.project();
        int arrowsDrawn = 0;
        LinkNode nextArrowSeg = null;
        LinkNode nextArrowSeg2 = arrowSeg.nextAt(junction);
        if (nextArrowSeg2 != null)
        {
            nextArrowSeg = nextArrowSeg2.nextAt(junction);
        }
        // At least two segments after arrowSeg are needed before any triangle is drawn.
        while (nextArrowSeg != null)
        {
            arrowsDrawn++;
            if (arrowsDrawn == 5)
            {
                return;
            }
            nextArrowSeg2.fillPoint(tempPointB, junction);
            nextArrowSeg.fillPoint(tempPointC, junction);
            tempPointB.project();
            tempPointC.project();
            fillTriangleAt(g, (int) tempPointA.x, (int) tempPointA.y, (int) tempPointB.x, (int) tempPointB.y, (int) tempPointC.x, (int) tempPointC.y);
            nextArrowSeg2 = nextArrowSeg;
            nextArrowSeg = nextArrowSeg.nextAt(junction);
        }
    }

    // ========================================================================
    // DRAWING PRIMITIVES
    // ========================================================================

    private static void fillTriangleAt(Graphics g, int ax, int ay, int bx, int by, int cx, int cy)
    {
        // Takes projected coordinates and applies the screen mapping, so callers pass values
        // straight from the scratch points.
        g.fillTriangle((int) ax + offsetX, toScreenY(ay), (int) bx + offsetX, toScreenY(by), (int) cx + offsetX, toScreenY(cy));
    }

    // Draws the segment and returns its length as |dx| + |dy| in pixels
    private static int drawSegmentLine(Graphics g, Compass a, Compass b)
    {
        int x = 0;
        int y = 0;
        int lx = (int) a.x;
        int ly = (int) a.y;
        int lx1 = (int) b.x;
        int ly1 = (int) b.y;
        lx = lx + offsetX;
        ly = toScreenY(ly);
        lx1 = lx1 + offsetX;
        ly1 = toScreenY(ly1);
        // Example: screen points (10, 20) and (13, 16) give 3 + 4 = 7.
        g.drawLine(lx, ly, lx1, ly1);
        if ((x = lx1 - lx) < 0)
            x = -x;
        if ((y = ly1 - ly) < 0)
            y = -y;
        return x + y;
    }

    // ========================================================================
    // CLIPPING
    // ========================================================================

    private static int clipSegment(Compass a, Compass b)
    {
        // Clips the segment a-b to the clip box in place and returns 1. It returns 0 when both
        // ends lie beyond one bound, when any coordinate is past ±10000, or when an intersection
        // fraction falls outside 0..1024. Each crossing uses t = (bound - x0) * 1024 / (x1 - x0)
        // and moves the other coordinate by t * (y1 - y0) / 1024. Example: clipMinX -100, a (-300,
        // 0) and b (100, 400) give t = 200 * 1024 / 400 = 512, so a becomes (-100, 200).
        int x0 = (int) a.x;
        int y0 = (int) a.y;
        int x1 = (int) b.x;
        int y1 = (int) b.y;
        // The ±10000 limit, with t at most 1024, keeps each t * coordinate product near ten
        // million, inside int range.
        if (y0 < clipMinY && y1 < clipMinY || y0 > clipMaxY && y1 > clipMaxY || x0 < clipMinX && x1 < clipMinX || x0 > clipMaxX && x1 > clipMaxX || x0 < -10000 || x1 < -10000 || y0 < -10000 || y1 < -10000 || x0 > 10000 || x1 > 10000 || y0 > 10000 || y1 > 10000)
            return 0;
        int t_x0;
        int t_y0;
        int t_y1;
        int t_x1;
        // Tests run in the order min x, max x, min y, max y, each on the endpoints left by the one
        // before, so a point clipped on x can be clipped again on y.
        if (x0 < clipMinX && x1 > clipMinX)
        {
            t_x0 = (int) ((long) (clipMinX - x0) << 10) / (x1 - x0);
            if (t_x0 < 0 || t_x0 > 0x400)
                return 0;
            x0 = clipMinX;
            y0 = (int) (y0 + (-(t_x0 * y0) + t_x0 * y1) / 1024L);
        }
        // When x1 lies left of the bound, t still runs from x0, and only x1 and y1 move.
        if (x1 < clipMinX && x0 > clipMinX)
        {
            t_x1 = (int) (((long) (clipMinX - x0) << 10) / (x1 - x0));
            if (t_x1 < 0 || t_x1 > 0x400)
                return 0;
            x1 = clipMinX;
            y1 = (int) (y0 + (-(t_x1 * y0) + t_x1 * y1) / 1024L);
        }
        if (x0 < clipMaxX && x1 > clipMaxX)
        {
            t_x0 = (int) (((long) (clipMaxX - x0) << 10) / (x1 - x0));
            if (t_x0 < 0 || t_x0 > 0x400)
                return 0;
            x1 = clipMaxX;
            y1 = (int) (y0 + (-(t_x0 * y0) + t_x0 * y1) / 1024L);
        }
        if (x1 < clipMaxX && x0 > clipMaxX)
        {
            t_x1 = (int) (((long) (clipMaxX - x0) << 10) / (x1 - x0));
            if (t_x1 < 0 || t_x1 > 0x400)
                return 0;
            x0 = clipMaxX;
            y0 = (int) (y0 + (-(t_x1 * y0) + t_x1 * y1) / 1024L);
        }
        if (y0 < clipMinY && y1 > clipMinY)
        {
            t_y0 = (int) (((long) (clipMinY - y0) << 10) / (y1 - y0));
            if (t_y0 < 0 || t_y0 > 0x400)
                return 0;
            y0 = clipMinY;
            x0 = (int) (x0 + (-(t_y0 * x0) + t_y0 * x1) / 1024L);
        }
        if (y1 < clipMinY && y0 > clipMinY)
        {
            t_y1 = (int) (((long) (clipMinY - y0) << 10) / (y1 - y0));
            if (t_y1 < 0 || t_y1 > 0x400)
                return 0;
            y1 = clipMinY;
            x1 = (int) (x0 + (-(t_y1 * x0) + t_y1 * x1) / 1024L);
        }
        if (y0 < clipMaxY && y1 > clipMaxY)
        {
            t_y0 = (int) (((long) (clipMaxY - y0) << 10) / (y1 - y0));
            if (t_y0 < 0 || t_y0 > 0x400)
                return 0;
            y1 = clipMaxY;
            x1 = (int) (x0 + (-(t_y0 * x0) + t_y0 * x1) / 1024L);
        }
        if (y1 < clipMaxY && y0 > clipMaxY)
        {
            t_y1 = (int) (((long) (clipMaxY - y0) << 10) / (y1 - y0));
            if (t_y1 < 0 || t_y1 > 0x400)
                return 0;
            y0 = clipMaxY;
            x0 = (int) (x0 + (-(t_y1 * x0) + t_y1 * x1) / 1024L);
        }
        // Written back only on success; a return of 0 leaves a and b unchanged.
        a.x = x0;
        a.y = y0;
        b.x = x1;
        b.y = y1;
        return 1;
    }
}
