/*
 * Draws a navigation map screen and turns keys, pointer drags, taps and commands into panning,
 * zooming, rotation and menu actions. paintScreen measures font widths once per clip width, seeds
 * a starting fix on the first frame that has no route data, and otherwise hands off to drawMap.
 * drawMap either draws a locked raster map or walks the vector tile slots, collects up to four
 * street labels, then layers POIs, destination, tracks, the position arrow, text boxes and status
 * messages on top. Every pan and zoom moves navigator.currentLocation or a raster map's center,
 * then pushes that point through updatePosition into the route data and the mock provider. State
 * is shared through two NavApp objects, navigator and viewState, plus NavApp statics and
 * Util.scale.
 */
package com.evsator.map2;

import com.evsator.screens.BaseScreen;
import com.evsator.screens.AppSettings;
import com.evsator.screens.ButtonItem;
import com.evsator.draw.Util;
import com.evsator.draw.Overlay;
import com.evsator.draw.LongTreeMap;
import com.evsator.draw.LongTreeIterator;
import com.evsator.draw.Overlay2;
import com.evsator.draw.BitMath;
import com.evsator.draw.Log;
import com.evsator.draw.RouteRenderer;
import com.evsator.label.LabelRenderer;
import com.evsator.label.SkinNode;
import com.evsator.map.TileManager;
import com.evsator.map.MapPoint;
import com.evsator.map.RoadLink;
import com.evsator.map.LinkNode;
import com.evsator.map.CacheEntry;
import com.evsator.map.MapLayer;
import com.evsator.map.PoiLabel;
import com.evsator.map.PoiRecord;
import com.evsator.map.PlaceRecord;
import com.evsator.map.Compass;
import com.evsator.raster.RasterMap;
import com.evsator.gps.GpsFix;
import lib.number.fixed.NumberFormat;
import com.evsator.translation.Translation;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas screen that reads and writes fields on two NavApp references. Drawing uses viewState for
 * raster locks, layouts and destination, and navigator for location, tiles and speed.
 */
final class MapScreen extends BaseScreen implements CommandListener {
    /**
     * Extra argument passed to drawLayers and drawSegmentStub. It starts at 5, doubles on each
     * zoomIn, and is recomputed on every key press as 1000 divided by the current resolution, so a
     * resolution of 250 gives 4.
     */
    private int zoomDelay = 5;
    private NavApp navigator;
    /**
     * Passed to Compass.setRotation on each frame: 0 for a centered vector view, -1 otherwise.
     */
    private int drawMode = 0;
    /**
     * Cursor over the current slot's linked list while drawMap walks it. It is a field, so it
     * keeps the last visited entry after the frame ends.
     */
    private CacheEntry currentLink = null;
    /**
     * Starts at -1, so the first paint always differs from the clip width and measures fonts. A
     * later change of clip width forces the measurement to run again.
     */
    private int lastClipWidth = -1;
    /**
     * Menu is the only soft command added when on-screen buttons are off. The other three commands
     * are reachable only through the buttons added in the constructor.
     */
    private final Command menuCommand = new Command("Menu", Command.SCREEN, 1);
    private final Command mapCommand = new Command("M", Command.SCREEN, 1);
    private final Command zoomInCommand = new Command("+", Command.SCREEN, 1);
    private final Command zoomOutCommand = new Command("-", Command.SCREEN, 1);
    private NavApp viewState = null;
    /**
     * One Calendar reused for wall-clock text, the end time and the remaining-duration text. Its
     * fields are overwritten during drawing, so each clock display first resets it with setTime.
     */
    private Calendar clock = Calendar.getInstance();

    /**
     * With display flag 26 set, four ButtonItems share the 85..95 pair and take increasing first
     * pairs, in the order map toggle, zoom in, zoom out, menu. Without the flag, only the Menu
     * soft command is added.
     */
    public MapScreen(NavApp nav, NavApp view) {
        navigator = nav;
        if (Util.isFlagSet(AppSettings.displayFlags, 26)) {
            addButton(new ButtonItem(5, 85, 18, 95, "",
                    mapCommand, Integer.MIN_VALUE));
            addButton(new ButtonItem(20, 85, 33, 95, "",
                    zoomInCommand, Integer.MIN_VALUE));
            addButton(new ButtonItem(35, 85, 48, 95, "",
                    zoomOutCommand, Integer.MIN_VALUE));
            addButton(new ButtonItem(50, 85, 68, 95, "",
                    menuCommand, Integer.MIN_VALUE));
        } else {

            addCommand(menuCommand);
        }
        // Soft commands are delivered to commandAction on this object.
        setCommandListener(this);
        this.viewState = view;
    }

    /**
     * Always reports that this screen has no custom menu.
     */
    public final boolean isCustomMenu() {
        return false;
    }

    /**
     * Delegates named screen commands to viewState and returns its result unchanged.
     */
    public final boolean handleScreenCommand(String cmd) {
        if (AppSettings.debugLog) {
            Log.debug("Executing screen command in navapp " + cmd);
        }
        return viewState.handleCommand(cmd);
    }

    /**
     * Reads the "main" layout from navigator's state. drawMap draws the "main" layout from
     * viewState's state instead.
     */
    public final SkinNode getMainLayout() {
        return navigator.navState.layouts.get("main");
    }

    /**
     * Ignores every command until navigator has route data, which paintScreen creates on its first
     * frame. Each command is compared by identity, and since the four commands are distinct
     * objects, at most one branch runs.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (NavApp.getRouteData(navigator) == null) {
            return;
        }
        if (command == menuCommand) {
            // Stores the point the menu was opened from before showing screen 0. The FIRE key does
            // the same.
            navigator.navState.menuLocation = navigator.currentLocation;
            navigator.navState.showScreen(0);
        }
        if (command == zoomInCommand) {

            zoomIn();
        }
        if (command == zoomOutCommand) {
            zoomOut();
        }
        if (command == mapCommand) {
            togglePreview();
        }
    }

    public final void paintScreen(Graphics graphics) {
        // Stamped both on entry and at the end, so a frame that returns early still leaves an
        // entry time.
        viewState.lastPaintTime = System.currentTimeMillis();
        if (AppSettings.debugPaint) {
            Log.debug("entering paint");
        }
        if (!NavApp.isActive(navigator)) {
            return;
        }
        // A gpsMode of -1 means no location source. The user is prompted and nothing is drawn.
        if (AppSettings.gpsMode == -1) {
            viewState.navState.promptForLocation();
            return;
        }
        // Called before any drawing of this frame.
        Util.prepareFrame();
        if (AppSettings.debugPaint) {
            Log.debug("Paint - here we go");
        }
        Font font;
        // Resetting the selection to -1 marks the cached text widths as stale, which triggers the
        // measuring block below.
        if (lastClipWidth != graphics.getClipWidth()) {
            NavApp.setSelection(-1);
        }
        // Picks the largest font in which "xxx km/h" is narrower than a quarter of the clip. At a
        // clip width of 240 the limit is 60, so a large font measuring 70 and a medium font
        // measuring 55 select the medium size.
        if (NavApp.getSelection() == -1) {
            lastClipWidth = graphics.getClipWidth();

            String testString = "xxx km/h";
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            if (font.stringWidth(testString) < (graphics.getClipWidth() / 4)) {
                NavApp.setViewMode(Font.SIZE_LARGE);
            } else {
                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                if (font.stringWidth(testString) < (graphics.getClipWidth() / 4)) {
                    NavApp.setViewMode(Font.SIZE_MEDIUM);
                } else {
                    NavApp.setViewMode(Font.SIZE_SMALL);
                }
            }

            // Caches sample widths in NavApp statics: the speed width goes into the selection, the
            // clock width into focusIndex and the distance width into hoverIndex. drawMap uses
            // them as text box widths. Because the selection is no longer -1, this block is
            // skipped until the clip width changes.
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, NavApp.getViewMode());
            NavApp.setSelection(font.stringWidth("199 km/h"));
            NavApp.setFocusIndex(font.stringWidth("99:99 AM"));
            font.stringWidth("100 km");

            NavApp.setHoverIndex(font.stringWidth("100 km"));
        }
        // On the first frame without route data, waits in 100 ms steps until navigator stops
        // updating before creating a fix.
        if (NavApp.getRouteData(navigator) == null) {
            while (NavApp.isUpdatingFor(navigator)) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {

                }
            }
            // The latitude and longitude parsed here are replaced two lines below by the point
            // built from AppSettings.defaultX and defaultY. The zero altitude, speed and
            // heading-like fields stay.
            NavApp.setRouteData(navigator, new GpsFix(NumberFormat.parse("51.0289383"),
                    NumberFormat.parse("3.7098393"), NumberFormat.fromLong(0L), NumberFormat.fromLong(0L),
                    NumberFormat.fromLong(0L)));

            MapPoint point = new MapPoint(AppSettings.defaultX, AppSettings.defaultY, (byte) 0);
            NavApp.getRouteData(navigator).setLatitude(point.toLongY());
            NavApp.getRouteData(navigator).setLongitude(point.toLongX());
            // Resets navigation and publishes the default point as both pending and current
            // location. No map is drawn in this frame; the next paint takes the drawMap branch.
            navigator.resetNavigation();
            navigator.pendingLocation = point;
            navigator.mockProvider.update(NavApp.getRouteData(navigator), Util.scale);
            navigator.currentLocation = new MapPoint(NavApp.getRouteData(navigator).getLongitude(),
                    NavApp.getRouteData(navigator).getLatitude());
        } else {
            drawMap(graphics);
        }


        // Restamped after drawing so the value marks when the frame finished.
        viewState.lastPaintTime = System.currentTimeMillis();
    }

    /**
     * Draws one full frame. The order is: choose raster or vector mode, reload tiles if needed,
     * draw the status frame unless flag 5 is set, set up the viewport and rotation, draw the map
     * layers and labels, then the overlays and messages. The updating flag taken by tryLockFor is
     * released at the end.
     */
    private void drawMap(Graphics g) {
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        int zoomLevel;
        short rasterZoom;
        boolean highDetail;
        RasterMap lockedMap;
        String state;
        int overlayCount;
        int overlayIndex;

        // zoomLevel 0 means vector drawing and 1 means a raster map; rasterZoom stays -1 in vector
        // mode.
        lockedMap = null;
        zoomLevel = 0;
        rasterZoom = -1;
        highDetail = false;
        if (AppSettings.debugLog) {
            Log.debug("Original Aspect (canvas,graph,h,w): " + getHeight() + " "
                    + getWidth() + " " + g.getClipHeight() + " " + g.getClipWidth());
        }


        if (AppSettings.debugLog) {
            Log.debug("Aspect full screen (canvas,graph,h,w): " + getHeight() + " "
                    + getWidth() + " " + g.getClipHeight() + " "
                    + g.getClipWidth());

        }


        if (AppSettings.debugLog) {
            Log.debug("Clip Aspect (canvas,graph,h,w): " + getHeight() + " "
                    + getWidth() + " " + g.getClipHeight() + " "
                    + g.getClipWidth());
        }

        // A primary raster zoom wins over a secondary one. The unused raster map is released and
        // the other becomes lockedMap for this frame.
        if (viewState.primaryZoom >= 0 || viewState.secondaryZoom >= 0) {
            zoomLevel = 1;
            if (viewState.primaryZoom >= 0) {
                NavApp.getSecondaryLock(viewState).release();
                lockedMap = NavApp.getPrimaryLock(viewState);
                rasterZoom = viewState.primaryZoom;
            } else {
                NavApp.getPrimaryLock(viewState).release();
                lockedMap = NavApp.getSecondaryLock(viewState);
                rasterZoom = viewState.secondaryZoom;
            }
        }

        // Both raster maps are created together, sized to the current clip, the first time the
        // primary one is found null.
        if (NavApp.getPrimaryLock(viewState) == null) {
            NavApp.setPrimaryLock(viewState, new RasterMap(AppSettings.primaryMapPath(),
                    AppSettings.primaryMapIndex(), width, height));
            NavApp.setSecondaryLock(viewState, new RasterMap(AppSettings.secondaryMapPath(),
                    AppSettings.secondaryMapIndex, width, height));
        }

        // Tiles are checked for reload only when navigator's zoom fields show no primary raster
        // and the secondary raster is off or above 14, which are the cases where vector data is
        // drawn.
        if (navigator.primaryZoom == -1 && ((navigator.secondaryZoom == -1)
                || (navigator.secondaryZoom > 14))) {
            if (navigator.navState.tiles.needsReload(navigator.currentLocation, true)) {
                navigator.navState.tiles.reload(navigator.currentLocation, -1, false);
            }
        }

        // A negative lineHeight means not measured yet. It is set once from the large bold font
        // and then sizes every status row.
        if (NavApp.lineHeight < 0) {
            NavApp.lineHeight = Font.getFont(
                    Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight();
        }

        // Street labels follow flag 3. Raster mode turns them off again below.
        boolean renderTextLabels = Util.isFlagSet(AppSettings.displayFlags, 3);

        // Returns before taking the lock, so no release is needed on this path.
        if (NavApp.getRouteData(viewState) == null) {
            return;
        }

        // If another frame or update holds the lock, this frame is skipped entirely.
        if (!NavApp.tryLockFor(viewState)) {
            return;
        }
        // Without flag 5 the map shares the screen with a status band of statusRows lines at the
        // bottom, framed by 3-pixel bevelled borders.
        if (!Util.isFlagSet(AppSettings.displayFlags, 5)) {

            g.setColor(0X6C9DD7);
            g.setStrokeStyle(Graphics.SOLID);
            g.fillRect(0, g.getClipHeight() - NavApp.lineHeight *
                            NavApp.statusRows, g.getClipWidth(),
                    g.getClipHeight());

            g.setColor(0X8080B0);
            // Draws statusRows + 1 separators, one at each row boundary, each as three lines at
            // offsets 0, 1 and 2 in light, mid and dark colors. With lineHeight 20, statusRows 3
            // and height 320, they start at 260, 280, 300 and 320.
            for (int i = 0; i <= NavApp.statusRows; i++) {
                g.setColor(0XB0B0E0);
                g.drawLine(0, getHeight() - NavApp.lineHeight * NavApp.statusRows + i
                        * NavApp.lineHeight, g.getClipWidth(), g.getClipHeight()
                        - NavApp.lineHeight * NavApp.statusRows + i * NavApp.lineHeight);
                g.setColor(0X8080B0);
                g.drawLine(0, getHeight() - NavApp.lineHeight * NavApp.statusRows + i
                                * NavApp.lineHeight + 1, g.getClipWidth(),
                        g.getClipHeight()
                                - NavApp.lineHeight * NavApp.statusRows + i * NavApp.lineHeight +
                                1);
                g.setColor(0X303060);
                g.drawLine(0, getHeight() - NavApp.lineHeight * NavApp.statusRows + i
                                * NavApp.lineHeight + 2, g.getClipWidth(),
                        g.getClipHeight()
                                - NavApp.lineHeight * NavApp.statusRows + i * NavApp.lineHeight +
                                2);
            }
            g.setColor(0XB0B0E0);

            g.drawLine(0, 0, getWidth(), 0);
            g.setColor(0X8080B0);
            g.drawLine(0, 1, getWidth(), 1);
            g.setColor(0X303060);

            g.drawLine(0, 2, getWidth() + 2, 2);
            g.setColor(0XB0B0E0);

            // The left and right borders are three 1-pixel lines each, at x 0..2 and
            // width-3..width-1. The dividers at a half and three quarters of the width start 4
            // pixels into the band and stop one line above the bottom, so the bottom row is
            // undivided.
            g.drawLine(0, 0, 0, getHeight());
            g.drawLine(getWidth() - 3, 0, getWidth() - 3, getHeight());

            g.drawLine(getWidth() / 2 - 2, getHeight() - NavApp.lineHeight * NavApp.statusRows + 4
                    , getWidth() / 2 - 2, getHeight() - NavApp.lineHeight);
            g.drawLine(getWidth() / 4 * 3 - 2, getHeight() - NavApp.lineHeight * NavApp.statusRows + 4
                    , getWidth() / 4 * 3 - 2, getHeight() - NavApp.lineHeight);

            g.setColor(0X8080B0);

            g.drawLine(1, 0, 1, getHeight());
            g.drawLine(getWidth() - 2, 0, getWidth() - 2, getHeight());

            g.drawLine(getWidth() / 2 - 1, getHeight() - NavApp.lineHeight * NavApp.statusRows + 4
                    , getWidth() / 2 - 1, getHeight() - NavApp.lineHeight);
            g.drawLine(getWidth() / 4 * 3 - 1, getHeight() - NavApp.lineHeight * NavApp.statusRows + 4
                    , getWidth() / 4 * 3 - 1, getHeight() - NavApp.lineHeight);

            g.setColor(0X303060);

            g.drawLine(2, 0, 2, getHeight());
            g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());

            g.drawLine(getWidth() / 2, getHeight() - NavApp.lineHeight * NavApp.statusRows + 4
                    , getWidth() / 2, getHeight() - NavApp.lineHeight);
            g.drawLine(getWidth() / 4 * 3, getHeight() - NavApp.lineHeight * NavApp.statusRows + 4
                    , getWidth() / 4 * 3, getHeight() - NavApp.lineHeight);
            try {

                g.setColor(0XD4FFFF);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                state = null;
                // Maps GPS states 0 to 3 to their label.
                if (navigator.navState.gpsState == 0) {
                    state = "Connecting";
                }
                if (navigator.navState.gpsState == 1) {
                    state = "Fixed";
                }
                if (navigator.navState.gpsState == 2) {
                    state = "Temp Unavail";
                }
                if (navigator.navState.gpsState == 3) {
                    state = "Unavailable";
                }
                // Status rows are placed from the bottom at height - k * lineHeight / 2 +
                // textOffset: k = 1 is the bottom row, 3 the next, 5 the top one. With height 320
                // and lineHeight 20, k = 5 gives 270 plus the offset.
                g.drawString(state, getWidth() / 6, getHeight()
                        - 3 * NavApp.lineHeight / 2
                        + NavApp.textOffset, Graphics.LEFT | Graphics.BASELINE);

                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString(navigator.statusText, getWidth() / 2, getHeight()
                        - NavApp.lineHeight / 2
                        + NavApp.textOffset,
                        Graphics.HCENTER | Graphics.BASELINE);

                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

                long now = System.currentTimeMillis();
                clock.setTime(new Date(now));
                // Speed is shown as speed * 3600 / 1000 with integer division, so a speed of 10
                // prints 36km/h.
                g.drawString((NumberFormat.toLong(NumberFormat.multiply(navigator.speed,
                        NumberFormat.fromLong(3600L))) / 1000L) + "km/h", 5 * getWidth() / 8, getHeight()
                        - 5 * NavApp.lineHeight / 2
                        + NavApp.textOffset, Graphics.HCENTER | Graphics.BASELINE);

                int hour;
                int min;
                // Calendar.HOUR runs 0 to 11, so 0 is shown as 12 for a 12-hour clock.
                hour = clock.get(Calendar.HOUR) == 0 ? 12 : clock.get(Calendar.HOUR);
                min = clock.get(Calendar.MINUTE);

                String ampm = null;
                if (clock.get(Calendar.AM_PM) == Calendar.AM) {
                    ampm = "AM";
                } else {
                    ampm = "PM";
                }
                g.drawString(" " + Util.twoDigits(hour) + ":" + Util.twoDigits(min)
                        + " " + ampm, 5 * getWidth() / 8, getHeight()
                        - 3 * NavApp.lineHeight / 2
                        + NavApp.textOffset, Graphics.HCENTER | Graphics.BASELINE);

                // The end time adds remainingSeconds / 60 whole minutes to the current minute. At
                // 10:50 with 1200 seconds left, the minute becomes 70.
                if (navigator.navState.remainingDistance > 0) {

                    clock.set(Calendar.MINUTE, (int) (clock.get(Calendar.MINUTE)
                            + (navigator.navState.remainingSeconds / 60)));

                    g.drawString(Util.formatClock(clock), 7 * getWidth() / 8,
                            getHeight() - 3 * NavApp.lineHeight / 2
                                    + NavApp.textOffset, Graphics.HCENTER | Graphics.BASELINE);

                    // The same Calendar is then reused as a duration holder: hour and seconds are
                    // zeroed and the minutes set to the remaining minutes for formatDuration. This
                    // is why the next clock display must call setTime again.
                    clock.set(Calendar.HOUR, 0);
                    clock.set(Calendar.SECOND, 0);
                    clock.set(Calendar.MINUTE, (int) (navigator.navState.remainingSeconds / 60));
                    g.drawString(Util.formatDuration(clock), 7 * getWidth() / 8,
                            getHeight() - 5 * NavApp.lineHeight / 2
                                    + NavApp.textOffset, Graphics.HCENTER | Graphics.BASELINE);

                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                            Font.STYLE_BOLD, Font.SIZE_LARGE));

                    // Turn distance is truncated to tens of meters, so 347 shows as 340 m.
                    g.drawString(" " + ((navigator.navState.turnDistance / 10) * 10) + " m", getWidth() / 4,
                            getHeight() - 5 * NavApp.lineHeight / 2
                                    + NavApp.textOffset, Graphics.HCENTER
                                    | Graphics.BASELINE);
                } else {
                    // Without remaining distance, placeholder text fills the same three positions.
                    g.drawString("--:--  " + "m", 7 * getWidth() / 8,
                            getHeight() - 3 * NavApp.lineHeight / 2
                                    + NavApp.textOffset, Graphics.HCENTER | Graphics.BASELINE);

                    g.drawString("--:--   ", 7 * getWidth() / 8,
                            getHeight() - 5 * NavApp.lineHeight / 2
                                    + NavApp.textOffset, Graphics.HCENTER | Graphics.BASELINE);

                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                            Font.STYLE_BOLD, Font.SIZE_LARGE));

                    g.drawString(" -- " + "m", getWidth() / 4,
                            getHeight() - 5 * NavApp.lineHeight / 2
                                    + NavApp.textOffset, Graphics.HCENTER
                                    | Graphics.BASELINE);
                }
            } catch (Exception e) {
                // A failure in the status text stops only the rest of the frame border text; map
                // drawing continues below.
                System.out.println("Exception during frame drawing");
            }
        }
        try {

            // In full-screen mode (flag 5) the whole screen is map. In vector mode with an
            // uncentered or rotating view, the last viewport pair is (w/2, 0.75h) instead of the
            // middle: 240x320 gives (120, 240).
            if (Util.isFlagSet(AppSettings.displayFlags, 5)) {
                if ((!AppSettings.centeredView && zoomLevel == 0)
                        || (AppSettings.rotateMap && zoomLevel == 0)) {
                    RouteRenderer.setViewport(-(getWidth() / 2),
                            (int) (-(getHeight() * 0.25)), getWidth() / 2,
                            (int) (getHeight() * 0.75),
                            getWidth() / 2,
                            (int) (getHeight() * 0.75));
                } else {
                    RouteRenderer.setViewport(-(getWidth() / 2),
                            -(getHeight() / 2), getWidth() / 2, getHeight() / 2, getWidth() / 2,
                            getHeight() / 2);
                }
                g.setColor(0XFFE0C0);
                g.fillRect(0, 0, getWidth(), getHeight());

            } else {
                // With a status band, drawing is clipped inside the borders and above the band.
                // With 240x320, lineHeight 20 and 3 rows, the clip is 3, 3, 234, 257.
                g.setClip(3, 3, getWidth() - 6, getHeight() - NavApp.lineHeight *
                        NavApp.statusRows - 3);

                RouteRenderer.setViewport(-(getWidth() / 2) + 3,
                        -(getHeight() / 2) + NavApp.lineHeight * NavApp.statusRows + 2,
                        getWidth() / 2 - 3,
                        getHeight() / 2 - 3,
                        getWidth() / 2,
                        getHeight() / 2);

                g.setColor(0XFFE0C0);

                g.fillRect(0, 0, getWidth(), getHeight() - NavApp.lineHeight * NavApp.statusRows);
            }


            int rotationAngle = 0;
            // Subtracted from both arrow angles below.
            short angleOffset = 90;
            // Following a route, the target is the route bearing minus 90, turned a further 180 *
            // (direction - 1).
            if (AppSettings.rotateMap) {
                if (navigator.navState.route != null && !navigator.routeUpdated) {
                    int targetBearing = Util.normalizeAngle(
                            -90 + navigator.navState.route.getBearing() + 180 *
                                    (navigator.navState.direction - 1));
                    // Examples: a difference of 100 turns +20, a difference of 350 snaps to the
                    // target, and a difference of 200 turns -20.
                    int difference = Util.normalizeAngle(
                            targetBearing - Compass.currentRotation());

                    // turn towards the route bearing by at most 20 degrees per frame
                    if (difference >= 180) {
                        if (difference < 340) {
                            rotationAngle = Compass.currentRotation() - 20;
                        } else {
                            rotationAngle = targetBearing;
                        }

                    } else {
                        if (difference < 20) {
                            rotationAngle = targetBearing;
                        } else {
                            rotationAngle = Compass.currentRotation() + 20;
                        }
                    }
                } else {
                    // A manual rotation set by rotateView is used for a single frame, because it
                    // is reset to -1 right after.
                    if (navigator.manualRotation >= 0) {
                        rotationAngle = navigator.manualRotation;
                    } else {
                        rotationAngle = Compass.currentRotation();
                    }
                }
            }
            // Raster maps are always drawn unrotated, whatever was chosen above.
            if (zoomLevel != 0) {
                rotationAngle = 0;
            }

            navigator.manualRotation = -1;
            if (AppSettings.centeredView && zoomLevel == 0) {
                drawMode = 0;
            } else {
                drawMode = -1;
            }

            // With a route, the view is anchored on the current location snapped to the route.
            MapPoint anchorPoint = null;
            if (navigator.navState.route != null) {
                anchorPoint = navigator.navState.route.snap(navigator.currentLocation);
            } else {
                anchorPoint = navigator.currentLocation;
            }

            int gridOffset = -1;
            int gridSize = -1;
            // Both grid values stay -1 in raster mode; in vector mode both are derived from
            // navigator.mapZoom.
            if (zoomLevel == 0) {
                gridOffset = Util.zoomLevelOf(Util.toZoomScale(navigator.mapZoom));
                gridSize = Util.tileLevelOf(Util.toZoomScale(navigator.mapZoom));
            }

            // Rotation is set before the view. drawnLocation records a copy of the location this
            // frame is drawn for.
            Compass.setRotation(drawMode, Util.normalizeAngle(rotationAngle));
            navigator.navState.drawnLocation = new MapPoint(navigator.currentLocation);
            if (zoomLevel == 0) {
                // The two branches differ only in the last argument of the second setView call: 4
                // for an uncentered view, 1 for a centered one.
                if (!AppSettings.centeredView) {
                    Compass.setView(anchorPoint.gridX, anchorPoint.gridY,
                            Util.scaleFor(this, gridSize));
                    navigator.currentLocation.toLongY();
                    Compass.setView(0, 0, 4);
                } else {
                    Compass.setView(anchorPoint.gridX, anchorPoint.gridY,
                            Util.scaleFor(this, gridSize));
                    navigator.currentLocation.toLongY();
                    Compass.setView(0, 0, 1);
                }
            }

            // 10 is the starting label score threshold for this frame. It is raised once, when the
            // candidate list first fills through an insertion.
            NavApp.setOverlayIndex(navigator, 10);
            boolean zoomedLevel16 = false;
            boolean altOverlayEnabled = false;
            // The alternative overlay needs a centered view, flag 43 and vector mode. Otherwise
            // its state is reset every frame.
            if (AppSettings.centeredView) {
                if (Util.isFlagSet(AppSettings.displayFlags, 43) && zoomLevel == 0) {
                    altOverlayEnabled = true;
                }
            }

            if (!altOverlayEnabled) {
                Overlay2.reset();
            }

            if (zoomLevel != 0) {

                // Positions and draws the raster map, then gives Compass the raster scale so later
                // projections line up with it.
                lockedMap.setLocation(anchorPoint);
                lockedMap.zoom = rasterZoom;
                lockedMap.draw(g, viewState);
                Compass.setRasterView(anchorPoint, lockedMap.atlas.scale);

                renderTextLabels = false;
                highDetail = true;
                // Above raster zoom 14, route links are drawn over the raster by the vector loop
                // below. At 14 or less, the stored route chain is drawn instead.
                if (rasterZoom > 14) {
                    zoomedLevel16 = true;
                } else {

                    if (viewState.navState.routeChain != null) {
                        RouteRenderer.drawChain(
                                g, viewState.navState.routeChain);
                    }
                }
            }

            // The vector loop runs in vector mode, or over a raster map above zoom 14 to draw
            // route nodes only.
            if (!altOverlayEnabled
                    && (!highDetail || zoomedLevel16)) {
                // Clears the four label candidates left from the previous frame.
                for (overlayCount = 0; overlayCount < 4; overlayCount++) {
                    NavApp.getOverlays(navigator)[overlayCount] = null;
                }
                // one extra pass over the last slot draws the route nodes on top
                for (overlayCount = 0; overlayCount < TileManager.slotCount + 1; overlayCount++) {
                    // The extra pass (overlayCount == slotCount) reuses the last slot index.
                    overlayIndex = overlayCount;
                    if (overlayIndex == TileManager.slotCount) {
                        overlayIndex--;
                    }
                    LongTreeMap vectorLayers;
                    LongTreeIterator iterator;
                    // Vector layers of a slot are drawn before its links, and only in vector mode.
                    if (!highDetail) {
                        vectorLayers = navigator.navState.tiles.getSlotTiles(overlayIndex);
                        if (vectorLayers != null) {
                            for (iterator = vectorLayers.iterator(); iterator.hasNext(); ) {
                                RouteRenderer.drawLayers(this, g,
                                        (MapLayer) iterator.next(), zoomDelay);
                            }
                        }
                    }
                    currentLink = navigator.navState.tiles.slots[overlayIndex];
                    // current trails currentLink by one entry so a link can be unlinked from the
                    // middle of the list.
                    CacheEntry current = null;

                    while (currentLink != null) {
                        CacheEntry next = null;
                        boolean isLoopEntry = false;
                        int maxIndex;
                        int totalScore = 0;
                        int localMaxIndex = 0;
                        LinkNode localMaxPoint = null;
                        // Simple types are drawn as plain links or areas without per-node work.
                        // This is skipped in the extra pass and in raster mode.
                        if (AppSettings.simpleRenderTypes[currentLink.getType()]) {
                            if (overlayCount != TileManager.slotCount) {
                                if (!highDetail) {
                                    if (currentLink instanceof RoadLink) {
                                        RouteRenderer.drawSimpleLink(g, currentLink, gridOffset);
                                    } else {
                                        RouteRenderer.drawSimpleArea(g, currentLink, gridOffset);
                                    }
                                }
                            }
                            current = currentLink;
                            currentLink = currentLink.getNext();
                            continue;
                        }
                        if (currentLink instanceof RoadLink) {
                            for (LinkNode road = ((RoadLink) currentLink).firstNode;
                                 road != null; road = road.next) {
                                // A route node in any slot before the last makes the whole link
                                // move. It is unlinked through current, or through the slot head
                                // when it is first. Its old successor is saved in next, and the
                                // link is pushed onto the head of the last slot, where a later
                                // pass draws it.
                                if ((road.routeIndex >= 0)
                                        && (overlayIndex <
                                        TileManager.slotCount - 1)) {

                                    // links on the route are moved to the last slot
                                    if (current != null) {
                                        current.setNext(currentLink.getNext());
                                    } else {
                                        navigator.navState.tiles.slots[overlayIndex] =
                                                currentLink.getNext();
                                    }
                                    next = currentLink.getNext();
                                    currentLink.setNext(
                                            navigator.navState.tiles.slots[TileManager.slotCount - 1]);
                                    navigator.navState.tiles.slots[
                                            TileManager.slotCount - 1] = currentLink;
                                    // The moved link is not kept as current, because it no longer
                                    // belongs to this list.
                                    isLoopEntry = true;
                                    break;
                                }

                                // Over a raster map above zoom 14, only route nodes are drawn.
                                if (road.routeIndex >= 0 && zoomedLevel16) {
                                    RouteRenderer.drawRoadLink(g, road, gridOffset);
                                } else {
                                    if (!highDetail) {

                                        // Regular passes before the last slot draw every node. The
                                        // pass over the last slot draws only non-route nodes, and
                                        // the extra pass draws only route nodes, so the route ends
                                        // up on top.
                                        if (overlayCount < (TileManager.slotCount - 1)
                                                || (overlayCount == TileManager.slotCount - 1
                                                && road.routeIndex < 0)
                                                || (overlayCount == TileManager.slotCount
                                                && road.routeIndex >= 0)) {
                                            // The value returned by drawRoadLink is weighted by
                                            // road class: 5 with a weight of 20 becomes 600.
                                            // Weighted values add up to the link's score, and the
                                            // node with the highest value is kept as the label
                                            // anchor.
                                            maxIndex =
                                                    RouteRenderer.drawRoadLink(g, road, gridOffset);

                                            if (renderTextLabels) {
                                                maxIndex = maxIndex *
                                                        (100 +
                                                                AppSettings.labelWeights[0][road.info.roadClass]);
                                                totalScore += maxIndex;

                                                if (maxIndex > localMaxIndex) {
                                                    localMaxIndex = maxIndex;
                                                    localMaxPoint = road;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Entries other than road links are drawn by drawSegmentStub in every
                            // pass and mode.
                            RouteRenderer.drawSegmentStub(g, currentLink, zoomDelay);
                        }
                        // After a move, the walk continues from the saved successor in the
                        // original list.
                        if (isLoopEntry) {
                            currentLink = next;
                            continue;
                        }
                        current = currentLink;
                        currentLink = currentLink.getNext();
                        // A link becomes a candidate only if its score beats the current
                        // threshold. Equal scores never displace an earlier entry.
                        if (renderTextLabels && totalScore > NavApp.getOverlayIndex(navigator)
                                && localMaxPoint != null) {
                            // keep the four best scored label candidates, sorted by score
                            Overlay currentOverlay = new Overlay();
                            currentOverlay.link = localMaxPoint;
                            currentOverlay.score = totalScore;
                            // Example: [900, 700, 500, empty] plus 600 gives [900, 700, 600, 500].
                            // A full [900, 700, 600, 500] plus 800 gives [900, 800, 700, 600], and
                            // 500 drops out.
                            for (int i = 0; i < 4; i++) {
                                if (NavApp.getOverlays(navigator)[i] == null) {
                                    NavApp.getOverlays(navigator)[i] = currentOverlay;
                                    break;
                                } else {
                                    if ((NavApp.getOverlays(navigator)[i]).score < totalScore) {
                                        for (int j = 3; j > i; j--) {
                                            NavApp.getOverlays(navigator)[j] =
                                                    NavApp.getOverlays(navigator)[j - 1];
                                        }
                                        NavApp.getOverlays(navigator)[i] = currentOverlay;

                                        // The first time slot 3 is filled by an insertion, its
                                        // score becomes the threshold for the rest of the frame.
                                        if (NavApp.getOverlayIndex(navigator) == 10 &&
                                                NavApp.getOverlays(navigator)[3]
                                                        != null) {

                                            NavApp.setOverlayIndex(navigator,
                                                    (NavApp.getOverlays(navigator)[3]).score);
                                        }
                                        break;

                                    }
                                }
                            }
                        }
                    }

                }
                // Pending street names are loaded either on a minimum-priority thread or
                // synchronously before the labels are drawn.
                if (renderTextLabels && NavApp.getLabelLoader(navigator) != null
                        && NavApp.getLabelLoader(navigator).hasPending()) {
                    if (NavApp.getLabelLoader(navigator).runsInBackground()) {
                        Thread thread = new Thread(NavApp.getLabelLoader(navigator));
                        thread.setPriority(Thread.MIN_PRIORITY);
                        thread.start();
                    } else {
                        NavApp.getLabelLoader(navigator).loadNow();
                    }
                }
                Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                g.setFont(labelFont);
                // Candidates whose name the loader does not return yet are skipped this frame. The
                // list is then cleared.
                if (renderTextLabels) {
                    for (int i = 0; i < 4; i++) {
                        String name;
                        if (NavApp.getOverlays(navigator)[i] != null
                                && NavApp.getLabelLoader(navigator) != null
                                && (name = NavApp.getLabelLoader(navigator).getName(
                                NavApp.getOverlays(navigator)[i].link.info.nameId)) != null) {
                            RouteRenderer.drawLabel(g, NavApp.getOverlays(navigator)[i].link, labelFont, name);
                        }
                    }
                }
                for (int i = 0; i < 4; i++) {
                    NavApp.getOverlays(navigator)[i] = null;
                }
            }

            if (altOverlayEnabled) {
                Overlay2.draw(g);
            }


            // POI icons are shown in vector mode or above raster zoom 12. While a route update is
            // pending, no current location is passed.
            if ((zoomLevel == 0 || rasterZoom > 12)) {
                if (navigator.routeUpdated) {
                    RouteRenderer.drawPoiIcons(
                            g, navigator.navState.pois, null);
                } else {
                    RouteRenderer.drawPoiIcons(
                            g, navigator.navState.pois, navigator.currentLocation);
                }
            }


            if (viewState.navState.destination != null) {
                if (NavApp.getFlagImage(viewState) != null) {
                    RouteRenderer.drawImageAt(g,
                            NavApp.getFlagImage(viewState), viewState.navState.destination);
                }
            }


            // The destination arrow sits at 90% of the width and 10% of the height, with a size of
            // 8% of the width. On 240x320 that is (216, 32) with size 19, and the distance text
            // goes at y 57. Its angle works out to rotation - bearing - 180.
            if (viewState.navState.destination != null
                    && Util.isFlagSet(AppSettings.displayFlags, 7)) {

                RouteRenderer.drawCompassArrow(
                        g, (int) (width * 0.9),
                        (int) (height * 0.1),
                        (int) (width * 0.08),
                        (short) Util.normalizeAngle(
                                (short) (-90 -
                                        viewState.navState.destination.bearingTo(navigator.currentLocation))
                                        + rotationAngle - angleOffset)
                        , 0X6C9DD7, 0X6C9DFF);

                long distance = navigator.navState.destination.distanceTo(navigator.currentLocation);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                        Font.SIZE_SMALL));
                g.setColor(0X000000);

                g.drawString(Util.formatDistance((long) (int) distance), (int) (width * 0.9),
                        (int) (height * 0.18),
                        Graphics.HCENTER | Graphics.TOP);
            }

            try {

                // Waypoints and markers are drawn only with flag 13, differing in the style
                // argument 1 or 2. A failure here does not stop the rest of the frame.
                if (Util.isFlagSet(AppSettings.displayFlags, 13)) {
                    if (viewState.navState.waypoints != null) {
                        RouteRenderer.drawPois(
                                viewState.navState.waypoints, g,
                                navigator.scaledPixels,
                                NavApp.getBulletPixels(navigator), NavApp.getBulletWidth(navigator),
                                NavApp.getBulletHeight(navigator), NavApp.getBulletSpacing(), 1,
                                NavApp.getViewMode());
                    }

                    if (viewState.navState.markers != null) {
                        RouteRenderer.drawPois(
                                viewState.navState.markers, g,
                                navigator.scaledPixels,
                                NavApp.getBulletPixels(navigator), NavApp.getBulletWidth(navigator),
                                NavApp.getBulletHeight(navigator), NavApp.getBulletSpacing(), 2,
                                NavApp.getViewMode());
                    }
                }
            } catch (Exception e) {
                System.out.println("Exception during wpt drawing");
            }

            try {
                // With flag 12 the track log is loaded on first use. An imported track is drawn
                // whenever it exists.
                if (Util.isFlagSet(AppSettings.displayFlags, 12)) {
                    if (viewState.navState.trackLog == null) {
                        viewState.navState.loadTrackLog();
                    }
                    RouteRenderer.drawPath(
                            viewState.navState.trackLog, g, navigator.scaledPixels,
                            NavApp.getBulletPixels(navigator), NavApp.getBulletWidth(navigator),
                            NavApp.getBulletHeight(navigator), NavApp.getBulletSpacing(), 0);
                }

                if (viewState.navState.importedTrack != null) {
                    RouteRenderer.drawPath(
                            viewState.navState.importedTrack, g, navigator.scaledPixels,
                            NavApp.getBulletPixels(navigator), NavApp.getBulletWidth(navigator),
                            NavApp.getBulletHeight(navigator), NavApp.getBulletSpacing(), 2);
                }
            } catch (Exception e) {
                System.out.println("Exception drawing tracks");
            }

            // The x argument is clip width minus bulletWidth / spacing, with the division done
            // first: 240 - 40 / 2 = 220. The status label is centered 10 pixels left of that.
            RouteRenderer.drawPolyline(
                    g, navigator.scaledPixels, NavApp.getBulletPixels(navigator),
                    NavApp.getBulletWidth(navigator), NavApp.getBulletHeight(navigator),
                    NavApp.getBulletSpacing(), navigator.navState.gpsState,
                    g.getClipWidth() - NavApp.getBulletWidth(navigator) / NavApp.getBulletSpacing(),
                    4);

            if ((navigator.navState.getStatusLabel() != null)) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                        Font.SIZE_SMALL));
                g.setColor(0X000000);
                g.drawString(navigator.navState.getStatusLabel(),
                        g.getClipWidth() - NavApp.getBulletWidth(navigator) / NavApp.getBulletSpacing() -
                                10, 2, Graphics.HCENTER | Graphics.TOP);
            }

            // The current location is projected to the screen. Its arrow angle, 90 - heading +
            // rotation - 90, reduces to rotation - heading.
            Compass position = new Compass(navigator.currentLocation.gridX,
                    navigator.currentLocation.gridY);
            position.project();
            RouteRenderer.drawCompassArrow(
                    g, RouteRenderer.toScreenX(position.screenX), RouteRenderer.toScreenY(position.screenY),
                    (int) (width * 0.08),
                    (short) Util.normalizeAngle(
                            90 -
                                    viewState.navState.heading
                                    +
                                    rotationAngle - angleOffset), 0X00FF00, 0X10D010);

            g.setColor(0XFF);

            // Draws a cross and a 20-pixel circle centered on RouteRenderer's offset point.
            g.drawLine(RouteRenderer.offsetX + 5,
                    RouteRenderer.offsetY - 5, RouteRenderer.offsetX - 5,
                    RouteRenderer.offsetY + 5);
            g.drawLine(RouteRenderer.offsetX - 5,
                    RouteRenderer.offsetY - 5, RouteRenderer.offsetX + 5,
                    RouteRenderer.offsetY + 5);

            g.drawArc(RouteRenderer.offsetX - 10,
                    RouteRenderer.offsetY - 10, 20, 20, 0, 360);

            // In full-screen mode, a "main" custom layout replaces the built-in text boxes. Its
            // times are refreshed from navigator's state before drawing.
            if (Util.isFlagSet(AppSettings.displayFlags, 5)) {
                if (viewState.navState.layouts.get("main") != null) {
                    try {
                        LabelRenderer.updateTimes(
                                navigator.navState);
                        viewState.navState.layouts.get("main").draw(
                                g, viewState.navState, super.layoutContext);
                    } catch (Exception e) {
                        System.out.println("Exception drawing custom layout " +
                                e.getMessage());
                    }
                } else {
                    Font mainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                            NavApp.getViewMode());

                    g.setFont(mainFont);
                    int tHeight = mainFont.getHeight();
                    int bgColor1 = 0X395493;
                    int bgColor2 = 0X63A2DE;
                    // The speed box is 8 pixels wider than the cached "199 km/h" width, centered
                    // horizontally 5 pixels from the top.
                    if (Util.isFlagSet(AppSettings.displayFlags, 4)) {
                        Util.drawTextBox(g, (getWidth() / 2), 5, 8
                                + NavApp.getSelection(), tHeight,
                                Util.formatSpeed(navigator.speed), bgColor1,
                                bgColor2, 0XFFFFFF, 0);

                    }
                    if (Util.isFlagSet(AppSettings.displayFlags, 3)) {
                        if (navigator.statusText != null
                                && navigator.statusText.length() > 0) {
                            Util.drawTextBox(g, (getWidth() / 2), getHeight()
                                    - tHeight - 5,
                                    mainFont.stringWidth(navigator.statusText) + 8,
                                    tHeight, navigator.statusText, bgColor1,
                                    bgColor2, 0XFFFFFF, 0);
                        }
                    }

                    // The clock box uses the cached "99:99 AM" width plus 8.
                    if (Util.isFlagSet(AppSettings.displayFlags, 9)) {
                        long now = System.currentTimeMillis();
                        clock.setTime(new Date(now));
                        g.setColor(0XD4FFFF);
                        Util.drawTextBox(g, 5 + NavApp.getFocusIndex() / 2,
                                5, 8 + NavApp.getFocusIndex(), tHeight, Util.formatClock(clock),
                                bgColor1, bgColor2, 0XFFFFFF, 0);

                    }


                    if (navigator.navState.nextManeuver != null && navigator.navState.remainingDistance > 0) {
                        // The turn distance box uses the cached "100 km" width plus 10, at mid
                        // height.
                        if (Util.isFlagSet(AppSettings.displayFlags, 8)) {
                            long now = System.currentTimeMillis();
                            clock.setTime(new Date(now));
                            g.setColor(0XD4FFFF);
                            Util
                                    .drawTextBox(
                                            g,
                                            5 + NavApp.getHoverIndex() / 2,
                                            getHeight() / 2,
                                            NavApp.getHoverIndex()+ 10,
                                            tHeight,
                                            Util.formatDistance((long) navigator.navState.turnDistance),
                                            bgColor1, bgColor2, 0XFFFFFF, 0);
                        }

                        // The block always holds the remaining distance, preceded by the duration
                        // (flag 6) and the end time (flag 7) when set. With both flags it shows
                        // duration, end time and distance.
                        boolean showEndTime = Util.isFlagSet(AppSettings.displayFlags, 7);
                        boolean showETA = Util.isFlagSet(AppSettings.displayFlags, 6);
                        int idx = 0;
                        int numToShow = 0;
                        if (showEndTime) {
                            numToShow++;
                        }
                        if (showETA) {
                            numToShow++;
                        }
                        numToShow++;
                        String toShow[] = new String[numToShow];
                        if (showETA) {
                            // The duration is computed first and the end time second, because the
                            // end time block calls setTime again and so starts from a fresh clock.
                            clock.set(Calendar.HOUR_OF_DAY, 0);
                            clock.set(Calendar.SECOND, 0);
                            clock.set(Calendar.MINUTE, (int) (navigator.navState.remainingSeconds / 60));
                            toShow[idx++] = Util.formatDuration(clock);
                        }

                        if (showEndTime) {
                            long now = System.currentTimeMillis();
                            clock.setTime(new Date(now));
                            clock.set(Calendar.MINUTE, (int) (clock.get(Calendar.MINUTE)
                                    + (navigator.navState.remainingSeconds / 60)));
                            toShow[idx++] = Util.formatClock(clock);
                        }
                        toShow[idx++] = Util.formatDistance(navigator.navState.remainingDistance);

                        if (idx > 0) {
                            Util.drawTextLines(g, getWidth()
                                            - NavApp.getFocusIndex() / 2 - 5,
                                    getHeight() / 2, NavApp.getFocusIndex()+ 8,
                                    tHeight, toShow, bgColor1, bgColor2, 0XFFFFFF, 0);
                            // The flag image is drawn at the left edge of the text block, 3 pixels
                            // in from its top.
                            if (NavApp.getFlagImage(viewState) != null) {
                                Util.drawImage(g, NavApp.getFlagImage(viewState), getWidth()
                                        - NavApp.getFocusIndex() - 5 + 3, getHeight() / 2 + 3, 3);
                            }
                        }
                    }
                }
            }

            g.setColor(0X00FF00);
            g.setStrokeStyle(0);

            // An actionCode of 0 to 100 is shown as a percentage at y 40. Above 100 a different
            // translated message appears at y 20, and negative values other than -10 show nothing.
            if (navigator.actionCode >= 0) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                        Font.SIZE_MEDIUM));
                g.setColor(0X8080E0);

                if (navigator.actionCode <= 100) {
                    g.drawString(Translation.get(0X128) + navigator.actionCode + " %",
                            getWidth() / 2, 40,
                            Graphics.HCENTER | Graphics.BASELINE);
                } else {
                    g.drawString(Translation.get(0X127),
                            getWidth() / 2, 20,
                            Graphics.HCENTER | Graphics.BASELINE);
                }
            }

            // -10 shows "Follow the arrows" plus the reason for routeError 1 to 10. Any other code
            // leaves the reason empty.
            if (navigator.actionCode == -10) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                g.setColor(0X8080B0);
                String reason = "";
                switch (navigator.navState.routeError) {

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
                g.drawString("Follow the arrows",
                        getWidth() / 2, 40, Graphics.HCENTER | Graphics.BASELINE);
                g.drawString(reason,
                        getWidth() / 2, 50, Graphics.HCENTER | Graphics.BASELINE);
            }

            // Missing map data takes precedence over the missing-location warning.
            if (AppSettings.noMapData) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                        Font.SIZE_MEDIUM));
                g.setColor(0X8080B0);

                g.drawString("No Map Data!!", getWidth() / 2, 20,
                        Graphics.HCENTER | Graphics.BASELINE);


            } else if (AppSettings.gpsMode == -1) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                        Font.SIZE_MEDIUM));
                g.setColor(0X8080B0);

                g.drawString("Define location in settings->GPS !!", getWidth() / 2, 20,
                        Graphics.HCENTER | Graphics.BASELINE);
            }

            if (navigator.runCount > 0) {
                g.drawString("run : " + navigator.runCount, getWidth() / 2,
                        getHeight() / 2 + 60, Graphics.HCENTER | Graphics.BASELINE);
            }
            // A non-null tracker returned here makes the next pointer release or FIRE key dismiss
            // labels instead of panning or opening the menu.
            navigator.navigationTracker = PoiLabel.paint(this, g);
        } catch (Exception e) {
            System.out.println("Exception during draw");
            System.out.println(e.getMessage());
            e.printStackTrace();
            // Releases the updating flag on failure as well, so the next frame can lock.
            NavApp.clearUpdating(viewState, false);
        }

        NavApp.clearUpdating(viewState, false);
    }

    /**
     * Writes the location into navigator's route data, sets its source to 2 and hands it to the
     * mock provider with the current scale. Without route data it does nothing. Every pan and zoom
     * ends here.
     */
    public final void updatePosition(MapPoint location) {
        if (NavApp.getRouteData(navigator) == null) {
            return;
        }
        NavApp.getRouteData(navigator).setLatitude(location.toLongY());
        NavApp.getRouteData(navigator).setLongitude(location.toLongX());
        NavApp.getRouteData(navigator).source = 2;
        navigator.mockProvider.update(NavApp.getRouteData(navigator), Util.scale);

    }

    public final void onPointerPressed(int cursorX, int cursorY) {
        if (AppSettings.debugLog) {
            Log.debug("Pointer pressed at " + cursorX + " " + cursorY);
        }
        if (NavApp.getRouteData(navigator) == null) {
            return;
        }
        // The press point is kept until release to measure the drag; release resets it to -1.
        navigator.pressX = cursorX;
        navigator.pressY = cursorY;
    }

    public final void onPointerReleased(int x, int y) {
        if (AppSettings.debugLog) {
            Log.debug("Pointer release at " + x + " " + y);

        }
        // While labels are shown, a release only dismisses them, opening the place they return if
        // any.
        if (navigator.navigationTracker != null) {
            PlaceRecord p = null;
            p = navigator.navigationTracker.expireLabels();
            if (p != null) {
                navigator.navState.showPlace(p);
            }
            navigator.pressX = -1;
            navigator.pressY = -1;
            return;
        }
        Compass first;
        Compass second;
        int dx = x - navigator.pressX;
        int dy = y - navigator.pressY;
        // a drag of more than 6 pixels pans the map, otherwise it is a tap
        if ((dx * dx + dy * dy) > 36) {
            // manualStartTime is refreshed on a pan unless it holds Long.MAX_VALUE.
            if (NavApp.getManualStartTime(navigator) < Long.MAX_VALUE) {
                NavApp.setManualStartTime(navigator, System.currentTimeMillis());
            }
            // Over a raster map the center moves by (-dx, dy) and the location is read back from
            // it. A raster zoom of exactly 0 uses the vector branch.
            if (viewState.primaryZoom > 0) {
                NavApp.getPrimaryLock(viewState).centerOn(-dx, dy);
                navigator.currentLocation = BitMath.toMapPoint(
                        NavApp.getPrimaryLock(viewState).center);
            } else if (viewState.secondaryZoom > 0) {

                NavApp.getSecondaryLock(viewState).centerOn(-dx, dy);
                navigator.currentLocation = BitMath.toMapPoint(
                        NavApp.getSecondaryLock(viewState).center);
            } else {
                // Both screen points are unprojected to world coordinates. The location moves by
                // first - second in x and second - first in y, so the two axes use opposite signs.
                first = new Compass();
                first.screenX = navigator.pressX;
                first.screenY = navigator.pressY;
                first.unproject();


                second = new Compass();
                second.screenX = x;
                second.screenY = y;
                second.unproject();

                navigator.currentLocation.moveX((int) (-second.worldX + first.worldX));
                navigator.currentLocation.moveY((int) (second.worldY - first.worldY));
            }
            updatePosition(navigator.currentLocation);
        } else {
            // A short tap opens the place for the POI under the finger, if there is one.
            PlaceRecord selected = null;

            PoiRecord poi = RouteRenderer.findPoiAt(navigator.navState.pois, x, y);

            if (poi != null) {
                selected = poi.toRecord();
            }
            if (selected != null) {
                navigator.navState.showPlace(selected);
            }
        }
        navigator.pressX = -1;
        navigator.pressY = -1;
    }

    protected final void onKeyPressed(int keyCode) {
        if (NavApp.getRouteData(navigator) == null) {
            return;
        }
        int keyAction = getGameAction(keyCode);

        // Recomputed before every key, replacing any doubling done by zoomIn.
        zoomDelay = 1000 / (int) Util.resolutionFor(
                this,
                Util.zoomLevelOf(Util.toZoomScale(navigator.mapZoom)));

        // Game actions are handled first; the raw key code switch below runs afterwards for the
        // same key.
        switch (keyAction) {
            case Canvas.UP:
                panUp();
                break;
            case Canvas.LEFT:
                panLeft();
                break;
            case Canvas.RIGHT:
                panRight();
                break;
            case Canvas.DOWN:
                panDown();
                break;
            // FIRE behaves like a pointer release while labels are shown, and like the Menu
            // command otherwise.
            case Canvas.FIRE:
                if (navigator.navigationTracker != null) {
                    PlaceRecord p = null;
                    p = navigator.navigationTracker.expireLabels();
                    if (p != null) {
                        navigator.navState.showPlace(p);
                    }
                    navigator.pressX = -1;
                    navigator.pressY = -1;
                    return;
                }
                navigator.navState.menuLocation = navigator.currentLocation;
                navigator.navState.showScreen(0);

                break;
            case Canvas.GAME_A:

                togglePreview();

                break;
            case Canvas.GAME_B:
                zoomIn();
                break;
            case Canvas.GAME_D:
                zoomOut();
                break;
        }
        switch (keyCode) {
            case '#':
                repaint();
                break;
            case '*':

                repaint();
                break;
            case '0':
                // Key '0' resets the GPS and clears actionCode only in gpsMode 2.
                if (AppSettings.gpsMode == 2) {
                    navigator.navState.resetGps();
                    navigator.actionCode = 0;
                }
                break;
            case '1':
                return;
        }
    }

    /**
     * With the secondary raster active, the zoom is incremented before findZoom is asked for a
     * valid level at the current location.
     */
    public final void zoomIn() {
        if (viewState.secondaryZoom >= 0) {
            viewState.secondaryZoom = (short) NavApp.getSecondaryLock(viewState)
                    .atlas.findZoom(
                    ++viewState.secondaryZoom, false,
                    BitMath.toRasterPoint(navigator.currentLocation));
        } else {
            // In vector mode only the scale changes.
            if (viewState.primaryZoom < 0) {
                Util.scale = Util.zoomInScale(Util.scale);
            }

            if (viewState.primaryZoom >= 0) {
                if (AppSettings.debugLog) {
                    Log.debug("InitialDefaultZoom " + viewState.primaryZoom);
                }

                short newZoom = (short) NavApp.getPrimaryLock(viewState).atlas.findZoom(
                        viewState.primaryZoom + 1,
                        false, BitMath.toRasterPoint(navigator.currentLocation));

                if (AppSettings.debugLog) {
                    Log.debug("nexzoom " + viewState.primaryZoom);
                }
                // Leaves raster mode when already at maxPrimaryZoom or when findZoom found nothing
                // deeper. Example: from 12 with a maximum of 15, a result of 13 is used, but a
                // result of 12 returns to vector drawing at the default scale.
                if (viewState.primaryZoom >= navigator.maxPrimaryZoom
                        || newZoom <= viewState.primaryZoom) {
                    viewState.primaryZoom = -1;
                    Util.scale = Util.defaultScale();

                } else {
                    viewState.primaryZoom = newZoom;
                }
            }
        }
        zoomDelay <<= 1;


        updatePosition(navigator.currentLocation);
        if (NavApp.getManualStartTime(navigator) < Long.MAX_VALUE) {
            NavApp.setManualStartTime(navigator, System.currentTimeMillis());
        }
    }

    public final void zoomOut() {
        int level;

        // The tile level is read from mapZoom before the scale changes.
        level = Util.tileLevelOf(Util.toZoomScale(navigator.mapZoom));
        if (viewState.secondaryZoom >= 0) {
            viewState.secondaryZoom = (short) NavApp.getSecondaryLock(viewState)
                    .atlas.findZoom(
                    --viewState.secondaryZoom, true, BitMath.toRasterPoint(
                            navigator.currentLocation));
        } else {
            Util.scale = Util.zoomOutScale(Util.scale);
            // past the last vector zoom level the raster map takes over
            if (level == Util.zoomLimit) {
                if (NavApp.getPrimaryLock(viewState).isReady()) {
                    if (viewState.primaryZoom < 0) {
                        viewState.primaryZoom = navigator.maxPrimaryZoom;
                    } else if (viewState.primaryZoom > 0) {
                        viewState.primaryZoom--;
                    }
                    if (viewState.primaryZoom > 0) {

                        // findZoom with true adjusts the stepped zoom to a level the atlas has at
                        // the current location.
                        viewState.primaryZoom = (short) NavApp.getPrimaryLock(viewState)
                                .atlas.findZoom(
                                viewState.primaryZoom, true,
                                BitMath.toRasterPoint(navigator.currentLocation));
                    }
                }
            }
        }
        if (NavApp.getManualStartTime(navigator) < Long.MAX_VALUE) {
            NavApp.setManualStartTime(navigator, System.currentTimeMillis());
        }

        updatePosition(navigator.currentLocation);
    }

    /**
     * The test reads navigator's zoom fields; the enabling branch writes viewState's
     * secondaryZoom, starting from navigator.defaultZoom and only if the secondary map is ready.
     */
    public final void togglePreview() {
        if (navigator.secondaryZoom >= 0) {
            navigator.defaultZoom = navigator.secondaryZoom;
            navigator.secondaryZoom = -1;
        } else {
            if (NavApp.getSecondaryLock(viewState).isReady()) {
                viewState.secondaryZoom = (short) NavApp.getSecondaryLock(viewState).atlas.findZoom(
                        navigator.defaultZoom, true, BitMath.toRasterPoint(navigator.currentLocation));
            }
        }
        repaint();
    }


    /**
     * The manual angle is applied by the next frame that rotates without following a route.
     */
    public final void rotateView(int angle) {
        navigator.manualRotation = Util.normalizeAngle(Compass.currentRotation() + angle);
        repaint();
    }

    /**
     * Moves along the rotated up direction: (cos, sin) of rotation + 90 times the step, divided by
     * 1000. In raster mode the raster map moves instead and its center replaces the location.
     */
    public final void panUp() {
        navigator.currentLocation.moveY((Util.sin((short) Util.normalizeAngle(
                        Compass.currentRotation() + 90))
                * getPanStep())
                / 1000);
        navigator.currentLocation.moveX((Util.cos((short) Util.normalizeAngle(
                        Compass.currentRotation() + 90))
                * getPanStep())
                / 1000);
        if (NavApp.getManualStartTime(navigator) < Long.MAX_VALUE) {
            NavApp.setManualStartTime(navigator, System.currentTimeMillis());
        }
        if (viewState.primaryZoom > 0) {
            NavApp.getPrimaryLock(viewState).moveUp();
            navigator.currentLocation = BitMath.toMapPoint(
                    NavApp.getPrimaryLock(viewState).center);
        } else if (viewState.secondaryZoom > 0) {
            NavApp.getSecondaryLock(viewState).moveUp();
            navigator.currentLocation = BitMath.toMapPoint(NavApp.getSecondaryLock(viewState).center);
        }

        updatePosition(navigator.currentLocation);
    }

    /**
     * Same vector as panUp, negated.
     */
    public final void panDown() {
        navigator.currentLocation.moveY((-Util.sin((short) Util.normalizeAngle(
                        Compass.currentRotation() + 90))
                * getPanStep())
                / 1000);
        navigator.currentLocation.moveX((-Util.cos((short) Util.normalizeAngle(
                        Compass.currentRotation() + 90))
                * getPanStep())
                / 1000);
        if (NavApp.getManualStartTime(navigator) < Long.MAX_VALUE) {
            NavApp.setManualStartTime(navigator, System.currentTimeMillis());
        }
        if (viewState.primaryZoom > 0) {
            NavApp.getPrimaryLock(viewState).moveDown();
            navigator.currentLocation = BitMath.toMapPoint(
                    NavApp.getPrimaryLock(viewState).center);
        } else if (viewState.secondaryZoom > 0) {
            NavApp.getSecondaryLock(viewState).moveDown();
            navigator.currentLocation = BitMath.toMapPoint(NavApp.getSecondaryLock(viewState).center);
        }
        updatePosition(navigator.currentLocation);
    }

    /**
     * Uses rotation + 85 with sin and cos swapped; panRight uses rotation + 95.
     */
    public final void panLeft() {
        navigator.currentLocation.moveY((Util.cos((short) Util
                        .normalizeAngle(Compass.currentRotation() + 85))
                * getPanStep())
                / 1000);
        navigator.currentLocation.moveX((-Util.sin((short) Util
                        .normalizeAngle(Compass.currentRotation() + 85))
                * getPanStep())
                / 1000);
        if (NavApp.getManualStartTime(navigator) < Long.MAX_VALUE) {
            NavApp.setManualStartTime(navigator, System.currentTimeMillis());
        }

        if (viewState.primaryZoom > 0) {
            NavApp.getPrimaryLock(viewState).moveLeft();
            navigator.currentLocation = BitMath.toMapPoint(
                    NavApp.getPrimaryLock(viewState).center);
        } else if (viewState.secondaryZoom > 0) {
            NavApp.getSecondaryLock(viewState).moveLeft();
            navigator.currentLocation = BitMath.toMapPoint(
                    NavApp.getSecondaryLock(viewState).center);
        }
        updatePosition(navigator.currentLocation);
    }

    public final void panRight() {
        navigator.currentLocation.moveY((-Util.cos((short) Util
                        .normalizeAngle(Compass.currentRotation() + 95))
                * getPanStep())
                / 1000);
        navigator.currentLocation.moveX((Util.sin((short) Util
                        .normalizeAngle(Compass.currentRotation() + 95))
                * getPanStep())
                / 1000);
        if (NavApp.getManualStartTime(navigator) < Long.MAX_VALUE) {
            NavApp.setManualStartTime(navigator, System.currentTimeMillis());
        }
        if (viewState.primaryZoom > 0) {
            NavApp.getPrimaryLock(viewState).moveRight();
            navigator.currentLocation = BitMath.toMapPoint(
                    NavApp.getPrimaryLock(viewState).center);
        } else if (viewState.secondaryZoom > 0) {
            NavApp.getSecondaryLock(viewState).moveRight();
            navigator.currentLocation = BitMath.toMapPoint(
                    NavApp.getSecondaryLock(viewState).center);
        }
        updatePosition(navigator.currentLocation);
    }

    /**
     * The step halves with each zoom level: level 16 gives 10 * 16 = 160, and level 20 gives 10.
     */
    private int getPanStep() {
        int conversion = Util.zoomLevelOf(Util.toZoomScale(
                navigator.mapZoom));
        int step = 10 * (1 << (20 - conversion));
        Util.resolutionFor(this,
                conversion);
        return step;
    }
}
