package com.evsator.map2;

import com.nokia.mid.ui.DeviceControl;
import com.evsator.screens.AppSettings;
import com.evsator.screens.Screen;
import com.evsator.screens.ScreenManager;
import com.evsator.draw.Downloader;
import com.evsator.draw.LongNodeStack;
import com.evsator.draw.Log;
import com.evsator.draw.Overlay;
import com.evsator.draw.PoiRequest;
import com.evsator.draw.Util;
import com.evsator.location.GpsFix;
import com.evsator.location.LocationProvider;
import com.evsator.location.MockLocationProvider;
import com.evsator.location.RouteFix;
import com.evsator.map.LinkNode;
import com.evsator.map.MapPoint;
import com.evsator.map.PoiRecord;
import com.evsator.map.TileManager;
import com.evsator.raster.RasterMap;
import com.evsator.routing.ActionQueue;
import com.evsator.routing.RouteAction;
import com.evsator.routing.RouteNode;
import com.evsator.sensors.HeartRateMonitor;
import com.evsator.sensors.SensorHub;

import lib.math.fixed.NumberFormat;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import wt.WeTravelMain;

/**
 * Core navigation application class. Handles map display, location tracking,
 * user interaction, and navigation logic.
 *
 * This is the central controller for the navigation application, managing screen display,
 * location updates and route following.
 */
final public class NavApp implements Screen, Runnable {

    long quiet = Long.MAX_VALUE;
    public boolean isDrawable = false;
    private boolean Paint = false;
    private boolean on = true;

    // Parent MIDlet reference for resource management
    private WeTravelMain master;

    // Current location provider (live GPS or mock)
    public LocationProvider lp;

    // Location event handler that receives GPS updates and routes to NavApp
    private LocationHandler lh;

    // Mock location provider for demo and testing
    public MockLocationProvider mock_lp = new MockLocationProvider();

    private GpsFix wp = null;

    MapPoint ps = null;             // Current GPS position
    public MapPoint sp = null;      // Pending position waiting to be applied
    private MapScreen mc = null;

    private Display dp = null;

    public String status = null;

    private boolean busy = false;
    private short count = 0;
    int qname = -1;

    int minutes = -1;
    int r_segs = -1;

    ScreenManager screenManager;

    int gps = -1;
    int fstOverlay = -1;

    public long processedFixTime;
    public long lastFixTime = NumberFormat.toFixed(0L); // Last raw GPS timestamp

    private boolean updating = false;
    private long lastSeg = -1;
    private long lastProsSeg = -1;
    private long stN = 0;
    private long lastPointKey = -1;
    private long cTick = 0;
    private short segTarget = -1;
    private int bSpeed = -1;

    static int unsetValue = -1;
    static int defaultLevel = 3;
    static int maxLevel = 5;
    private MapPoint ld = null;

    private static RouteFix ar = null;
    private static long routeStamp = 0;

    private long catchup = Long.MIN_VALUE;

    private int bulletPixels[];
    private int bbHeight;
    private int bbWidth;
    int bulletBuffer[];

    private static int screenWidth = 4;

    private static int mode = 0;
    private static int selection = - 1;
    private static int marker = - 1;
    private static int dir = - 1;

    private Image flag = null;
    private Overlay[] batch = new Overlay[4];
    private int overlayIdx = 0;
    private boolean redrawRequested = false;

    private RasterMap drawable;
    private RasterMap drawable2;
    public short zoom = -1;
    public short hint = -1;
    public short defaultZoom = 21;
    private short action = -1;
    private SegmentNamer segmentNamer = new SegmentNamer(this);
    boolean calc = false; // Set when the fix being processed is a manual update
    public short profile = 14;

    private HeartRateMonitor hrm;

    public PoiRecord poiRecord;

    public RouteAction pendingCommand;

    /**
     * Default constructor - initializes all state to default values
     */
    private NavApp() {
        // The PoiRequest is created for its side effects only. The instance is not kept.
        new PoiRequest();
    }

    /**
     * Constructor with MIDlet parent reference.
     * Sets up the application for display operations and starts the refresh timer.
     *
     * @param m     Parent MIDlet for resource access
     */
    public NavApp(WeTravelMain m) {
        new PoiRequest();
        System.out.println("in navapp constructor");
        master = m;

        // Schedule main refresh timer
        NavTimerTask tt = new NavTimerTask(this, this);
        Timer t = new Timer();
        // The first refresh runs 4 s after construction, then every 1.5 s.
        t.schedule(tt, 4000L, 1500L);
    }

    public final boolean isReady() {
        return false;
    }

    public final void repaintMap() {
        mc.repaint();
    }

    /**
     * Locks or unlocks the map display.
     *
     * @param lock true to lock the maps, false to release them
     */
    public final void setMapLocked(boolean lock) {
        if (lock) {
            if (AppSettings.debugLog) Log.debug("Locking maps");

            if (drawable != null) {
                RasterMap m1 = drawable;
                m1.refresh();
            }

            if (drawable2 != null) {
                RasterMap m2 = drawable2;
                // The hint is saved in action while the secondary map is locked and restored on
                // release. Both steps happen only when drawable2 exists.
                action = hint;
                m2.refresh();
            }
        } else {
            if (AppSettings.debugLog) Log.debug("Releasing map locks");

            if (drawable != null) {
                RasterMap m1 = drawable;
                m1.tileLayer.release();
            }

            if (drawable2 != null) {
                RasterMap m2 = drawable2;
                m2.tileLayer.release();
                hint = action;
            }
        }
    }

    /**
     * -1 marks the zoom, hint and saved settings as unset. The default zoom returns to 21.
     */
    public final void resetState() {
        drawable = null;
        drawable2 = null;
        defaultZoom = 21;
        hint = -1;
        zoom = -1;
        AppSettings.savedZoom = -1;
        AppSettings.savedLayer = -1;
    }

    private synchronized void setUpdating(boolean active) {
        this.updating = active;
    }

    private synchronized boolean isUpdating() {
        return (this.updating);
    }

    public final void setPendingLocation(MapPoint point) {
        // Clearing ld makes direction tracking start again from the next fix.
        this.ld = null;
        this.sp = point;
        this.mc.updatePosition(point);
    }

    /* Sets the update flag if it is clear; returns whether it was set */
    private synchronized boolean tryLockUpdate() {
        if (!updating) {
            updating = true;
            return (true);
        }
        return (false);
    }

    /**
     * Returns immediately if no update is in progress, else waits up to 10 seconds
     * for the previous location update to complete.
     */
    private boolean waitForUpdateLock() {

        // Try to acquire the update lock, giving 10s for a previous one to complete
        int count = 0;
        while (true) {
            if (tryLockUpdate()) return (true);
            try {
                Thread.sleep(100);
                count++;
                // Sleeps are 100 ms and the loop stops once count passes 100, giving about 10 s.
                // An interrupted sleep skips count++, so interrupts do not use up the limit.
                if (count > 100) break;
            } catch (Exception e) {
                // Ignore - keep trying
            }
        }

        return false;
    }

    /**
     * Runs a location update for the last stored fix in a separate thread and waits for it.
     */
    public final void spawnLocationThread() {
        LocationThread lt = new LocationThread(this, this
                , ar, routeStamp, -2147483648L, -1);
        synchronized (lt) {
            Thread t = new Thread(lt);
            t.start();
            try {
                // The thread is started while this thread holds lt's monitor. lt can only notify
                // while holding that monitor, so the notification cannot come before wait()
                // releases it and cannot be missed.
                lt.wait();
            } catch (Exception e) {
                // Ignore - use best effort if interrupted
            }
        }
    }

    /**
     * Records a new fix, queues it and updates the travel direction.
     *
     * @param fix
     * @param tt
     * @param ticks
     * @param minutes
     */
    public final synchronized void onLocationFix(RouteFix fix, long tt, long ticks, int minutes) {

        if (fix == null) return;
        MapPoint ps = new MapPoint(fix.getLongitude(), fix.getLatitude());

        // The timestamp is only taken when tt is at least the stored one, so latestFixTime never
        // goes backwards.
        if (tt == NumberFormat.max(AppSettings.latestFixTime, tt))
            AppSettings.latestFixTime = tt;
        screenManager.mapPitch = minutes;

        // Stored before the manual-fix check so spawnLocationThread can replay even a fix that
        // returns below.
        ar = fix;
        routeStamp = tt;

        // Store the fix for repeat updates; manual fixes go no further unless in location mode 2
        if (fix.fixType == 2 && AppSettings.locationMode != 2) return;

        Downloader.queueFix(ps
                , (int) NumberFormat.round(fix.getSpeed()), ticks, minutes, tt);
        SensorHub.update();

        // If there is no previous point yet, just record the position
        if (ld == null) {
            ld = ps;
            return;
        }

        // If travelling more than 30 metres from the last point, take the new direction.
        // Otherwise ignore the point if it turns by 10 degrees or more.
        if (ld.realDistance(ps) > 30)
            screenManager.mapTiltLimit = ld.bearingTo(ps);
        else {
            short bearing = ld.bearingTo(ps);
            int turn = Util.wrapAngle(screenManager.mapTiltLimit - bearing);
            if (turn >= 10 && turn <= 350)
                return;
        }

        // Record as last known position for next direction tracking
        ld = ps;
    }

    public final void start2(Display display, ScreenManager manager) {

        status = "";

        // Load the bullet image pixels
        try {
            Image i = Util.loadImage("/Images/bullets.png");
            int h2 = i.getHeight();
            bulletPixels = new int[i.getWidth() * h2];
            i.getRGB(this.bulletPixels, 0, i.getWidth(), 0, 0, i.getWidth(), h2);
            bbHeight = i.getHeight();
            bbWidth = i.getWidth();
        } catch (Exception e) {
            // Ignore
        }
    }

    public final void hide() {
        Paint = false;
    }

    /* Redraws the map screen if it exists. */
    public final void refresh() {

        if (mc != null) mc.repaint();
    }

    public final void run() {

        if (mc == null) {

            // Create a new map screen
            mc = new MapScreen(this, this);
        }

        Paint = true;
        dp.setCurrent(mc);
    }

    /* Updates the location provider.
    A new location listener handler is created because the old one may still be busy. */
    public final synchronized void setLocationProvider(LocationProvider p) {

        try {
            if (AppSettings.debugLog) Log.debug("Refresh HRM");
            if (hrm != null) {
                hrm.stop();
                if (AppSettings.debugLog) Log.debug("Stop current HRM");
            }
            if (AppSettings.hrmDevice != null)
                hrm = new HeartRateMonitor(AppSettings.hrmDevice, 0);
            else
                hrm = null;
            if (AppSettings.debugLog) Log.debug("HRM Created");
            if (hrm != null) hrm.start();
            if (AppSettings.debugLog) Log.debug("HRM Started");
        } catch (Exception e) {
            if (AppSettings.debugLog) Log.debug("Exception HRM refresh : " + e.getMessage());
        }

        installLocationProvider(p);

        // Refresh the screen to show GPS status
        mc.repaint();
    }

    private synchronized void installLocationProvider(LocationProvider p) {
        if (AppSettings.traceLog) Log.debug("New location provider created, installing handler");
        // A null provider falls back to the mock provider and reports GPS status 1.
        if (p != null)
            lp = p;
        else {
            lp = mock_lp;
            if (AppSettings.traceLog) Log.debug("Mock provider fixed, given provider was null");
            screenManager.gpsStatus = 1;
        }

        // A fresh handler is attached to the chosen provider before the connectors are cleared.
        lh = new LocationHandler(this, this);
        lp.setListener(lh, -1, -1, -1);

        master.clearConnectors();
    }

    /* Resets the target location and course. */
    public final synchronized void resetNavigation() {
        ld = null;
        screenManager.currentLocation = null;
        screenManager.pendingRoute = null;
        screenManager.routeProfile = 0;
        status = "";
        master.setProvider(screenManager, this);
    }

    public final void suspendRendering() {
        Paint = false;
    }

    /* Forces the backlight on for Nokia devices. */
    private void manageBacklight() {

        if (AppSettings.debugLog) Log.debug("Entering backlight check");

        // A level of 0 selects the Nokia DeviceControl API. Any other value leaves the backlight
        // alone.
        if (screenManager.nokiaBacklightLevel == 0) {
            if (AppSettings.debugLog) Log.debug("Using Nokia backlight API");

            if (AppSettings.backlightEnabled) {

                // With option 19 set, only force the backlight when the next action is close
                if (Util.hasOption(AppSettings.options, 19)) {

                    // With option 19 set, the backlight is forced only while the next action is
                    // between 1 and 999 away. routeAttempts is set during the location update.
                    if (screenManager.routeAttempts < 1000 && screenManager.routeAttempts > 0) {

                        // Turn backlight to maximum to improve visibility
                        DeviceControl.setLights(0, 100);
                    }
                } else {

                    // Turn backlight to maximum to improve visibility
                    DeviceControl.setLights(0, 100);
                }
            }
        } else {
            if (AppSettings.debugLog) Log.debug("No backlight API !");
        }
    }

    /* Processes a location fix: matches it to a road segment, records travelled segments
     * and drives the route actions, then repaints the map.
     */
    private void updateLocation(RouteFix fix, long tt) {
        boolean matchSegment = true;

        boolean update = false;

        // Option 42 holds processing until it is cleared again
        if (Util.hasOption(AppSettings.options, 42))
            catchup = Long.MAX_VALUE;
        else if (catchup == Long.MAX_VALUE) catchup = Long.MIN_VALUE;

        System.currentTimeMillis();

        // Post current speed
        screenManager.mapMode = (int) NumberFormat.round(fix.getSpeed());

        MapPoint ps = null;

        calc = false;
        if (fix.fixType == 2 && AppSettings.locationMode != 2) {
            if (AppSettings.traceLog) Log.debug("Detected manual update");
            catchup = System.currentTimeMillis();
            if (AppSettings.traceLog) Log.debug("Detected manual update, start time " + catchup);

            matchSegment = false;
            calc = true;
        }

        // Set as last raw position
        if (fix.fixType != 2)
            lastFixTime = tt;

        // Automatic fixes are held for 7.5 seconds after a manual update
        if (fix.fixType != 2) {
            // This has to be checked before the 7.5 s test, because Long.MAX_VALUE + 7500 would
            // wrap to a negative value and let the fix through.
            if (catchup == Long.MAX_VALUE)
                return;

            // Automatic fixes are dropped until 7.5 s after the last manual update. For example, a
            // manual update at t=1000 ms lets automatic fixes through again from t=8500 ms. The
            // manual fix itself never stops here.
            if (System.currentTimeMillis() < (catchup + 7500L))
                return;
        }

        // Without option 43, each automatic fix ends any zoom state. While zoom >= 0, segment
        // matching is off. When zoom > 0, node tile loading and the reset target move are skipped
        // as well.
        if (fix.fixType != 2
                && !Util.hasOption(AppSettings.options, 43))
            zoom = -1;

        if (zoom >= 0) {
            matchSegment = false;
        }

        if (AppSettings.traceLog) Log.debug("Entering main location update");

        // Checked before any lock is taken, so a skipped frame leaves both flags clear.
        if (Paint == false) {
            if (AppSettings.traceLog) Log.debug("Window not visible - skipping frame");
            return;
        }

        // A pending position from setPendingLocation waits up to about 10 s for the previous
        // update so it is not lost. An ordinary fix is simply dropped if an update is still
        // running.
        if (sp != null) {
            if (!waitForUpdateLock())
                return;
        } else {

            if (!tryLockUpdate()) {
                if (AppSettings.debugLog) Log.debug("Previous draw still active - skiping coordinate");
                return;
            }
        }

        try {

            // Manage backlight on Nokia devices
            manageBacklight();

            if (!Util.hasOption(AppSettings.options, 43))
                this.processedFixTime = tt;

            long lng = fix.getLongitude();
            long lat = fix.getLatitude();

            // Create or use pending location
            if (sp == null)
                this.ps = new MapPoint(lng, lat);
            else {
                this.ps = sp;
                sp = null;
            }
            ps = this.ps;

            // Post most recent GPS position
            screenManager.reportSource = ps;

            if (zoom > 0)
                update = true;
            if (!update)
                screenManager.resetTarget.moveTo(ps);

            if (!tryLockBusy()) {
                setUpdating(false);
                return;
            }

            // False when the position left the tiles of both ends of the current segment
            boolean lastState = true;

            // lastState is false only when the position is in neither end tile of the current
            // segment. It is passed to loadNodeTile.
            if (screenManager.currentLocation != null
                    && screenManager.currentLocation.start.tileIndex() != ps.tileIndex()
                    && screenManager.currentLocation.end.tileIndex() != ps.tileIndex())
                lastState = false;

            if (!update) {
                screenManager.nodeIndex
                        .loadNodeTile(ps, lastState);

                if (screenManager.currentLocation != null)
                    screenManager.nodeIndex
                            .followRoad(ps
                                    , screenManager.currentLocation.road.id, -1);
                else
                    screenManager.nodeIndex.followRoad(ps, -1, -1);
            }

            if (!update)
                screenManager.nodeIndex.flushPending(ps, -1, false);

            if (matchSegment) {
                // Find link to follow
                LinkNode ml = null;
                if (screenManager.currentLocation == null) {
                    ml = screenManager.nodeIndex.findClosestSegment(ps
                            , screenManager.mapTiltLimit, AppSettings.matchModes[AppSettings.matchMode]
                            , 300);
                    screenManager.routeStartId = Long.MIN_VALUE;
                } else {
                    LongNodeStack ln = screenManager.currentLocation.nearbyNodes(30L, true);
                    ml = TileManager.findNearestSegment(ps, ln
                            , screenManager.mapTiltLimit, AppSettings.matchModes[AppSettings.matchMode]);
                    if (ml == null) {
                        LongNodeStack ln2 = screenManager.currentLocation.nearbyNodes(100L, false);
                        ml = TileManager.findNearestSegment(ps, ln2
                                , screenManager.mapTiltLimit, AppSettings.matchModes[AppSettings.matchMode]);
                    }

                    // Drop a nearby match that is too far off
                    if (ml != null
                            && ml.distanceTo(ps) + ml.headingPenalty(screenManager.mapTiltLimit
                            , AppSettings.matchModes[AppSettings.matchMode]) > 80L) ml = null;
                }

                if (ml == null)
                    ml = screenManager.nodeIndex.findClosestSegment(ps
                            , screenManager.mapTiltLimit, AppSettings.matchModes[AppSettings.matchMode]
                            , 300);

                screenManager.routeStartId = Long.MIN_VALUE;
                screenManager.currentLocation = ml;

                if (ml == null) {
                    System.out.println("No current segment !!");
                    screenManager.routeStartId = Long.MIN_VALUE;
                } else {

                    // Manage road change effects
                    if (screenManager.pendingRoute == null)
                        screenManager.pendingRoute = screenManager.currentLocation.road;
                    else if (screenManager.pendingRoute.id != screenManager.currentLocation.road.id) {
                        screenManager.pendingRoute = screenManager.currentLocation.road;
                        screenManager.routeProfile = screenManager.currentLocation.directionFor(screenManager.mapTiltLimit);
                        screenManager.routeStartId = Long.MIN_VALUE;
                    }

                    // Show the road's own name, else look it up
                    if (screenManager.pendingRoute.getLabel() != null)
                        status = screenManager.pendingRoute.getLabel().getText();
                    else
                        status = segmentNamer.nameFor(screenManager.pendingRoute.id);

                    if (screenManager.currentPoint == null) {
                        screenManager.currentPoint = new MapPoint(ps);
                    } else {

                        // A negative direction keeps the previous routeProfile and point.
                        int cls = screenManager.currentLocation.directionFor(screenManager.mapTiltLimit);
                        if (cls >= 0) {
                            screenManager.currentPoint = new MapPoint(ps);
                            screenManager.routeProfile = cls;
                        }
                    }
                }
            } else {
                screenManager.currentLocation = null;
            }

            // Record travelled segments when options 24 and 40 are set
            if ((fix.fixType != 2 && screenManager.currentLocation != null)
                    && Util.hasOption(AppSettings.options, 24)
                    && Util.hasOption(AppSettings.options, 40)) {

                // Update total distance travelled
                if (lastPointKey != -1) {
                    cTick += (long) ps.realDistance(new MapPoint(lastPointKey));
                    lastPointKey = ps.getPackedKey();
                }
                lastPointKey = ps.getPackedKey();

                // End node in the direction being travelled
                MapPoint next = null;
                if (screenManager.routeProfile != 1)
                    next = screenManager.currentLocation.start;
                else
                    next = screenManager.currentLocation.end;

                // bSpeed holds the road id of the current entry, not a speed. A new entry also
                // starts when the road changes, even if the node is not visible.
                if (next.visible || (bSpeed != -1 && bSpeed != screenManager.currentLocation.road
                        .id)) {
                    if (next.getPackedKey() != lastSeg) {

                        // If there was a last segment, output a link
                        if (lastSeg != -1)
                            Downloader.queueSegment(ps.getPackedKey(), lastProsSeg, System.currentTimeMillis(), System.currentTimeMillis() - stN, cTick, segTarget);

                        // Set new entry segment
                        lastSeg = next.getPackedKey();

                        // Reset counters and set entry node
                        lastProsSeg = ps.getPackedKey();
                        stN = System.currentTimeMillis();
                        segTarget = screenManager.currentLocation.road.speed;
                        cTick = 0;
                        bSpeed = screenManager.currentLocation.road.id;
                    }
                }
            }

            // Execute any route scenarios (direction or recalculation)
            ActionQueue aq = ActionQueue.getInstance();
            int state = aq.getState();
            qname = -1;

            if (state == 4) {
                qname = -10;

                if (screenManager.currentLocation != null) {
                    if (screenManager.currentLocation.road != null) {

                        // State 4 carries on only while still on the road stored in lastNodeCode.
                        // The route start is then the node behind the direction of travel, which
                        // is the opposite of the mapping used for recording. Otherwise the queue
                        // goes back to state 0.
                        if (screenManager.lastNodeCode != Integer.MIN_VALUE && screenManager.currentLocation.road
                                .id == screenManager.lastNodeCode) {

                            if (screenManager.currentLocation != null) {
                                if (screenManager.routeProfile == 1)
                                    screenManager.routeStart = screenManager.currentLocation.start;
                                else
                                    screenManager.routeStart = screenManager.currentLocation.end;

                                screenManager.routeEndId = screenManager.currentLocation.road.id;
                                screenManager.routeMode = screenManager.routeProfile;
                            }
                        } else {
                            aq.setState(0);
                            qname = 0;
                        }
                    }
                }
            }

            // State 2 forces the node tile load before applyRoute, then rereads the state because
            // applyRoute may change it.
            if (state == 2) {
                screenManager.nodeIndex
                        .loadNodeTile(ps, true);
                screenManager.applyRoute();
                state = aq.getState();
                qname = 110;
            } else if (state == 1)
                qname = aq.getCode();

            if (screenManager.routeReady && state == 0 && screenManager.currentLocation != null
                    && !Util.hasOption(AppSettings.options, 34)) {

                RouteNode rn = null;

                if (screenManager.currentLocation != null)
                    rn = screenManager.currentLocation.routeNode;

                screenManager.lastRouteNode = rn;

                // Count consecutive fixes off the planned route
                if (screenManager.lastRouteNode == null) {
                    count++;
                } else
                    count = 0;

                // If more than three off route occurrences, force calculation
                if (count > 3) {

                    if (fix.fixType == 2 && AppSettings.locationMode != 2)
                        catchup = System.currentTimeMillis();

                    if (fix.fixType != 2 && System.currentTimeMillis() < (catchup + 7500L))
                        return;

                    if (AppSettings.locationMode != 2
                            && fix.fixType != 2
                            && System.currentTimeMillis() > (catchup + 7500L)) {
                        screenManager.recalculateRoute();
                        qname = 0;
                    }
                } else {

                    int cn = screenManager.currentLocation.offsetTo(screenManager.currentLocation.routeDirection);

                    // Total distance from the route node to the position
                    int ti = cn + screenManager.currentLocation.distanceAlong(
                            ps, screenManager.currentLocation.routeDirection);

                    // Same distance expressed as travel time
                    int time_l = (int) Util.travelTime(ti
                            , screenManager.currentLocation.road.speed);

                    if (screenManager.routeProfile != screenManager.currentLocation.routeDirection) {

                        // routeChanged gates the U-turn prompt so it plays once until the flag is
                        // set again.
                        if (screenManager.routeChanged) {
                            RouteAction.playSound("UTurn.wav");
                            RouteAction.playSound("TryUTurn.wav");
                        }
                        screenManager.routeChanged = false;
                    }

                    // Find action at start node for current segment
                    pendingCommand = null;
                    if (screenManager.currentLocation.routeNode != null)
                        pendingCommand = screenManager.currentLocation.routeNode.getAction(screenManager.routeGraph);

                    if (pendingCommand != null)
                        pendingCommand = pendingCommand.resolve();
                    else
                        pendingCommand = null;

                    RouteAction at = null;

                    // Find destination action
                    if (screenManager.activeCalculation != null)
                        at = screenManager.activeCalculation
                                .getAction(screenManager.routeGraph);

                    if (at == null) System.out.println("No action found for destination - ok ?");

                    if (pendingCommand != null && screenManager.activeCalculation != null
                            && screenManager.lastRouteNode != null) {

                        // Both values use the route node's cost as the base, so adding ti gives
                        // figures measured from the current position.
                        screenManager.lastTimestamp = ti
                                + screenManager.activeCalculation.cost
                                - screenManager.lastRouteNode.cost;

                        if (at != null)
                            screenManager.startStamp = time_l + at.time
                                    - screenManager.lastRouteNode.getAction(screenManager.routeGraph).time;
                        else
                            screenManager.startStamp = 0L;
                        // routeAttempts is the distance left to the pending action, and
                        // manageBacklight relies on it. For example, ti 40, action distance 500
                        // and node cost 300 give 240.
                        screenManager.routeAttempts = ti + pendingCommand.distance - screenManager.lastRouteNode.cost;

                        // Inside the action distance the command is executed. Inside the larger
                        // warning distance it is primed once, guarded by triggered. Type 10 is
                        // prepared before either.
                        if (screenManager.routeAttempts < Util
                                .actionDistance(Util.speedFactor(tt))
                                && !pendingCommand.expired) {

                            if (pendingCommand.actionType == 10 && !pendingCommand.triggered)
                                pendingCommand
                                        .prepare(screenManager.nodeIndex);

                            pendingCommand.execute();

                            // Announce the following action too if it is close enough
                            RouteAction following;
                            // The next action is announced straight away when it follows within
                            // the action distance, except after a type 10 action.
                            if ((following = pendingCommand.following()) != null
                                    && pendingCommand.actionType != 10
                                    && following.distance - pendingCommand.distance < Util
                                    .actionDistance(Util.speedFactor(tt))) {
                                following.announce();
                            }

                            // A type 9 action ends the route once it has been executed.
                            if (pendingCommand.actionType == 9) {
                                screenManager.cancelRoute();
                                pendingCommand = null;
                            }
                        } else if ((screenManager.routeAttempts < Util
                                .warningDistance(Util.speedFactor(tt)))
                                && !pendingCommand.triggered) {

                            if (pendingCommand.actionType == 10)
                                pendingCommand
                                        .prepare(screenManager.nodeIndex);

                            pendingCommand.prime();
                        }
                    } else {
                        System.out.println("NavApp location update : no node with action found on current segment - apply problem ?");
                        System.out
                                .println("or after failed calculation ?");

                        if (AppSettings.debugLog) Log.debug("no action found on current route while routing active - skipping destination recalc params");
                    }
                }
            }

            setUpdating(false);

            mc.repaint();

            Thread.yield();
        } catch (Exception e) {
            System.out.println("Exception in location update handling - this is SERIOUS : " + e.getMessage());
            e.printStackTrace();

            // After exception set update as complete allowing processing to continue
            unlockBusy();
            setUpdating(false);
        }

        Thread.yield();
        unlockBusy();
        if (AppSettings.traceLog) Log.debug("End of main update routine");
    }

    /* Returns whether a location update is being processed. */
    public final synchronized boolean isBusy() {
        return (busy);
    }

    /* Sets the busy flag if it is clear; returns whether it was set. */
    private synchronized boolean tryLockBusy() {
        if (!busy) {
            busy = true;
            return (true);
        }

        return (false);
    }

    /* Clears the busy flag */
    private synchronized void unlockBusy() {
        busy = false;
    }

    /**
     * Main initialization method called after parent resources are ready.
     *
     * @param midlet  MIDlet parent for resource loading
     */
    public final void initWithMidlet(MIDlet midlet) {

        dp = Display.getDisplay(midlet);

        screenManager = new ScreenManager(this);
        screenManager.midlet = midlet;

        lh = new LocationHandler(this, this);

        // Attach the handler to the mock location provider
        mock_lp.setListener(lh, -1, -1, -1);

        screenManager.display = dp;

        // Set initial location string to empty
        status = "";

        // Load the finish flag image
        try {
            flag = Util.loadImage("/Images/Chequered_flag.png");
        } catch (Exception e) {
        }

        // Load the bullet image pixels
        try {
            Image i = Util.loadImage("/Images/bullets.png");
            int h = i.getHeight();
            bulletPixels = new int[i.getWidth() * h];
            i.getRGB(this.bulletPixels, 0, i.getWidth(), 0, 0, i.getWidth(), h);
            bbHeight = i.getHeight();
            bbWidth = i.getWidth();

            // Buffer for one bullet of the strip
            bulletBuffer = new int[(bbWidth / screenWidth) * bbHeight];
        } catch (Exception e) {
            // Ignore
        }
    }

    /* Carries out the command received
     * Returns true if request accepted here, else false */
    public final boolean handleCommand(String cmd) {

        // Ignore if no map display active
        if (mc == null) return (false);

        // Store the current position as the home location
        screenManager.homeLocation = ps;

        if (AppSettings.debugLog) Log.debug("Screen Command navapp2 " + cmd);

        if (cmd.equals("upright")) {
            mc.panUp();
            mc.panRight();

        } else if (cmd.equals("upleft")) {
            mc.panUp();
            mc.panLeft();

        } else if (cmd.equals("downright")) {
            mc.panDown();
            mc.panRight();

        } else if (cmd.equals("downleft")) {
            mc.panDown();
            mc.panLeft();

        } else if (cmd.equals("up")) {
            mc.panUp();

        } else if (cmd.equals("down")) {
            mc.panDown();

        } else if (cmd.equals("left")) {
            mc.panLeft();

        } else if (cmd.equals("right")) {
            mc.panRight();

        } else if (cmd.equals("zoomin")) {
            mc.zoomIn();

        } else if (cmd.equals("zoomout")) {
            mc.zoomOut();

        } else if (cmd.equals("mode")) {
            mc.togglePreview();

        } else if (cmd.equals("rotcw")) {
            mc.rotateView(30);

        } else if (cmd.equals("rotccw")) {
            mc.rotateView(- 30);

        } else if (cmd.equals("menu")) {

            // Store the current position as the home location
            screenManager.homeLocation = ps;
            screenManager.restartScenario(0);
        } else {

            // Command was not recognised - return false
            return (false);
        }

        // Command was recognised - return true
        return (true);
    }

    static Overlay[] getOverlays(NavApp icon) {
        return icon.batch;
    }

    static GpsFix getRouteData(NavApp icon) {
        return icon.wp;
    }

    static boolean isActive(NavApp icon) {
        return icon.on;
    }

    static void setSelection(int i) {
        selection = i;
    }

    static int getSelection() {
        return selection;
    }

    static void setViewMode(int i) {
        mode = i;
    }

    static int getViewMode() {
        return mode;
    }

    static void setFocusIndex(int i) {
        marker = i;
    }

    static void setHoverIndex(int i) {
        dir = i;
    }

    static boolean isUpdatingFor(NavApp icon) {
        return icon.isUpdating();
    }

    static void setRouteData(NavApp icon, GpsFix wp) {
        icon.wp = wp;
    }

    static RasterMap getSecondaryLock(NavApp icon) {
        return icon.drawable2;
    }

    static RasterMap getPrimaryLock(NavApp icon) {
        return icon.drawable;
    }

    static void setPrimaryLock(NavApp icon, RasterMap rm) {
        icon.drawable = rm;
    }

    static void setSecondaryLock(NavApp icon, RasterMap rm) {
        icon.drawable2 = rm;
    }

    static boolean tryLockFor(NavApp icon) {
        return icon.tryLockUpdate();
    }

    static void setOverlayIndex(NavApp icon, int value) {
        icon.overlayIdx = value;
    }

    static int getOverlayIndex(NavApp icon) {
        return icon.overlayIdx;
    }

    static SegmentNamer getSegmentNamer(NavApp icon) {
        return icon.segmentNamer;
    }

    static Image getFlagImage(NavApp icon) {
        return icon.flag;
    }

    static int[] getBulletPixels(NavApp icon) {
        return icon.bulletPixels;
    }

    static int getBulletWidth(NavApp icon) {
        return icon.bbWidth;
    }

    static int getBulletHeight(NavApp icon) {
        return icon.bbHeight;
    }

    static int getBulletSpacing() {
        return screenWidth;
    }

    static int getFocusIndex() {
        return marker;
    }

    static int getHoverIndex() {
        return dir;
    }

    static void clearUpdating(NavApp icon, boolean value) {
        icon.setUpdating(false);
    }

    static long getManualStartTime(NavApp icon) {
        return icon.catchup;
    }

    static void setManualStartTime(NavApp icon, long value) {
        icon.catchup = value;
    }

    static void refreshFor(NavApp icon) {
        icon.refresh();
    }

    static boolean isRedrawRequested(NavApp icon) {
        return icon.redrawRequested;
    }

    static void setRedrawRequested(NavApp icon, boolean value) {
        icon.redrawRequested = value;
    }

    /* Updates the GPS Status, indicating connection state and fix quality. */
    static void setGpsStatus(NavApp icon, int gps) {
        if (AppSettings.traceLog) Log.debug("Main GPS Status update to " + gps);

        // Only the values 1 to 3 change the status. Any other value leaves it unchanged.
        if (gps == 1)
            icon.screenManager.gpsStatus = 1;

        if (gps == 2)
            icon.screenManager.gpsStatus = 2;

        if (gps == 3)
            icon.screenManager.gpsStatus = 3;

        // Force repaint to update
        if (icon.Paint)
            icon.mc.repaint();
    }

    static void updateLocationFor(NavApp icon, RouteFix fix, long time) {
        icon.updateLocation(fix, time);
    }

    static void unlockBusyFor(NavApp icon) {
        icon.unlockBusy();
    }
}
