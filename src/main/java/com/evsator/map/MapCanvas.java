/*
 * Draws a moving map screen and turns soft commands, keys and pointer drags into panning and
 * zooming. Painting starts in paintContent, which measures font widths once per clip width and
 * creates a starting position when no map data exists yet. It then calls drawMapLayers, which
 * draws a raster ZoomLayer, an SvgMapRenderer view or road segments from the segment cache, and
 * then the route, POI, status and arrow overlays. Two NavApp references are kept: owner supplies
 * position, speed and controller state, while route holds the two zoom layers, their levels
 * (lastAction for the map layer, currentZoom for the route layer) and the drawing guard. The input
 * handlers change those levels and owner.currentPosition, then call updateLocation, and the next
 * paint reads the new values.
 */
package com.evsator.map;

import com.evsator.ui.AppConfig;
import com.evsator.ui.RotatableCanvas;
import com.evsator.ui.TouchArea;
import com.evsator.collections.Handle;
import com.evsator.collections.Log;
import com.evsator.collections.MapRenderer;
import com.evsator.collections.PositionConverter;
import com.evsator.collections.TrafficUtils;
import com.evsator.cache.CacheEntry;
import com.evsator.cache.GeoPoint2;
import com.evsator.cache.OverlayPainter;
import com.evsator.cache.RoadSegment;
import com.evsator.cache.SegmentCache;
import com.evsator.gps.GeoPoint;
import com.evsator.label.LabelRenderer;
import com.evsator.draw.SvgMapRenderer;
import com.evsator.tiles.ZoomLayer;

import lib.fixedpoint.math.NumberFormat;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas whose drawing enters through paintContent and whose input arrives through commandAction,
 * onKey and the onPointer methods; most of these return at once until the owner's map data exists.
 */
final class MapCanvas extends RotatableCanvas
    implements CommandListener
{

    /**
     * parent becomes owner and routeOwner becomes route; position, speed and GPS reads below go
     * through owner, and zoom-layer and route-drawing reads go through route.
     */
    public MapCanvas(NavApp parent, NavApp routeOwner)
    {
        zoomLevel = 5;
        viewOffsetX = 0;
        viewOffsetY = 0;
        currentSegment = null;
        lastClipWidth = -1;
        menuCommand = new Command("Menu", 1, 1);
        mapCommand = new Command("M", 1, 1);
        zoomInCommand = new Command("+", 1, 1);
        zoomOutCommand = new Command("-", 1, 1);
        route = null;
        calendar = Calendar.getInstance();
        owner = parent;
        // With display flag 26 set, all four commands are wrapped in TouchArea items side by side
        // in one band (x from 5 to 68, 85 to 95 the other way); without it only Menu is added as a
        // soft command, so map toggle and zooming then come only from the game keys in onKey.
        if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 26))
        {
            addMenuItem(new TouchArea(5, 85, 18, 95, "", mapCommand, 0x80000000));
            addMenuItem(new TouchArea(20, 85, 33, 95, "", zoomInCommand, 0x80000000));
            addMenuItem(new TouchArea(35, 85, 48, 95, "", zoomOutCommand, 0x80000000));
            addMenuItem(new TouchArea(50, 85, 68, 95, "", menuCommand, 0x80000000));
        } else
        {
            addCommand(menuCommand);
        }
        setCommandListener(this);
        route = routeOwner;
    }

    /**
     * Each command is compared by identity with the four instances built in the constructor, so at
     * most one branch runs; commands are dropped until the owner has map data.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (NavApp.getMapData(owner) == null)
        {
            return;
        }
        if (command == menuCommand)
        {
            // The menu receives the current position as lastPoint before it opens, the same as the
            // FIRE key in onKey.
            owner.appController.lastPoint = owner.currentPosition;
            owner.appController.showMainMenu(0);
        }
        if (command == zoomInCommand)
        {
            zoomIn();
        }
        if (command == zoomOutCommand)
        {
            zoomOut();
        }
        if (command == mapCommand)
        {
            toggleFollow();
        }
    }

    public final void paintContent(Graphics graphics)
    {
        // Nothing is drawn while the owner is inactive, and with no GPS type chosen the GPS
        // settings screen is shown instead of the map.
        if (!NavApp.isActive(owner))
        {
            return;
        }
        if (AppConfig.gpsType == -1)
        {
            route.appController.showGpsSettings();
            return;
        }
        // savedIndex doubles as the marker that the font metrics are valid, with -1 meaning
        // recompute; a change of clip width, such as after a rotation, resets it so the font
        // choice and widths are measured again.
        if (lastClipWidth != graphics.getClipWidth())
        {
            NavApp.setSavedIndex(-1);
        }
        if (NavApp.getSavedIndex() == -1)
        {
            lastClipWidth = graphics.getClipWidth();
            String s = "xxx km/h";
            // Pick the largest font that lets the speed label fit in a quarter of the width
            if (Font.getFont(64, 0, 16).stringWidth(s) < graphics.getClipWidth() / 4)
            {
                // Example with a 240-pixel clip: the label must be narrower than 60 pixels, so the
                // large size (16) is used if it fits, else medium (0), else small (8) without
                // measuring. The stored value is a Font size constant reused for the boxed labels
                // in drawMapLayers.
                NavApp.setStoredIndex(16);
            } else
            {
                if (Font.getFont(64, 0, 0).stringWidth(s) < graphics.getClipWidth() / 4)
                {
                    NavApp.setStoredIndex(0);
                } else
                {
                    NavApp.setStoredIndex(8);
                }
            }
            Font font = Font.getFont(64, 0, NavApp.getStoredIndex());
            // These widths size the boxes drawn with flag 5: savedIndex for the speed box,
            // pendingIndex for the clock and the right-hand route box, pendingIndex2 for the step
            // distance box, each widened by 8 or 10 pixels of padding.
            NavApp.setSavedIndex(font.stringWidth("999 km/h"));
            NavApp.setPendingIndex(font.stringWidth("99:99 AM"));
            NavApp.setPendingIndex2(font.stringWidth("100 km"));
        }
        // With no map data, this waits in 100 ms steps until the owner is no longer busy, then
        // creates map data and a starting position from the configured mock tile; this frame draws
        // nothing else, and the map appears on the next repaint.
        if (NavApp.getMapData(owner) == null)
        {
            while (NavApp.checkBusy(owner))
            {
                try
                {
                    Thread.sleep(100L);
                } catch (Exception exception) { }
            }
            // The literal coordinates only initialise the object; both are replaced at once by the
            // mock tile's coordinates below.
            NavApp.setMapData(owner, new GeoPoint(NumberFormat.parse("51.0289383"), NumberFormat.parse("3.7098393"), NumberFormat.toFixed(0L), NumberFormat.toFixed(0L), NumberFormat.toFixed(0L)));
            GeoPoint2 geopoint2 = new GeoPoint2(AppConfig.mockTileX, AppConfig.mockTileY, (byte)0);
            NavApp.getMapData(owner).setLatitude(geopoint2.toLongY());
            NavApp.getMapData(owner).setLongitude(geopoint2.toLongX());
            // Order matters: the map data holds the tile position before the mock provider
            // receives it, and currentPosition is then rebuilt from the provider-updated map data,
            // longitude as x and latitude as y.
            owner.resetNavigation();
            owner.pendingPosition = geopoint2;
            owner.mockProvider.updatePosition(NavApp.getMapData(owner), TrafficUtils.minZoom);
            owner.currentPosition = new GeoPoint2(NavApp.getMapData(owner).getLongitude(), NavApp.getMapData(owner).getLatitude());
            return;
        }
        drawMapLayers(graphics);
    }

    /**
     * Draws one full frame: picks a raster layer if one is active, refreshes the segment cache,
     * paints the status frame or full-screen background, sets rotation and centre, draws the map
     * content and then the overlays, and finally calls clearBusy.
     */
    private void drawMapLayers(Graphics graphics)
    {
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int zoomed = 0;
        ZoomLayer zoomLayer = null;
        short layerZoom = -1;
        if (AppConfig.debugLogging)
        {
            Log.debug("Original Aspect (canvas,graph,h,w): " + getHeight() + " " + getWidth() + " " + graphics.getClipHeight() + " " + graphics.getClipWidth());
        }
        if (AppConfig.debugLogging)
        {
            Log.debug("Aspect full screen (canvas,graph,h,w): " + getHeight() + " " + getWidth() + " " + graphics.getClipHeight() + " " + graphics.getClipWidth());
        }
        if (AppConfig.debugLogging)
        {
            Log.debug("Clip Aspect (canvas,graph,h,w): " + getHeight() + " " + getWidth() + " " + graphics.getClipHeight() + " " + graphics.getClipWidth());
        }
        // zoomed is set when either raster layer is active; lastAction (map layer) wins over
        // currentZoom (route layer), the other layer is cleared, and layerZoom keeps the level to
        // paint. Example: lastAction 9 and currentZoom 16 paint the map layer at 9.
        if (route.lastAction >= 0 || route.currentZoom >= 0)
        {
            zoomed = 1;
            if (route.lastAction >= 0)
            {
                NavApp.getRouteLock(route).clear();
                zoomLayer = NavApp.getMapLock(route);
                layerZoom = route.lastAction;
            } else
            {
                NavApp.getMapLock(route).clear();
                zoomLayer = NavApp.getRouteLock(route);
                layerZoom = route.currentZoom;
            }
        }
        // Both layers are created together on first use, sized from the clip of that paint; later
        // size changes do not rebuild them.
        if (NavApp.getMapLock(route) == null)
        {
            NavApp.setMapLockRef(route, new ZoomLayer(AppConfig.getAtlasUrl(), AppConfig.getZoomOutName(), clipWidth, clipHeight));
            NavApp.setRouteLock(route, new ZoomLayer(AppConfig.getLogAtlasUrl(), AppConfig.detailMap, clipWidth, clipHeight));
        }
        // The segment cache is refreshed around the position only when the map layer is off, the
        // route layer is off or above level 14, and loadAround returns true; tileStep comes from
        // speed through the distance index.
        if (owner.lastAction == -1 && (owner.currentZoom == -1 || owner.currentZoom > 14) && owner.appController.segmentCache.loadAround(owner.currentPosition, true))
        {
            int tileStep = TrafficUtils.getTileStep(TrafficUtils.getDistanceIndex(owner.speed));
            owner.appController.segmentCache.refresh(owner.currentPosition, tileStep, false);
        }
        // A negative value means the height has not been measured yet. The bold large font height,
        // measured once, becomes the row height of the bottom status bar, which has statusRows
        // rows.
        if (NavApp.rowHeight < 0)
        {
            Font font = Font.getFont(64, 1, 16);
            NavApp.rowHeight = font.getHeight();
        }
        // Flag 3 turns road name ranking and labels on; a painted raster layer turns it off again
        // further down.
        boolean showNames = TrafficUtils.isFlagSet(AppConfig.binaryConfig, 3);
        // Returning here skips clearBusy at the end, which is only reached after tryAcquireStatic
        // has returned true.
        if (NavApp.getMapData(route) == null)
        {
            return;
        }
        if (!NavApp.tryAcquireStatic(route))
        {
            return;
        }
        // With flag 5 clear, the framed layout is drawn: a three-shade bevel around the edges,
        // plus a status bar of statusRows rows of rowHeight pixels at the bottom.
        if (!TrafficUtils.isFlagSet(AppConfig.binaryConfig, 5))
        {
            // The status bar background is filled from the top of the first status row down to the
            // bottom.
            graphics.setColor(7118295);
            graphics.setStrokeStyle(0);
            graphics.fillRect(0, graphics.getClipHeight() - NavApp.rowHeight * NavApp.statusRows, graphics.getClipWidth(), graphics.getClipHeight());
            graphics.setColor(8421552);
            // Each of the statusRows + 1 row borders is a three-pixel line in three shades at
            // offsets 0, 1 and 2; with rowHeight 20 and 3 rows on a 320-high screen the borders
            // sit at 260, 280, 300 and 320.
            for (int line = 0; line <= NavApp.statusRows; line++)
            {
                graphics.setColor(11579616);
                graphics.drawLine(0, getHeight() - NavApp.rowHeight * NavApp.statusRows + line * NavApp.rowHeight, graphics.getClipWidth(), graphics.getClipHeight() - NavApp.rowHeight * NavApp.statusRows + line * NavApp.rowHeight);
                graphics.setColor(8421552);
                graphics.drawLine(0, (getHeight() - NavApp.rowHeight * NavApp.statusRows + line * NavApp.rowHeight) + 1, graphics.getClipWidth(), (graphics.getClipHeight() - NavApp.rowHeight * NavApp.statusRows + line * NavApp.rowHeight) + 1);
                graphics.setColor(3158112);
                graphics.drawLine(0, (getHeight() - NavApp.rowHeight * NavApp.statusRows + line * NavApp.rowHeight) + 2, graphics.getClipWidth(), (graphics.getClipHeight() - NavApp.rowHeight * NavApp.statusRows + line * NavApp.rowHeight) + 2);
            }

            // The top, left and right edges get the same three-shade bevel, three pixels thick;
            // the map clip set later stays inside it.
            graphics.setColor(11579616);
            graphics.drawLine(0, 0, getWidth(), 0);
            graphics.setColor(8421552);
            graphics.drawLine(0, 1, getWidth(), 1);
            graphics.setColor(3158112);
            graphics.drawLine(0, 2, getWidth() + 2, 2);
            graphics.setColor(11579616);
            graphics.drawLine(0, 0, 0, getHeight());
            graphics.drawLine(getWidth() - 3, 0, getWidth() - 3, getHeight());
            // Column dividers at one half and three quarters of the width start 4 pixels below the
            // top of the status bar and stop one row short of the bottom, which leaves the last
            // row undivided for the road name.
            graphics.drawLine(getWidth() / 2 - 2, (getHeight() - NavApp.rowHeight * NavApp.statusRows) + 4, getWidth() / 2 - 2, getHeight() - NavApp.rowHeight);
            graphics.drawLine((getWidth() / 4) * 3 - 2, (getHeight() - NavApp.rowHeight * NavApp.statusRows) + 4, (getWidth() / 4) * 3 - 2, getHeight() - NavApp.rowHeight);
            graphics.setColor(8421552);
            graphics.drawLine(1, 0, 1, getHeight());
            graphics.drawLine(getWidth() - 2, 0, getWidth() - 2, getHeight());
            graphics.drawLine(getWidth() / 2 - 1, (getHeight() - NavApp.rowHeight * NavApp.statusRows) + 4, getWidth() / 2 - 1, getHeight() - NavApp.rowHeight);
            graphics.drawLine((getWidth() / 4) * 3 - 1, (getHeight() - NavApp.rowHeight * NavApp.statusRows) + 4, (getWidth() / 4) * 3 - 1, getHeight() - NavApp.rowHeight);
            graphics.setColor(3158112);
            graphics.drawLine(2, 0, 2, getHeight());
            graphics.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());
            graphics.drawLine(getWidth() / 2, (getHeight() - NavApp.rowHeight * NavApp.statusRows) + 4, getWidth() / 2, getHeight() - NavApp.rowHeight);
            graphics.drawLine((getWidth() / 4) * 3, (getHeight() - NavApp.rowHeight * NavApp.statusRows) + 4, (getWidth() / 4) * 3, getHeight() - NavApp.rowHeight);
            try
            {
                graphics.setColor(13959167);
                graphics.setFont(Font.getFont(64, 0, 8));
                String status = null;
                // Codes 0 to 3 map to text. Any other code leaves status null, drawString then
                // throws NullPointerException, and the catch below logs it and skips the rest of
                // the status text for this frame.
                if (owner.appController.gpsStatus == 0)
                {
                    status = "Connecting";
                }
                if (owner.appController.gpsStatus == 1)
                {
                    status = "Fixed";
                }
                if (owner.appController.gpsStatus == 2)
                {
                    status = "Temp Unavail";
                }
                if (owner.appController.gpsStatus == 3)
                {
                    status = "Unavailable";
                }
                // y values count up from the bottom in half rows: rowHeight*3/2 places the text
                // bottom halfway up the second-last row, rowHeight*5/2 halfway up the third-last,
                // and rowHeight/2 halfway up the last. Anchor 68 is LEFT|BOTTOM and 1|0x40 is
                // HCENTER|BOTTOM.
                graphics.drawString(status, getWidth() / 6, getHeight() - (NavApp.rowHeight * 3) / 2 + NavApp.baselineOffset, 68);
                graphics.setFont(Font.getFont(64, 1, 0));
                graphics.drawString(owner.roadName, getWidth() / 2, getHeight() - NavApp.rowHeight / 2 + NavApp.baselineOffset, 1 | 0x40);
                graphics.setFont(Font.getFont(64, 0, 0));
                long now = System.currentTimeMillis();
                calendar.setTime(new Date(now));
                // The fixed-point speed is multiplied by 3600, converted to long and divided by
                // 1000 with integer division, so 10 gives 36000 and then 36.
                graphics.drawString(NumberFormat.toLong(NumberFormat.multiply(owner.currentSpeed, NumberFormat.toFixed(3600L))) / 1000L + "km/h", (getWidth() * 5) / 8, getHeight() - (NavApp.rowHeight * 5) / 2 + NavApp.baselineOffset, 1 | 0x40);
                // Field 10 is HOUR, so the hour is printed as 1 to 12 with the AM/PM suffix from
                // field 9 appended, for example "02:05 PM".
                int hour = calendar.get(10) == 0 ? 12 : calendar.get(10);
                int minute = calendar.get(12);
                String amPm;
                if (calendar.get(9) == 0)
                {
                    amPm = "AM";
                } else
                {
                    amPm = "PM";
                }
                int clockY = getHeight() - (NavApp.rowHeight * 3) / 2 + NavApp.baselineOffset;
                graphics.drawString(" " + TrafficUtils.padTwoDigits(hour) + ":" + TrafficUtils.padTwoDigits(minute) + " " + amPm, (getWidth() * 5) / 8, clockY, 1 | 0x40);
                // A positive destinationDistance means a route is being followed: the right column
                // shows the arrival clock time in the lower row and the remaining time above it,
                // and without one dashes hold both places.
                if (owner.appController.destinationDistance > 0L)
                {
                    // Adding minutes to MINUTE relies on the lenient Calendar rolling over: 14:50
                    // plus 1500 seconds (25 minutes) gives MINUTE 75, which reads as 15:15.
                    calendar.set(12, (int)((long)calendar.get(12) + owner.appController.secondsToDestination / 60L));
                    graphics.drawString(TrafficUtils.formatTime(calendar), (getWidth() * 7) / 8, getHeight() - (NavApp.rowHeight * 3) / 2 + NavApp.baselineOffset, 1 | 0x40);
                    // The same calendar is then reused as a duration: HOUR and SECOND are zeroed
                    // and MINUTE set to the total minutes, so 5400 seconds gives MINUTE 90, which
                    // rolls one hour into the hour fields before formatShortTime reads it.
                    calendar.set(10, 0);
                    calendar.set(13, 0);
                    calendar.set(12, (int)(owner.appController.secondsToDestination / 60L));
                    graphics.drawString(TrafficUtils.formatShortTime(calendar), (getWidth() * 7) / 8, getHeight() - (NavApp.rowHeight * 5) / 2 + NavApp.baselineOffset, 1 | 0x40);
                    graphics.setFont(Font.getFont(64, 1, 16));
                    int distanceY = getHeight() - (NavApp.rowHeight * 5) / 2 + NavApp.baselineOffset;
                    // The distance is rounded down to a multiple of 10 by integer division: 137
                    // shows as 130.
                    graphics.drawString(" " + (owner.appController.stepIndex / 10) * 10 + " m", getWidth() / 4, distanceY, 1 | 0x40);
                } else
                {
                    graphics.drawString("--:--  m", (getWidth() * 7) / 8, getHeight() - (NavApp.rowHeight * 3) / 2 + NavApp.baselineOffset, 1 | 0x40);
                    graphics.drawString("--:--   ", (getWidth() * 7) / 8, getHeight() - (NavApp.rowHeight * 5) / 2 + NavApp.baselineOffset, 1 | 0x40);
                    graphics.setFont(Font.getFont(64, 1, 16));
                    int distanceY = getHeight() - (NavApp.rowHeight * 5) / 2 + NavApp.baselineOffset;
                    graphics.drawString(" -- m", getWidth() / 4, distanceY, 1 | 0x40);
                }
            }
            catch (Exception exception)
            {
                System.out.println("Exception during frame drawing");
            }
        }
        try
        {
            // Flag 5 set means the map fills the whole screen and the overlays are drawn later as
            // boxes. The last two viewport arguments give the screen point the map centre goes to:
            // without 3D it sits at three quarters of the height (240 on a 320-high screen), and
            // in 3D at the screen centre.
            if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 5))
            {
                if (!AppConfig.map3D)
                {
                    MapRenderer.setViewport(-getWidth() / 2, -getHeight() / 2, getWidth() / 2, getHeight() / 2, getWidth() / 2, (int)((double)getHeight() * 0.75D));
                } else
                {
                    MapRenderer.setViewport(-getWidth() / 2, -getHeight() / 2, getWidth() / 2, getHeight() / 2, getWidth() / 2, getHeight() / 2);
                }
                graphics.setColor(16769216);
                graphics.fillRect(0, 0, getWidth(), getHeight());
            } else
            {
                // With flag 5 clear, the clip is inset 3 pixels on the left, right and top and
                // ends above the status bar, so map drawing cannot cover the bevel or status text;
                // the viewport bounds also allow for the margins and the status bar height.
                graphics.setClip(3, 3, getWidth() - 6, (getHeight() - NavApp.rowHeight * NavApp.statusRows) - 3);
                MapRenderer.setViewport(-getWidth() / 2 + 3, (-getHeight() / 2 + NavApp.rowHeight * NavApp.statusRows) + 2, getWidth() / 2 - 3, getHeight() / 2 - 3, getWidth() / 2, getHeight() / 2);
                graphics.setColor(16769216);
                graphics.fillRect(0, 0, getWidth(), getHeight() - NavApp.rowHeight * NavApp.statusRows);
            }
            int rotation;
            if (AppConfig.mapRotate)
            {
                if (owner.appController.routeContext != null && !owner.manualMode)
                {
                    // routeSide chooses the direction along the road: 1 uses bearing - 90 and 2
                    // adds 180 to that.
                    int roadHeading = TrafficUtils.normalizeDegrees(-90 + owner.appController.routeContext.getBearing() + 180 * (owner.appController.routeSide - 1));
                    int difference = TrafficUtils.normalizeDegrees(roadHeading - com.evsator.cache.GeoPoint.getRotation());
                    // Turn towards the road heading by at most 20 degrees per frame
                    if (difference < 180)
                    {
                        // The normalised gap decides the step: under 20 snaps to the heading, 20
                        // to 179 adds 20, 180 to 339 subtracts 20, and 340 or more (under 20 the
                        // other way) snaps. Example: rotation 30 with heading 100 gives gap 70 and
                        // rotation 50; heading 20 gives 350 and snaps to 20.
                        if (difference < 20)
                        {
                            rotation = roadHeading;
                        } else
                        {
                            rotation = com.evsator.cache.GeoPoint.getRotation() + 20;
                        }
                    } else
                    if (difference < 340)
                    {
                        rotation = com.evsator.cache.GeoPoint.getRotation() - 20;
                    } else
                    {
                        rotation = roadHeading;
                    }
                } else
                {
                    // Without a followed route context, or in manual mode, the previous rotation
                    // is kept.
                    rotation = com.evsator.cache.GeoPoint.getRotation();
                }
            } else
            {
                rotation = 0;
            }
            // Raster layers are always drawn unrotated; viewOffsetX is 0 only for the unzoomed 3D
            // view, and -8 in every other case.
            if (zoomed != 0)
            {
                rotation = 0;
            }
            if (AppConfig.map3D && zoomed == 0)
            {
                viewOffsetX = 0;
            } else
            {
                viewOffsetX = -8;
            }
            com.evsator.cache.GeoPoint.setView(viewOffsetX, TrafficUtils.normalizeDegrees(rotation));
            GeoPoint2 center;
            // With a route context the view centres on the position snapped to the road, while
            // origin keeps an unsnapped copy; the circled cross near the end shows when the two
            // fall in different cells.
            if (owner.appController.routeContext != null)
            {
                center = owner.appController.routeContext.snapToRoad(owner.currentPosition);
            } else
            {
                center = owner.currentPosition;
            }
            owner.appController.origin = new GeoPoint2(owner.currentPosition);
            int tileStep = -1;
            // tileStep is only computed for vector drawing; with a raster layer it stays -1, which
            // is the value passed to drawRoad in detail zoom.
            if (zoomed == 0)
            {
                com.evsator.cache.GeoPoint.setCenter(center.gridX, center.gridY, 100L);
                owner.currentPosition.toLongY();
                tileStep = TrafficUtils.getTileStep(TrafficUtils.getDistanceIndex(owner.speed));
                com.evsator.cache.GeoPoint.setCenter(0, 0, tileStep);
            }
            // The label threshold starts every frame at 10: a road group needs a larger total
            // weight than this to be ranked for a label.
            NavApp.setIconIndex(owner, 10);
            boolean detailZoom = false;
            boolean layerDrawn = false;
            if (zoomed != 0)
            {
                // The raster layer is painted first and its atlas scale then becomes the
                // projection scale, so anything drawn afterwards lines up with it. Above level 14
                // road vectors go on top (detailZoom); at 14 or below only the calculated route
                // line is drawn over the raster.
                zoomLayer.setCenter(center);
                zoomLayer.zoom = layerZoom;
                zoomLayer.paint(graphics, route);
                com.evsator.cache.GeoPoint.setCenter(center, zoomLayer.atlas.scale);
                showNames = false;
                layerDrawn = true;
                if (layerZoom > 14)
                {
                    detailZoom = true;
                } else
                if (route.appController.calculatedRoute != null)
                {
                    MapRenderer.drawRouteLine(graphics, route.appController.calculatedRoute);
                }
            }
            // display flag 43: the unzoomed centred (3D) vector map is drawn through SvgMapRenderer
            boolean svgMap = false;
            if (AppConfig.map3D)
            {
                if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 43) && zoomed == 0)
                {
                    svgMap = true;
                }
            }
            // SvgMapRenderer is reset on every frame that does not use it.
            if (!svgMap)
            {
                SvgMapRenderer.reset();
            }
            if (svgMap)
            {
                SvgMapRenderer.render(graphics);
            } else
            if (!layerDrawn || detailZoom)
            {
                // Vector roads are drawn when no raster layer was painted, or over one in detail
                // zoom; the four label slots are emptied first because they gather this frame's
                // candidates.
                for (int index = 0; index < 4; index++)
                {
                    NavApp.getIcons(owner)[index] = null;
                }

                // The extra last pass draws the last bucket's roads with a non-negative layer on top
                for (int pass = 0; pass < SegmentCache.bucketCount + 1; pass++)
                {
                    // With bucketCount 4, passes 0 to 3 visit buckets 0 to 3 and pass 4 visits
                    // bucket 3 again.
                    int bucket;
                    if (pass == SegmentCache.bucketCount)
                    {
                        bucket = pass - 1;
                    } else
                    {
                        bucket = pass;
                    }
                    currentSegment = owner.appController.segmentCache.buckets[bucket];
                    while (currentSegment != null)
                    {
                        int bestWeight = 0;
                        RoadSegment bestRoad = null;
                        int totalWeight = 0;
                        // Area classes are filled only on normal passes, never on the extra pass,
                        // and not over a raster layer; their segments are not drawn as roads.
                        if (AppConfig.areaFilled[currentSegment.roadClass])
                        {
                            if (pass != SegmentCache.bucketCount)
                            {
                                if (!layerDrawn)
                                {
                                    MapRenderer.drawArea(graphics, currentSegment, tileStep);
                                }
                            }
                            currentSegment = currentSegment.next;
                            continue;
                        }
                        for (RoadSegment roadsegment = currentSegment.firstSegment; roadsegment != null; roadsegment = roadsegment.next)
                        {
                            // In detail zoom only roads with a non-negative layer are drawn, on
                            // each pass that visits their bucket; negative-layer roads fail both
                            // tests because layerDrawn is then true.
                            if (roadsegment.layer >= 0 && detailZoom)
                            {
                                MapRenderer.drawRoad(graphics, roadsegment, tileStep);
                            } else
                            if (!layerDrawn && (pass < SegmentCache.bucketCount - 1 || pass == SegmentCache.bucketCount - 1 && roadsegment.layer < 0 || pass == SegmentCache.bucketCount && roadsegment.layer >= 0))
                            {
                                // Without a raster layer, buckets before the last draw every road;
                                // the last bucket's own pass draws only negative layers, so they
                                // lie under the non-negative ones drawn on the extra pass.
                                int drawn = MapRenderer.drawRoad(graphics, roadsegment, tileStep);
                                if (showNames)
                                {
                                    // drawRoad's return value is scaled by the class weight plus
                                    // 100, so 5 with a weight of 20 gives 5 * 120 = 600. The
                                    // heaviest road becomes the group's label candidate, and the
                                    // group total is its rank.
                                    int weight = drawn * (100 + AppConfig.weights[0][roadsegment.way.roadClass]);
                                    totalWeight += weight;
                                    if (weight > bestWeight)
                                    {
                                        bestWeight = weight;
                                        bestRoad = roadsegment;
                                    }
                                }
                            }
                        }

                        currentSegment = currentSegment.next;
                        // A group joins the ranking only when its total beats the threshold; the
                        // candidate handle pairs the chosen road with that total.
                        if (showNames && totalWeight > NavApp.getIconIndex(owner) && bestRoad != null)
                        {
                            Handle handle = new Handle();
                            handle.node = bestRoad;
                            handle.count = totalWeight;
                            // Keep the four heaviest roads sorted by weight
                            for (int slot = 0; slot < 4; slot++)
                            {
                                // Slots stay in descending count order: an empty slot takes the
                                // handle, otherwise the first slot with a smaller count is taken
                                // and the rest shift down, dropping slot 3. Example: 900, 500,
                                // 300, empty plus a new 600 gives 900, 600, 500, 300.
                                if (NavApp.getIcons(owner)[slot] == null)
                                {
                                    NavApp.getIcons(owner)[slot] = handle;
                                    break;
                                }
                                if (NavApp.getIcons(owner)[slot].count < totalWeight)
                                {
                                    for (int shift = 3; shift > slot; shift--)
                                    {
                                        NavApp.getIcons(owner)[shift] = NavApp.getIcons(owner)[shift - 1];
                                    }

                                    NavApp.getIcons(owner)[slot] = handle;
                                    // The threshold is raised to the fourth slot's count only
                                    // while it is still 10, so at most once per frame, the first
                                    // time this path leaves all four slots filled.
                                    if (NavApp.getIconIndex(owner) == 10 && NavApp.getIcons(owner)[3] != null)
                                    {
                                        NavApp.setIconIndex(owner, NavApp.getIcons(owner)[3].count);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }

                // Pending names are resolved on a minimum-priority background thread when the
                // resolver asks for one, otherwise during this paint.
                if (showNames && NavApp.getNameResolver(owner) != null && NavApp.getNameResolver(owner).hasPending())
                {
                    if (NavApp.getNameResolver(owner).needsThread())
                    {
                        Thread thread = new Thread(NavApp.getNameResolver(owner));
                        thread.setPriority(Thread.MIN_PRIORITY);
                        thread.start();
                    } else
                    {
                        NavApp.getNameResolver(owner).resolvePending();
                    }
                }
                Font labelFont = Font.getFont(64, 0, 8);
                graphics.setFont(labelFont);
                // Labels come after all roads so no road covers them; a road whose name is not
                // resolved yet gets no label this frame.
                if (showNames)
                {
                    for (int index = 0; index < 4; index++)
                    {
                        String name;
                        if (NavApp.getIcons(owner)[index] != null && (name = NavApp.getNameResolver(owner).getName(NavApp.getIcons(owner)[index].node.way.wayId)) != null)
                        {
                            MapRenderer.drawRoadLabel(graphics, NavApp.getIcons(owner)[index].node, labelFont, name);
                        }
                    }
                }
                // Slots are cleared after use so no Handle carries over into the next frame.
                for (int index = 0; index < 4; index++)
                {
                    NavApp.getIcons(owner)[index] = null;
                }

            }
            // POIs appear on the vector map and on raster levels above 12; in manual mode drawPois
            // gets no position.
            if (zoomed == 0 || layerZoom > 12)
            {
                if (owner.manualMode)
                {
                    MapRenderer.drawPois(graphics, owner.appController.poiLoader, null);
                } else
                {
                    MapRenderer.drawPois(graphics, owner.appController.poiLoader, owner.currentPosition);
                }
            }
            // The destination flag is drawn only once its image is loaded.
            if (route.appController.destinationPoint != null && NavApp.getFlagImage(route) != null)
            {
                MapRenderer.drawFlag(graphics, NavApp.getFlagImage(route), route.appController.destinationPoint);
            }
            if (route.appController.destinationPoint != null && TrafficUtils.isFlagSet(AppConfig.binaryConfig, 7))
            {
                // With flag 7 the destination arrow goes in the top right corner, placed and sized
                // from the clip: on 240x320 its centre is (216, 32) and its size 19, with the
                // distance text below at y 57. Adding the map rotation keeps the arrow true on a
                // rotated map.
                MapRenderer.drawArrow(graphics, (int)((double)clipWidth * 0.90000000000000002D), (int)((double)clipHeight * 0.10000000000000001D), (int)((double)clipWidth * 0.080000000000000002D), (short)TrafficUtils.normalizeDegrees((short)(-90 - route.appController.destinationPoint.bearingTo(owner.currentPosition)) + rotation - 90), 7118295, 7118335);
                long distance = owner.appController.destinationPoint.distanceTo(owner.currentPosition);
                graphics.setFont(Font.getFont(64, 0, 8));
                graphics.setColor(0);
                graphics.drawString(TrafficUtils.formatDistance((long)(int)distance), (int)((double)clipWidth * 0.90000000000000002D), (int)((double)clipHeight * 0.18D), 0x11);
            }
            try
            {
                // Flag 13 draws waypoints in style 1 and trace points in style 2; a failure here
                // is logged and painting goes on.
                if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 13))
                {
                    if (route.appController.waypoints != null)
                    {
                        MapRenderer.drawWaypoints(route.appController.waypoints, graphics, owner.iconImage, NavApp.getBullets(owner), NavApp.getBulletWidth(owner), NavApp.getBulletHeight(owner), NavApp.getTileSize(), 1, NavApp.getStoredIndex());
                    }
                    if (route.appController.tracePoints != null)
                    {
                        MapRenderer.drawWaypoints(route.appController.tracePoints, graphics, owner.iconImage, NavApp.getBullets(owner), NavApp.getBulletWidth(owner), NavApp.getBulletHeight(owner), NavApp.getTileSize(), 2, NavApp.getStoredIndex());
                    }
                }
            }
            catch (Exception exception)
            {
                System.out.println("Exception during wpt drawing");
            }
            try
            {
                // Flag 12 draws the track, loading the track file the first time; the waypoint set
                // is drawn whenever it exists, whatever the flag.
                if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 12))
                {
                    if (route.appController.traceSet == null)
                    {
                        route.appController.loadTrackFile();
                    }
                    MapRenderer.drawTrack(route.appController.traceSet, graphics, owner.iconImage, NavApp.getBullets(owner), NavApp.getBulletWidth(owner), NavApp.getBulletHeight(owner), NavApp.getTileSize(), 0);
                }
                if (route.appController.waypointSet != null)
                {
                    MapRenderer.drawTrack(route.appController.waypointSet, graphics, owner.iconImage, NavApp.getBullets(owner), NavApp.getBulletWidth(owner), NavApp.getBulletHeight(owner), NavApp.getTileSize(), 2);
                }
            }
            catch (Exception exception)
            {
                System.out.println("Exception drawing tracks");
            }
            // The GPS status icon sits at the top right, and the satellite count is centred 10
            // pixels left of the same x.
            MapRenderer.drawBuffer(graphics, owner.iconImage, NavApp.getBullets(owner), NavApp.getBulletWidth(owner), NavApp.getBulletHeight(owner), NavApp.getTileSize(), owner.appController.gpsStatus, graphics.getClipWidth() - NavApp.getBulletWidth(owner) / NavApp.getTileSize(), 4);
            if (owner.appController.getSatelliteCount() != null)
            {
                graphics.setFont(Font.getFont(64, 0, 8));
                graphics.setColor(0);
                graphics.drawString(owner.appController.getSatelliteCount(), graphics.getClipWidth() - NavApp.getBulletWidth(owner) / NavApp.getTileSize() - 10, 2, 0x11);
            }
            if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 5))
            {
                // A layout node named main replaces all the built-in boxes, and
                // LabelRenderer.prepare has to run before it paints; without that node the
                // flag-selected boxes below are drawn.
                if (route.appController.layout.findNode("main") != null)
                {
                    try
                    {
                        LabelRenderer.prepare(owner.appController);
                        route.appController.layout.findNode("main").paint(graphics, route.appController, null);
                    }
                    catch (Exception exception)
                    {
                        System.out.println("Exception drawing custom layout " + exception.getMessage());
                    }
                } else
                {
                    Font boxFont = Font.getFont(64, 1, NavApp.getStoredIndex());
                    graphics.setFont(boxFont);
                    int lineHeight = boxFont.getHeight();
                    int boxColor = 3757203;
                    int borderColor = 6529758;
                    // Flag 4 draws a speed box centred at the top, 8 pixels wider than the speed
                    // text measured in paintContent.
                    if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 4))
                    {
                        TrafficUtils.drawLabeledBox(graphics, getWidth() / 2, 5, NavApp.getSavedIndex() + 8, lineHeight, TrafficUtils.formatSpeedValue(owner.currentSpeed), boxColor, borderColor, 0xffffff, 0);
                    }
                    if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 3) && owner.roadName != null && owner.roadName.length() > 0)
                    {
                        TrafficUtils.drawLabeledBox(graphics, getWidth() / 2, (getHeight() - lineHeight) - 5, boxFont.stringWidth(owner.roadName) + 8, lineHeight, owner.roadName, boxColor, borderColor, 0xffffff, 0);
                    }
                    // Flag 9 draws a clock box whose left edge sits 5 pixels in, since its centre
                    // is 5 plus half the measured clock width.
                    if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 9))
                    {
                        long now = System.currentTimeMillis();
                        calendar.setTime(new Date(now));
                        graphics.setColor(13959167);
                        TrafficUtils.drawLabeledBox(graphics, 5 + NavApp.getPendingIndex() / 2, 5, NavApp.getPendingIndex() + 8, lineHeight, TrafficUtils.formatTime(calendar), boxColor, borderColor, 0xffffff, 0);
                    }
                    // The route boxes need both a calculated route and a positive remaining
                    // distance.
                    if (owner.appController.calculatedRoute != null && owner.appController.destinationDistance > 0L)
                    {
                        if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 8))
                        {
                            long now = System.currentTimeMillis();
                            calendar.setTime(new Date(now));
                            graphics.setColor(13959167);
                            TrafficUtils.drawLabeledBox(graphics, 5 + NavApp.getPendingIndex2() / 2, getHeight() / 2, NavApp.getPendingIndex2() + 10, lineHeight, TrafficUtils.formatDistance((long)owner.appController.stepIndex), boxColor, borderColor, 0xffffff, 0);
                        }
                        // The right box has one line per enabled item and always ends with the
                        // remaining distance; with flags 6 and 7 both set it shows remaining time,
                        // arrival time and distance. Its right edge sits 5 pixels from the screen
                        // edge.
                        boolean showArrival = TrafficUtils.isFlagSet(AppConfig.binaryConfig, 7);
                        boolean showRemaining = TrafficUtils.isFlagSet(AppConfig.binaryConfig, 6);
                        int lineCount = 0;
                        if (showArrival)
                        {
                            lineCount++;
                        }
                        if (showRemaining)
                        {
                            lineCount++;
                        }
                        lineCount++;
                        String[] lines = new String[lineCount];
                        int lineIndex = 0;
                        if (showRemaining)
                        {
                            // Here HOUR_OF_DAY (11) is zeroed rather than HOUR, and MINUTE 75 then
                            // rolls over into 1 hour 15 minutes before formatShortTime reads it.
                            calendar.set(11, 0);
                            calendar.set(13, 0);
                            calendar.set(12, (int)(owner.appController.secondsToDestination / 60L));
                            lineIndex++;
                            lines[0] = TrafficUtils.formatShortTime(calendar);
                        }
                        if (showArrival)
                        {
                            long now = System.currentTimeMillis();
                            calendar.setTime(new Date(now));
                            calendar.set(12, (int)((long)calendar.get(12) + owner.appController.secondsToDestination / 60L));
                            lines[lineIndex++] = TrafficUtils.formatTime(calendar);
                        }
                        lines[lineIndex++] = TrafficUtils.formatDistance(owner.appController.destinationDistance);
                        if (lineIndex > 0)
                        {
                            TrafficUtils.drawLabelLines(graphics, (getWidth() - NavApp.getPendingIndex() / 2) - 5, getHeight() / 2, NavApp.getPendingIndex() + 8, lineHeight, lines, boxColor, borderColor, 0xffffff, 0);
                            if (NavApp.getFlagImage(route) != null)
                            {
                                TrafficUtils.drawImageSafe(graphics, NavApp.getFlagImage(route), ((3 + getWidth()) - NavApp.getPendingIndex()) - 5, 3 + getHeight() / 2, 3);
                            }
                        }
                    }
                }
            }
            // The position arrow projects the owner's grid position through the current view, is
            // sized at 8% of the clip width, and uses the same rotation correction as the
            // destination arrow.
            graphics.setColor(65280);
            graphics.setStrokeStyle(0);
            com.evsator.cache.GeoPoint point = new com.evsator.cache.GeoPoint(owner.currentPosition.gridX, owner.currentPosition.gridY);
            point.project();
            // The bearing of travel between fixes (bearingTo: anticlockwise from east), as the
            // destination arrow above takes it; viewHeading holds the receiver's compass course.
            MapRenderer.drawArrow(graphics, MapRenderer.toScreenX(point.x), MapRenderer.toScreenY(point.y), (int)((double)clipWidth * 0.080000000000000002D), (short)TrafficUtils.normalizeDegrees(90 - route.appController.viewPitch + rotation - 90), 65280, 1101840);
            // A circled cross at the renderer's offset point appears when the view centre, snapped
            // to the road, lies in a different cell from the raw position.
            if (owner.currentPosition.cellKey() != center.cellKey())
            {
                graphics.setColor(255);
                graphics.drawLine(MapRenderer.offsetX + 5, MapRenderer.offsetY - 5, MapRenderer.offsetX - 5, MapRenderer.offsetY + 5);
                graphics.drawLine(MapRenderer.offsetX - 5, MapRenderer.offsetY - 5, MapRenderer.offsetX + 5, MapRenderer.offsetY + 5);
                graphics.drawArc(MapRenderer.offsetX - 10, MapRenderer.offsetY - 10, 20, 20, 0, 360);
            }
            // guidanceState 0 to 100 is progress in percent, above 100 means instructions are
            // being built, -10 means the route failed with recalcStatus giving the reason, and
            // other negative values show nothing.
            if (owner.guidanceState >= 0)
            {
                graphics.setFont(Font.getFont(64, 0, 0));
                graphics.setColor(8421600);
                if (owner.guidanceState <= 100)
                {
                    graphics.drawString("Calculating " + owner.guidanceState + " %", getWidth() / 2, 40, 0x41);
                } else
                {
                    graphics.drawString("Creating instructions", getWidth() / 2, 20, 0x41);
                }
            }
            if (owner.guidanceState == -10)
            {
                graphics.setFont(Font.getFont(64, 0, 0));
                graphics.setColor(8421552);
                String reason = "";
                switch (owner.appController.recalcStatus)
                {
                // Unknown codes leave the reason empty, so only the "Follow the arrows" line has
                // text.
                default:
                    break;

                case 1:
                    reason = "Out of Memory";
                    break;

                case 2:
                    reason = "Start on island";
                    break;

                case 3:
                    reason = "Destination on island";
                    break;

                case 4:
                    reason = "No route found";
                    break;

                case 5:
                    reason = "Start not found";
                    break;

                case 6:
                    reason = "Destination not found";
                    break;

                case 7:
                    reason = "No current segment";
                    break;

                case 8:
                    reason = "No destination";
                    break;

                case 9:
                    reason = "Exception";
                    break;

                case 10:
                    reason = "No crossing on current road";
                    break;
                }
                graphics.drawString("Follow the arrows", getWidth() / 2, 40, 0x41);
                graphics.drawString(reason, getWidth() / 2, 50, 0x41);
            }
            // Missing map data is reported in place of the missing GPS message; both use the same
            // spot at y 20.
            if (AppConfig.cityFileMissing)
            {
                graphics.setFont(Font.getFont(64, 1, 0));
                graphics.setColor(8421552);
                graphics.drawString("No Map Data!!", getWidth() / 2, 20, 0x41);
            } else
            if (AppConfig.gpsType == -1)
            {
                graphics.setFont(Font.getFont(64, 1, 0));
                graphics.setColor(8421552);
                graphics.drawString("Define location in settings->GPS !!", getWidth() / 2, 20, 0x41);
            }
            // A positive previousIndex is shown as a run counter below the screen centre.
            if (owner.previousIndex > 0)
            {
                graphics.drawString("run : " + owner.previousIndex, getWidth() / 2, getHeight() / 2 + 60, 0x41);
            }
            // OverlayPainter paints last, on top of everything else.
            OverlayPainter.paint(this, graphics);
        }
        catch (Exception exception)
        {
            // Any Exception in the frame is logged with its stack trace, and control then reaches
            // the clearBusy call after the try.
            System.out.println("Exception during draw");
            System.out.println(exception.getMessage());
            exception.printStackTrace();
            NavApp.clearBusy(route, false);
        }
        NavApp.clearBusy(route, false);
    }

    /**
     * Writes the position into the owner's map data (latitude from toLongY, longitude from
     * toLongX), marks source 2 and passes it to the mock provider with the current minZoom; it is
     * ignored until map data exists. The pan, zoom and key handlers end here.
     */
    public final void updateLocation(GeoPoint2 geopoint2)
    {
        if (NavApp.getMapData(owner) == null)
        {
            return;
        } else
        {
            NavApp.getMapData(owner).setLatitude(geopoint2.toLongY());
            NavApp.getMapData(owner).setLongitude(geopoint2.toLongX());
            NavApp.getMapData(owner).source = 2;
            owner.mockProvider.updatePosition(NavApp.getMapData(owner), TrafficUtils.minZoom);
            return;
        }
    }

    /**
     * Drags are not followed as they happen; the pan is worked out from the press and release
     * points only.
     */
    public final void onPointerDragged(int i, int j)
    {
    }

    public final void onPointerPressed(int i, int j)
    {
        if (AppConfig.debugLogging)
        {
            Log.debug("Pointer pressed at " + i + " " + j);
        }
        if (NavApp.getMapData(owner) == null)
        {
            return;
        } else
        {
            // The press point is stored on the owner, and onPointerReleased turns it into a drag
            // vector and resets both to -1.
            owner.lastEdge = i;
            owner.lastLane = j;
            return;
        }
    }

    public final void onPointerReleased(int i, int j)
    {
        if (AppConfig.debugLogging)
        {
            Log.debug("Pointer release at " + i + " " + j);
        }
        i -= owner.lastEdge;
        j -= owner.lastLane;
        // Moves of 5 pixels or less count as taps and change nothing: (3, 4) gives 25, which is
        // not above 25. Longer drags pan the active raster layer with x reversed and y unchanged,
        // adopt its centre as the position, and stamp the manual-update time.
        if (i * i + j * j > 25)
        {
            NavApp.setManualUpdateStart(owner, System.currentTimeMillis());
            // These tests need a level above 0, unlike the >= 0 tests used for drawing, so a layer
            // at level 0 is not panned, though updateLocation still runs.
            if (route.lastAction > 0)
            {
                NavApp.getMapLock(route).panBy(-i, j);
                owner.currentPosition = PositionConverter.convert(NavApp.getMapLock(route).center);
            } else
            if (route.currentZoom > 0)
            {
                NavApp.getRouteLock(route).panBy(-i, j);
                owner.currentPosition = PositionConverter.convert(NavApp.getRouteLock(route).center);
            }
            updateLocation(owner.currentPosition);
        }
        owner.lastEdge = -1;
        owner.lastLane = -1;
    }

    private void zoomIn()
    {
        if (route.currentZoom >= 0)
        {
            // On the route layer, the level steps up by one and the atlas picks the nearest
            // available level for the current position.
            route.currentZoom = (short)NavApp.getRouteLock(route).atlas.nearestLevel(++route.currentZoom, false, PositionConverter.convert(owner.currentPosition));
        } else
        {
            if (route.lastAction < 0)
            {
                // On the plain vector map, minZoom moves to the previous distance step.
                TrafficUtils.minZoom = TrafficUtils.getPrevDistance(TrafficUtils.minZoom);
            }
            if (route.lastAction >= 0)
            {
                if (AppConfig.debugLogging)
                {
                    Log.debug("InitialDefaultZoom " + route.lastAction);
                }
                short nextZoom = (short)NavApp.getMapLock(route).atlas.nearestLevel(route.lastAction + 1, false, PositionConverter.convert(owner.currentPosition));
                if (AppConfig.debugLogging)
                {
                    Log.debug("nexzoom " + route.lastAction);
                }
                // Zooming in leaves the map layer and returns to the vector map at the maximum
                // distance once the level has reached owner.defaultZoom or the atlas offers
                // nothing higher. Example: defaultZoom 10, lastAction 8 and nextZoom 9 sets 9, and
                // at 10 the layer is dropped.
                if (route.lastAction >= owner.defaultZoom || nextZoom <= route.lastAction)
                {
                    route.lastAction = -1;
                    TrafficUtils.minZoom = TrafficUtils.getMaxDistance();
                } else
                {
                    route.lastAction = nextZoom;
                }
            }
        }
        // zoomLevel doubles here, and zoomOut and onKey replace it again with the speed-based tile
        // step.
        zoomLevel <<= 1;
        updateLocation(owner.currentPosition);
        NavApp.setManualUpdateStart(owner, System.currentTimeMillis());
    }

    private void zoomOut()
    {
        // zoomLevel is reset from speed before deciding whether to enter the map layer.
        zoomLevel = TrafficUtils.getTileStep(TrafficUtils.getDistanceIndex(owner.speed));
        if (route.currentZoom >= 0)
        {
            route.currentZoom = (short)NavApp.getRouteLock(route).atlas.nearestLevel(--route.currentZoom, true, PositionConverter.convert(owner.currentPosition));
        } else
        {
            // Off the route layer, minZoom always moves to the next distance step, even when the
            // map layer is then entered.
            TrafficUtils.minZoom = TrafficUtils.getNextDistance(TrafficUtils.minZoom);
            // Zooming out enters the raster map layer only when the speed-based tile step is 6 and
            // that layer is available. From off it starts at owner.defaultZoom; otherwise it drops
            // one level and snaps to an available one, and a level of 0 stays 0 without snapping.
            if (zoomLevel == 6 && NavApp.getMapLock(route).isAvailable())
            {
                if (route.lastAction < 0)
                {
                    route.lastAction = owner.defaultZoom;
                } else
                if (route.lastAction > 0)
                {
                    route.lastAction--;
                }
                if (route.lastAction > 0)
                {
                    route.lastAction = (short)NavApp.getMapLock(route).atlas.nearestLevel(route.lastAction, true, PositionConverter.convert(owner.currentPosition));
                }
            }
        }
        NavApp.setManualUpdateStart(owner, System.currentTimeMillis());
        updateLocation(owner.currentPosition);
    }

    private void toggleFollow()
    {
        // Leaving route-layer zoom remembers the level in maxZoom (21 until then). Entering it
        // again snaps that level down to an available one, and only when the layer is available.
        if (owner.currentZoom >= 0)
        {
            owner.maxZoom = owner.currentZoom;
            owner.currentZoom = -1;
        } else
        if (NavApp.getRouteLock(route).isAvailable())
        {
            route.currentZoom = (short)NavApp.getRouteLock(route).atlas.nearestLevel(owner.maxZoom, true, PositionConverter.convert(owner.currentPosition));
        }
        // A repaint is requested because the toggle changes which layer drawMapLayers paints.
        repaint();
    }

    /**
     * Game actions are handled first and the raw key code after, so one key can trigger both
     * switches; nothing happens until map data exists.
     */
    protected final void onKey(int key)
    {
        if (NavApp.getMapData(owner) == null)
        {
            return;
        }
        int gameAction = getGameAction(key);
        // zoomLevel is reset from speed on every key, so it is the divisor for the direction
        // nudges below.
        zoomLevel = TrafficUtils.getTileStep(TrafficUtils.getDistanceIndex(owner.speed));
        switch (gameAction)
        {
        case UP:
            // UP moves along rotation + 90 with cosine on x and sine on y, and DOWN negates both;
            // LEFT and RIGHT use rotation + 85 and + 95 with sine and cosine swapped, giving
            // sideways steps. With zoomLevel 6 each part is divided by 6.
            owner.currentPosition.moveX(TrafficUtils.cosineOf((short)TrafficUtils.normalizeDegrees(com.evsator.cache.GeoPoint.getRotation() + 90)) / zoomLevel);
            owner.currentPosition.moveY(TrafficUtils.sineOf((short)TrafficUtils.normalizeDegrees(com.evsator.cache.GeoPoint.getRotation() + 90)) / zoomLevel);
            NavApp.setManualUpdateStart(owner, System.currentTimeMillis());
            // With a raster layer above level 0, the nudged position is replaced by the panned
            // layer's centre.
            if (route.lastAction > 0)
            {
                NavApp.getMapLock(route).panUp();
                owner.currentPosition = PositionConverter.convert(NavApp.getMapLock(route).center);
            } else
            if (route.currentZoom > 0)
            {
                NavApp.getRouteLock(route).panUp();
                owner.currentPosition = PositionConverter.convert(NavApp.getRouteLock(route).center);
            }
            updateLocation(owner.currentPosition);
            break;

        case LEFT:
            owner.currentPosition.moveX(TrafficUtils.sineOf((short)TrafficUtils.normalizeDegrees(com.evsator.cache.GeoPoint.getRotation() + 85)) / zoomLevel);
            owner.currentPosition.moveY((-TrafficUtils.cosineOf((short)TrafficUtils.normalizeDegrees(com.evsator.cache.GeoPoint.getRotation() + 85))) / zoomLevel);
            NavApp.setManualUpdateStart(owner, System.currentTimeMillis());
            if (route.lastAction > 0)
            {
                NavApp.getMapLock(route).panLeft();
                owner.currentPosition = PositionConverter.convert(NavApp.getMapLock(route).center);
            } else
            if (route.currentZoom > 0)
            {
                NavApp.getRouteLock(route).panLeft();
                owner.currentPosition = PositionConverter.convert(NavApp.getRouteLock(route).center);
            }
            updateLocation(owner.currentPosition);
            break;

        case RIGHT:
            owner.currentPosition.moveX((-TrafficUtils.sineOf((short)TrafficUtils.normalizeDegrees(com.evsator.cache.GeoPoint.getRotation() + 95))) / zoomLevel);
            owner.currentPosition.moveY(TrafficUtils.cosineOf((short)TrafficUtils.normalizeDegrees(com.evsator.cache.GeoPoint.getRotation() + 95)) / zoomLevel);
            NavApp.setManualUpdateStart(owner, System.currentTimeMillis());
            if (route.lastAction > 0)
            {
                NavApp.getMapLock(route).panRight();
                owner.currentPosition = PositionConverter.convert(NavApp.getMapLock(route).center);
            } else
            if (route.currentZoom > 0)
            {
                NavApp.getRouteLock(route).panRight();
                owner.currentPosition = PositionConverter.convert(NavApp.getRouteLock(route).center);
            }
            updateLocation(owner.currentPosition);
            break;

        case DOWN:
            owner.currentPosition.moveX((-TrafficUtils.cosineOf((short)TrafficUtils.normalizeDegrees(com.evsator.cache.GeoPoint.getRotation() + 90))) / zoomLevel);
            owner.currentPosition.moveY((-TrafficUtils.sineOf((short)TrafficUtils.normalizeDegrees(com.evsator.cache.GeoPoint.getRotation() + 90))) / zoomLevel);
            NavApp.setManualUpdateStart(owner, System.currentTimeMillis());
            if (route.lastAction > 0)
            {
                NavApp.getMapLock(route).panDown();
                owner.currentPosition = PositionConverter.convert(NavApp.getMapLock(route).center);
            } else
            if (route.currentZoom > 0)
            {
                NavApp.getRouteLock(route).panDown();
                owner.currentPosition = PositionConverter.convert(NavApp.getRouteLock(route).center);
            }
            updateLocation(owner.currentPosition);
            break;

        // FIRE opens the main menu, the same as the Menu command.
        case FIRE:
            owner.appController.lastPoint = owner.currentPosition;
            owner.appController.showMainMenu(0);
            break;

        case GAME_A:
            toggleFollow();
            break;

        case GAME_B:
            zoomIn();
            break;

        case GAME_C:
            viewOffsetX--;
            repaint();
            break;

        case GAME_D:
            zoomOut();
            break;

        default:
            break;
        }
        switch (key)
        {
        // '#' and '*' move viewOffsetY by 10 and return at once. NUM0 restarts route calculation
        // only when gpsType is 2 and sets guidanceState to 0, so the progress text starts from 0
        // %.
        case KEY_POUND:
            viewOffsetY += 10;
            repaint();
            return;

        case KEY_STAR:
            viewOffsetY -= 10;
            repaint();
            return;

        case KEY_NUM0:
            if (AppConfig.gpsType == 2)
            {
                owner.appController.recalculateRoute();
                owner.guidanceState = 0;
            }
            break;

        case KEY_NUM1:
            return;

        default:
            break;
        }
    }

    /**
     * Divisor for key panning: the speed-based tile step, doubled by zoomIn.
     */
    private int zoomLevel;
    /**
     * Horizontal view offset passed to GeoPoint.setView; every frame sets it to 0 or -8.
     */
    private int viewOffsetX;
    /**
     * Vertical offset moved in steps of 10 by the '#' and '*' keys.
     */
    private int viewOffsetY;
    /**
     * Walks the current bucket's CacheEntry list while roads are drawn.
     */
    private CacheEntry currentSegment;
    /**
     * Clip width the font metrics were measured for; -1 forces a measurement on the first paint.
     */
    private int lastClipWidth;
    private final Command menuCommand;
    private final Command mapCommand;
    private final Command zoomInCommand;
    private final Command zoomOutCommand;
    /**
     * Holds the zoom layers, their levels, the route data and the drawing guard.
     */
    private NavApp route;
    /**
     * Shared by all time text; the duration steps overwrite its fields, so the clock readings call
     * setTime first.
     */
    private Calendar calendar;
    /**
     * Supplies position, speed, controller and GPS state.
     */
    private NavApp owner;
}
