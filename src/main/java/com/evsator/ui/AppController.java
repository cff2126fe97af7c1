/*
 * Coordinates the application's screens, menu flows, GPS session values and route calculation
 * around one shared instance. A stack holds the screens, and element 0 is always the root
 * navigation screen. handleMenuAction turns a command string into a scenario and a state and
 * pushes the first screen of a flow. When a screen finishes, advanceStateMachine reads its result
 * from currentScreen and either pushes the next step or sets a destination, calls recalculateRoute
 * and returns to the root; goBack undoes one step. recalculateRoute finds a start node from the
 * road context and starts the shared RouteTask on its own thread, and applyCalculatedRoute later
 * takes over a finished result and turns search costs into distances and times for the prompts.
 * The GPS fields are written and read under this object's lock.
 */
package com.evsator.ui;

import com.evsator.translation.Translation;

import com.evsator.cache.CacheEntry;
import com.evsator.cache.CityMatch;
import com.evsator.cache.CityRecord;
import com.evsator.cache.Destination;
import com.evsator.cache.GeoPoint2;
import com.evsator.cache.GpsStatus;
import com.evsator.cache.GroupEntry;
import com.evsator.cache.PoiLoader;
import com.evsator.cache.RoadSegment;
import com.evsator.cache.SegmentCache;
import com.evsator.cache.SegmentData;
import com.evsator.cache.Waypoint;
import com.evsator.screens.StatsCanvas;
import com.evsator.collections.AvlIntTree;
import com.evsator.collections.ByteStream;
import com.evsator.collections.Connection2;
import com.evsator.collections.LinkCollection;
import com.evsator.collections.Log;
import com.evsator.collections.NodeList;
import com.evsator.collections.PositionConverter;
import com.evsator.collections.TraceLogger;
import com.evsator.collections.TrafficUtils;
import com.evsator.guidance.PolylineNode;
import com.evsator.guidance.RouteTask;
import com.evsator.label.LabelRenderer;
import com.evsator.label.SkinParser;
import com.evsator.label.SkinScreenMap;
import com.evsator.gps.GpsFix;

import java.io.InputStream;
import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import wt.api.WtAction;
import wt.api.WtCommon;
import wt.api.WtScreen;

/**
 * Implements WtCommon, so every plugin screen receives this controller through init and reads the
 * route prompt, the tracks and template values through it.
 */
public final class AppController implements WtCommon {
   /**
    * Read only in the POI flow, scenario 3 step 2, when poiSource is 2: its stamp becomes the
    * search position.
    */
   public CityRecord mapState;
   /**
    * The place the search screens chose. Scenario 1 step 2 makes it the destination, and scenario
    * 2 step 4 uses the centre of its bounding box as the mock position.
    */
   public GroupEntry routeResult;
   /**
    * The screen shown last. advanceStateMachine casts it to the screen type it expects for the
    * current scenario and state, so a step that runs while another screen is current fails with a
    * ClassCastException and is only logged.
    */
   private Screen currentScreen;
   /**
    * Set at the end of the constructor and never cleared, so every later getInstance call returns
    * the first controller built.
    */
   public static AppController instance = null;
   // current menu flow and the step reached inside it, driven by advanceStateMachine and goBack
   private int scenario;
   private int state;
   // GPS status 0..3 shown on the map, set by NavApp
   public int gpsStatus;
   /**
    * The root screen sits at index 0 and other screens are pushed above it. goBack,
    * popToRootScreen and getMenuPath walk this stack.
    */
   private Stack screenStack;
   /**
    * A LIFO of plugin class names: requestAttention pushes a name and startPendingPlugin pops one
    * name per call, so the newest request is tried first.
    */
   static Stack pluginQueue;
   public Display display;
   /**
    * The road segment the position is on. recalculateRoute needs it to find a start, and without
    * it a recalculation ends in task state 4 with status 7.
    */
   public RoadSegment routeContext = null;

   public CacheEntry guidance = null;
   public GeoPoint2 routePoint = null;
   /**
    * 1 starts the route from routeContext.start, any other value from routeContext.end.
    * recalculateRoute may flip it with XOR 1 when no start node is found on the current side.
    */
   public int routeSide = 1;
   /**
    * Long.MIN_VALUE means no start node is known. navigate_to and recalculateRoute fill it with
    * the key of the point that followRoad finds. clearRouteState and clearRouteContext leave it as
    * it is.
    */
   public long routeStartNode = Long.MIN_VALUE;
   /**
    * recalcStart, recalcTarget and routeProfile are recorded when a calculation starts. applyToMap
    * and buildPrompt later receive them, so the route is undone on the map with the same values it
    * was marked with.
    */
   public GeoPoint2 recalcStart = null;
   public int recalcTarget = Integer.MIN_VALUE;
   public int recalcWayId = Integer.MIN_VALUE;
   public int routeProfile = 1;
   public boolean routeDirty = false;
   public PolylineNode lastSegment;
   public int stepIndex = 0;
   public long destinationDistance = 0L;
   public long secondsToDestination = 0L;
   /**
    * For the latest route, maps each node key to the node visited just before it while walking
    * parent links from the route's head. The head maps to null.
    */
   private NodeList routeGraph;
   /**
    * The last node of that walk, the one whose parent is null. The distance pass starts from here.
    */
   private PolylineNode routeTail;
   /**
    * Holds the prompts of the current route. getRouteIndex and getNextAction return nothing while
    * it is null.
    */
   public NodeList routeMap;
   public SegmentCache segmentCache;
   public PoiLoader poiLoader;
   /**
    * Head of the route that is applied to the map. While it is non-null, recalculateRoute and
    * clearRouteState first call applyToMap with true to take its marking off the map.
    */
   public PolylineNode calculatedRoute;
   public int activeIndex;
   public MIDlet midlet;
   /**
    * -1 by default. The constructor sets 0 when the vendor device-control class loads.
    */
   public int backlightMode;
   public GeoPoint2 origin;
   /**
    * 0 once a calculation may start, 7 without a road context or start, 8 without a destination,
    * 10 when no start node was found on either side.
    */
   public int recalcStatus;
   public CityMatch selectedPoint;
   /**
    * Where the POI search is centred: 0 at origin, 1 at a point of the calculated route, 2 at
    * mapState. POIcu, POIde and POIci set it, and 2 also begins the flow with a city search.
    */
   private int poiSource;
   public GeoPoint2 destinationPoint;
   public GeoPoint2 routeEndPoint;
   public GeoPoint2 lastPoint;
   /**
    * Read from CurrentTraces/wpt.gpx by the constructor; it stays null if the file is missing or
    * fails to parse.
    */
   public Waypoint[] waypoints;
   /**
    * tracePoints and waypointSet come from loadWaypointFile. stepWaypoint walks tracePoints, and
    * clearloaded sets both to null.
    */
   public Waypoint[] tracePoints;
   public GpsStatus waypointSet;
   /**
    * The current track from CurrentTraces/gpx.gpx. loadTrackFile always replaces it, even after a
    * parse failure.
    */
   public GpsStatus traceSet;
   public boolean routeReady;
   public SkinScreenMap layout;
   public GeoPoint2 nearestPoint;
   public int displayMode;
   public int viewPitch;
   public int viewHeading;
   private String satelliteText;
   private String satelliteCount;
   public long verticalDilution;
   public long horizontalDilution;
   private Destination destination;
   /**
    * -1 until a GPS type is chosen. Scenario 2 step 1 branches on it: 2 goes to city search, 0 to
    * a device list, 3 or 4 to a connection form, and 1 is applied at once.
    */
   int gpsTypeSelected;

   /**
    * Each getter takes the same lock as applySessionInfo, so no single value is read halfway
    * through an update. Two separate getter calls can still return values from different fixes.
    */
   public final synchronized String getSatelliteCount() {
      return this.satelliteCount;
   }

   /**
    * Kept only until the next applySessionInfo call whose fix carries a non-null text.
    */
   public final synchronized void setSatelliteText(String text) {
      this.satelliteText = text;
   }

   /**
    * A missing satellite text keeps the previous one, while the satellite count is always
    * overwritten, even with null.
    */
   public final synchronized void applySessionInfo(GpsFix fix) {
      String text;
      if ((text = fix.getSatelliteText()) != null) {
         this.satelliteText = text;
      }

      this.satelliteCount = fix.getSatelliteCount();
      this.horizontalDilution = fix.getPosition().fix();
      this.verticalDilution = fix.getPosition().offset();
      // The fix is stored last, inside the lock, so getCurrentFix returns the same fix the other
      // fields were taken from.
      this.currentFix = fix;
   }

   // the latest fix, read by training.TrainingSchedule (speed conditions)
   private GpsFix currentFix;

   public final synchronized GpsFix getCurrentFix() {
      return this.currentFix;
   }

   public final synchronized String getSatelliteText() {
      return this.satelliteText;
   }

   /**
    * Returns true as soon as any one of the four switches is on; offlineMode alone, for example,
    * makes log write its messages.
    */
   public static boolean isDebugLogging() {
      if (!AppConfig.recordingEnabled && !AppConfig.debugLogging && !AppConfig.tracesEnabled && !AppConfig.offlineMode) {
         return false;
      } else {
         return true;
      }
   }

   public final void log(String message) {
      if (isDebugLogging()) {
         Log.debug(message);
      }

   }

   /**
    * Returns the type of the prompt the road context's usedBy finds in routeMap, or -1 when the
    * context, routeMap, usedBy or the prompt itself is null.
    */
   public final int getRouteIndex() {
      if (this.routeContext != null && this.routeMap != null && this.routeContext.usedBy != null) {
         com.evsator.guidance.VoicePrompt prompt = this.routeContext.usedBy.findPrompt(this.routeMap);
         return prompt != null ? prompt.type : -1;
      } else {
         return -1;
      }
   }

   /**
    * The root at index 0 must be a NavApp for the cast. The segment cache and POI loader are
    * replaced, so every cached segment is dropped. The layout is reloaded after the POI and menu
    * settings, and the translations for the spoken language are reloaded last.
    */
   public final void reloadResources() {
      AppConfig.loadPoiConfig();
      ((com.evsator.map.NavApp)this.screenStack.elementAt(0)).resetState();
      TrafficUtils.loadPoiConfig();
      this.segmentCache = new SegmentCache(this);
      this.poiLoader = new PoiLoader();
      this.loadLayout();
      TrafficUtils.resetLocalMode();
      AppConfig.loadMenuConfig();
      Translation.init(AppConfig.spokenLanguage);
   }

   /**
    * Reloads the POI settings and replaces the segment cache and POI loader, without touching the
    * root screen, the layout or the translations.
    */
   public final void resetTrackers() {
      AppConfig.loadPoiConfig();
      this.segmentCache = new SegmentCache(this);
      this.poiLoader = new PoiLoader();
   }

   /**
    * Only a Destination of type 3 is stored, routed and reported with true. The field is replaced
    * before the check, so a rejected destination stays in place for the next recalculateRoute
    * call.
    */
   public final boolean setDestination(String s1, String s2, String s3) {
      this.destination = new Destination(s1, s2, s3);
      if (this.destination.type != 3) {
         return false;
      } else {
         Destination.store(this.destination);
         this.recalculateRoute();
         this.routeDirty = true;
         return true;
      }
   }

   /**
    * A non-empty sub-skin name selects its own layout; for the sub-skin "night", for example, the
    * path is logRoot + "Skins/night/layout.xml". Otherwise logRoot + "skins/layout.xml" is parsed.
    */
   private void loadLayout() {
      ByteStream stream = null;
      if (AppConfig.subSkin != null && AppConfig.subSkin.length() > 0) {
         stream = new ByteStream(TrafficUtils.openStream((new StringBuffer(String.valueOf(AppConfig.logRoot))).append("Skins/").append(AppConfig.subSkin).append("/layout.xml").toString()));
      }

      if (stream == null) {
         stream = new ByteStream(TrafficUtils.openStream((new StringBuffer(String.valueOf(AppConfig.logRoot))).append("skins/layout.xml").toString()));
      }

      this.layout = SkinParser.parse(stream);
   }

   /**
    * Drops the road context and everything derived from it. routeStartNode and the calculated
    * route are kept.
    */
   public final void clearRouteContext() {
      this.routeContext = null;
      this.guidance = null;
      this.routePoint = null;
      this.lastSegment = null;
   }

   /**
    * Stops the location provider of the root navigation screen.
    */
   private void shutdownNavigator() {
      this.getNavigationScreen().locationProvider.stop();
   }

   public final com.evsator.map.NavApp getNavigationScreen() {
      // Index 0 must always hold the root navigation screen, because the cast here and in
      // reloadResources depends on it. The constructor pushes it first; popToRootScreen and
      // goBack pop it only to push it straight back.
      return (com.evsator.map.NavApp)this.screenStack.elementAt(0);
   }

   public final synchronized void startTracking() {
      // Tracking disables and empties the segment cache and drops the road context. stopTracking only
      // re-enables the cache, so the cleared entries are not restored.
      this.segmentCache.disabled = true;
      this.segmentCache.clear();
      this.clearRouteContext();
      this.getNavigationScreen().setMapLock(true);
   }

   public final synchronized void stopTracking() {
      this.segmentCache.disabled = false;
      this.getNavigationScreen().setMapLock(false);
   }

   /**
    * Order matters here. The root is pushed first so that index 0 is set, the tables are set up
    * before the waypoints load, and the layout and translations load after the singleton is
    * published.
    */
   public AppController(Screen rootScreen) {
      this.destination = null;
      this.screenStack = new Stack();
      this.routeResult = null;
      this.routeGraph = null;
      this.routeTail = null;
      this.routeMap = null;
      this.segmentCache = new SegmentCache(this);
      this.poiLoader = new PoiLoader();
      this.calculatedRoute = null;
      this.activeIndex = -1;
      this.backlightMode = -1;
      this.origin = null;
      this.recalcStatus = 0;
      this.selectedPoint = null;
      this.poiSource = 0;
      this.destinationPoint = null;
      this.routeEndPoint = null;
      this.lastPoint = null;
      this.waypoints = null;
      this.tracePoints = null;
      this.waypointSet = null;
      this.traceSet = null;
      this.routeReady = true;
      this.layout = null;
      this.nearestPoint = null;
      this.displayMode = 0;
      this.viewPitch = 90;
      this.viewHeading = 90;
      this.satelliteText = null;
      this.satelliteCount = null;
      this.verticalDilution = 0L;
      this.horizontalDilution = 0L;
      this.gpsTypeSelected = -1;
      this.screenStack.push(rootScreen);
      TrafficUtils.initTables();
      AppController self = this;

      // Probes for a vendor device-control class. If it loads, backlightMode becomes 0; otherwise
      // it stays -1 and the failure is only printed.
      try {
         Class.forName("com.nokia.mid.ui.DeviceControl");
         System.out.println("Trying Nokia backlight ");
         self.backlightMode = 0;
      } catch (Exception e) {
         System.out.println("No Nokia backlight support");
      }

      this.loadInitialWaypoints();
      TraceLogger.setTracks(this);
      // The singleton is published before the layout loads, as the skinlets it creates are given
      // getInstance(); getInstance is still null inside TraceLogger.setTracks.
      instance = this;
      this.loadLayout();
      Translation.init(AppConfig.spokenLanguage);
   }

   public static AppController getInstance() {
      return instance;
   }

   /**
    * The waypoints are parsed without a track status (null), and flag 14 is passed to the parser.
    * A failure is logged only with debugLogging on and leaves waypoints null. The stream is always
    * closed.
    */
   private synchronized void loadInitialWaypoints() {
      InputStream stream = null;

      try {
         TrafficUtils.isFlagSet(AppConfig.binaryConfig, 13);
         if ((stream = TrafficUtils.openStream((new StringBuffer(String.valueOf(AppConfig.logRoot))).append("CurrentTraces/wpt.gpx").toString())) != null) {
            this.waypoints = Waypoint.parse(stream, TrafficUtils.isFlagSet(AppConfig.binaryConfig, 14), null);
         }
      } catch (Exception e) {
         if (AppConfig.debugLogging) {
            Log.debug((new StringBuffer("Exception while loading initial waypoint set : ")).append(e.getMessage()).toString());
         }
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (Exception e) {
         }

      }
   }

   /**
    * The parser fills the status with the track's points and its return value is not kept.
    * startSegment runs only when the file was opened. traceSet is assigned in finally, so a
    * missing file gives an empty status and a parse error gives a partly filled one.
    */
   public final synchronized void loadTrackFile() {
      InputStream stream = null;
      GpsStatus status = new GpsStatus();
      if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 16)) status.setFields(AppConfig.trackFields); // the fields the skinlets asked for (columns exist only with flag 16)
      if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 16)) {
         status.enabled = true;
      } else {
         status.enabled = false;
      }

      if (AppConfig.debugLogging) {
         Log.debug("About to load trace file");
      }

      try {
         if ((stream = TrafficUtils.openStream((new StringBuffer(String.valueOf(AppConfig.logRoot))).append("CurrentTraces/gpx.gpx").toString())) != null) {
            Waypoint.parse(stream, false, status);
            status.startSegment();
         }

         if (AppConfig.debugLogging) {
            Log.debug("Track loaded !");
         }
      } catch (Exception e) {
         if (AppConfig.debugLogging) {
            Log.debug((new StringBuffer("Exception while loading initial waypoint set : ")).append(e.getMessage()).toString());
         }
      } finally {
         this.traceSet = status;
         if (stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
            }
         }

      }

   }

   /**
    * tracePoints gets the parsed waypoints and waypointSet the filled status. On an exception
    * neither changes, so the previous set stays loaded.
    */
   public final void loadWaypointFile(String path) {
      InputStream stream = null;
      GpsStatus status = new GpsStatus();
      if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 16)) status.setFields(AppConfig.trackFields); // the fields the skinlets asked for (columns exist only with flag 16)
      if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 16)) {
         status.enabled = true;
      } else {
         status.enabled = false;
      }

      try {
         TrafficUtils.isFlagSet(AppConfig.binaryConfig, 13);
         if ((stream = TrafficUtils.openStream(path)) != null) {
            this.tracePoints = Waypoint.parse(stream, TrafficUtils.isFlagSet(AppConfig.binaryConfig, 14), status);
         }

         this.waypointSet = status;
      } catch (Exception e) {
         if (AppConfig.debugLogging) {
            Log.debug((new StringBuffer("Exception while loading waypoint set from ")).append(path).append(" : ").append(e.getMessage()).toString());
         }
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (Exception e) {
            }
         }

      }

   }

   /**
    * Disposes the screen on top before pushing the new one. The root NavApp is not shown through
    * show, only run again through callSerially, so display must be set before any screen is
    * pushed.
    */
   private void pushScreen(Screen screen) {
      if (this.screenStack.size() > 0) {
         ((Screen)this.screenStack.peek()).dispose();
      }

      this.currentScreen = screen;
      this.screenStack.push(screen);
      if (!(screen instanceof com.evsator.map.NavApp)) {
         screen.show(this.display, this);
      }

      this.display.callSerially(screen);
   }

   /**
    * Valid only at the first step of the POI-details flow (scenario 4, state 1). goBack from the
    * resulting state 3 returns to state 1.
    */
   public final void enterAdvancedPoi() {
      if (this.scenario == 4 && this.state == 1) {
         this.state = 3;
         this.pushScreen(new PoiListScreen());
      } else {
         System.out.println("Trying to enter advanced POI in wrong state");
      }
   }

   /**
    * Uses poiSource: source 2 first asks for a city (state 5), and advanceStateMachine then pushes
    * the group selection; other sources start at the group selection (state 1).
    */
   private void showPoiScreen() {
      this.scenario = 3;
      if (this.poiSource == 2) {
         this.state = 5;
         this.pushScreen(new CitySearchScreen());
      } else {
         this.state = 1;
         this.pushScreen(new GroupSelectScreen());
      }
   }

   public final void showStartScreen() {
      this.pushScreen(new NewEntryForm());
   }

   /**
    * A null name and any unknown name count as enabled; isFeatureEnabled("compass"), for example,
    * returns true.
    */
   public static boolean isFeatureEnabled(String feature) {
      if (feature == null) {
         return true;
      } else if (feature.equals("rotate")) {
         return AppConfig.mapRotate;
      } else if (feature.equals("map3D")) {
         return AppConfig.map3D;
      } else if (feature.equals("showfullscreen")) {
         return AppConfig.showFullScreen;
      } else {
         return feature.equals("backlight") ? AppConfig.backlightOn : true;
      }
   }

   /**
    * Flips the named switch: for example, rotate on becomes off and is saved. An unknown name
    * changes no switch but still saves the configuration, while null returns before saving.
    */
   public final void setFeatureEnabled(String feature) {
      if (feature == null) {
         return;
      }

      boolean enabled;
      boolean disabled;
      if (enabled = isFeatureEnabled(feature)) {
         disabled = false;
      } else {
         disabled = true;
      }

      if (feature.equals("rotate")) {
         AppConfig.mapRotate = disabled;
      }

      if (feature.equals("map3D")) {
         AppConfig.map3D = disabled;
      }

      if (feature.equals("showfullscreen")) {
         AppConfig.showFullScreen = disabled;
      }

      if (feature.equals("backlight")) {
         AppConfig.backlightOn = disabled;
      }

      AppConfig.saveConfig();
   }

   /**
    * Queues the class name for startPendingPlugin.
    */
   public final void requestAttention(String pluginName) {
      System.out.println((new StringBuffer("Request attention loged for : ")).append(pluginName).toString());
      pluginQueue.push(pluginName);
   }

   // sensor readings shown by the skin labels {hr} {cadence} {power} {extbat}; no sensor in this build sets them
   public static int heartRate, cadence, power, externalBattery;

   /** The current route prompt, or null when there is no route (the prompt getRouteIndex reads). */
   public final WtAction getNextAction() {
      if (this.routeContext != null && this.routeMap != null && this.routeContext.usedBy != null) {
         return this.routeContext.usedBy.findPrompt(this.routeMap);
      }
      return null;
   }

   /**
    * getLoadedTrack returns the set from loadWaypointFile and getCurrentTrack the recorded track
    * from loadTrackFile; either may be null.
    */
   public final wt.api.WtTrack getLoadedTrack() {
      return this.waypointSet;
   }

   public final wt.api.WtTrack getCurrentTrack() {
      return this.traceSet;
   }

   /**
    * Fills a template's placeholders, such as the sensor labels, with values read from this
    * controller.
    */
   public final String getAttributeValue(String text) {
      return LabelRenderer.formatTemplate(text, this);
   }

   /**
    * Resets the configuration store before stopping the location provider. Unlike the "exit"
    * command, an exception from shutdownNavigator propagates here, and notifyDestroyed is then not
    * reached.
    */
   public final void exitApplication() {
      AppConfig.resetConfigStore();
      this.shutdownNavigator();
      this.midlet.notifyDestroyed();
   }

   /**
    * Handles at most one queued name per call. A name without a dot after its first character is
    * dropped and false is returned. A loaded plugin runs through callSerially but is not pushed on
    * the screen stack, so goBack and getMenuPath do not see it.
    */
   public final boolean startPendingPlugin() {
      if (AppConfig.debugLogging) {
         Log.debug("Checking attention");
      }

      if (pluginQueue.empty()) {
         return false;
      } else {
         String pluginName = (String)pluginQueue.pop();
         System.out.println((new StringBuffer("Starting plugin : ")).append(pluginName).toString());
         if (pluginName.indexOf(46) > 0) {
            try {
               if (AppConfig.debugLogging) {
                  Log.debug((new StringBuffer("Loading class ")).append(pluginName).append(" for menu command").toString());
               }

               if (this.currentScreen != null) {
                  this.currentScreen.dispose();
               }

               WtScreen screen = (WtScreen)Class.forName(pluginName).newInstance();
               screen.init(this.display, this);
               this.display.callSerially(screen);
               return true;
            } catch (Exception e) {
               if (AppConfig.debugLogging) {
                  Log.debug((new StringBuffer("Failed loading class ")).append(pluginName).toString());
                  Log.debug((new StringBuffer("Reason : ")).append(e.getMessage()).toString());
               }

               return false;
            }
         } else {
            return false;
         }
      }
   }

   /**
    * Returns true only for a null action or for a failed PI_ entry or class load; every other path
    * returns false. The checks below are separate ifs rather than an else chain, so one action
    * string can match more than one of them.
    */
   public final boolean handleMenuAction(String action) {
      if (action == null) {
         return true;
      }

      if (AppConfig.debugLogging) {
         Log.debug((new StringBuffer("Menu action : ")).append(action).toString());
      }

      // PI_n selects entry n of AppConfig.customActions. An entry with a dot after its first
      // character is loaded as a screen class; any other entry replaces the action for the
      // checks below. A bad number or a failing class load returns true.
      if (action.startsWith("PI_")) {
         if (action.equals("PI_1")) {
            VideoCanvas capture = new VideoCanvas();
            this.scenario = -1;
            this.state = -1;
            this.pushScreen(capture);
            return false;
         }

         if (action.equals("PI_0")) {
            this.showInfo(null);
            return false;
         }

         int index = 0;

         try {
            if (AppConfig.debugLogging) {
               Log.debug((new StringBuffer("Loading class ")).append(action).append(" for menu command").toString());
            }

            // A non-numeric number or one outside customActions throws and returns true; "PI_7"
            // with three entries, for example, returns true. A null entry leaves the action as
            // "PI_7", which then matches nothing below.
            index = Integer.parseInt(action.substring(3));
            if (AppConfig.customActions[index] != null) {
               if (AppConfig.customActions[index].indexOf(".") > 0) {
                  WtScreen next = (WtScreen)Class.forName(AppConfig.customActions[index]).newInstance();
                  if (AppConfig.debugLogging) {
                     Log.debug("Class loaded");
                  }

                  this.currentScreen.dispose();
                  next.init(this.display, this);
                  this.display.callSerially(next);
                  return false;
               }

               // Otherwise the entry names an action
               action = AppConfig.customActions[index];
            }
         } catch (Exception e) {
            Log.debug((new StringBuffer("Failed loading class ")).append(action).append(":").append(index).toString());
            Log.debug((new StringBuffer("Reason : ")).append(e.getMessage()).toString());
            return true;
         }
      }

      // Also resets waypointIndex, so the next nextwpt starts again at entry 0.
      if (action.equals("clearloaded")) {
         this.tracePoints = null;
         this.waypointSet = null;
         waypointIndex = -1;
      }

      // stepWaypoint's flag means reverse, so next steps with false and previous with true.
      if (action.equals("nextwpt")) {
         this.stepWaypoint(false);
      }

      if (action.equals("prevwpt")) {
         this.stepWaypoint(true);
      }

      // An action containing "://" is treated as a template. It is expanded with getAttributeValue
      // and handed to platformRequest, and failures are logged only in offlineMode. Because of the
      // else, such an action is never loaded as a class even though it contains dots.
      if (action.indexOf("://") > 0) {
         String attributeValue = this.getAttributeValue(action);

         try {
            if (AppConfig.offlineMode) {
               Log.debug((new StringBuffer("Opening ")).append(attributeValue).toString());
            }

            this.midlet.platformRequest(attributeValue);
         } catch (Exception e) {
            if (AppConfig.offlineMode) {
               Log.debug((new StringBuffer("Failed opening : ")).append(e.getMessage()).toString());
            }
         }
      } else if (action.indexOf(46) > 0) {
         try {
            if (AppConfig.debugLogging) {
               Log.debug((new StringBuffer("Loading class ")).append(action).append(" for menu command").toString());
            }

            this.currentScreen.dispose();
            WtScreen screen = (WtScreen)Class.forName(action).newInstance();
            screen.init(this.display, this);
            this.display.callSerially(screen);
            return false;
         } catch (Exception e) {
            if (AppConfig.debugLogging) {
               Log.debug((new StringBuffer("Failed loading class ")).append(action).toString());
               Log.debug((new StringBuffer("Reason : ")).append(e.getMessage()).toString());
            }
            return true;
         }
      }

      if (action.startsWith("menu_")) {
         this.currentScreen.dispose();
         // Parsing starts at the seventh character, so one character after the five-character
         // prefix is skipped. A non-numeric remainder throws NumberFormatException, which this
         // method does not catch.
         int menuPage = Integer.parseInt(action.substring(6));
         this.scenario = -1;
         this.state = -1;
         MenuCanvas menu = new MenuCanvas();
         menu.loadMenu(menuPage);
         menu.selectedItem = 0;
         this.pushScreen(menu);
         return false;
      }

      if (action.equals("Return")) {
         this.goBack();
         return false;
      }

      if (action.equals("exportGPX")) {
         this.pushScreen(new NewEntryForm());
      }

      if (action.equals("navigate_to")) {
         GeoPoint2 point;
         // Fills the start node from the current road before the destination is searched, so the
         // later recalculation already has it. Scenario 1 then goes city search, place search, and
         // routes to routeResult.
         if (this.routeStartNode == Long.MIN_VALUE && this.routeContext != null && (point = this.segmentCache.followRoad(this.routeSide, this.routeContext.way.wayId, this.routeContext.position)) != null) {
            this.routeStartNode = point.getKey();
         }

         this.currentScreen.dispose();
         AppController self = this;
         this.scenario = 1;
         self.state = 1;
         self.pushScreen(new CitySearchScreen());
      }

      // Routes to the last known point under a translated label, then returns to the root.
      if (action.equals("mapnav")) {
         this.destination = new Destination(this.lastPoint, Translation.get(245));
         Destination.store(this.destination);
         this.recalculateRoute();
         this.popToRootScreen();
      }

      if (action.equals("POIcu")) {
         this.poiSource = 0;
         this.showPoiScreen();
      }

      // Starts scenario 4. The group screen's selection leads to MapSelectForm in mode 0, whose
      // result sets which POI types are visible.
      if (action.equals("poidetails")) {
         AppController self = this;
         this.scenario = 4;
         self.state = 1;
         GroupSelectScreen place = new GroupSelectScreen();
         place.showExtra = true;
         self.pushScreen(place);
      }

      if (action.equals("POIde")) {
         this.poiSource = 1;
         this.showPoiScreen();
      }

      if (action.equals("POIci")) {
         this.poiSource = 2;
         this.showPoiScreen();
      }

      // The three DestinationForm commands differ only in the tab they open. Only latlon enters
      // scenario 7, whose step 1 takes the form's destination; the other two only return to the
      // root when done.
      if (action.equals("sportconfig")) {
         DestinationForm form = new DestinationForm();
         form.selectedIndex = 2;
         this.scenario = -1;
         this.state = -1;
         this.pushScreen(form);
      }

      if (action.equals("navconfig")) {
         DestinationForm form = new DestinationForm();
         form.selectedIndex = 1;
         this.scenario = -1;
         this.state = -1;
         this.pushScreen(form);
      }

      if (action.equals("latlon")) {
         DestinationForm form = new DestinationForm();
         form.selectedIndex = 0;
         this.scenario = 7;
         this.state = 1;
         this.pushScreen(form);
      }

      // Scenario 6: the destination picked from the list is stored and routed.
      if (action.equals("recent")) {
         DestinationList list = new DestinationList();
         this.scenario = 6;
         this.state = 1;
         this.pushScreen(list);
      }

      // Scenario 5: a file chosen in the browser (mode 1) leads to a waypoint list, and the chosen
      // waypoint becomes the destination.
      if (action.equals("waypointnav")) {
         FileBrowser browser = new FileBrowser();
         browser.mode = 1;
         this.scenario = 5;
         this.state = 1;
         this.pushScreen(browser);
      }

      if (action.equals("logging")) {
         this.pushScreen(new com.evsator.screens.PerformanceTestScreen());
      }

      if (action.equals("gps")) {
         AppController self = this;
         this.scenario = 2;
         self.state = 1;
         self.pushScreen(new OptionsMenu());
      }

      if (action.startsWith("Report:")) {
         // Needs a positive number and flag 24. A non-numeric number throws
         // NumberFormatException.
         int stamp = Integer.parseInt(action.substring("Report:".length()));
         if (stamp > 0 && TrafficUtils.isFlagSet(AppConfig.binaryConfig, 24)) {
            PoiEditScreen form = new PoiEditScreen();
            form.selectedIndex = stamp;
            // The report is attached to the nearest point and uses form type 4. The scenario is
            // cleared so that completion returns to the root.
            form.target = this.nearestPoint;
            form.type = 4;
            this.scenario = -1;
            this.pushScreen(form);
         }
      }

      // Any action ending in "Report", such as "POIReport", opens the POI flow with the current
      // poiSource. "Report:5" does not end in "Report", so it is handled only above.
      if (action.endsWith("Report")) {
         this.showPoiScreen();
      }

      if (action.equals("View_Map")) {
         this.scenario = -1;
         AppController self = this;
         MapCanvas2 map = new MapCanvas2();
         // The map view starts centred on the root screen's last position.
         map.setCamera(new GeoPoint2(self.getNavigationScreen().getLastPosition()));
         self.pushScreen(map);
      }

      if (action.equals("View_Track")) {
         this.scenario = -1;
         AppController self = this;
         StatsCanvas trackView = new StatsCanvas();
         trackView.stats = self.traceSet;
         self.pushScreen(trackView);
      }

      // The whole action names the stats layout; "info2", for example, shows the track with layout
      // "info2".
      if (action.startsWith("info")) {
         this.scenario = -1;
         this.showInfo(action);
      }

      if (action.equals("communicationsettings")) {
         this.scenario = -1;
         this.pushScreen(new SettingsForm());
      }

      if (action.equals("bugR")) {
         // The PoiEditScreen commands differ in form type: bugR 3, camera 4, waypoint 1, rating 0.
         // All except rating also attach the last point.
         PoiEditScreen bugForm = new PoiEditScreen();
         bugForm.target = this.lastPoint;
         bugForm.type = 3;
         this.scenario = -1;
         this.pushScreen(bugForm);
      }

      if (action.equals("bug")) {
         VideoCanvas bugCanvas = new VideoCanvas();
         this.scenario = -1;
         this.pushScreen(bugCanvas);
      }

      if (action.equals("camera")) {
         PoiEditScreen bugForm = new PoiEditScreen();
         bugForm.target = this.lastPoint;
         bugForm.type = 4;
         this.scenario = -1;
         this.pushScreen(bugForm);
      }

      if (action.equals("picture")) {
         VideoCaptureForm picture = new VideoCaptureForm();
         picture.target = this.lastPoint;
         this.scenario = -1;
         this.pushScreen(picture);
      }

      if (action.equals("waypoint")) {
         PoiEditScreen bugForm = new PoiEditScreen();
         bugForm.target = this.lastPoint;
         bugForm.type = 1;
         this.scenario = -1;
         this.pushScreen(bugForm);
      }

      if (action.equals("rating")) {
         PoiEditScreen bugForm = new PoiEditScreen();
         bugForm.type = 0;
         this.scenario = -1;
         this.pushScreen(bugForm);
      }

      // Car and bike recalculate the route with the new type. Foot and hybrid both set type 2 and
      // return to the root without recalculating.
      if (action.equals("mode_car")) {
         AppConfig.navigationType = 0;
         AppConfig.saveConfig();
         this.recalculateRoute();
         this.popToRootScreen();
      }

      if (action.equals("mode_bike")) {
         AppConfig.navigationType = 1;
         AppConfig.saveConfig();
         this.recalculateRoute();
         this.popToRootScreen();
      }

      if (action.equals("mode_foot")) {
         AppConfig.navigationType = 2;
         AppConfig.saveConfig();
         this.popToRootScreen();
      }

      if (action.equals("mode_hybrid")) {
         AppConfig.navigationType = 2;
         AppConfig.saveConfig();
         this.popToRootScreen();
      }

      if (action.startsWith("toggle")) {
         // substring(7) skips "toggle" and one separator; for example, "toggle_12" flips display
         // flag 12. The change is not saved here.
         short flag = (short)Integer.parseInt(action.substring(7));
         AppConfig.binaryConfig = TrafficUtils.updateFlag(AppConfig.binaryConfig, flag, !TrafficUtils.isFlagSet(AppConfig.binaryConfig, flag));
      }

      if (action.equals("cleartrace")) {
         TraceLogger.clearTrace();
      }

      if (action.equals("cancelnav")) {
         this.clearRouteState();
      }

      // A failure while stopping the navigator is ignored so that the application still closes.
      // The configuration store is not reset here, unlike in exitApplication.
      if (action.equals("exit")) {
         try {
            this.shutdownNavigator();
         } catch (Exception e) {
         }

         this.midlet.notifyDestroyed();
      }

      if (action.equals("file")) {
         this.scenario = -1;
         this.pushScreen(new FileBrowser());
      }

      if (action.equals("screendetails")) {
         this.scenario = -1;
         this.pushScreen(new AdvancedConfigForm2());
      }

      if (action.equals("mapconfig")) {
         this.scenario = -1;
         this.pushScreen(new AdvancedConfigForm());
      }

      if (action.equals("volume")) {
         this.scenario = -1;
         this.pushScreen(new AlertSettingsForm());
      }

      return false;
   }

   /**
    * Index into tracePoints shared by stepWaypoint and showWaypoint; -1 means no waypoint is
    * selected.
    */
   public static int waypointIndex = -1;

   private void showWaypoint() {
      // When the index is not -1, tracePoints must hold it. The route is only rebuilt with flag
      // 38.
      if (waypointIndex == -1) {
         this.clearRouteState();
         return;
      }

      // Without flag 38 the index still moves, but the route and the screens stay as they are.
      if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 38)) {
         this.destination = new Destination(this.tracePoints[waypointIndex]);
         this.recalculateRoute();
         this.routeReady = true;
         this.popToRootScreen();
      }
   }

   /**
    * Moves through tracePoints, where -1 means none and cancels the route. Forward with three
    * entries: -1, 0, 1, 2, -1; reverse: -1, 2, 1, 0, -1. A null entry met going forward also ends
    * at -1. With a null or empty array nothing happens.
    */
   public final void stepWaypoint(boolean reverse) {
      if (!reverse && this.tracePoints != null && this.tracePoints.length > 0) {
         if (waypointIndex == -1) {
            waypointIndex = 0;
         } else if (waypointIndex < this.tracePoints.length - 1) {
            ++waypointIndex;
            if (this.tracePoints[waypointIndex] == null) {
               waypointIndex = -1;
            }
         } else {
            waypointIndex = -1;
         }

         this.showWaypoint();
      }

      if (reverse && this.tracePoints != null && this.tracePoints.length > 0) {
         if (waypointIndex == -1) {
            waypointIndex = this.tracePoints.length - 1;
         } else if (waypointIndex > 0) {
            --waypointIndex;
         } else {
            waypointIndex = -1;
         }

         this.showWaypoint();
      }
   }

   /**
    * A null action, as from PI_0, keeps the StatsCanvas default layout; any other action names the
    * layout.
    */
   private void showInfo(String action) {
      // -- Shows current track info --
      StatsCanvas value = new StatsCanvas();
      value.stats = this.traceSet;
      if (action != null) {
         value.layoutName = action;
      }

      this.pushScreen(value);
   }

   /**
    * Pops the current screen without keeping it, so leaving the report returns to the screen below
    * it rather than to the popped one.
    */
   public final void showErrorReport(String traceName, String traceKind) {
      this.currentScreen.dispose();
      this.screenStack.pop();
      VideoCaptureForm report = new VideoCaptureForm();
      report.target = this.lastPoint;
      report.traceName = traceName;
      report.traceKind = traceKind;
      this.scenario = -1;
      this.pushScreen(report);
   }

   public final void popToRootScreen() {
      // Disposes every screen above the root; the root itself is then redisplayed below.
      while(this.screenStack.size() > 1) {
         ((Screen)this.screenStack.pop()).dispose();
      }

      this.scenario = -1;
      this.state = -1;
      // The root is popped and redisplayed through pushScreen, which pushes it again.
      this.pushScreen((Screen)this.screenStack.pop());
   }

   /**
    * Opened by the map while no GPS type is set: the GPS settings of the "gps" menu command
    * (scenario 2: type choice, then device list or connection URL). Once open, later paints do
    * not open it again.
    */
   public final void showGpsSettings() {
      if (this.scenario == 2) return;
      this.scenario = 2;
      this.state = 1;
      this.pushScreen(new OptionsMenu());
   }

   /**
    * Enters scenario 2 directly at step 3 with GPS type 2 saved, so the next steps are the city
    * and place search that set the mock position.
    */
   public final void startNavigation() {
      this.scenario = 2;
      this.state = 3;
      this.gpsTypeSelected = 2;
      AppConfig.gpsType = this.gpsTypeSelected;
      this.state = 3;
      AppConfig.saveConfig();
      this.pushScreen(new CitySearchScreen());
   }

   public final void startRouteFrom(CityRecord city) {
      this.destination = new Destination(city);
      Destination.store(this.destination);
      this.recalculateRoute();
      this.routeDirty = true;
      this.popToRootScreen();
   }

   /**
    * Joins the titles of the menu screens from bottom to top, each preceded by ">". A stack of
    * root, menu "Main" and menu "Tools" gives ">Main>Tools", and a stack without menus gives "".
    */
   public final String getMenuPath() {
      String path = "";

      for(int i = 0; i < this.screenStack.size(); ++i) {
         if (this.screenStack.elementAt(i) instanceof MenuCanvas) {
            MenuCanvas menu = (MenuCanvas)this.screenStack.elementAt(i);
            menu.getTitle().length();
            path = (new StringBuffer(String.valueOf(path))).append(">").append(menu.getTitle()).toString();
         }
      }

      return path;
   }

   /**
    * Scenario 8 picks groups (mode 1) and then a map selection whose result is added to the POI
    * list. goBack from its first step returns to scenario 4, state 2.
    */
   public final void showRouteSummary() {
      this.scenario = 8;
      this.state = 1;
      GroupSelectScreen groups = new GroupSelectScreen();
      groups.mode = 1;
      this.pushScreen(groups);
   }

   public final void showPoiDetails(int poiIndex) {
      // An unexpected state is only printed; the details screen opens anyway, and the state is
      // forced to 4, where advanceStateMachine only saves the configuration.
      if (this.scenario != 4 || this.state != 3) {
         System.out.println("Wrong state for manage POI details");
      }

      OptionsForm2 details = new OptionsForm2();
      details.selectedIndex = poiIndex;
      this.scenario = 4;
      this.state = 4;
      this.pushScreen(details);
   }

   /**
    * The scenario checks are separate ifs. A step that changes the scenario or state therefore
    * returns at once when a later block would otherwise match the new values in the same call, as
    * in scenario 8 step 2 and scenario 3 step 5.
    */
   public final void advanceStateMachine() {
      try {
         if (this.scenario == -1) {
            this.popToRootScreen();
         }

         if (this.scenario == 8) {
            if (this.state == 1) {
               MapSelectForm edit = new MapSelectForm();
               edit.selectionMode = 1;
               edit.regionPrefix = ((GroupSelectScreen)this.currentScreen).selectedGroups;
               this.state = 2;
               this.pushScreen(edit);
            } else if (this.state == 2) {
               // Expects the select form on top, the group screen below it and the POI list third.
               // currentScreen still refers to the popped select form, which is why its result can
               // be read on the next line.
               this.screenStack.pop();
               this.screenStack.pop();
               PoiListScreen list = (PoiListScreen)this.screenStack.pop();
               list.addPoi(((MapSelectForm)this.currentScreen).lastSelectedId, ((MapSelectForm)this.currentScreen).lastExtraName);
               this.scenario = 4;
               this.state = 3;
               this.pushScreen(list);
               return;
            }
         }

         if (this.scenario == 7 && this.state == 1) {
            // Reads the form from the top of the stack rather than from currentScreen. routeDirty
            // is set only after the return to the root.
            this.destination = ((DestinationForm)this.screenStack.peek()).destination;
            this.recalculateRoute();
            this.popToRootScreen();
            this.routeDirty = true;
         }

         if (this.scenario == 6 && this.state == 1) {
            this.destination = null;
            this.destination = ((DestinationList)this.currentScreen).selectedDestination;
            Destination.store(this.destination);
            this.recalculateRoute();
            this.popToRootScreen();
            this.routeDirty = true;
         }

         if (this.scenario == 5) {
            if (this.state == 1) {
               WaypointSelectScreen waypointSelect = new WaypointSelectScreen();
               waypointSelect.filePath = ((FileBrowser)this.currentScreen).selectedPath;
               this.pushScreen(waypointSelect);
               this.state = 2;
            } else if (this.state == 2) {
               this.destination = null;
               this.destination = new Destination(((WaypointSelectScreen)this.currentScreen).selectedWaypoint);
               Destination.store(this.destination);
               this.recalculateRoute();
               this.routeDirty = true;
               this.popToRootScreen();
            }
         }

         int i;
         if (this.scenario == 4) {
            if (this.state == 1) {
               MapSelectForm select = new MapSelectForm();
               select.selectionMode = 0;
               select.regionPrefix = ((GroupSelectScreen)this.currentScreen).selectedGroups;
               this.pushScreen(select);
               this.state = 2;
            } else if (this.state == 2) {
               // Type 0 is skipped. A type changes only if its group's flag is set in the form's
               // regionPrefix, and it then becomes visible exactly when its own flag is set in
               // selectedIds. For example, if type 3 is in group 5 and group 5 was shown, type 3
               // follows flag 3 of selectedIds; types of groups that were not shown keep their
               // setting.
               for(i = 1; i < AppConfig.poiTypeCount; ++i) {
                  if (TrafficUtils.isFlagSet(((MapSelectForm)this.currentScreen).regionPrefix, AppConfig.poiTypeGroups[i])) {
                     AppConfig.visiblePoiTypes = TrafficUtils.updateFlag(AppConfig.visiblePoiTypes, (short)i, TrafficUtils.isFlagSet(((MapSelectForm)this.currentScreen).selectedIds, i));
                  }
               }

               AppConfig.tomtomList = ((MapSelectForm)this.currentScreen).extraNames;
               AppConfig.saveConfig();
               this.poiLoader.rebuildIndex();
               this.popToRootScreen();
            } else if (this.state == 3) {
               AppConfig.saveConfig();
               this.poiLoader.rebuildIndex();
               this.popToRootScreen();
            } else if (this.state == 4) {
               AppConfig.saveConfig();
            }
         }

         if (this.scenario == 3) {
            if (this.state == 5) {
               this.state = 1;
               this.pushScreen(new GroupSelectScreen());
               return;
            }

            if (this.state == 1) {
               MapSelectForm search = new MapSelectForm();
               search.regionPrefix = ((GroupSelectScreen)this.currentScreen).selectedGroups;
               this.pushScreen(search);
               this.state = 2;
            } else if (this.state == 2) {
               PoiSelectForm poiSelect = new PoiSelectForm();
               poiSelect.filterText = ((MapSelectForm)this.currentScreen).selectedIds;
               poiSelect.lastQuery = ((MapSelectForm)this.currentScreen).extraNames;
               // The POI search is centred according to poiSource, as chosen by POIcu, POIde or
               // POIci.
               if (this.poiSource == 0) {
                  poiSelect.position = this.origin;
               }

               if (this.poiSource == 1) {
                  poiSelect.position = this.calculatedRoute.toPoint();
               }

               if (this.poiSource == 2) {
                  poiSelect.position = new GeoPoint2(this.mapState.stamp);
               }

               this.state = 3;
               this.pushScreen(poiSelect);
            } else if (this.state == 3) {
               // selectedPoint must have been set by the POI selection screen before this step.
               this.destination = new Destination(this.selectedPoint);
               Destination.store(this.destination);
               this.recalculateRoute();
               this.routeDirty = true;
               this.popToRootScreen();
            }
         }

         if (this.scenario == 1) {
            if (this.state == 1) {
               PlaceSearchScreen map = new PlaceSearchScreen();
               map.mode = 1;
               this.pushScreen(map);
               this.state = 2;
            } else if (this.state == 2) {
               this.destination = new Destination(this.routeResult);
               Destination.store(this.destination);
               this.recalculateRoute();
               this.routeDirty = true;
               this.popToRootScreen();
            }
         }

         if (this.scenario == 2) {
            // A gpsTypeSelected value not handled here, such as -1, leaves the step at 1 and
            // pushes nothing.
            if (this.state == 1) {
               if (this.gpsTypeSelected == 2) {
                  AppConfig.gpsType = this.gpsTypeSelected;
                  this.state = 3;
                  this.pushScreen(new CitySearchScreen());
               }

               if (this.gpsTypeSelected == 0) {
                  this.state = 2;
                  this.pushScreen(new ConfigListForm());
               }

               if (this.gpsTypeSelected == 3 || this.gpsTypeSelected == 4) {
                  this.state = 2;
                  this.pushScreen(new ConnectionForm());
               }

               if (this.gpsTypeSelected == 1) {
                  AppConfig.gpsType = this.gpsTypeSelected;
                  this.getNavigationScreen().resetNavigation();
                  AppConfig.saveConfig();
                  this.popToRootScreen();
               }
            } else if (this.state == 2) {
               AppConfig.gpsType = this.gpsTypeSelected;
               this.getNavigationScreen().resetNavigation();
               AppConfig.saveConfig();
               this.popToRootScreen();
            } else if (this.state == 3) {
               this.pushScreen(new PlaceSearchScreen());
               this.state = 4;
            } else if (this.state == 4) {
               // The mock position is the centre of the chosen place's box, using integer
               // division: minX 100 and maxX 301 give 200. It is saved, set as the root's pending
               // position, and routeDirty is cleared.
               AppConfig.mockTileX = (this.routeResult.minX + this.routeResult.maxX) / 2;
               AppConfig.mockTileY = (this.routeResult.minY + this.routeResult.maxY) / 2;
               AppConfig.saveConfig();
               GeoPoint2 center = new GeoPoint2((this.routeResult.minX + this.routeResult.maxX) / 2, (this.routeResult.minY + this.routeResult.maxY) / 2, (byte)0);
               new LinkCollection();
               this.getNavigationScreen().resetNavigation();
               this.getNavigationScreen().setPendingPosition(center);
               this.routeDirty = false;
               this.popToRootScreen();
            }
         }

      } catch (Exception e) {
         // A failed cast or a null field in any step lands here. The scenario and state keep
         // whatever values they had been given before the failure.
         if (AppConfig.debugLogging) {
            Log.debug((new StringBuffer("Exception : ")).append(e.getMessage()).toString());
            Log.debug((new StringBuffer("For state ")).append(this.state).append(" and scenario ").append(this.scenario).toString());
         }

         System.out.println((new StringBuffer("Exception for state ")).append(this.state).append(" and scenario ").append(this.scenario).toString());
      }
   }

   /**
    * Takes over a result only when the task moves from state 2 to 5; in any other state nothing
    * changes. Afterwards the task goes to 0, even when no route was found, or to 4 on an
    * exception.
    */
   public final void applyCalculatedRoute() {
      RouteTask task = RouteTask.getInstance();
      PolylineNode route = task.route;

      try {
         if (!task.compareAndSetState(2, 5)) {
            return;
         }

         this.calculatedRoute = route;
         if (route != null) {
            PolylineNode node = route;
            PolylineNode prev = null;
            this.routeGraph = new NodeList();
            while(node != null) {
               this.routeTail = node;
               // diagnostic output for one fixed node id
               if (node.key == 2298254836518857L) {
                  System.out.println((new StringBuffer("shortest distance for ")).append(node.key).append(" : ").append(node.cost).toString());
               }

               this.routeGraph.put(node.key, prev);
               prev = node;
               if (node != null) {
                  node = node.parent;
               }
            }

            // The walk runs twice. The first NodeList is handed to attachRoute, and a fresh one
            // holding the same mapping becomes routeGraph.
            this.routeTail.attachRoute(this.routeGraph);
            if (AppConfig.recordingEnabled) {
               Log.debug("finished route calculation");
               Log.debug((new StringBuffer("distance :  ")).append(route.cost).toString());
            }

            this.routeGraph = new NodeList();
            PolylineNode cursor = route;
            PolylineNode last = null;

            while(cursor != null) {
               this.routeTail = cursor;
               if (cursor.key == 2298254836518857L) {
                  System.out.println((new StringBuffer("shortest distance for ")).append(cursor.key).append(" : ").append(cursor.cost).toString());
               }

               this.routeGraph.put(cursor.key, last);
               last = cursor;
               if (cursor != null) {
                  cursor = cursor.parent;
               }
            }

            // routeMap must be new and routeGraph complete before buildRouteInstructions runs,
            // because it reads both. applyToMap then marks the route with the same start, target
            // and profile that clearRouteState later uses to undo it.
            this.routeMap = new NodeList();
            this.buildRouteInstructions(route);
            route.applyToMap(this.routeMap, this.segmentCache, false, this.recalcStart, this.recalcTarget, this.routeProfile, this.routeGraph);
            // last ends on the final node of the walk, the same node as routeTail.
            this.lastSegment = last;
            this.routeReady = true;
         } else {
            System.out.println("No Route found !");
         }

         if (AppConfig.recordingEnabled) {
            Log.debug("Calculation done, applied to map");
         }

         task.setState(0);
      } catch (Exception e) {
         System.out.println("Failure in applying route after calculation");
         e.printStackTrace();
         System.out.println(e.getMessage());
         task.setState(4);
      }

   }

   /**
    * First collects the tile key of every route node in a tree, where nodes on the same tile give
    * one key. It then requests those tiles into a low-memory segment cache held by the listener
    * and builds a prompt per node. A final pass replaces the search costs with distances and
    * travel times.
    */
   private void buildRouteInstructions(PolylineNode node) {
      if (node == null) {
         return;
      }

      try {
         AvlIntTree tree = new AvlIntTree();

         int count;
         for(PolylineNode current = node; current != null; current = current.parent) {
            count = PositionConverter.toTileKey(current.getX(), current.getY());
            tree.put(count, new Integer(count));
         }

         ForwardingListener listener = new ForwardingListener(this);
         listener.sender = this.routeGraph;
         listener.handler = new SegmentCache();
         listener.handler.lowMemory = true;
         new Connection2().send(new SegmentData(), AppConfig.getMapPath(), tree, 0, 1, listener);
         com.evsator.guidance.VoicePrompt prompt = null;
         com.evsator.guidance.VoicePrompt last = null;

         for(PolylineNode current = node; current != null; current = current.parent) {
            // A node missing from the loaded tiles is only printed; its prompt is still built from
            // whatever the cache holds.
            if (listener.handler.getNodeByKey(current.key) == null) {
               System.out.println((new StringBuffer("Did not find node ")).append(current.key).append(" in result set").toString());
            }

            last = prompt;
            // Prompts are built only while a calculation start is recorded. Each new prompt is
            // linked to the previous one, then the prompt stored for the node is read back and
            // built again only if none was stored.
            if (this.recalcStart != null) {
               prompt = current.buildPrompt(this.routeMap, listener.handler, this.routeGraph, this.recalcStart);
               prompt.next = last;
               if ((prompt = current.findPrompt(this.routeMap)) == null) {
                  prompt = current.buildPrompt(this.routeMap, listener.handler, this.routeGraph, this.recalcStart);
               } else if (prompt.node == null) {
                  System.out.println((new StringBuffer("With null reference ! ")).append(current.key).toString());
               }
            }
         }

         node = this.routeTail;
         long distanceAcc = 0L;
         long secondsAcc = 0L;
         long prevDistance = 0L;
         // The pass starts at the node after routeTail in routeGraph and walks toward the head, so
         // routeTail itself keeps its search cost.
         PolylineNode cursor = node.getParentIn(this.routeGraph);

         // turn accumulated search costs into distances and travel times for the navigation type
         for(; cursor != null; cursor = cursor.getParentIn(this.routeGraph)) {
            // For example, cost 900 after prevDistance 600 with costShift 2 gives 300 << 2 = 1200;
            // in car mode with speed factor 4 and weight 3 the gap is 1200 / 12 = 100 metres. The
            // shift applies to the whole difference, because subtraction binds tighter than <<.
            long distance = cursor.cost;
            int step = cursor.turn();
            long delta;
            // Divides by the factors the search multiplied each edge's metres with
            // (PolylineNode.relaxEdges), so the gaps are metres again: car mode (type 0) by the
            // speed factor of the turn() type, every other mode by the mode's level range, both
            // times the weight of the turn() type for the mode.
            if (AppConfig.navigationType == 0) {
               delta = (distance - prevDistance << PolylineNode.costShift) / (AppConfig.speedFactors[step] * AppConfig.weights[AppConfig.navigationType][step]);
               // secondsAcc adds the time TrafficUtils.convertUnits gives for the gap's metres and
               // turn() type.
               secondsAcc += TrafficUtils.convertUnits(delta, step);
            } else {
               delta = (distance - prevDistance << PolylineNode.costShift) / (AppConfig.levelRanges[AppConfig.navigationType] * AppConfig.weights[AppConfig.navigationType][step]);
               secondsAcc += TrafficUtils.convertUnits(delta, step);
            }

            distanceAcc += delta;
            // prevDistance must be read before the next line overwrites cursor.cost with the
            // running distance. After this loop, cost on each node holds the accumulated distance,
            // not the search cost.
            prevDistance = cursor.cost;
            // The running total is cast to int, so a long route can wrap the stored distance while
            // distanceAcc itself stays correct.
            cursor.cost = (int)distanceAcc;
            com.evsator.guidance.VoicePrompt segmentPrompt;
            if ((segmentPrompt = cursor.findPrompt(this.routeMap)) != null) {
               // Each prompt gets the distance and time accumulated from the pass's start up to
               // its node, both cast to int.
               segmentPrompt.distanceFromStart = (int)distanceAcc;
               segmentPrompt.secondsFromStart = (int)secondsAcc;
            } else {
               System.out.println((new StringBuffer("Missing locaction for node ")).append(cursor.key).toString());
            }
         }

         // Drops the reference to the low-memory segment cache once the prompts are built.
         listener.handler = null;
      } catch (Exception e) {
         System.out.println((new StringBuffer("Exception creating instructions : ")).append(e.getMessage()).toString());
         e.printStackTrace();
      }
   }

   public final void clearRouteState() {
      // The map marking is undone while the route, map and graph still exist; the fields are
      // cleared only afterwards. routeStartNode, recalcWayId and routeProfile are left unchanged.
      if (this.calculatedRoute != null) {
         this.calculatedRoute.applyToMap(this.routeMap, this.segmentCache, true, this.recalcStart, this.recalcTarget, this.routeProfile, this.routeGraph);
      }

      this.stepIndex = 0;
      this.routeDirty = false;
      this.routeMap = null;
      this.lastSegment = null;
      this.routeGraph = null;
      this.routeTail = null;
      this.calculatedRoute = null;
      this.destination = null;
      this.destinationPoint = null;
      this.recalcStart = null;
      this.recalcTarget = Integer.MIN_VALUE;
   }

   public final void recalculateRoute() {
      try {
         AppController self = this;

         if (this.destination == null) {
            return;
         }

         // Takes the previous route's marking off the map before it is forgotten.
         if (this.calculatedRoute != null) {
            this.calculatedRoute.applyToMap(this.routeMap, this.segmentCache, true, this.recalcStart, this.recalcTarget, this.routeProfile, this.routeGraph);
         }

         this.calculatedRoute = null;
         RouteTask task = RouteTask.getInstance();
         if (this.destination != null) {
            // The destination points are set before any start checks, so they hold even when the
            // calculation cannot start.
            this.destinationPoint = this.destination.toPoint();
            this.routeEndPoint = this.destination.toPoint();
         }

         // Without a road context there is no start, so the task goes to state 4 with status 7 and
         // the recalculation's way id is reset to its "unset" value.
         if (this.routeContext == null) {
            this.recalcStatus = 7;
            task.setState(4);
            this.recalcWayId = Integer.MIN_VALUE;
         } else {
            byte kind = this.routeContext.way.oneway;
            int side = this.routeSide;
            int position = this.routeContext.position;
            GeoPoint2 startPoint;
            if (this.routeSide == 1) {
               startPoint = new GeoPoint2(this.routeContext.start);
            } else {
               startPoint = new GeoPoint2(this.routeContext.end);
            }

            int wayId = this.routeContext.way.wayId;
            if (this.routeContext.way != null) {
               this.recalcWayId = this.routeContext.way.wayId;
            }

            if (this.routeStartNode == Long.MIN_VALUE) {
               GeoPoint2 found;
               // no start node on the current side: try the opposite side
               if ((found = this.segmentCache.followRoad(this.routeSide, wayId, position)) == null && (kind == 0 || this.routeSide == 0 || kind == 1 || this.routeSide == 1) && (found = this.segmentCache.followRoad(this.routeSide ^ 1, wayId, position)) != null) {
                  side = this.routeSide ^ 1;
                  // The car then reaches the start node from the context's other end.
                  startPoint = new GeoPoint2(side == 1 ? this.routeContext.start : this.routeContext.end);
               }

               if (found != null) {
                  this.routeStartNode = found.getKey();
               }
            }

            if (this.routeStartNode == Long.MIN_VALUE) {
               this.recalcStatus = 10;
               task.setState(4);
               return;
            }

            this.recalcStatus = 0;
            // Starts only from task state 0, 2 or 4, each moving to 1. While a calculation is
            // running (1) or a result is being applied (5), the request is refused and only
            // printed.
            if (task.compareAndSetState(0, 1) || task.compareAndSetState(2, 1) || task.compareAndSetState(4, 1)) {
               this.recalcStart = startPoint;
               this.recalcTarget = wayId;
               this.routeProfile = side;
               if (this.routeStartNode == Long.MIN_VALUE) {
                  this.recalcStatus = 7;
                  task.compareAndSetState(2, 5);
                  return;
               }

               if (this.destination == null) {
                  this.recalcStatus = 8;
                  task.compareAndSetState(2, 5);
                  return;
               }

               com.evsator.map.NavApp navApp = this.getNavigationScreen();
               if (this.destination != null) {
                  // The task gets the start node key, the destination point's key and the
                  // destination's way id. The destination point is refreshed once the task has its
                  // arguments.
                  task.start3(this, navApp, this.routeStartNode, this.destination.toPoint().getKey(), this.destination.wayId);
                  this.destinationPoint = this.destination.toPoint();
               }

               // The task runs on its own thread; applyCalculatedRoute takes over its result once
               // it reaches state 2.
               new Thread(task).start();
               return;
            }

            System.out.println("Can't start recalculation");
            if (AppConfig.debugLogging) {
               Log.debug("calculation not started - illegal handler state");
               return;
            }
         }
      } catch (Exception e) {
         System.out.println("Exception starting route calculation");
         e.printStackTrace();
      }

   }

   /**
    * Marks the current route on the map again with false, as applyCalculatedRoute does, without
    * clearing any route field.
    */
   public final void suspendRoute() {
      if (this.calculatedRoute != null) {
         this.calculatedRoute.applyToMap(this.routeMap, this.segmentCache, false, this.recalcStart, this.recalcTarget, this.routeProfile, this.routeGraph);
      }

   }

   /**
    * Always loads menu page 0 with its first item selected, leaving any menu flow.
    */
   public final void showMainMenu(int index) {
      this.scenario = -1;
      this.state = -1;
      MenuCanvas menu = new MenuCanvas();
      menu.loadMenu(0);
      menu.selectedItem = 0;
      this.pushScreen(menu);
   }

   /**
    * Pops the current screen and, if the one below is a PoiSelectForm, moves its selection; any
    * other screen there makes the cast fail silently. The summary is then pushed without disposing
    * the screen below, unlike pushScreen.
    */
   public final void returnFromFeedback(boolean flag) {
      this.currentScreen.dispose();
      this.screenStack.pop();

      try {
         ((PoiSelectForm)this.screenStack.peek()).moveSelection(flag);
      } catch (Exception e) {
      }

      TraceSummaryForm summary = new TraceSummaryForm();
      summary.traceInfo = this.selectedPoint;
      this.currentScreen = summary;
      this.screenStack.push(this.currentScreen);
      this.currentScreen.show(this.display, this);
      this.display.callSerially(this.currentScreen);
   }

   /**
    * Opens a summary for the selected point through pushScreen, which disposes the screen below.
    */
   public final void showFeedbackForm() {
      TraceSummaryForm feedback = new TraceSummaryForm();
      feedback.traceInfo = this.selectedPoint;
      this.pushScreen(feedback);
   }

   /**
    * Sets state 4 without changing the scenario. goBack does not step the state back when this
    * screen is left.
    */
   public final void showPoiAt(GeoPoint2 point, String label) {
      ConnectionSettingsScreen poiAt = new ConnectionSettingsScreen();
      this.state = 4;
      poiAt.target = point;
      poiAt.label = label;
      this.pushScreen(poiAt);
   }

   /**
    * Pushes the page without disposing the screen below. goBack does not step the state back when
    * it pops a PageView.
    */
   public final void showMessage(String url, boolean connected) {
      PageView page = new PageView();
      page.url = url;
      page.connected = connected;
      this.currentScreen = page;
      this.screenStack.push(this.currentScreen);
      this.currentScreen.show(this.display, this);
      this.display.callSerially(this.currentScreen);
   }

   /**
    * Pops and disposes the top, then adjusts the flow. Route summary step 1 goes back to POI
    * selection step 2, POI details step 3 back to step 1, and the first POI step or any GPS step
    * unwinds to the nearest menu.
    */
   public final void goBack() {
      Screen popped = (Screen)this.screenStack.pop();
      popped.dispose();
      if (this.scenario == 8 && this.state == 1) {
         this.scenario = 4;
         this.state = 2;
      } else if (this.scenario == 4 && this.state == 3) {
         this.state = 1;
      } else if (this.scenario == 3 && this.state == 1 || this.scenario == 2) {
         // For example, with root, menu A, OptionsMenu and ConfigListForm in scenario 2:
         // ConfigListForm is popped above, OptionsMenu becomes back, the failed cast leaves menu
         // null, menu A is popped and the root redisplayed, and the next pass pushes menu A. The
         // stack ends as root, menu A.
         AppController self = this;
         Screen back = null;
         if (self.screenStack.size() > 1) {
            back = (Screen)self.screenStack.pop();
         }

         if (self.screenStack.size() == 1) {
            self.popToRootScreen();
         }

         MenuCanvas menu = null;

         // unwind to the nearest menu screen, or to the root screen if there is none
         while(true) {
            if (back == null) {
               self.popToRootScreen();
               break;
            }

            try {
               menu = (MenuCanvas)back;
            } catch (Exception e) {
            }

            if (menu != null) {
               self.pushScreen(menu);
               break;
            }

            if (self.screenStack.size() > 1) {
               back = (Screen)self.screenStack.pop();
            }

            if (self.screenStack.size() == 1) {
               self.popToRootScreen();
               if (!(back instanceof MenuCanvas)) {
                  break;
               }
            }
         }

         this.scenario = -1;
         this.state = -1;
      } else if (this.scenario >= 0 && this.state > 1 && !(popped instanceof ConnectionSettingsScreen) && !(popped instanceof PageView) && !(popped instanceof TraceSummaryForm)) {
         --this.state;
      }

      // The screen now on top is popped and pushed again, so pushScreen makes it current and
      // redisplays it.
      this.pushScreen((Screen)this.screenStack.pop());
   }

   /**
    * Runs the top screen again without changing the stack or the flow.
    */
   public final void screenReturn() {
      this.display.callSerially((Runnable)this.screenStack.peek());
   }

   static {
      // Created once per class, so every controller shares the same plugin queue.
      pluginQueue = new Stack();
   }
}
