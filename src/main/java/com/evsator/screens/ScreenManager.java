/*
 * Coordinates the screens of a navigation application and the route state they share. Screens live
 * on a stack whose bottom entry is always the root NavApp map screen. pushScreen, goBack and
 * resetToRootScreen hide and re-show entries of that stack. Menu action strings and the
 * scenario/scenarioState pair decide which screen comes next, and advanceScenario moves a
 * multi-screen dialog one step forward. Route calculation runs through the ActionQueue state
 * machine: recalculateRoute moves the queue to state 1 and starts it on its own thread. applyRoute
 * later takes the result in state 2, builds node maps and instructions, and sets the queue back to
 * 0. The constructor stores the single instance in a static field and loads the layout, initial
 * waypoints and translations.
 */
package com.evsator.screens;

import com.evsator.map2.NavApp;
import com.evsator.data.RouteInfo;
import com.evsator.map.CityRecord;
import com.evsator.map.Destination;
import com.evsator.map.GpxTrack;
import com.evsator.map.LabeledPoint;
import com.evsator.map.LinkNode;
import com.evsator.map.MapPoint;
import com.evsator.map.PlaceRecord;
import com.evsator.map.PoiLoader;
import com.evsator.map.RoadLink;
import com.evsator.map.StreetRecord;
import com.evsator.map.TileData;
import com.evsator.map.TileManager;
import com.evsator.routing.ActionQueue;
import com.evsator.routing.RouteAction;
import com.evsator.routing.RouteNode;
import com.evsator.label.LabelRenderer;
import com.evsator.label.SkinParser;
import com.evsator.label.SkinScreenMap;
import com.evsator.translation.Translation;
import com.evsator.draw.AvlTreeMap;
import com.evsator.draw.BitMath;
import com.evsator.draw.Downloader;
import com.evsator.draw.Log;
import com.evsator.draw.LongNodeStack;
import com.evsator.draw.NodeStack;
import com.evsator.draw.PoiRequest;
import com.evsator.draw.ResourceStream2;
import com.evsator.draw.Util;

import com.tasks.queue.TaskQueue;

import java.io.InputStream;
import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import lib.numeric.core.LongConversion;

import wt.api.WtAction;
import wt.api.WtCommon;
import wt.api.WtScreen;
import wt.api.WtTrack;
import app.init.ScreenFactory;

/**
 * This class manages the transition between different forms (screens)
 * in the application.
 * It also maintains state for pending actions, and holds the settings
 * for the different work modes/scenarios in the application.
 * It implements the WtCommon interface used by the screens.
 */
public final class ScreenManager implements WtCommon
{
    /**
     * Static screen singleton
     */
    public static ScreenManager instance = null;
    
    // -- Device settings --
    public MIDlet midlet;
    /**
     * Set by pushScreen, popAndRefresh and showWebView. Screens shown by class name through
     * processAttention or handleMenuAction go through showScreen directly and do not change it.
     */
    private Screen currentScreen;
    /**
     * Never assigned in this class. showScreen hands each screen to it with callSerially, so it
     * must be set before the first screen is pushed.
     */
    public Display display;
    // --- misc pending settings
    public CityRecord pendingTask;
    public int mapTiltLimit = 90;
    public int mapPitch = 90;
    
    /**
     * Read and written only through synchronized accessors, so the background route thread and the
     * UI see the same value.
     */
    private String destinationName = null;
    private String destinationLabel = null;

    /**
     * Filled from the route totals in setRouteInfo, together with routeDuration.
     */
    public long routeDistanceMeters = 0L;
    public long routeDuration = 0L;

    /**
     * Computed once at class load by converting 0L through LongConversion.
     */
    public static long zeroValue = LongConversion.fromLong(0L);
    public static short selectionId = -1;
    public static int selectionIndex = -1;
    public static short waypointSetId = -1;
    /** Index of the shown loaded waypoint, -1 when none */
    public static int waypointIndex = -1;

    // --- nokia devices specific data
    public int nokiaBacklightLevel = -1;
    // --- public exposure for current location & sportive state
    public LinkNode currentLocation = null;
    public RoadLink pendingRoute = null;
    public MapPoint currentPoint = null;
    
    /**
     * Chooses which end of the current link starts a route: 1 uses the link's start point and any
     * other value uses its end point. recalculateRoute may try the flipped value routeProfile ^ 1,
     * so 1 becomes 0 and 0 becomes 1.
     */
    public int routeProfile = 1;
    
    // -- Pending navigation settings --
    /** Pending route start node id */
    public long routeStartId = Long.MIN_VALUE;
    /** Pending route start coords */
    public MapPoint routeStart = null;
    /**
     * Integer.MIN_VALUE means no pending request. Otherwise it holds the id of the link the
     * vehicle was on when the last calculation was requested. cancelRoute restores the sentinel.
     */
    public int routeEndId = Integer.MIN_VALUE;
    /**
     * Link id of the current location at the last recalculation, or Integer.MIN_VALUE when the
     * location was unknown.
     */
    public int lastNodeCode = Integer.MIN_VALUE;
    
    /** Route profile to use when calculating routes to pending waypoint */
    public int routeMode = 1;

    
    /**
     * Set after a destination has been handed to recalculateRoute, and cleared by cancelRoute and
     * by the start-area step of scenario 2.
     */
    public boolean routeReady = false;
    public RouteNode lastRouteNode = null;

    public int routeAttempts = 0;

    public long lastTimestamp = 0L;
    public long startStamp = 0L;
    
    /**
     * Maps each route node id to the node that follows it toward the destination. The node at the
     * destination maps to null. Rebuilt by applyRoute and cleared by cancelRoute.
     */
    private LongNodeStack routeNodeMap = null;
    /**
     * After applyRoute walks the chain, this is the first node of the route, the one with no
     * predecessor. buildInstructions steps forward from it.
     */
    private RouteNode currentNode = null;
    /**
     * Filled with RouteActions by buildInstructions and then handed to updateGraph. It is null
     * when no route is applied.
     */
    public LongNodeStack routeGraph = null;
    /**
     * Replaced with a fresh TileManager in restart and resetState. suspend disables and resets it.
     */
    public TileManager nodeIndex = new TileManager(this);
    
    public PoiLoader resetTarget = new PoiLoader();
    
    // -- Status for background route calculation subthread --
    public RouteNode activeCalculation = null;
    /**
     * Initialised to -1 and not read by any method here.
     */
    public int pendingState = -1;
    /**
     * In poiMode 0, step 2 of scenario 3 uses this as the point around which the poi list is
     * built.
     */
    public MapPoint savedRoute = null;
    
    /**
     * Outcome code of recalculateRoute: 0 once a start node is found, 7 when there is no current
     * location, 8 when there is no destination, and 10 when no start node could be found.
     */
    public int calcStatus = 0;

    // -- Status for poi management dialogs --
    public PlaceRecord currentPlan = null;
    /**
     * Both hold the destination's target point. recalculateRoute refreshes them, and cancelRoute
     * clears only routeSnapshot.
     */
    public MapPoint routeSnapshot = null;
    public MapPoint routeBackup = null;
    /** Flag to audit actions for the three poi management modes : custom,
        destination, current place */
    private int poiMode = 0;

    /**
     * Used as the attached location of report, camera and waypoint forms, and as the target of the
     * "mapnav" action.
     */
    public MapPoint homeLocation = null;

    /**
     * Parsed from the start-up file CurrentTraces/wpt.gpx by loadInitialWaypoints.
     */
    public LabeledPoint[] waypoints = null;
    /**
     * Filled by loadWaypointSet. stepWaypoint walks this array, and a null entry ends forward
     * stepping.
     */
    public LabeledPoint[] loadedWaypoints = null;
    public GpxTrack loadedTrack = null;

    /**
     * Assigned in loadTrackFile's finally block, so a track object is installed even when parsing
     * failed. StatsCanvas screens display it.
     */
    public GpxTrack currentTrack = null;
    /** Set when a newly calculated route was applied */
    public boolean routeChanged = true;
    /** Holds the set of skinable display areas on the screen */
    public SkinScreenMap layout = null;
    
    /**
     * The location attached to a report.
     */
    public MapPoint reportSource = null;
    
    /**
     * The destination that recalculateRoute routes to. While it is null, recalculateRoute returns
     * without doing anything.
     */
    private Destination destinationRoute = null;
    /**
     * The selected map area
     */
    public StreetRecord mapBounds = null;

    /**
     * Returns the track through the WtTrack interface that screens use.
     */
    public WtTrack getCurrentTrack() {
        return currentTrack;
    }

    public WtTrack getLoadedTrack() {
        return loadedTrack;
    }
    
    public synchronized String getDestinationLabel()
    {
        return destinationLabel;
    }

    public synchronized void setDestinationName(String name)
    {
        destinationName = name;
    }

    /**
     * Keeps the previous destination name when the route carries none. The label, duration and
     * distance are always overwritten, even with null or zero.
     */
    public synchronized void setRouteInfo(RouteInfo route)
    {
    	String name = route.getName();
    	if(name != null) {
    		destinationName = name;
    	}
    	destinationLabel = route.getLabel();
    	routeDuration = route.getTotals().getDuration();
    	routeDistanceMeters = route.getTotals().getDistance();
    }

    public synchronized String getDestinationName()
    {
        return destinationName;
    }
    
    /**
     * Flag to indicate log activity.
     * Is a shortcut for all log facilities.
     */
    public static boolean isLogging()
    {
        // True when any of the four log switches is on.
        return AppSettings.logRouting || AppSettings.logScreens ||
            AppSettings.logData || AppSettings.logWeb;
    }
    
    /**
     * Drops the message unless at least one log switch is on.
     */
    public void log(String message)
    {
        if (ScreenManager.isLogging())
        {
            Log.write(message);
        }
    }
    
    public WtAction getNextAction()
    {
		// Reads index 0, the bottom of the stack, which is the root map screen, rather than the
		// top screen.
		NavApp screen = (NavApp)screenStack.elementAt(0);
		return screen.nextAction;
    }
    
    /**
     * Returns -1 when the root screen has no pending action.
     */
    public int getNextActionType()
    {
		WtAction action = getNextAction();
    	if (action != null)
    		return action.getActionType();
    	return -1;
    }
    
    /**
     * Rebuilds application state without recreating the manager. The order matters: settings are
     * reloaded before the root screen and resources are reset, and the new tile and poi indexes
     * exist before the layout and waypoint set are reloaded. Resources are reloaded and settings
     * applied only after that, and translations come last so they use the reloaded language.
     */
    public void restart()
    {
        AppSettings.reload();
        NavApp screen = (NavApp)screenStack.elementAt(0);
        screen.resetState();
        Util.closeResources();
        nodeIndex = new TileManager(this);
        resetTarget = new PoiLoader();
        loadLayout();
        currentTrack = null;
        if (loadedTrack != null && loadedTrack.trackName != null)
        {
            // The path is saved before loadedTrack is cleared, because loadWaypointSet needs it to
            // build a new track from the same file.
            String path = loadedTrack.trackName;
            loadedTrack = null;
            loadWaypointSet(path);
        }
        Util.reloadResources();
        AppSettings.applySettings();
        Translation.init(AppSettings.language);
    }

    /**
     * A lighter reset than restart: settings, tile index and poi loader are renewed, but screens,
     * resources and the layout are left as they are.
     */
    public void resetState()
    {
        AppSettings.reload();
        nodeIndex = new TileManager(this);
        resetTarget = new PoiLoader();        
    }
    
    /**
     * The Destination is stored even when it is rejected. Only type 3 is prepared and routed, and
     * any other type returns false without starting a calculation.
     */
    public boolean setDestination(String point, String message, String name)
    {
        destinationRoute = new Destination(point, message, name);
        if (destinationRoute.type != 3)
            return false;
        Destination.prepareRoute(destinationRoute);
        recalculateRoute();
        routeReady = true;        
        return true;
    }

    
    /**
     * Loads the layout.xml of the named skin from Skins/<name>/ when a skin name is set. Otherwise
     * it uses skins/layout.xml, and the parsed result replaces the layout field.
     */
    private void loadLayout()
    {
        ResourceStream2 in = null;
        if (AppSettings.skinName != null && AppSettings.skinName.length() > 0)
        {
            in = new ResourceStream2(Util.openResource(
                            AppSettings.basePath + "Skins/" + 
                            AppSettings.skinName + "/layout.xml"));
        }
        // in is still null only when no skin name is configured, because a ResourceStream2 was
        // created otherwise.
        if (in == null)
        {
            in = new ResourceStream2(Util.openResource(
                            AppSettings.basePath + "skins/layout.xml"));
        }
        layout = SkinParser.parse(in);
    }

    /**
     * Clears only the location and route pointers. The route graph and the node maps stay as they
     * are.
     */
    public void clearRoutes()
    {
        currentLocation = null;
        pendingRoute = null;
        currentPoint = null;
        lastRouteNode = null;
    }

    /**
     * Stops the location provider of the root screen, which getActiveScreen returns, not that of
     * the screen on top.
     */
    private void closeCurrentScreen()
    {
        NavApp view = getActiveScreen();
        view.locationProvider.stop();        
    }
    
    /**
     * Always returns the bottom stack entry, cast to NavApp, whatever screen is currently shown.
     */
    public NavApp getActiveScreen()
    {
        return (NavApp)screenStack.elementAt(0);
    }

    /**
     * Disables and empties the tile index and locks the map. resume unlocks it, but it does not
     * restore the cleared route pointers.
     */
    public synchronized void suspend()
    {
        nodeIndex.disabled = true;
        nodeIndex.reset();
        clearRoutes();
        getActiveScreen().setMapLocked(true);
    }

    public synchronized void resume()
    {
        nodeIndex.disabled = false;
        getActiveScreen().setMapLocked(false);
    }

    
    /**
     * Creates the manager with the root screen.
     */ 
    public ScreenManager(Screen first)
    {
        // The root screen must be pushed first, because getActiveScreen and getNextAction read
        // index 0.
        screenStack.push(first);
        Util.init();
        // --- Nokia stuff
        try
        {
            // Probes for a vendor device-control class. When the class exists the backlight level
            // becomes 0; when the lookup throws, it stays at -1.
            Class.forName("com.nokia.mid.ui.DeviceControl");
            System.out.println("Trying Nokia backlight ");
            nokiaBacklightLevel = 0;
        }
        catch (Exception e)
        {
            // No support...
            System.out.println("No Nokia backlight support");
        }
        Downloader.init(this);
        // The instance is published before the layout, waypoints and translations are loaded, so
        // code they reach through getInstance sees this manager.
        instance = this;
        loadLayout();
        loadInitialWaypoints();
        Translation.init(AppSettings.language);
    }
    
    public static ScreenManager getInstance()
    {
        return instance;
    }

    /**
     * Reads CurrentTraces/wpt.gpx under the base path into waypoints. A missing file leaves
     * waypoints unchanged, any exception is only logged, and the stream is always closed.
     */
    private synchronized void loadInitialWaypoints()
    {
        InputStream in = null;
        try
        {
            Util.hasFlag(AppSettings.features, 13);
            in =  Util.openResource(
                        AppSettings.basePath + "CurrentTraces/wpt.gpx");
            if (in != null)
            {
                // Passing null as the track makes the parser return waypoints only. The boolean
                // comes from feature flag 14.
                waypoints = LabeledPoint.parseGpx(in, Util.hasFlag(AppSettings.features, 14), null);
            }
        }
        catch(Exception ioe)
        {
        	if (AppSettings.logScreens)
        		Log.write("Exception while loading initial waypoint set : " +
                   ioe.getMessage());
        }
        finally
        {
            if (in !=  null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e2)
                {
                }
            }
        }
    }
    
    /**
     * Loads CurrentTraces/gpx.gpx into a new GpxTrack and starts a run on it. Feature flag 16
     * decides whether the track is marked as loaded and given the configured trace options.
     */
    public synchronized void loadTrackFile()
    {
        InputStream in = null;
        GpxTrack loaded = new GpxTrack();
        if (Util.hasFlag(AppSettings.features, 16))
        {
        	loaded.loaded = true;
        	loaded.setTraceOptions(AppSettings.traceOptions);
        }
        else
        {
        	loaded.loaded = false;
        }
        if (AppSettings.logScreens)
        	Log.write("About to load trace file");
        try
        {
            in =  Util.openResource(
                        AppSettings.basePath + "CurrentTraces/gpx.gpx");
            if (in != null)
            {
                LabeledPoint.parseGpx(in, false, loaded);
                // startRun is reached only when the file could be opened.
                loaded.startRun();
            }
            if (AppSettings.logScreens)
            	Log.write("Track loaded !");
        }
        catch(Exception ioe)
        {
        	if (AppSettings.logScreens)
        		Log.write("Exception while loading initial waypoint set : " +
                   ioe.getMessage());
        }
        finally
        {
            // Assigned in finally, so even after a parse exception currentTrack holds the new,
            // possibly partly filled, track.
            currentTrack = loaded;
            if (in !=  null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e2)
                {
                }
            }
        }
    }

    /**
     * Parses the GPX file at filePath into loadedWaypoints and loadedTrack. It then steps to a
     * waypoint, with feature flag 36 choosing the direction, and shows it. Errors are logged with
     * the path.
     */
    public void loadWaypointSet(String filePath)
    {
        InputStream in = null;
        GpxTrack loaded = new GpxTrack();
        loaded.trackName = filePath;
        if (Util.hasFlag(AppSettings.features, 16))
        {
        	loaded.loaded = true;
        	loaded.setTraceOptions(AppSettings.traceOptions);
        }
        else
        {
        	loaded.loaded = false;
        }
        // Names of the track attributes
        String[] attributeNames = new String[8];
        attributeNames[0] = "cal";
        attributeNames[1] = "Power";
        attributeNames[2] = "trktime";
        attributeNames[3] = "trptime";
        attributeNames[4] = "rdist";
        attributeNames[5] = "tdist";
        attributeNames[6] = "ele";
        attributeNames[7] = "nmeaspeed";
        
        try
        {
            Util.hasFlag(AppSettings.features, 13);
            in =  Util.openResource(filePath);
            if (in != null)
            {
                loadedWaypoints = LabeledPoint.parseGpx(in, Util.hasFlag(AppSettings.features, 14), loaded);
            }
            // loadedTrack is set even when the file could not be opened, in which case
            // loadedWaypoints keeps its earlier value.
            loadedTrack = loaded;
            stepWaypoint(Util.hasFlag(AppSettings.features, 36));
            showWaypoint();
        }
        catch(Exception ioe)
        {
        	if (AppSettings.logScreens)
        		Log.write("Exception while loading waypoint set from " + filePath + " : " +
                   ioe.getMessage());
        }
        finally
        {
            if (in !=  null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e2)
                {
                }
            }
        }
    }

    /**
     * Index -1 cancels the current route. Otherwise the route goes to the selected loaded waypoint
     * and the root screen is shown, but only when feature flag 38 is on.
     */
    private void showWaypoint()
    {
        if (waypointIndex == -1)
        {
            cancelRoute();
            return;
        }
        if (Util.hasFlag(AppSettings.features, 38))
        {
            destinationRoute = new Destination(loadedWaypoints[waypointIndex]);
            recalculateRoute();        
            routeReady = true;
            resetToRootScreen();
        }
    }

    /**
     * Cycles waypointIndex through the loaded waypoints, with -1 as an extra "none" slot. With
     * three waypoints, forward stepping goes -1, 0, 1, 2, -1, 0 and reverse stepping goes -1, 2,
     * 1, 0, -1. A null or empty array leaves everything unchanged.
     */
    public void stepWaypoint(boolean reverse)
    {
        if (!reverse && loadedWaypoints != null && loadedWaypoints.length > 0)
        {
            if (waypointIndex == -1)
            {
                waypointIndex = 0;
                showWaypoint();
            }
            else
            {
                if (waypointIndex < (loadedWaypoints.length - 1))
                {
                    waypointIndex++;
                    // A null entry ends the list early, so stepping forward onto it wraps to -1,
                    // as reaching the end of the array does.
                    if (loadedWaypoints[waypointIndex] == null)
                    {
                        waypointIndex = -1;
                    }
                    showWaypoint();
                }
                else
                {
                    waypointIndex = -1;
                    showWaypoint();
                }
            }
        }
        if (reverse && loadedWaypoints != null && loadedWaypoints.length > 0)
        {
            if (waypointIndex == -1)
            {
                waypointIndex = loadedWaypoints.length - 1;
                showWaypoint();
            }
            else
            {
                if (waypointIndex > 0)
                {
                    waypointIndex--;
                    showWaypoint();
                }
                else
                {
                    waypointIndex = -1;
                    showWaypoint();
                }
            }
        }
    }

    /**
     * Hides the current top screen, pushes the new one, makes it currentScreen and shows it.
     * Exceptions are logged only, so a failed show can leave the screen on the stack.
     */
    private void pushScreen(Screen nextScreen)
    {
    	if (AppSettings.logScreens)
    		Log.write("Entering runscreen");
        try
        {
            if (screenStack.size() > 0)
            {
                Screen current = (Screen)screenStack.peek();
                current.hide();
            }
            currentScreen = nextScreen;
            screenStack.push(currentScreen);
            showScreen(display, currentScreen);
        }
        catch(Exception failure)
        {
        	if (AppSettings.logScreens)
        		Log.write("Exception" + failure);
        }
    }
    
    /**
     * Decides how a screen is started. A ready managed Screen is queued on the TaskQueue while the
     * factory state is 1. Otherwise a non-root managed screen gets start2, a plain WtScreen gets
     * init, and the runnable is finally passed to the display's serial callback queue.
     */
    private void showScreen(Display disp, Runnable run)
    {
    	boolean doAsync = true;
    	
    	if (AppSettings.logScreens)
    		Log.write("Initing screen");
		Screen managedForm = null;
    	try
    	{
    		// The cast throws ClassCastException when run is not a Screen. It is caught, so
    		// managedForm stays null and the WtScreen path below is used.
    		managedForm = (Screen)run;
    	}
    	catch(Exception e2)
    	{
    		if (AppSettings.logScreens)
    			Log.write("Not a managed screen");
    	}
    	if (run == null)
    	{
    		Log.write("s is null !");
    	}
    	else
    	{
    		// The root NavApp is never initialised again. It is only queued or run, so its map
    		// state survives returning to it.
    		if (run instanceof NavApp)
    		{
    			// The root screen is not initialized again
    			doAsync = false;
    		}
    	}

		if (managedForm != null && managedForm.isReady() && ScreenFactory.getFactoryState() == 1)
		{
			// Execute async
			if (doAsync)
			{
				// Non-root screens are wrapped in a SerialInitTask that carries the screen,
				// display and manager. The root screen is enqueued as its own runnable.
				SerialInitTask t = new SerialInitTask(this);
				t.screen = managedForm;
				t.display = disp;
				t.navigator = this;
				TaskQueue.getInstance().enqueue(t);
			}
			else
			{
				TaskQueue.getInstance().enqueue(run);
			}
			return;
		}
		
		// Synchronous initialization

        if (managedForm != null)
        {
        	// start2 runs only for non-root managed screens, matching the async rule above.
        	if (doAsync)
        		managedForm.start2(disp, this);
        }        	
    	if (managedForm == null)
    	{
    		if (AppSettings.logScreens)
				Log.write("Running non-managed screen");
    		try
    		{
    			// For a screen that is not a managed Screen, a failing WtScreen cast is swallowed,
    			// and the runnable is still handed to callSerially.
    			WtScreen iface = (WtScreen)run;
    			if (iface != null)
    			{
    				if (AppSettings.logScreens)
        				Log.write("WtScreen, doing init");
    				iface.init(disp, this);
    			}
    		}
    		catch(Exception e3) {}    		
    	}
    	if (AppSettings.logScreens)
			Log.write("New screen call serial now");

    	disp.callSerially(run);
    }


    public void enterAdvancedPoi()
    {
        // Valid only while scenario 4 is at step 1. It moves to step 3, which managePoiDetails and
        // goBack expect, and shows the poi menu. Any other state only prints a message.
        if (scenario == 4 && scenarioState == 1)
        {
            scenarioState = 3;
            PoiMenuScreen menu = new PoiMenuScreen();
            pushScreen(menu);
        }
        else
        {
            System.out.println("Trying to enter advanced POI in wrong state");
        }
    }
    
    /**
     * Starts scenario 3. poiMode 2 begins at step 5 with a navigation screen, and advanceScenario
     * later returns that to step 1. The other modes begin at step 1 with the poi detail screen.
     */
    private void startPoiEdit()
    {
        scenario = 3;
        if (poiMode == 2)
        {
            scenarioState = 5;
            NavigationScreen nav = new NavigationScreen();
            pushScreen(nav);
        }
        else
        {
            scenarioState = 1;
            PoiDetailScreen detail = new PoiDetailScreen();
            pushScreen(detail);
        }
    }

    public void showExport()
    {
        RecordForm form = new RecordForm();
        pushScreen(form);        
    }
    
    
    /**
     * A null name and any name not listed here count as enabled.
     */
    public static boolean isFeatureEnabled(String feature)
    {
        if (feature == null)
            return true;
        if (feature.equals("rotate"))
            return AppSettings.rotateMap;
        if (feature.equals("map3D"))
            return AppSettings.map3D;
        if (feature.equals("showfullscreen"))
            return AppSettings.fullScreen;
        if (feature.equals("backlight"))
            return AppSettings.backlight;
        return true;
    }
    
    /**
     * Inverts the named setting and saves. For "rotate" with rotateMap true, the setting becomes
     * false. For an unknown name nothing changes, because isFeatureEnabled returns true and no
     * branch matches, but settings are still saved.
     */
    public void setFeatureEnabled(String feature)
    {
        if (feature == null)
            return;
        boolean currentState = isFeatureEnabled(feature);
        boolean value = false;
        if (currentState)
        {
            value = false;
        }
        else
        {
            value = true;
        }
        if (feature.equals("rotate"))
            AppSettings.rotateMap = value;
        if (feature.equals("map3D"))
            AppSettings.map3D = value;
        if (feature.equals("showfullscreen"))
            AppSettings.fullScreen = value;
        if (feature.equals("backlight"))
            AppSettings.backlight = value;
        AppSettings.save();
    }

    /** Class names of screens requested by other screens,
        loaded by processAttention(). */
    static Stack attentionQueue = new Stack();
    public void requestAttention(String target)
    {
        System.out.println("Request attention loged for : " + target);
        // The queue is a Stack, so the most recent request is handled first by processAttention.
        attentionQueue.push(target);
    }
    
    public String getAttributeValue(String template)
    {
        // Expands the template through LabelRenderer with this manager as the value source.
        // handleMenuAction uses it to build URLs.
        return LabelRenderer.formatTemplate(template, this);
    }
    
    /**
     * Saves the settings, stops the location provider and
     * closes the midlet.
     */
    public void shutdown()
    {
		// Settings are saved before the location provider is stopped, and the midlet is destroyed
		// last.
		AppSettings.saveOnExit();
        closeCurrentScreen();        
		midlet.notifyDestroyed();
    }

    public boolean processAttention()
    {
    	if (AppSettings.logScreens)
    		Log.write("Checking attention");
        if (attentionQueue.empty())
            return false;
        // Takes one entry per call. An entry without a dot after its first character is discarded
        // and false is returned.
        String next = (String)attentionQueue.pop();
        if (next.indexOf('.') > 0)
        {
            try
            {
            	if (AppSettings.logScreens)
            		Log.write("Loading class " + next + " for menu command");
                if (currentScreen != null)
                    currentScreen.hide();
                // Instantiated through its no-argument constructor and shown without being pushed
                // on the screen stack or made currentScreen.
                WtScreen target = (WtScreen)Class.forName(next). newInstance();
                showScreen(display, target);
                return true;
            }
            catch(Exception e)
            {
            	if (AppSettings.logScreens)
            	{
                    Log.write("Failed loading class " + next);
                    Log.write("Reason : " + e.getMessage());
            	}
                return false;
            }
        }
        return false;
    }

    public void showPoiEditor(AvlTreeMap filter, String title)
    {
        // -- Shows the poi editor dialog
        LocationEntryScreen dialog = new LocationEntryScreen();
        dialog.mode = 4;
        dialog.filter = filter;
        dialog.title = title;
        // Clearing the scenario makes the next advanceScenario call return to the root screen.
        scenario = -1;
        scenarioState = -1;
        pushScreen(dialog);
    }

    /**
     * Process menu action requests.
     * Returns true when the action is null or a requested class
     * could not be loaded, false otherwise.
     */
    public boolean handleMenuAction(String action)
    {
        // A null action counts as handled and returns true. The tests below are independent ifs,
        // so an action that does not return early goes on to every later test, and the method ends
        // by returning false.
        if (action == null)
            return true;
        if (AppSettings.logScreens)
        	Log.write("Menu action : " + action);
        // "PI_" actions: PI_1 opens the capture screen and PI_0 shows track info. Any other PI_<n>
        // looks up custom action n; for example "PI_5" becomes index 5. A non-numeric or
        // out-of-range index is caught and returns true.
        if (action.startsWith("PI_"))
        {
            if (action.equals("PI_1"))
            {
                CaptureScreen capture = new CaptureScreen();
                scenario = -1;
                scenarioState = -1;
                pushScreen(capture);
                return false;
            }
            if (action.equals("PI_0"))
            {
            	showInfo(null);
            	return false;
            }
            int index = 0;
            try
            {
            	if (AppSettings.logScreens)
            		Log.write("Loading class " + action + " for menu command");
            	String className = action.substring(3);
            	index = Integer.parseInt(className);
            	
            	// A custom entry containing a dot is loaded as a screen class. Any other entry
            	// replaces action, and its name is then matched by the tests below.
            	if (AppSettings.customActions[index] != null)
            	{
            		if (AppSettings.customActions[index].indexOf(".") > 0)
            		{
	            		WtScreen next = (WtScreen)Class.forName(AppSettings.customActions[index]).
	                    newInstance();
            			if (AppSettings.logScreens)
            				Log.write("Class loaded");
	            		currentScreen.hide();
            			if (AppSettings.logScreens)
            				Log.write("Current hidden");
	            		showScreen(display, next);
            			if (AppSettings.logScreens)
            				Log.write("Init scheduled");
	            		return false;
            		}
            		else
            		{
            			// Otherwise the entry names an action
            			action = AppSettings.customActions[index];
            		}
            	}
            }
            catch (Exception cnf)
            {
                Log.write("Failed loading class " + action + ":" + index);
                Log.write("Reason : " + cnf.getMessage());
                return true;
            }            
        }

         // Forgets the loaded waypoint set and track and resets the waypoint selection.
         if (action.equals("clearloaded"))
        {
            loadedWaypoints = null;
            loadedTrack = null;
            waypointIndex = -1;
        }
        if (action.equals("nextwpt"))
        {
            stepWaypoint(false);
        }
        if (action.equals("prevwpt"))
        {
            stepWaypoint(true);
        }
        // Web links, recognised by "://" after the first character, are expanded as templates and
        // opened by the platform. They are opened only when feature flag 24 is on, and failures
        // are logged to the web log.
        if (action.indexOf("://") > 0 && Util.hasFlag(AppSettings.features, 24))
        {
            String url = getAttributeValue(action);
            try
            {
            	if (AppSettings.logWeb)
            		Log.write("Opening " + url);
                midlet.platformRequest(url);
            }
            catch(Exception e)
            {
            	if (AppSettings.logWeb)
            		Log.write("Failed opening : " + e.getMessage());
            }
        }
        // Any action with a dot after its first character is treated as a screen class name. A
        // class that cannot be loaded returns true.
        if (action.indexOf('.') > 0)
        {
            try
            {
            	if (AppSettings.logScreens)
            		Log.write("Loading class " + action + " for menu command");
                Screen current = currentScreen;
                current.hide();
                WtScreen target = (WtScreen)Class.forName(action). newInstance();
                showScreen(display, target);
                return false;
            }
            catch(Exception e)
            {
            	if (AppSettings.logScreens)
            	{
                    Log.write("Failed loading class " + action);
                    Log.write("Reason : " + e.getMessage());
            	}
                return true;
            }
        }        
        // "menu_<n>" opens menu n over the current stack; for example "menu_3" uses substring(5) =
        // "3". The scenario is cleared first.
        if (action.startsWith("menu_"))
        {
            // The action opens another menu
            Screen current = currentScreen;
            if (current != null)
                current.hide();
            String location = action.substring(5);
            int index = Integer.parseInt(location);
            scenario = -1;
            scenarioState = -1;
            MenuScreen menu = new MenuScreen();
            menu.setMenu(index);
            menu.selectedIndex = 0;
            pushScreen(menu);
            return false;
        }
        // -- Simple actions triggered by dialogs --
        if (action.equals("Return"))
        {
            // goBack handles the scenario bookkeeping for stepping back.
            goBack();
            return false;
        }
        if (action.equals("exportGPX"))
        {
            RecordForm fileSelector = new RecordForm();
            pushScreen(fileSelector);
        }
        if (action.equals("navigate_to"))
        {
            // When no start node is pending, the start node is taken from the current location's
            // link id and offset under the active route profile.
            if (routeStartId == Long.MIN_VALUE)
            {
                if (currentLocation != null)
                {
                    MapPoint pt = nodeIndex.findNode(
                        routeProfile,
                        currentLocation.link.id,
                        currentLocation.offset);
                    if (pt != null)
                    {
                        routeStartId = pt.getPackedKey();
                    }
                }
            }
            currentScreen.hide();
            scenario = 1;
            scenarioState = 1;
            NavigationScreen nav = new NavigationScreen();
            pushScreen(nav);
        }
        if (action.equals("mapnav"))
        {
            // Routes to homeLocation under translated string 245 and returns to the root screen.
            destinationRoute = new Destination(homeLocation, Translation.get(245));
            Destination.prepareRoute(destinationRoute);
            recalculateRoute();
            resetToRootScreen();
        }
        if (action.equals("POIcu"))
        {
            // poiMode chooses the reference point used in step 2 of scenario 3: 0 savedRoute, 1
            // the active route's point, 2 the pending task's stamp.
            poiMode = 0;
            startPoiEdit();
        }
        if (action.equals("poidetails"))
        {
            // Scenario 4 step 1 with details shown. enterAdvancedPoi and the scenario 4 steps of
            // advanceScenario continue from here.
            scenario = 4;
            scenarioState = 1;
            PoiDetailScreen abc = new PoiDetailScreen();
            abc.showDetails = true;
            pushScreen(abc);
        }
        if (action.equals("POIde"))
        {
            poiMode = 1;
            startPoiEdit();
        }
        if (action.equals("POIci"))
        {
            poiMode = 2;
            startPoiEdit();
        }
        if (action.equals("sportconfig"))
        {
            LocationEntryScreen dialog = new LocationEntryScreen();
            dialog.mode = 2;
            scenario = -1;
            scenarioState = -1;
            pushScreen(dialog);
        }
        if (action.equals("navconfig"))
        {
            LocationEntryScreen dialog = new LocationEntryScreen();
            dialog.mode = 1;
            scenario = -1;
            scenarioState = -1;
            pushScreen(dialog);
        }
        if (action.equals("latlon"))
        {
            LocationEntryScreen dialog = new LocationEntryScreen();
            dialog.mode = 0;
            // Scenario 7 has one step: advanceScenario reads the destination from this dialog.
            scenario = 7;
            scenarioState = 1;
            pushScreen(dialog);
        }
        if (action.equals("recent"))
        {
            DestinationListScreen list = new DestinationListScreen();
            // Scenario 6 has one step: advanceScenario routes to the destination selected in this
            // list.
            scenario = 6;
            scenarioState = 1;
            pushScreen(list);
        }
        if (action.equals("waypointnav"))
        {
            FileBrowserScreen filer = new FileBrowserScreen();
            filer.mode = 1;
            // Scenario 5: the file browser picks a GPX file, then a waypoint selection form picks
            // the target.
            scenario = 5;
            scenarioState = 1;
            pushScreen(filer);
        }
        if (action.equals("logging"))
        {
            PerformanceTestScreen test = new PerformanceTestScreen();
            pushScreen(test);
        }
        
        if (action.equals("gps"))
        {
            GpsScreen screen = new GpsScreen();
            scenario = 2;
            scenarioState = 1;
            pushScreen(screen);
        }
        if (action.startsWith("Report:"))
        {
            // "Report:<stamp>" opens a report form for that stamp; "Report:42" gives 42. Only
            // positive stamps open it, and only with feature flag 24 on.
            String cStamp = action.substring("Report:".length());
            int stamp = Integer.parseInt(cStamp);
            if (stamp > 0 && Util.hasFlag(AppSettings.features, 24))
            {
                ReportForm form = new ReportForm();
                form.display = getActiveScreen().display;
                form.stamp = stamp;
                form.location = reportSource;
                form.kind = 4;
                scenario = -1;
                pushScreen(form);
            }
        }
        // Any other action ending in "Report" starts poi editing when feature flag 24 is on.
        if (action.endsWith("Report") && Util.hasFlag(AppSettings.features, 24))
        {
            startPoiEdit();
        }
        if (action.equals("View_Track"))
        {
            scenario = -1;
            showInfo(null);
        }
        // An action starting with "info" is passed on whole as the layout name of the stats
        // screen.
        if (action.startsWith("info"))
        {
            scenario = -1;
            showInfo(action);
        }
        if (action.equals("communicationsettings"))
        {
            scenario = -1;
           SettingsScreen form = new SettingsScreen();
           pushScreen(form);
        }
        if (action.equals("bug"))
        {
            if (Util.hasFlag(AppSettings.features, 24))
            {
                ReportForm form = new ReportForm();
                form.location = homeLocation;
                form.kind = 3;
                scenario = -1;
                pushScreen(form);
            }
        }
        if (action.equals("camera"))
        {
            ReportForm form = new ReportForm();
            form.location = homeLocation;
            form.kind = 4;
            scenario = -1;
            pushScreen(form);
        }
        if (action.equals("picture"))
        {
            CameraScreen form = new CameraScreen();
            form.location = homeLocation;
            scenario = -1;
            pushScreen(form);
        }
        if (action.equals("waypoint"))
        {
            ReportForm form = new ReportForm();
            form.location = homeLocation;
            form.kind = 1;
            scenario = -1;
            pushScreen(form);
        }
        if (action.equals("rating"))
        {
            if (Util.hasFlag(AppSettings.features, 24))
            {
                ReportForm form = new ReportForm();
                form.kind = 0;
                scenario = -1;
                pushScreen(form);
            }
        }
        if (action.equals("mode_car"))
        {
            // Changing the travel mode saves it, recalculates the route for car and bike modes,
            // and returns to the root screen.
            AppSettings.travelMode = 0;
            AppSettings.save();
            recalculateRoute();
            resetToRootScreen();
        }
        if (action.equals("mode_bike"))
        {
            AppSettings.travelMode = 1;
            AppSettings.save();
            recalculateRoute();
            resetToRootScreen();
        }
        if (action.equals("mode_foot"))
        {
            AppSettings.travelMode = 2;
            AppSettings.save();
            resetToRootScreen();
        }
        if (action.equals("mode_hybrid"))
        {
            AppSettings.travelMode = 2;
            AppSettings.save();
            resetToRootScreen();
        }
        if (action.startsWith("toggle"))
        {
            // substring(7) skips "toggle" and one separator character, so "toggle_12" flips bit 12
            // of the feature flags.
            short i = (short)Integer.parseInt(action.substring(7));
            if (Util.hasFlag(AppSettings.features, (int)i))
            {
                AppSettings.features = Util.setFlag(AppSettings.features, i, false);
            }
            else
            {
                AppSettings.features = Util.setFlag(AppSettings.features, i, true);
            }
        }
        if (action.equals("cleartrace"))
        {
            Downloader.clearTrace();
        }
        if (action.equals("cancelnav"))
        {
            cancelRoute();
        }
        if (action.equals("exit"))
        {
            // Errors while stopping the location provider are ignored so the midlet is still
            // destroyed. Unlike shutdown, settings are not saved here.
            try
            {
                closeCurrentScreen();
            }
            catch(Exception ignore)
            {}
            midlet.notifyDestroyed();
        }
        if (action.equals("file"))
        {
            scenario = -1;
            FileBrowserScreen filer = new FileBrowserScreen();
            pushScreen(filer);
        }
        if (action.equals("screendetails"))
        {
            scenario = -1;
            AdvancedConfigScreen formAdv = new AdvancedConfigScreen();
            pushScreen(formAdv);
        }
        if (action.equals("mapconfig"))
        {
            scenario = -1;
            MapConfigScreen formAdv = new MapConfigScreen();
            pushScreen(formAdv);
        }
        if (action.equals("volume"))
        {
            scenario = -1;
            VoiceSettingsForm formAdv = new VoiceSettingsForm();
            pushScreen(formAdv);
        }
        return false;
    }
    
    public void showReport(String text, String categoryId)
    {
        // The current screen is popped so the camera form replaces it rather than stacking on top
        // of it. pushScreen then hides the screen that is now on top.
        currentScreen.hide();
        screenStack.pop();
        CameraScreen form = new CameraScreen();
        form.location = homeLocation;
        form.text = text;
        form.categoryId = categoryId;
        scenario = -1;
        pushScreen(form);
    }

    private void showInfo(String action)
    {
    	// -- Shows current track info --
    	StatsCanvas value = new StatsCanvas();
    	// The stats screen shows currentTrack. A non-null action becomes its layout name.
    	value.stats = currentTrack;
    	if (action != null)
    		value.layoutName = action;
    	pushScreen(value);
    }
    
    public void resetToRootScreen()
    {
        // Pop every screen above the root screen
        while(screenStack.size() > 1)
        {
            // Pops and hides every screen above the root.
            Screen f = (Screen)screenStack.pop();
            f.hide();
        }
        // Reset scenario
        scenario = -1;
        scenarioState = -1;
        // The root is popped and pushed again so pushScreen shows it anew. With the stack empty at
        // that moment nothing is hidden, and showScreen does not re-initialise a NavApp.
        Screen main = (Screen)screenStack.pop();
        // invoke show again
        pushScreen(main);
    }
    
    public void startRouting()
    {
        // Enters scenario 2 at step 3 with route option 2 and saves it. The next advanceScenario
        // opens city search, and the one after that sets the start from the chosen area.
        scenario = 2;
        scenarioState = 3;
        routeOption = 2;
        AppSettings.routeOption = routeOption;
        scenarioState = 3;
        AppSettings.save();

        NavigationScreen nav = new NavigationScreen();
        pushScreen(nav);        
    }
    
    public void setRoute(CityRecord bounds)
    {
        // Routes to a destination built from the city bounds and returns to the root screen.
        destinationRoute = new Destination(bounds);
        Destination.prepareRoute(destinationRoute);
        recalculateRoute();
        routeReady = true;
        resetToRootScreen();
    }

    /**
     * -- Active scenario tracking attributes --
     * A scenario chains several screens; the state tells which
     * screen of the scenario is shown.
     */
    private int scenario;
    /**
     * Scenario ids used here are: -1 none, 1 navigate_to, 2 gps and routing setup, 3 poi editing,
     * 4 poi details, 5 waypoint file, 6 recent destinations, 7 coordinate entry, 8 poi selection.
     * scenarioState counts from 1 within each scenario.
     */
    private int scenarioState;
    
    /* Graphic layout parameters */
    public int mapMode = 0;

    public String getScreenPath()
    {
        // Joins the titles of all MenuScreens from bottom to top, each preceded by ">", for
        // example ">Main>Settings". It returns "" when no menu is on the stack.
        String path = "";
        String separator = ">";
        for (int i = 0; i < screenStack.size(); i++)
        {
            if (screenStack.elementAt(i) instanceof MenuScreen)
            {
                MenuScreen temp = (MenuScreen) screenStack.elementAt(i);
                temp.getTitle().length();
                path += separator + temp.getTitle();
            }
        }
        return path;
    }
    
    // -- Pending route details settings --
    int routeOption = -1;

    /** Form stack for the dialogs */
    private Stack screenStack =
        new Stack();

    public void startPoiSelection()
    {
        // Scenario 8 step 1. The next step opens the poi name screen, and its result is added to
        // the poi menu lying three entries down the stack.
        scenario = 8;
        scenarioState = 1;
        PoiDetailScreen detail = new PoiDetailScreen();
        detail.mode = 1;
        pushScreen(detail);
    }

    public void managePoiDetails(int selection)
    {
        // The state check only prints a message; the properties screen is pushed and step 4 of
        // scenario 4 is entered anyway.
        if (scenario != 4 || scenarioState != 3)
        {
            System.out.println("Wrong state for manage POI details");
        }
        PoiPropertiesScreen properties = new PoiPropertiesScreen();
        properties.selection = selection;
        scenario = 4;
        scenarioState = 4;
        pushScreen(properties);
    }

    /**
     * Advances the current scenario to its next screen.
     */
    public void advanceScenario()
    {
        // Every scenario test is a separate if, so a branch that changes scenario must return, or
        // a later test would act on the new value. The scenario 8 step 2 branch does this when it
        // switches to scenario 4. Any exception is logged with the scenario and step and then
        // swallowed.
        try
        {
        if (scenario == -1)
        {
            resetToRootScreen();
        }
        // All the poi scenarios :
        if (scenario == 8)
        {
			if (scenarioState == 1)
			{
				TomTomPoiScreen name = new TomTomPoiScreen();
	            name.mode = 1;
	            // currentScreen is still the detail screen here, and its category filter is passed
	            // on to the name screen.
	            PoiDetailScreen dr = (PoiDetailScreen)currentScreen;
	            name.categoryFilter = dr.categoryFilter;
	            scenarioState = 2;
	            pushScreen(name);
			}
			else if (scenarioState == 2)
			{
				// The name screen and the detail screen are popped so that the poi menu below them
				// can receive the chosen poi and be shown again.
				screenStack.pop();
				screenStack.pop();
			    PoiMenuScreen dr = (PoiMenuScreen)screenStack.pop();
			    TomTomPoiScreen m = (TomTomPoiScreen)currentScreen;
			    dr.addPoi(m.selectedIndex, m.lastName);
			    scenario = 4;
			    scenarioState = 3;
		        pushScreen(dr);
		        return;				
			}
        }
        if (scenario == 7 && scenarioState == 1)
        {
            // The coordinate entry dialog is still on top of the stack, and its destination
            // becomes the route target.
            LocationEntryScreen dr = (LocationEntryScreen) screenStack.peek();
            destinationRoute = dr.destination;
			recalculateRoute();
			resetToRootScreen();
			routeReady = true;
			return;
        }
        if (scenario == 6 && scenarioState == 1)
        {
        	destinationRoute = null;
        	destinationRoute = ((DestinationListScreen)currentScreen).selected;

			Destination.prepareRoute(destinationRoute);
			recalculateRoute();
			resetToRootScreen();
			routeReady = true;
			return;
        }
        if (scenario == 5)
        {
            if (scenarioState == 1)
            {
                // Step 1 reads the chosen file path. Step 2 routes to the waypoint picked in the
                // selection form.
                FileBrowserScreen dr = (FileBrowserScreen) currentScreen;
                WaypointSelectForm select = new WaypointSelectForm();
                select.filePath = dr.selectedPath;
                pushScreen(select);
                scenarioState = 2;
            }
            else if (scenarioState == 2)
            {
    			destinationRoute = null;
                WaypointSelectForm select = (WaypointSelectForm)currentScreen;
                destinationRoute = new Destination(select.selectedWaypoint);                
                Destination.prepareRoute(destinationRoute);
                recalculateRoute();
                routeReady = true;

                resetToRootScreen();
            }
        }
        if (scenario == 4)
        {
            if (scenarioState == 1)
            {
                TomTomPoiScreen name = new TomTomPoiScreen();
                name.mode = 0;
                PoiDetailScreen dr = (PoiDetailScreen)currentScreen;
                name.categoryFilter = dr.categoryFilter;
                pushScreen(name);
                scenarioState = 2;
            }
            else if (scenarioState == 2)
            {
                // Store the chosen poi categories
                TomTomPoiScreen name = (TomTomPoiScreen)currentScreen;
                // Index 0 is skipped. For every category the filter covers, the poi flag bit is
                // set to whether that name was selected, and unmatched names are stored as the
                // free-text selection before settings are saved and pois reloaded.
                for (int i = 1; i < AppSettings.poiCategoryCount; i++)
                {
                    if (Util.hasFlag(name.categoryFilter, AppSettings.poiCategories[i]))
                    {
                        AppSettings.poiFlags = Util.setFlag(AppSettings.poiFlags, (short)i,
                                Util.hasFlag(name.selectedNames, i));
                    }
                }
                AppSettings.poiSelection = name.unmatchedNames;
                AppSettings.save();
                resetTarget.reload();
                resetToRootScreen();
            }
            else if (scenarioState == 3)
            {
                // Step 3, reached from the poi menu, saves settings, reloads pois and returns to
                // the root. Step 4, the properties screen, only saves.
                AppSettings.save();
                resetTarget.reload();
                resetToRootScreen();
            }
            else if (scenarioState == 4)
            {
                AppSettings.save();
            }
        }
        if (scenario == 3)
        {
            if (scenarioState == 5)
            {
                // -- Back to POI selection for location / current place
                scenarioState = 1;
                PoiDetailScreen detail = new PoiDetailScreen();
                pushScreen(detail);
                return;
            }
            else if (scenarioState == 1)
            {
                // Scenario 3 runs step 5 (navigation) to 1, then 1 to 2 (poi names), 2 to 3 (poi
                // list), and 3 to a route to the chosen place.
                TomTomPoiScreen name = new TomTomPoiScreen();
                PoiDetailScreen dr = (PoiDetailScreen)currentScreen;
                name.categoryFilter = dr.categoryFilter;

                pushScreen(name);
                scenarioState = 2;
            }
            else if (scenarioState == 2)
            {
                PoiListScreen choose = new PoiListScreen();
                TomTomPoiScreen name = (TomTomPoiScreen)currentScreen;
                choose.nameFilter = name.selectedNames;
                choose.addressFilter = name.unmatchedNames;
                if (poiMode == 0)
                {
                    // In poiMode 1, activeCalculation must be non-null; any exception is caught by
                    // the surrounding handler.
                    choose.selectedPoi = savedRoute;
                }
                if (poiMode == 1)
                {
                    choose.selectedPoi = activeCalculation.getPoint();
                }
                if (poiMode == 2)
                {
                    choose.selectedPoi = new MapPoint(pendingTask.stamp);
                }
                scenarioState = 3;
                pushScreen(choose);
            }
            else if (scenarioState == 3)
            {
                destinationRoute = new Destination(currentPlan);
                Destination.prepareRoute(destinationRoute);
                recalculateRoute();
                routeReady = true;

                resetToRootScreen();
            }
        }
        if (scenario == 1)
        {
            if (scenarioState == 1)
            {
                // Go to city search
                CitySearchScreen name = new CitySearchScreen();
                // Step 1 opens city search in mode 1. Step 2 routes to the selected mapBounds.
                name.mode = 1;
                pushScreen(name);
                scenarioState = 2;
            }
            else if (scenarioState == 2)
            {
                // Generate a route
    			destinationRoute = new Destination(mapBounds);
    			Destination.prepareRoute(destinationRoute);
    			recalculateRoute();
    			routeReady = true;
    			resetToRootScreen();
                return;
            }
        }
        if (scenario == 2)
        {
            if (scenarioState == 1)
            {
				// Step 1 branches on routeOption: 2 goes to navigation at step 3, 0 to the
				// route-start screen and 3 or 4 to port settings (both at step 2), and 1 is
				// applied at once.
				if (routeOption == 2)
				{
					// Just go to navigation screen
					AppSettings.routeOption = routeOption;
					scenarioState = 3;
					NavigationScreen nav = new NavigationScreen();
					pushScreen(nav);
				}
				if (routeOption == 0)
				{
					// Just go to route start location placement screen
					scenarioState = 2;
					RouteStartScreen screen = new RouteStartScreen();
					pushScreen(screen);
				}
				if (routeOption == 3 ||
				    routeOption == 4)
				{
					scenarioState = 2;
					PortSettingsForm w = new PortSettingsForm();
					pushScreen(w);
				}
				if (routeOption == 1)
				{
					AppSettings.routeOption = routeOption;
            	    getActiveScreen().resetNavigation();
            	    AppSettings.save();
            	    resetToRootScreen();
				    return;
				}
            }
            else if (scenarioState == 2)
            {
                // -- Second step for the various setups...
    			AppSettings.routeOption = routeOption;
    	    	// The option takes effect only after the root screen resets its navigation and
    	    	// settings are saved.
    	    	getActiveScreen().resetNavigation();
    	    	AppSettings.save();
    	    	resetToRootScreen();
    	    	return;
            }
            else if (scenarioState == 3)
			{
				CitySearchScreen screen = new CitySearchScreen();
				pushScreen(screen);
				scenarioState = 4;
			}
            else if (scenarioState == 4)
			{
				// Start from the centre of the selected area
				AppSettings.startX = (mapBounds.maxX + mapBounds.minX) / 2;
				// The start is the integer centre of the selected bounds. For minX 100 and maxX
				// 300 it is 200; for minX 100 and maxX 301 it truncates to 200.
				AppSettings.startY = (mapBounds.maxY + mapBounds.minY) / 2;
				AppSettings.save();
        		MapPoint start = new MapPoint(
        		        (mapBounds.maxX + mapBounds.minX) / 2,
        		        (mapBounds.maxY + mapBounds.minY) / 2,
        		        (byte) 0);
        		new NodeStack();
				getActiveScreen().resetNavigation();
				// The root screen gets the centre as its pending location, and routeReady is
				// cleared because no destination route exists yet.
				getActiveScreen().setPendingLocation(start);
				routeReady = false;
                this.resetToRootScreen(); 
		    	return;
			}
        }
        }
        catch(Exception e)
        {
            if (AppSettings.logScreens)
            {
            	Log.write("Exception : " + e.getMessage());
            	Log.write("For state " + scenarioState + " and scenario " + scenario);
            }
        	System.out.println("Exception for state " + scenarioState + " and scenario " + scenario);
        }
    }

    
    public void applyRoute()
    {
        // The result is read before the state check. The route is applied only if the queue moves
        // from state 2 to 5; otherwise the method returns and leaves the queue as it is.
        ActionQueue q = ActionQueue.getInstance();
        RouteNode route = q.result;
        try
		{
        if (!q.transition(2, 5))
            return;
        activeCalculation = route;
        if (route != null)
        {
            // The result node is at the destination. Following predecessors walks back to the
            // start, so currentNode ends on the first node of the route.
            RouteNode current = route;
            RouteNode last = null;
            routeNodeMap = new LongNodeStack();            
            while (current != null)
            {
                currentNode = current;
                if (current.nodeId == 2298254836518857L)
                {
                    System.out.println("shortest distance for " + current.nodeId + " : " + current.cost);
                }
                // Each node is mapped to the node visited before it, which is its successor. For a
                // chain A, B, E, walking E then B then A gives E→null, B→E and A→B.
                routeNodeMap.put(current.nodeId, last);
                last = current;
				if (current != null)
					current = current.predecessor;
            }

            currentNode.linkChain(routeNodeMap);
	        if (AppSettings.logRouting)
	        {
	        	Log.write("finished route calculation");
	            Log.write("distance :  " + route.cost);
	        }

            // A second map with the same entries is built and kept in routeNodeMap, and
            // buildInstructions and updateGraph use that one.
            routeNodeMap = new LongNodeStack();
            current = route;
            last = null;
            while (current != null)
            {
                currentNode = current;
                routeNodeMap.put(current.nodeId, last);
                last = current;
				if (current != null)
					current = current.predecessor;
            }
            
            
            // A new graph is created before buildInstructions, which adds a RouteAction per node
            // to it.
            routeGraph = new LongNodeStack();
            buildInstructions(route);
            route.updateGraph(routeGraph, nodeIndex, false, routeStart, routeEndId, routeMode, routeNodeMap);
            // last ends as the route's first node.
            lastRouteNode = last;
        
            routeChanged = true;
        }
        else
        {
            System.out.println("No Route found !");
        }
        if (AppSettings.logRouting)
        {
        	Log.write("Calculation done, applied to map");
        }
        // The queue returns to 0 after a result is applied or when no route was found. An
        // exception sets it to 4.
        q.setState(0);
		}
		catch(Exception e)
		{
		    System.out.println("Failure in applying route after calculation");
		    e.printStackTrace();
		        System.out.println(e.getMessage());
		        q.setState(4);
		}
    }

    /**
     * Builds turn instructions for the route. It collects the packed x/y keys of all nodes, loads
     * tile data for them into a standalone TileManager, creates a RouteAction for each node, and
     * then walks forward from the start to store cumulative time and distance.
     */
    private void buildInstructions(RouteNode route)
    {
        if (route == null)
            return;
        try
        {
	        RouteNode current = route;
	        AvlTreeMap nodes = new AvlTreeMap();
	        while(current != null)
	        {
	            // Integer values are keyed by the packed coordinates, so nodes sharing a position
	            // share one entry.
	            int nodeId = BitMath.pack(current.getX(), current.getY());
	            Integer node = new Integer(nodeId);
	            nodes.put(nodeId, node);
	            current = current.predecessor;
	        }

	        RouteResultHandler h = new RouteResultHandler(this);
	        h.nodeMap = routeNodeMap;
	        h.tiles = new TileManager();
	        h.tiles.standalone = true;
	        PoiRequest poi = new PoiRequest();
	        // The handler receives the loaded tiles into h.tiles and uses the current node map.
	        // The actions below need those tiles.
	        poi.load(new TileData(), AppSettings.getMapSource(), nodes, 0, 1, h);
	        
	        RouteAction lastAction = null;
	        current = route;
	        while(current != null)
	        {
                if (TileManager.lookupNode(current.nodeId) == null)
                {
                    System.out.println("Did not find node " + current.nodeId + " in result set");
                }
                // Actions are created only when a start point was recorded in recalculateRoute.
                if (routeStart != null)
                {
                    RouteAction r = current.createAction(routeGraph, h.tiles, routeNodeMap, routeStart);
                    r.previous = lastAction;
                    // An existing action in the graph is reused as the link for the next node.
                    // When none is found, one is created.
                    lastAction = current.findAction(routeGraph);
                    if (lastAction == null)
                    {
                        lastAction = current.createAction(routeGraph, h.tiles, routeNodeMap, routeStart);
                    }
                    else
                    {
                        if (lastAction.reference == null)
                        {
                            System.out.println("With null reference ! " + current.nodeId);
                        }
                    }
                }
                current = current.predecessor;
	        }

	        // Store the accumulated travel time and distance on each node and its action
	        long dist = 0;
	        // Node costs are cumulative. Each step takes the cost gained since the previous node,
	        // shifts it left by costShift and divides by a speed for the road class. For example,
	        // a gain of 600 with a shift of 4 and a speed product of 48 gives 9600 / 48 = 200 time
	        // units.
	        long timePart = 0;
	        long dtPart = 0;
	        long dtSum = 0;
	        RouteNode outNode = currentNode.next(routeNodeMap);
	        while(outNode != null)
	        {
                long totalCost = outNode.cost;
                int cL = outNode.getRoadClass();
                // Car mode uses the per-road-class speed. The other modes use the speed of the
                // travel mode, each scaled by the mode's factor for that class.
                if (AppSettings.travelMode == 0)
                {
                    dtPart = (((totalCost - timePart) << RouteNode.costShift) / 
                        (AppSettings.roadSpeeds[cL] * AppSettings.speedFactors[AppSettings.travelMode][cL]));
                    dist += Util.distanceFor(dtPart, cL);
                }
                else
                {
                    dtPart = (((totalCost - timePart) << RouteNode.costShift) / 
                        (AppSettings.modeSpeeds[AppSettings.travelMode] * AppSettings.speedFactors[AppSettings.travelMode][cL]));
                    dist += Util.distanceFor(dtPart, cL);
                }
	            dtSum += dtPart;
	            // timePart must take the original cost before the next line overwrites it with the
	            // running time sum, or the next gain would be computed against the wrong value.
	            timePart = outNode.cost;
	            outNode.cost = (int)dtSum;
	            RouteAction ua = outNode.findAction(routeGraph);
	            if (ua != null)
                {
                    ua.time = (int)dtSum;
                    ua.distance = (int)dist;
                }
                else
                {
                    System.out.println("Missing locaction for node " + outNode.nodeId);
                }
                outNode = outNode.next(routeNodeMap);
	        }
	        
	        // Releases the standalone tile manager once the instructions are built.
	        h.tiles = null;
        }
        catch(Exception e)
        {
            System.out.println("Exception creating instructions : " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    public void cancelRoute()
    {
        // A running route is first passed to updateGraph with true, as recalculateRoute does
        // before replacing it. pauseRoute passes false instead.
        if (activeCalculation != null)
        {
            activeCalculation.updateGraph(routeGraph, nodeIndex, true, 
            		routeStart, routeEndId, routeMode, routeNodeMap);
        }
        // Clears every route field except routeStartId, which a later calculation then reuses.
        routeAttempts = 0;
        routeReady = false;
        routeGraph = null;
		lastRouteNode = null;
		routeNodeMap = null;
		currentNode = null;
		activeCalculation = null;
		destinationRoute = null;
		routeSnapshot = null;
		routeStart = null;		
		routeEndId = Integer.MIN_VALUE;
    }

    public void recalculateRoute()
    {
		try
		{
			// Without a destination nothing happens, and the queue state is left unchanged.
			if ((destinationRoute == null ? 0 : 1) == 0)
				return;
	        if (activeCalculation != null)
	        {
	            activeCalculation.updateGraph(routeGraph, nodeIndex, true, 
	            		routeStart, routeEndId, routeMode, routeNodeMap);
	        }
	        activeCalculation = null;
			// With feature flag 34 on, only the target is recorded and the queue is set to 0; no
			// calculation runs.
			if (Util.hasFlag(AppSettings.features, 34))
			{
			    
			    routeBackup = destinationRoute.getTarget();
			    ActionQueue q = ActionQueue.getInstance();
	            q.setState(0);
			    return;
			}
			
			ActionQueue q = ActionQueue.getInstance();
			if (destinationRoute != null)
			{
				routeSnapshot = destinationRoute.getTarget();    			
				routeBackup = destinationRoute.getTarget();
			}
			// A calculation needs the current link. Without one, the status becomes 7 and the
			// queue 4.
			if (currentLocation == null)
			{
			    calcStatus = 7;
			    q.setState(4);
			    lastNodeCode = Integer.MIN_VALUE;
				return;
			}
			// Road class of the current link
			byte cL = (byte)((currentLocation.link.roadClass));
			// Working copy of the profile. It changes only if the start node is found under the
			// other profile, and it is stored in routeMode once the queue accepts the request.
			int routeModLocal = routeProfile;
			short startId = currentLocation.offset;
			MapPoint start = null;
			if (routeProfile == 1)
			{
				start = new MapPoint(currentLocation.startPoint);
			}
			else
			{
				start = new MapPoint(currentLocation.endPoint);
			}
			int endId = currentLocation.link.id;

			if (currentLocation.link != null)
			{
				lastNodeCode = currentLocation.link.id;
			}
			
			// Find the start node if none is set
			if (routeStartId == Long.MIN_VALUE)
		    {
				// Looks up the start node on the current link at the current offset under the
				// active profile.
				MapPoint pt = nodeIndex.findNode(
						routeProfile,
                        endId,
                        startId);
			    if (pt == null)
			    {
			        // When that fails, the lookup is retried with the flipped profile if the road
			        // class or the profile is 0 or 1. A hit makes the flipped profile the one used
			        // for this route.
			        if (cL == 0 || routeProfile == 0 || cL == 1 || routeProfile == 1)
			        {
			            // Try with the other route mode
			            pt = nodeIndex.findNode(
								(routeProfile ^ 1),
								endId,
								startId);
						if (pt != null)
						{
						    // Now swap routes mode.
						    routeModLocal = routeProfile ^ 1;
						}
			        }
			    }
			    if (pt != null)
			    {
			    	routeStartId = pt.getPackedKey();
			    }
		    }
		    // Still unset means no start node was found on either profile, so the status becomes
		    // 10 and the queue 4.
		    if (routeStartId == Long.MIN_VALUE)
		    {
		        calcStatus = 10;
		        q.setState(4);
		        return;
			}

			calcStatus = 0;
			// The short-circuit tries moving the queue to 1 from state 0, then 2, then 4, and
			// stops at the first that succeeds. In any other state nothing is started.
			if (q.transition(0, 1)
			    || q.transition(2, 1)
			    || q.transition(4, 1))
			{
    			// Start point, end link and profile are recorded only once the queue has accepted
    			// the request, because buildInstructions and updateGraph read them later.
    			routeStart = start;
    			routeEndId = endId;
    			routeMode = routeModLocal;
		        if (routeStartId == Long.MIN_VALUE)
		        {
		            calcStatus = 7;
		            q.transition(2, 5);
		            return;
		        }
		
		        
				if (destinationRoute == null)
				{
				    calcStatus = 8;
		            q.transition(2, 5);
		            return;
				}

				NavApp form = getActiveScreen();
				if (destinationRoute != null)
				{
				    // Requests a route from the start node to the destination's packed target key
				    // and way id. The queue runs on a new thread, and applyRoute takes the result
				    // once the queue reaches state 2.
				    q.request(this, form, routeStartId, destinationRoute.getTarget().getPackedKey(), destinationRoute.wayId);
					routeSnapshot = destinationRoute.getTarget();
				}

				new Thread(q).start();
			}
			else
			{
			    System.out.println("Can't start recalculation");
			    if (AppSettings.logScreens)
			    	Log.write("calculation not started - illegal handler state");
			}
		}
		catch(Exception e)
		{
		    System.out.println("Exception starting route calculation");
		    e.printStackTrace();
		}
    }
    
    public void pauseRoute()
    {
        // Calls updateGraph with false, leaving the route fields untouched.
        if (activeCalculation != null)
        {
            activeCalculation.updateGraph(routeGraph, nodeIndex, false, 
            		routeStart, routeEndId, routeMode, routeNodeMap);
        }
    }
    

    public void restartScenario(int scenarioId)
    {
        // Clears the scenario and pushes menu 0 over the current stack without popping anything.
        scenario = -1;
        scenarioState = -1;
        MenuScreen menu = new MenuScreen();
        menu.setMenu(0);
        menu.selectedIndex = 0;
        pushScreen(menu);
    }
    
    public void popAndRefresh(boolean both)
    {
        // Drops the top screen. If the screen below is a PoiListScreen it is refreshed, and a
        // failed cast is ignored.
        currentScreen.hide();
        screenStack.pop();
        try
        {
            PoiListScreen tb = (PoiListScreen)screenStack.peek();
            tb.refresh(both);
        }
        catch(Exception e)
        {
        }
        PlaceInfoScreen dialog = new PlaceInfoScreen();
        dialog.place = currentPlan;
        // The place info dialog is pushed directly, so the list below is not hidden first, unlike
        // with pushScreen.
        currentScreen = dialog;
        screenStack.push(currentScreen);
        showScreen(display, currentScreen);
    }

    public void showHelp()
    {
        PlaceInfoScreen dialog = new PlaceInfoScreen();
        dialog.place = currentPlan;
        pushScreen(dialog);
    }
    
    public void showRouteReport(PlaceRecord details)
    {
        ReportForm dialog = new ReportForm();
        dialog.kind = 0;
        dialog.place = details;
        pushScreen(dialog);
    }
    public void showPrompt(PlaceRecord details)
    {
        PlaceInfoScreen dialog = new PlaceInfoScreen();
        dialog.mode = 1;
        dialog.place = details;
        pushScreen(dialog);
    }
    
    public void showWaypointDetails(MapPoint value, String custom)
    {
        ConnectingForm dialog = new ConnectingForm();
        // Step 4 is set, and goBack does not step the state back when leaving this form.
        scenarioState = 4;
        dialog.location = value;
        dialog.label = custom;
        pushScreen(dialog);
    }

    public void showWebView(String url, boolean external)
    {
        WebViewScreen form = new WebViewScreen();
        form.url = url;
        form.external = external;
		// Pushed without hiding the current screen, as popAndRefresh does.
		currentScreen = form;
        screenStack.push(currentScreen);
        showScreen(display, currentScreen);
    }

    public void goBack()
    {
        // The top screen is always removed. At the end, the screen then on top is popped and
        // pushed again so pushScreen shows it.
        Screen current = (Screen)screenStack.pop();
        current.hide();

        if (scenario == 8 && scenarioState == 1)
        {
            // Going back from poi selection returns to step 2 of scenario 4. Going back from the
            // poi menu returns to step 1.
            scenario = 4;
            scenarioState = 2;
        }
        else if (scenario == 4 && scenarioState == 3)
        {
            scenarioState = 1;    
        }
        else
	        // -- return to the nearest menu screen --
	        if ((scenario == 3 && scenarioState == 1) || scenario == 2)
	        {
	            // For scenario 3 at step 1, or any step of scenario 2, screens are unwound down to
	            // the nearest MenuScreen, which is shown again. If none is found the root screen
	            // is shown, and the scenario is cleared in both cases.
	            Screen prev = null;
	            if (screenStack.size() > 1)
	                prev = (Screen)screenStack.pop();
	            if (screenStack.size() == 1)
		            this.resetToRootScreen();
	            while(true)
	            {
	                if (prev == null)
	                {
	                    resetToRootScreen();
	                    break;
	                }
                    MenuScreen dr = null;
                    try
                    {
                        dr = (MenuScreen)prev;
                    }
                    catch(Exception oef)
                    {
                    }
                    if (dr != null)
                    {
                        pushScreen(dr);
                        break;
                    }
	                if (screenStack.size() > 1)
	                    prev = (Screen)screenStack.pop();
			        if (screenStack.size() == 1)
			        {
				        this.resetToRootScreen();
				        if (!(prev instanceof MenuScreen))
				            break;
			        }
	            }
	            scenario = -1;
	            scenarioState = -1;
	        }
        else if (scenario >= 0 && scenarioState > 1)
        {
        	// In other scenarios past step 1 the step counter goes back by one, so scenario 5 at
        	// step 2 returns to step 1. Connecting, web and place info overlays leave the step
        	// unchanged because opening them did not advance it.
        	if (! ((current instanceof ConnectingForm) ||
        				(current instanceof WebViewScreen) ||
        				(current instanceof PlaceInfoScreen))
        		)
        		scenarioState--;
        }
        Screen disp = (Screen)screenStack.pop();
        pushScreen(disp);
    }
    
    /**
     * Shows the top screen again without initialising it. It is queued on the TaskQueue when it is
     * a ready managed Screen and the factory state is 1, and is otherwise run through the
     * display's serial callback queue.
     */
    public void screenReturn()
    {
        Display disp = display;
        Runnable run = (Runnable)screenStack.peek();
        Screen managedRun = null;
        try
        {
        	managedRun = (Screen)run;
        }
        catch(Exception e2) {}
        if (managedRun != null && managedRun.isReady() && ScreenFactory.getFactoryState() == 1)
        {
        	TaskQueue.getInstance().enqueue(run);
        }
        else
        {
        	disp.callSerially(run);
        }
    }
    
}
