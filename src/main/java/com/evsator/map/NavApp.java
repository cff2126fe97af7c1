/*
 * Drives the map screen from location fixes. Each fix goes first through onLocationUpdate, which
 * stores it and estimates the bearing. It then goes through processLocation, which matches the
 * position to a road segment from the segment cache, updates the way and road name, records
 * travelled segments, advances the route worker, plays voice prompts and repaints. Two flags
 * guarded by this object's monitor keep updates apart: busy, taken by tryAcquire or waitForBusy,
 * and drawing, taken by tryStartDraw. start2 must run first because it creates display,
 * appController and the listener, and run creates the canvas that repaints need.
 */
package com.evsator.map;

import com.nokia.mid.ui.DeviceControl;
import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;
import com.evsator.ui.Screen;
import com.evsator.collections.Connection2;
import com.evsator.collections.Handle;
import com.evsator.collections.Log;
import com.evsator.collections.NodeList;
import com.evsator.collections.TraceLogger;
import com.evsator.collections.TrafficUtils;
import com.evsator.gps.GeoPoint;
import com.evsator.gps.LocationProvider;
import com.evsator.gps.MockProvider;
import com.evsator.cache.GeoPoint2;
import com.evsator.cache.RoadSegment;
import com.evsator.cache.SegmentCache;
import com.evsator.guidance.PolylineNode;
import com.evsator.guidance.VoicePrompt;
import com.evsator.sensors.HeartRateMonitor;
import com.evsator.tiles.ZoomLayer;
import com.evsator.training.TrainingSchedule;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import lib.fixedpoint.math.NumberFormat;
import wt.WeTravelMain;

public final class NavApp implements Screen, Runnable {

    static int rowHeight      = -1;
    static int statusRows     = 3;
    static int baselineOffset = 5;

    // the instance is not kept, only constructed
    {
        new Connection2 ();
    }

    public  boolean          ready                     = false;
    /**
     * Gates processLocation and setGpsStatus; run sets it, dispose and deactivate clear it.
     */
    private boolean          visible                   = false;
    private boolean          active                    = true;
    private WeTravelMain     travelMain;
    public  LocationProvider locationProvider;
    private NavLocationListener locationListener;
    public  MockProvider     mockProvider              = new MockProvider ();
    private GeoPoint         mapData                   = null;
    /**
     * Position of the fix being processed; it is also published as appController.nearestPoint and
     * compared with the current segment's end node keys.
     */
    GeoPoint2                currentPosition           = null;
    /**
     * One-shot position set by setPendingPosition; processLocation uses it instead of the fix
     * coordinates, waits for busy rather than dropping the fix, and then clears it.
     */
    public GeoPoint2         pendingPosition           = null;
    private MapCanvas        canvas                    = null;
    private Display          display                   = null;
    public  String           roadName                  = null;
    private boolean          drawing                   = false;
    /**
     * Progress code set on each processed fix: -1 idle, -10 while the worker is in state 4, 0
     * after a worker reset or a route recalculation, 110 after a calculated route is applied, or
     * the worker's progress while it is in state 1.
     */
    int                      guidanceState             = -1;
    int                      previousIndex             = -1;
    int                      lastEdge                  = -1;
    int                      lastLane                  = -1;
    public long              speed                     = 0;
    /**
     * Fixed-point speed of the last non-manual fix; manual fixes leave it unchanged.
     */
    public long              currentSpeed              = NumberFormat.toFixed(0L);
    /**
     * Held from tryAcquire in processLocation until the update finishes; DrawTask clears it as
     * well, so early returns inside the update do not leave it set.
     */
    private boolean          busy                      = false;

    /**
     * Last accepted point for the bearing estimate in onLocationUpdate; null makes the next fix
     * start the estimate again.
     */
    private GeoPoint2        lastLocation              = null;
    /**
     * Stored for every non-null update, manual ones included, and replayed by startDrawThread
     * together with lastFixSpeed.
     */
    private static GeoPoint       lastFix              = null;
    private static long           lastFixSpeed         = 0;
    /**
     * Long.MIN_VALUE means no window, Long.MAX_VALUE means held by flag 42, and any other value is
     * the time of the last manual fix; MIN_VALUE + 7500 is still negative, so the time check never
     * blocks in the first state.
     */
    private long                  manualUpdateStart    = Long.MIN_VALUE;

    private int[]            bulletPixels;
    private int              bulletHeight, bulletWidth;
    int[]                    iconImage;
    private static int       tileSize                  = 4;
    private static int       storedIndex               = 0;
    private static int       savedIndex                = -1;
    private static int       pendingIndex              = -1;
    private static int       pendingIndex2             = -1;
    private Image            flagImage                 = null;

    private Handle[]         iconSlots                 = new Handle[4];
    private int              iconIndex                 = 0;
    /**
     * Set by DrawTask after an OutOfMemoryError and cleared by NavLocationListener once it has
     * emptied the segment cache.
     */
    private boolean          mapFlushed                = false;
    /**
     * Both layers are toggled by setMapLock and dropped by resetState.
     */
    private ZoomLayer        mapLock    = null;
    private ZoomLayer        routeLock  = null;
    public  short            lastAction                = -1;
    /**
     * -1 after resetState; values above 16 and above 11 select fixed refresh sizes in
     * processLocation, and setMapLock saves and restores it around a route lock.
     */
    public  short            currentZoom               = -1;
    public  short            maxZoom                   = 21;
    private short            savedZoom                 = -1;
    private NameResolver        nameResolver      = new NameResolver(this);
    /**
     * True only while the last processed fix was a manual position update.
     */
    boolean                     manualMode        = false;
    public short                defaultZoom       = 14;
    private HeartRateMonitor    hrm;
    // the travelled segment being recorded (flags 24 and 40): entry node, entry point, entry
    // time, last point, distance so far, road speed, road id
    private long entryNodeKey = -1;
    private long entryPointKey = -1;
    private long entryTime = 0;
    private long lastPointKey = -1;
    private long segmentDistance = 0;
    private short roadSpeed = -1;
    private int roadId = -1;

	private NavApp () {
		
	}
	
	/**
	 * Only stores travelMain; start2 must be called before any method that uses display,
	 * appController, the listener or the providers.
	 */
	public NavApp(WeTravelMain travelMain) {
		System.out.println("in navapp constructor");
		this.travelMain = travelMain;
	}
	
    public final synchronized boolean isDrawing () {
        return drawing;
    }

    /**
     * Test-and-set under this monitor: among concurrent callers only one gets true, and the flag
     * stays taken until endDraw runs.
     */
    private synchronized boolean tryStartDraw () {
        if (! drawing) {
            drawing = true;
            return true;
        }
        return false;
    }

    private synchronized void endDraw () {
        drawing = false;
    }

    /**
     * Creates the display, the controller and the first listener, and wires the mock provider to
     * that listener with -1 for all three parameters, the same values installProvider passes to
     * real providers.
     */
    public final void start2 (MIDlet midlet) {
        display = Display.getDisplay (midlet);
        appController = new AppController (this);
        appController.midlet = midlet;
        locationListener = new NavLocationListener (this, this);

		int mockSpeed = -1, mockPitch = -1, mockBearing = -1;
        mockProvider.setLocationListener (locationListener, mockSpeed, mockPitch, mockBearing);
        appController.display = display;
        roadName = "";
        // If an image fails to load, its field stays null (flagImage, bulletPixels, iconImage)
        // and no error is reported.
        try {
            flagImage  = TrafficUtils.loadImage("/Images/Chequered_flag.png");
        }
        catch (Exception e) {

        }
        try {
            Image bullets = TrafficUtils.loadImage ("/Images/bullets.png");
            // Pixels are copied row by row with the sprite width as scan length, so pixel (x, y)
            // lands at index y * width + x.
            bulletPixels = new int [bullets.getHeight() * bullets.getWidth()];
            bullets.getRGB (bulletPixels, 0, bullets.getWidth(), 0, 0, bullets.getWidth(), bullets.getHeight());
            bulletHeight = bullets.getHeight();
            bulletWidth  = bullets.getWidth();
            // One column per tileSize pixels of sprite width: a 64 by 16 sprite with tileSize 4
            // gives 16 * 16 = 256 ints.
            iconImage = new int [(bulletWidth / tileSize) * bulletHeight];
        }
        catch (Exception e) {

        }
    }

    /**
     * The canvas is created on the first call only; later calls show the same canvas again and
     * mark the screen visible, which lets processLocation and setGpsStatus act on updates.
     */
    public final void run () {
        if (canvas == null) canvas = new MapCanvas (this, this);
        visible = true;
        display.setCurrent (canvas);
    }

    /**
     * Only hides the screen: processLocation then skips frames and setGpsStatus skips repaints,
     * while the provider and listener stay installed.
     */
    public final void dispose () {
        visible = false;
    }

    public final void deactivate () {
        visible = false;
    }

    /**
     * Returns zoom and lock state to their initial values and resets atlasState and
     * defaultPoiIndex to -1.
     */
    public final void resetState () {
    	mapLock = null;
    	routeLock = null;
    	maxZoom = 21;
    	currentZoom = -1;
    	lastAction = -1;
    	AppConfig.atlasState = -1;
    	AppConfig.defaultPoiIndex = -1;
    }

    public final void repaintIfShown () {
        if (canvas != null) {
            canvas.repaint ();
        }
    }

    /**
     * Stops any running heart-rate monitor and starts a new one when an address is configured; a
     * failure there is logged and the provider is still installed. The final repaint dereferences
     * canvas, so run must have been called before.
     */
    public final synchronized void setLocationProvider (LocationProvider provider) {
        try {
            if (AppConfig.debugLogging) Log.debug("Refresh HRM");
            if (hrm != null) {
                hrm.stop();
                if (AppConfig.debugLogging) Log.debug("Stop current HRM");
            }
            if (AppConfig.hrmAddress != null) {
                hrm = new HeartRateMonitor(AppConfig.hrmAddress, 0);
                if (AppConfig.debugLogging) Log.debug("HRM Created");
                hrm.start();
                if (AppConfig.debugLogging) Log.debug("HRM Started");
            }
        } catch (Exception e) {
            if (AppConfig.debugLogging) Log.debug("Exception HRM refresh : " + e.getMessage());
        }

        installProvider (provider);
        canvas.repaint ();
    }

    private synchronized void installProvider (LocationProvider provider) {
        if (AppConfig.tracesEnabled) Log.debug("New location provider created, installing handler");
        // A null provider falls back to the mock provider and forces gpsStatus to 1.
        if (provider != null) {
            locationProvider = provider;
        }
        else {
            locationProvider = mockProvider;
            if (AppConfig.tracesEnabled) Log.debug("Mock provider fixed, given provider was null");
            appController.gpsStatus = 1;
        }
        // Each install creates a new listener, registers it with the chosen provider and then
        // notifies travelMain.
        locationListener = new NavLocationListener (this, this);
        locationProvider.setLocationListener (locationListener, -1, -1, -1);
		travelMain.onProviderInstalled();
    }

    /**
     * Drops the current segment, the guidance way and the bearing point so the next processed fix
     * matches from scratch; routeSide 0 and an empty road name are the start values.
     */
    public final synchronized void resetNavigation () {
        lastLocation = null;
        appController.routeContext = null;
        appController.guidance     = null;
        appController.routeSide    = 0;
        roadName = "";
		travelMain.onNavigationReset(appController, this);
    }

    /**
     * These static accessors take the owning NavApp explicitly so that package classes such as
     * DrawTask and NavLocationListener can reach private state.
     */
    static Handle[]       getIcons            (NavApp owner)      { return owner.iconSlots; }
    static GeoPoint       getMapData          (NavApp owner)      { return owner.mapData; }
    static boolean        isActive            (NavApp owner)      { return owner.active; }
    static void           setSavedIndex       (int si)            { savedIndex = si; }
    static int            getSavedIndex               ()          { return savedIndex; }
    static void           setStoredIndex      (int index)         { storedIndex = index; }
    static int            getStoredIndex      ()                  { return storedIndex; }
    static void           setPendingIndex     (int index)         { pendingIndex = index; }
    static void           setPendingIndex2    (int index)         { pendingIndex2 = index; }
    static boolean        checkBusy           (NavApp owner)      { return owner.isBusy (); }
    static void           setMapData          (NavApp owner, GeoPoint map)   { owner.mapData = map; }
    static ZoomLayer      getRouteLock        (NavApp owner)      { return owner.routeLock; }
    static ZoomLayer      getMapLock          (NavApp owner)      { return owner.mapLock; }
    static void           setMapLockRef       (NavApp owner, ZoomLayer layer) { owner.mapLock = layer; }
    static void           setRouteLock        (NavApp owner, ZoomLayer layer) { owner.routeLock = layer; }
    static boolean        tryAcquireStatic    (NavApp owner)      { return owner.tryAcquire (); }
    static void           setIconIndex        (NavApp owner, int lvl) { owner.iconIndex = lvl; }
    static int            getIconIndex        (NavApp owner)      { return owner.iconIndex; }
    static NameResolver   getNameResolver     (NavApp owner)      { return owner.nameResolver; }
    static Image          getFlagImage        (NavApp owner)      { return owner.flagImage; }
    static int[]          getBullets          (NavApp owner)      { return owner.bulletPixels; }
    static int            getBulletWidth      (NavApp owner)      { return owner.bulletWidth; }
    static int            getBulletHeight     (NavApp owner)      { return owner.bulletHeight; }
    static int            getTileSize         ()                  { return tileSize; }
    static int            getPendingIndex     ()                  { return pendingIndex; }
    static int            getPendingIndex2    ()                  { return pendingIndex2; }
    static void           clearBusy           (NavApp owner, boolean flag) { owner.setBusy (false); }
    static void           setManualUpdateStart (NavApp owner, long tmr) { owner.manualUpdateStart = tmr; }
    static boolean        isMapFlushed        (NavApp owner)      { return owner.mapFlushed; }
    static void           setMapFlushed       (NavApp owner, boolean flag) { owner.mapFlushed = flag; }

    /**
     * Ignored while hidden; statuses 1, 2 and 3 are copied to appController.gpsStatus, and any
     * other value only triggers the repaint.
     */
    static void setGpsStatus (NavApp owner, int status) {
        if (owner.visible) {
            if (AppConfig.tracesEnabled) Log.debug("Main GPS Status update to " + status);
            if (status == 1) owner.appController.gpsStatus = 1;
            if (status == 2) owner.appController.gpsStatus = 2;
            if (status == 3) owner.appController.gpsStatus = 3;
            owner.canvas.repaint ();
        }
    }

    static void forwardLocation (NavApp owner, GeoPoint location, long speed) {
        owner.processLocation (location, speed);
    }

    static void releaseDraw (NavApp owner) {
        owner.endDraw ();
    }

    public final void repaintCanvas () {
        canvas.repaint();
    }

    /**
     * Locking saves currentZoom only when a route lock exists, and unlocking resumes both tile
     * layers and restores that zoom. For example, lock at zoom 15, zoom to 17, unlock: currentZoom
     * is 15 again.
     */
    public final void setMapLock (boolean locked) {
        if (locked) {
            if (AppConfig.debugLogging) Log.debug("Locking maps");
            if (mapLock != null) mapLock.lock();
            if (routeLock != null) {
                savedZoom = currentZoom;
                routeLock.lock();
            }
        }
        
        else {
            if (AppConfig.debugLogging) Log.debug("Releasing map locks");
            if (mapLock != null) mapLock.tileLayer.resume();
            if (routeLock != null) {
                routeLock.tileLayer.resume();
                currentZoom = savedZoom;
            }
        }
    }

    private synchronized void setBusy (boolean flag) {
        busy = flag;
    }

    private synchronized boolean isBusy ()  {
        return busy;
    }

    /**
     * Clearing lastLocation makes onLocationUpdate seed the bearing from the next fix rather than
     * from a point recorded before the new position; canvas must already exist.
     */
    public final void setPendingPosition (GeoPoint2 point) {
        lastLocation = null;
        pendingPosition = point;
        canvas.updateLocation (point);
    }

    public final GeoPoint2 getLastPosition () {
        return lastLocation;
    }

    private synchronized boolean tryAcquire () {
        if (! busy) {
            busy = true;
            return true;
        }
        return false;
    }

    /**
     * Polls tryAcquire every 100 ms. retries counts only sleeps that complete, and it gives up
     * after the 101st, so it returns false after about 10.1 seconds. An interrupted sleep is
     * swallowed and not counted.
     */
    private boolean waitForBusy () {
        int retries = 0;
        while (! tryAcquire ()) {
            try {
                Thread.sleep (100L);
                retries ++;
                if (retries > 100) return false;
            }
            catch (Exception e) {

            }

        }
        return true;
    }

    /**
     * Replays lastFix. The time value -1L<<31 equals the sentinel DrawTask checks, so
     * onLocationUpdate is skipped. The thread is started while this thread holds the task's
     * monitor. The task's notify can only run after wait() releases that monitor, so it cannot be
     * missed.
     */
    public final void startDrawThread () {
        DrawTask task = new DrawTask (this, this, lastFix, lastFixSpeed, -1L<<31, -1);
        synchronized (task) {
            new Thread (task).start();
            try {
                task.wait();
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * Runs under this NavApp's monitor, so it never overlaps tryAcquire, tryStartDraw or the other
     * synchronized helpers.
     */
    public final synchronized void onLocationUpdate (GeoPoint location, long speed, long time, int heading) {
        if (location == null) return;
        GeoPoint2 point = new GeoPoint2 (location.getLongitude(), location.getLatitude());
        // lastTraceSubmit only moves forward: it is updated when speed is at least its current
        // value.
        if (speed == NumberFormat.max (AppConfig.lastTraceSubmit, speed))
            AppConfig.lastTraceSubmit = speed;
        // The heading and the fix are stored before the manual-source check, so startDrawThread
        // also replays manual fixes.
        appController.viewHeading = heading;
        lastFix = location;
        lastFixSpeed = speed;
        // Manual fixes (source 2 while gpsType is not 2) stop here; they are not written to the
        // trace log and do not move the bearing point.
        if (location.source == 2 && AppConfig.gpsType != 2) return;

        TraceLogger.addCoordinate (point, (int) NumberFormat.toLong(location.getAltitude()), time, heading, speed);
        TrainingSchedule.tick();
        // The first point after a reset only seeds lastLocation, because a bearing needs two
        // points.
        if (lastLocation == null) {
            lastLocation = point;
            return;
        }
        // Points more than 20 apart set viewPitch to the bearing between them. Closer points leave
        // viewPitch unchanged and are accepted only if their bearing lies within 10 degrees of it
        // on either side: a difference of 5 or 355 passes, while 40 returns and keeps the old
        // lastLocation.
        if (lastLocation.distanceTo (point) > 20) {
            appController.viewPitch = lastLocation.bearingTo (point);
        }
        else {
            short newPitch = lastLocation.bearingTo (point);
            int diff = TrafficUtils.normalizeDegrees (appController.viewPitch - newPitch);
            // close points with a diverging bearing are ignored
            if (diff >= 10 && diff <= 350) return;
        }
        lastLocation = point;
    }

    /**
     * Reloads the bullet sprite only. iconImage keeps the size computed in start2.
     */
    public final void show (Display display, AppController controller) {
        roadName = "";
        try {
            Image bullets = TrafficUtils.loadImage ("/Images/bullets.png");
            bulletPixels = new int [bullets.getHeight() * bullets.getWidth()];
            bullets.getRGB (bulletPixels, 0, bullets.getWidth(), 0, 0, bullets.getWidth(), bullets.getHeight());
            bulletHeight = bullets.getHeight();
            bulletWidth  = bullets.getWidth();
        }
        catch (Exception e) {
        }
    }

    /**
     * Turns the lights fully on for each processed fix when backlight mode is 0 and backlightOn is
     * set. With flag 19 set, this happens only while stepIndex is between 1 and 999.
     */
    private void updateLights () {
        if (appController.backlightMode == 0 && AppConfig.backlightOn) {
            if (TrafficUtils.isFlagSet (AppConfig.binaryConfig, 19)) {
                if (appController.stepIndex <= 0 || appController.stepIndex >= 1000) return;
            }
            DeviceControl.setLights (0, 100);
        }
    }

    /**
     * The flag 42 hold, the manual window and visibility are checked before busy is taken, so
     * dropped fixes never hold it. Once busy is held, the try block refreshes the cache, matches a
     * segment, records travel, advances the worker and plays prompts, then clears busy and the
     * drawing flag.
     */
    private void processLocation (GeoPoint location, long speed) {
        int anchorIndex, currentIndex = 0;
        boolean recalcFlag = true;
        com.evsator.guidance.RouteTask routeWorker;
        RoadSegment calcSegment = null;

        appController.displayMode = (int) NumberFormat.toLong(location.getAltitude());
        manualMode = false;

        // Flag 42 holds processing until it is cleared again
        if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 42))
            manualUpdateStart = Long.MAX_VALUE;
        else if (manualUpdateStart == Long.MAX_VALUE) manualUpdateStart = Long.MIN_VALUE;
        
        // a manual position update suppresses other updates for the next 7.5 seconds
        if (location.source == 2 && AppConfig.gpsType != 2) {
            if (AppConfig.tracesEnabled) Log.debug("Detected manual update");
            recalcFlag = false;
            manualUpdateStart = System.currentTimeMillis();
            if (AppConfig.tracesEnabled) Log.debug("Detected manual update, start time " + manualUpdateStart);
            manualMode = true;
        }
        else currentSpeed = speed;
        
        // checked first: Long.MAX_VALUE + 7500 wraps negative and would let the fix through
        if (location.source != 2 && manualUpdateStart == Long.MAX_VALUE) return;
        // For example, a manual fix at t=1000 opens the window; a GPS fix at 8000 (below 8500) is
        // dropped and one at 8600 is processed.
        if (location.source != 2 && System.currentTimeMillis() < manualUpdateStart + 7500L) {
            return;
        }
        // A non-manual fix clears lastAction, so only manual fixes can carry a pending action, and
        // that action turns off segment matching.
        if (location.source != 2) lastAction = -1;
        if (lastAction >= 0) recalcFlag = false;
        if (AppConfig.tracesEnabled) Log.debug("Entering main location update");
        if (! visible) {
            if (AppConfig.tracesEnabled) Log.debug("Window not visible - skipping frame");
            return;
        }
        // A pending position must be applied, so the update waits for busy for up to about 10
        // seconds; ordinary fixes are dropped while a previous update still holds it.
        if (pendingPosition != null) {
            if (! waitForBusy()) return;
        }
        else {
            if (! tryAcquire()) {
                if (AppConfig.debugLogging) Log.debug("Previous draw still active - skiping coordinate");
                return;
            }
        }
        try {
            updateLights();
            this.speed = speed;
            long latitude = location.getLatitude();
            long longitude = location.getLongitude();

            if (pendingPosition == null) currentPosition = new GeoPoint2 (longitude, latitude);
            else {
                currentPosition = pendingPosition;
                pendingPosition = null;
            }
            appController.nearestPoint = currentPosition;
            // The refresh size comes from speed unless the map is zoomed in: above 16 it is 16,
            // and from 12 to 16 it is 6.
            int pixelSize = TrafficUtils.getTileStep (TrafficUtils.getDistanceIndex (this.speed));
            if (currentZoom > 16)     pixelSize = 16;
            else if (currentZoom > 11)   pixelSize = 6;
            // While recalculating, no POIs are requested for the position and the segment cache is
            // not updated or reloaded.
            boolean recalculating = lastAction > 0;
            if (! recalculating) appController.poiLoader.requestPois (currentPosition);

            // If another thread holds the drawing flag, this return leaves that flag alone because
            // the trailing endDraw is skipped, and DrawTask clears busy afterwards.
            if (! tryStartDraw ()) return;

            // Stays true when there is no current segment or when the position key equals one of
            // its end node keys, and is passed to loadAround.
            boolean forceRecalc = true;

            // check whether the new coordinate lies on an end node of the current segment
            if (appController.routeContext != null) {
                    if (appController.routeContext.start.getKey() != currentPosition.getKey() &&
                        appController.routeContext.end.getKey() != currentPosition.getKey()) {
                        forceRecalc = false;
                    }
            }

            if (! recalculating) {
                appController.segmentCache.loadAround (currentPosition, forceRecalc);
                if (appController.routeContext != null) appController.segmentCache.loadNearest (currentPosition, appController.routeContext.way.wayId, -1);
                else appController.segmentCache.loadNearest (currentPosition, -1, -1);
            }

            if (! recalculating) appController.segmentCache.refresh (currentPosition, pixelSize, false);
            // With a current segment, candidates come first from its nodes within 30 and then
            // within 100. A candidate whose distance plus heading cost exceeds 80 is rejected, for
            // example 50 + 40 = 90. Without a segment, or after a rejection, the cache-wide search
            // within 300 is used.
            if (recalcFlag) {
                if (appController.routeContext == null) {
                    calcSegment = appController.segmentCache.findClosestSegment(currentPosition, appController.viewPitch, AppConfig.enabledFlags[AppConfig.navigationType], 300);
                    appController.routeStartNode = Long.MIN_VALUE;
                }
                else {
                    NodeList nearbyNodes = appController.routeContext.nodesAround(30L, true);
                    calcSegment = SegmentCache.findNearest (currentPosition, nearbyNodes, appController.viewPitch,
                                                            AppConfig.enabledFlags[AppConfig.navigationType]);
                    if (calcSegment == null) {
                        nearbyNodes = appController.routeContext.nodesAround(100L, false);
                        calcSegment = SegmentCache.findNearest (currentPosition, nearbyNodes, appController.viewPitch,
                                                                AppConfig.enabledFlags[AppConfig.navigationType]);
                    }
                    if (calcSegment != null) {
                        if (calcSegment.distanceTo (currentPosition) + calcSegment.headingCost (appController.viewPitch, AppConfig.enabledFlags[AppConfig.navigationType]) > 80L) {
                            calcSegment = null;
                        }
                    }
                }
                if (calcSegment == null) {
                    calcSegment = appController.segmentCache.findClosestSegment(currentPosition, appController.viewPitch, AppConfig.enabledFlags[AppConfig.navigationType], 300);
                }

                // routeContext is replaced on every matched fix and becomes null when nothing is
                // found.
                appController.routeStartNode =  Long.MIN_VALUE;
                appController.routeContext = calcSegment;
                if (calcSegment == null) {
                    System.out.println ("No current segment !!");
                    appController.routeStartNode =  Long.MIN_VALUE;
                }
                else {
                    if (appController.guidance == null) {
                        appController.guidance = appController.routeContext.way;
                    }
                    else {
                        // The side and start node are reset only when the matched way differs from
                        // the guidance way; staying on the same way keeps routeSide.
                        if (appController.guidance.wayId != appController.routeContext.way.wayId) {
                            appController.guidance = appController.routeContext.way;
                            appController.routeSide = appController.routeContext.sideFor (appController.viewPitch);
                            appController.routeStartNode =  Long.MIN_VALUE;
                        }
                    }

                    // The road name is the way's label text, or the name resolver's result for the
                    // way id when the way has no label.
                    if (appController.guidance.getLabel() != null) roadName = appController.guidance.getLabel().getText();
                    else roadName = nameResolver.resolve(appController.guidance.wayId);

                    // routePoint is seeded once, then moves together with routeSide whenever
                    // sideFor returns 0 or more.
                    if (appController.routePoint == null) appController.routePoint = new GeoPoint2 (currentPosition);
                    else {
                        if ((currentIndex = appController.routeContext.sideFor (appController.viewPitch)) >= 0) {
                            appController.routePoint = new GeoPoint2 (currentPosition);
                            appController.routeSide = currentIndex;
                        }
                    }
                }
            }
            else {
                // no segment matching for manual positions or pending actions
                appController.routeContext = null;
            }

            // Record travelled segments when flags 24 and 40 are set
            if ((location.source != 2 && appController.routeContext != null)
                    && TrafficUtils.isFlagSet(AppConfig.binaryConfig, 24)
                    && TrafficUtils.isFlagSet(AppConfig.binaryConfig, 40)) {

                // Update total distance travelled
                if (lastPointKey != -1) {
                    segmentDistance += (long) currentPosition.realDistance(new GeoPoint2(lastPointKey));
                    lastPointKey = currentPosition.getPackedKey();
                }
                lastPointKey = currentPosition.getPackedKey();

                // End node in the direction being travelled
                GeoPoint2 next = null;
                // Side 1 selects the segment's end node and any other side selects its start node.
                if (appController.routeSide != 1)
                    next = appController.routeContext.start;
                else
                    next = appController.routeContext.end;

                // A new entry also starts when the road changes, even if the node is not
                // visible.
                if (next.visible || (roadId != -1 && roadId != appController.routeContext.way
                        .wayId)) {
                    // Only a change of entry node closes the previous record. The queued link
                    // carries the current point, the entry point, the current time, the time
                    // elapsed since entry, the accumulated distance and the entry road speed.
                    if (next.getPackedKey() != entryNodeKey) {

                        // If there was a last segment, output a link
                        if (entryNodeKey != -1)
                            TraceLogger.queueSegment(currentPosition.getPackedKey(), entryPointKey, System.currentTimeMillis(), System.currentTimeMillis() - entryTime, segmentDistance, roadSpeed);

                        // Set new entry segment
                        entryNodeKey = next.getPackedKey();

                        // Reset counters and set entry node
                        entryPointKey = currentPosition.getPackedKey();
                        entryTime = System.currentTimeMillis();
                        roadSpeed = appController.routeContext.way.speed;
                        segmentDistance = 0;
                        roadId = appController.routeContext.way.wayId;
                    }
                }
            }

            routeWorker = com.evsator.guidance.RouteTask.getInstance();

            int routeTaskState = routeWorker.getState();
            guidanceState = -1;
            // Worker state 4: if the matched road id equals recalcWayId, the recalculation start is
            // the segment start for side 1 and the end otherwise. Any other road resets the worker
            // to 0.
            if (routeTaskState == 4) {
                guidanceState = -10;
                if (appController.routeContext != null && appController.routeContext.way != null) {
                    if (appController.recalcWayId != Integer.MIN_VALUE && appController.routeContext.way.wayId == appController.recalcWayId) {
                        if (appController.routeContext != null) {
                            if (appController.routeSide == 1) {
                                appController.recalcStart = appController.routeContext.start;
                            }
                            else appController.recalcStart = appController.routeContext.end;
                            appController.recalcTarget = appController.routeContext.way.wayId;
                            appController.routeProfile = appController.routeSide;
                        }
                    }
                    else {
                        routeWorker.setState (0);
                        guidanceState = 0;
                    }
                }
            }
            // In state 2 the update reloads around the position with force, applies the calculated
            // route, and reads the state again for the check below.
            if (routeTaskState == 2) {
                appController.segmentCache.loadAround (currentPosition, true);
                appController.applyCalculatedRoute();
                routeTaskState = routeWorker.getState();
                guidanceState = 110;
            }
            else if (routeTaskState == 1) guidanceState = routeWorker.getProgress();
            // Guidance advances only when the route is marked dirty, the worker is idle (state 0)
            // and a segment is matched.
            if (appController.routeDirty && routeTaskState == 0 && appController.routeContext != null) {
                PolylineNode segment = null;
                if (appController.routeContext != null) {
                    segment = appController.routeContext.usedBy;
                }
                appController.lastSegment = segment;
                if (appController.lastSegment == null) {
                    // no route node on the current segment
                    if (location.source == 2 && AppConfig.gpsType != 2) manualUpdateStart = System.currentTimeMillis();
                    if (location.source != 2 && System.currentTimeMillis() < manualUpdateStart + 7500L) {
                        // A pan or zoom since the check above restarted the window. The drawing
                        // flag is released here; DrawTask's finally block clears busy.
                        endDraw();
                        return;
                    }
                    // Recalculation runs only for non-manual fixes that arrive after the window
                    // has passed and when gpsType is not 2.
                    if (AppConfig.gpsType != 2 && location.source != 2 && System.currentTimeMillis() > manualUpdateStart + 7500L) {
                        appController.recalculateRoute();
                        guidanceState = 0;
                    }
                }
                else {
                    // anchorIndex is the position along the route: the segment's offset in its
                    // direction plus the distance along the segment to the position. currentIndex
                    // converts it with the way speed into the unit that is combined with
                    // secondsFromStart below.
                    anchorIndex = appController.routeContext.offsetAt (appController.routeContext.direction);
                    anchorIndex += appController.routeContext.distanceAlong (currentPosition, appController.routeContext.direction);
                    currentIndex = (int) TrafficUtils.convertUnits ((long) anchorIndex, (int) appController.routeContext.way.speed);

                    // driving against the direction of the route
                    if (appController.routeSide != appController.routeContext.direction) {
                        // routeReady is cleared here, so later fixes in the wrong direction stay
                        // silent until it is set true again.
                        if (appController.routeReady) {
                            com.evsator.guidance.VoicePrompt.playPromptFile ("UTurn.wav");
                            com.evsator.guidance.VoicePrompt.playPromptFile ("TryUTurn.wav");
                        }
                        appController.routeReady = false;
                    }

                    VoicePrompt nextInstr = null;
                    VoicePrompt finalInstr = null;
                    if (appController.routeContext.usedBy != null) nextInstr = appController.routeContext.usedBy.findPrompt(appController.routeMap);

                    if (nextInstr != null) nextInstr = nextInstr.findActivePrompt();
                    if (appController.calculatedRoute !=  null) finalInstr = appController.calculatedRoute.findPrompt (appController.routeMap);
                    if (finalInstr == null) {
								System.out.println ("No action found for destination - ok ?");
                    }

                    if (nextInstr == null || appController.calculatedRoute == null || appController.lastSegment == null) {
						System.out.println ("NavApp location update : no node with action found on current segment - apply problem ?");
                        System.out.println ("or after failed calculation ?");
                        if (AppConfig.debugLogging) Log.debug("no action found on current route while routing active - skipping destination recalc params");
                    }
                    else {
                        // compute distance to destination based on current position, driven distance and action position to segment end
                        appController.destinationDistance = anchorIndex + appController.calculatedRoute.cost - appController.lastSegment.cost;
                        if (finalInstr != null) {
                            // Adds the time at the position to the destination prompt's time and
                            // subtracts the time of the prompt found from the current segment;
                            // without a destination prompt the result is 0.
                            appController.secondsToDestination = currentIndex + finalInstr.secondsFromStart - appController.lastSegment.findPrompt (appController.routeMap).secondsFromStart;
                        }
                        else appController.secondsToDestination = 0;
                        // Distance to the next prompt: with an anchor of 120, a prompt at 3400 and
                        // a segment cost of 3000, it is 120 + 3400 - 3000 = 520.
                        appController.stepIndex = anchorIndex + nextInstr.distanceFromStart - appController.lastSegment.cost;

                        // Within the speed-dependent minimum distance, a prompt that is not queued
                        // plays. Type 10 first picks an exit file if it has not played, a
                        // following prompt closer than that minimum is chained with playWithThen
                        // unless the current prompt is type 10, and type 9 clears the route state.
                        if (appController.stepIndex < TrafficUtils.getMinPixels (TrafficUtils.getDistanceIndex (speed)) && nextInstr.queued != true) {
                            if (nextInstr.type == 10 && nextInstr.played != true) {
                                nextInstr.chooseExitFile (appController.segmentCache);
                            }
                            nextInstr.playFile ();
                            VoicePrompt nextAction = nextInstr.findNextActivePrompt();

                            if (nextAction != null && nextInstr.type != 10 &&
                                nextAction.distanceFromStart - nextInstr.distanceFromStart < TrafficUtils.getMinPixels (TrafficUtils.getDistanceIndex (speed))) {
                                nextAction.playWithThen();
                            }
                            if (nextInstr.type == 9) appController.clearRouteState();
                        }
                        else if (appController.stepIndex < TrafficUtils.getMaxPixels (TrafficUtils.getDistanceIndex (speed)) && nextInstr.played != true) {
                            // Between the minimum and the maximum speed-dependent distances, a
                            // prompt that has not played uses playFallback instead of playFile.
                            if (nextInstr.type == 10) {
                                nextInstr.chooseExitFile (appController.segmentCache);
                            }
                            nextInstr.playFallback();
                            nextInstr.getClass();
                        }
                    }
                }
            }
            // On the normal path busy is released before the repaint, and the drawing flag at the
            // end of the method.
            setBusy (false);
            canvas.repaint ();
            Thread.yield();
        }

        catch (Exception e) {
            // Any exception releases both flags so the next fix is not dropped as busy.
            System.out.println ("Exception in location update handling : " + e.getMessage());
            e.printStackTrace();
            endDraw();
            setBusy (false);
        }
        Thread.yield();
        // Reached on the normal and exception paths; early returns inside the try block skip it.
        endDraw ();
        if (AppConfig.tracesEnabled) Log.debug("End of main update routine");
    }

    /**
     * Created in start2; DrawTask and NavLocationListener read it directly.
     */
    AppController appController;
}
