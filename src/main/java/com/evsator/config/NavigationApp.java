/*
 * Holds the state of one navigation session and drives its screens and its route calculation.
 * Screens sit on a stack whose bottom element is the root NavApp, and pushScreen detaches the old
 * top before it schedules the new one on the Display. A menu action sets a scenario and a state
 * and pushes the first screen of that flow; runStateMachine then advances the flow one step per
 * call, and goBack steps it back. recalculateRoute finds a start node key from routeView, moves
 * the shared ActionTracker into state 1 and runs it on a new thread; computeRoute later turns the
 * tracker's result chain into routeGraph, searchGraph and per-node route actions. The constructor
 * stores the object as the static instance that getInstance returns.
 */
package com.evsator.config;

import com.evsator.navigation.NavApp;
import com.evsator.model.Destination;
import com.evsator.model.GeoPoint;
import com.evsator.model.MapModel;
import com.evsator.model.PoiEntry;
import com.evsator.model.PoiSettings;
import com.evsator.model.RouteRequest;
import com.evsator.model.RouteSegment;
import com.evsator.model.SegmentFinder;
import com.evsator.model.SegmentParser;
import com.evsator.model.Track;
import com.evsator.model.Waypoint;
import com.evsator.model.WaypointList;
import com.evsator.routing.ActionTracker;
import com.evsator.routing.RouteAction;
import com.evsator.routing.RouteNode;
import com.evsator.skin.ActionListener;
import com.evsator.skin.ISkin;
import com.evsator.skin.SkinLoader;
import com.evsator.translation.Translation;
import com.evsator.util.CenterRequest;
import com.evsator.util.FileStore;
import com.evsator.util.GridIndex;
import com.evsator.util.IntMap;
import com.evsator.util.LayoutReader;
import com.evsator.util.Log;
import com.evsator.util.PositionFix;
import com.evsator.util.SegmentLoader;
import com.evsator.util.Tracker;
import com.evsator.web.PageInfo;

import java.io.InputStream;
import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import wt.api.WtCommon;
import wt.api.WtScreen;

/**
 * Navigation application 
 * Manages the state and screens of a specific navigation session
 */
public final class NavigationApp implements WtCommon {
	
	/**
	 * Entry that scenario 3 state 3 turns into the destination, and that PoiEntryScreen instances
	 * are given to display.
	 */
	public PoiEntry history;
	public MIDlet midlet;
	/**
	 * Selects which flow runStateMachine advances. -1 means no flow, and runStateMachine then
	 * returns to the root screen; the values used here are 1 to 8.
	 */
	private int scenario;
	/**
	 * Index 0 always holds the root NavApp, which getRootScreen and resetState read by casting and
	 * which resetToRootScreen keeps.
	 */
	private Stack screenStack = new Stack();
	/**
	 * Fully qualified class names queued by requestAttention and taken last-in-first-out by
	 * launchPendingScreen.
	 */
	private Stack attentionStack = new Stack();
	/**
	 * Most recently shown screen. runStateMachine casts it to the screen type that the current
	 * scenario and state expect, so a different type throws and is only logged.
	 */
	private NavListener currentScreen;
	public Display display;
	/**
	 * Step within the current scenario. goBack lowers it by one for most screens.
	 */
	private int state;
	/**
	 * Its position is the POI search center when poiMode is 2.
	 */
	public RouteRequest lastRequest = null;
	
	public WaypointList waypointList = null;
	
	private Destination destination = null;
	/**
	 * Segment the route starts from. recalculateRoute stops with errorCode 7 while this is null.
	 */
	public RouteSegment routeView = null;
	public MapModel mapModel = null;
	public GeoPoint startPoint = null;
	/**
	 * 1 makes recalculateRoute end at the segment's forwardPoint, and any other value makes it end
	 * at backwardPoint. The other mode is tried as routeMode ^ 1.
	 */
	public int routeMode = 1;
	/**
	 * Long.MIN_VALUE means no start node has been found yet. Both recalculateRoute and the
	 * navigate_to action search for one only while it holds this value.
	 */
	public long startKey = Long.MIN_VALUE;
	public GeoPoint endPoint = null;
	/**
	 * Integer.MIN_VALUE means no end segment; resetRoute restores this value.
	 */
	public int endIndex = Integer.MIN_VALUE;
	public int startIndex = Integer.MIN_VALUE;
	public int routeProfile = 1;
	
	/**
	 * Set whenever a new destination starts routing, and cleared by resetRoute and after a
	 * position change in scenario 2.
	 */
	public boolean routeDirty = false;
	public RouteNode lastSegment = null;
	public int stepCounter = 0;
	public long timeStampA = 0;
	public long timeStampB = 0;
    
    /**
     * Links each node key of the calculated route to its neighbour in the parent chain; it is
     * filled by computeRoute and read by buildInstructions and applyTo.
     */
    private PositionFix routeGraph = null;
    // last node of the route chain
    private RouteNode lastNode = null;
    /**
     * Holds the RouteAction of each route node; getCurrentIndex reads the action of the current
     * segment's node from here.
     */
    public PositionFix searchGraph = null; 
    public SegmentFinder nodeSet = new SegmentFinder(this);
    public PoiSettings settings = new PoiSettings();
    public RouteNode activeRoute = null;
    public int pendingId = -1;
	
	/**
	 * -1 unless the probe in the constructor finds the device control class, which sets it to 0.
	 */
	public int backlightMode = -1;
	public GeoPoint homePoint = null;
	public int errorCode = 0;
	/**
	 * Center of a POI search: 0 uses homePoint, 1 uses the active route's position, and 2 uses
	 * lastRequest after a LocateScreen.
	 */
	private int poiMode = 0;
	public GeoPoint sourcePoint = null;
	// current destination
	public GeoPoint targetPoint = null;
	/**
	 * Position handed to the submit and picture screens, and the point that the mapnav action
	 * routes to.
	 */
	public GeoPoint destinationText = null;
	
	public ISkin skin;
	public GeoPoint focusPoint = null;
	public int focusIndex = 0;
	public int focusRange = 90;
	
	/**
	 * Set at the end of the constructor, so getInstance returns null until a NavigationApp has
	 * been fully built.
	 */
	private static NavigationApp instance = null;
	
	private String currentTitle = null;
	private String currentUrl = null;
	
	public long lastLatitude = 0;
	public long lastLongitude = 0;
	
	/**
	 * Chooses the GPS setup path in scenario 2; its value is copied to AppConfig.gpsType. -1 until
	 * set.
	 */
	int routeStage = -1;
	
	/**
	 * Gets the current url
	 */
	public final synchronized String getUrl() {
		// Synchronized like setTitle, getTitle and applyInfo, so a reader sees the title and url
		// from one update.
		return currentUrl;
	}
	
	/**
	 * Sets a new title
	 * @param t
	 */
	public final synchronized void setTitle(String t) {
		currentTitle = t;
	}
	
	/**
	 * Keeps the old title when the page has none, but always replaces the url and the last
	 * position, so the url can become null.
	 */
	public final synchronized void applyInfo(PageInfo i) {
		
		String title = i.getTitle();
		if(title != null) {
			currentTitle = title;
		}
		currentUrl = i.getUrl();
		lastLongitude = i.getPosition().getLongitude();
		lastLatitude = i.getPosition().getLatitude();
		
	}
	
	public final synchronized String getTitle() {
		return currentTitle;
	}
	
	
	/**
	 * True when any one of the four debug flags is set.
	 */
	public static boolean isDebugEnabled() {
		if(AppConfig.flagC || AppConfig.flagB || AppConfig.flagA || AppConfig.flagD) {
			return true;
		}
		return false;
	}
	
	public final void log(String s) {
		if(isDebugEnabled())
			Log.write(s);	
	}
	
	public final int getCurrentIndex() {
		// Stays -1 unless there is a current segment with a node, a searchGraph, and an action for
		// that node in it.
		int index = -1;
		
		if(routeView != null && searchGraph != null) {
			if(routeView.node != null) {
				RouteAction action = routeView.node.getAction(searchGraph);
				if(action != null)
					index = action.index;
			}
		}
		
		return index;
	}
	
	/**
	 * Resets application state, recreates all state Information (flags)
	 */
	public final void resetState(){
		// Reloads configuration and rebuilds the segment finder, POI settings, skin and
		// translation in this order. The root screen at stack index 0 is reloaded before the file
		// store is closed and reopened.
		AppConfig.loadPoiConfig();
		((NavApp)screenStack.elementAt(0)).reload();
		FileStore.close();
		nodeSet = new SegmentFinder(this);
        settings = new PoiSettings();
        initSkin();
        FileStore.open();
        AppConfig.loadMenuConfig();
        Translation.init(AppConfig.slanguage);
	}
	
	/**
	 * Rebuilds only the route data, leaving screens, skin and translation alone.
	 */
	public final void resetRouteState(){
		AppConfig.loadPoiConfig();
		nodeSet = new SegmentFinder(this);
        settings = new PoiSettings();
	}
	
	/**
	 * Sets a destination for the current application and starts routing
	 * @param destinationLon
	 * @param destinationLat
	 * @param name
	 */
	public final boolean setDestination(String destinationLon, String destinationLat, String name) {
		// Returns false, with nothing saved and no routing started, unless the parsed
		// destination's type is 3.
		destination = new Destination(destinationLon, destinationLat, name);
		if(destination.type != 3)
			return false;
		Destination.save(destination);
		recalculateRoute();	
		routeDirty = true;
		return true;
	}
	
	/**
	 * The layout under the configured sub-skin is used whenever a sub-skin name is set. A
	 * constructor never yields null, so the default layout is read only when no sub-skin name is
	 * configured.
	 */
	private void initSkin() {
		LayoutReader overrideSkin = null;
		
		if(AppConfig.subSkin != null && AppConfig.subSkin.length() > 0) {
			overrideSkin = new LayoutReader(FileStore.openStream(AppConfig.logRoot + "Skins/" + AppConfig.subSkin + "/layout.xml"));
		}
		
		if(overrideSkin == null) {
			overrideSkin = new LayoutReader(FileStore.openStream(AppConfig.logRoot + "skins/layout.xml"));
		}
		
		skin = SkinLoader.load(overrideSkin);
	}
	
	/**
	 * Drops the current segment and its map data. onResume calls this so that a segment from
	 * before the pause is not reused.
	 */
	public final void clearRouteView() {
		routeView = null;
		mapModel = null;
		startPoint = null;
		lastSegment = null;
	}
	
	/**
	 * Stops the root screen's location provider. Both quit and the exit action call this before
	 * the MIDlet is destroyed.
	 */
	private void shutdownScreen() {
		NavApp screen = getRootScreen();
		screen.locationProvider.stop();
		
	}
	
	public final NavApp getRootScreen() {
		return (NavApp)screenStack.elementAt(0);
	}
	
	/**
	 * Reactivates the segment finder and clears its contents and the current segment before the
	 * root screen becomes active again.
	 */
	public final synchronized void onResume() {
		nodeSet.active = true;
    	nodeSet.reset();
    	clearRouteView();
    	getRootScreen().setActive(true);
	}
	
	public final synchronized void onPause() {
		nodeSet.active = false;
		getRootScreen().setActive(false);
	}
	
	/**
	 * Creates a new navigation application
	 * 
	 * It will immediately push the start screen on the stack
	 * 
	 */
	public NavigationApp(NavListener listener){
		
	    // The listener is pushed first so that it stays at index 0 as the root screen, and the
	    // file store is initialized before the waypoints and the skin are read from it.
	    screenStack.push(listener);
		FileStore.init();
	    
	    try {
	        // Only the presence of the class is probed. Any exception leaves backlightMode at -1.
	        Class.forName("com.nokia.mid.ui.DeviceControl");
	        System.out.println("Trying Nokia backlight ");
	        backlightMode = 0;
	    } catch(Exception e) {
	        System.out.println("No Nokia backlight support");
	    }
	    
	    loadInitialWaypoints();
	    Tracker.init(this);
	    
	    initSkin();
	    
	    // load language
	    
	    Translation.init(AppConfig.slanguage);
	    
	    instance = this;
	    
	}
	
	public static NavigationApp getInstance() {
		return instance;
	}
	
	public Waypoint[] waypoints = null;
	public Waypoint[] waypointsAlt = null;
	public Track loadedWaypoints = null;
	public Track trackData = null;
	public boolean routeApplied = true;
	
	/**
	 * Reads wpt.gpx from the current traces folder. A missing file leaves waypoints null, and a
	 * parse error is only logged when flagB is set. The stream is closed in every case.
	 */
	private synchronized void loadInitialWaypoints() {
		
		InputStream is = null;
		
		try {
			FileStore.isBitSet(AppConfig.binaryConfig, 13);
			is = FileStore.openStream(AppConfig.logRoot + "CurrentTraces/wpt.gpx");
			if(is != null) {
				waypoints = Waypoint.parse(is, FileStore.isBitSet(AppConfig.binaryConfig, 14), null);
			}
			
		} catch (Exception e) {
			
			if(AppConfig.flagB) Log.write("Exception while loading initial waypoint set : " + e.getMessage());
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(Exception e) {
					
				}
			}
		}
		
	}
	
	/**
	 * Config bit 16 decides whether the Track collects tracks. trackData is set in the finally
	 * block, so even a failed or missing file leaves a new Track there, unfinished if parsing
	 * threw.
	 */
	public synchronized final void loadTrack() {
		Track track = null;
		
		InputStream is = null;
		
		track = new Track();
		if(FileStore.isBitSet(AppConfig.binaryConfig, 16)) {
			track.forTracks = true;
		} else {
			track.forTracks = false;
		}
		
		if(AppConfig.flagB) Log.write("About to load trace file");
		
		try {
			is = FileStore.openStream(AppConfig.logRoot + "CurrentTraces/gpx.gpx");
			if(is != null) {
				Waypoint.parse(is, false, track);
				track.finish();
			}
			
			if(AppConfig.flagB) Log.write("Track loaded !");
			
		} catch (Exception e) {
			
			if(AppConfig.flagB) Log.write("Exception while loading initial waypoint set : " + e.getMessage());
		} finally {
			trackData = track;
			if(is != null) {
				try {
					is.close();
				} catch(Exception e) {
					
				}
			}
		}
	}
	
	/**
	 * A Track is collected only when config bit 11 is set. loadedWaypoints is replaced, with null
	 * when the bit is clear, only if opening and parsing do not throw.
	 */
	public final void loadWaypoints(String url) {
		
		InputStream is = null;
		Track loadTrack = null;
		
		if(FileStore.isBitSet(AppConfig.binaryConfig, 11)) {
			loadTrack = new Track();
			if(FileStore.isBitSet(AppConfig.binaryConfig, 16)) {
				loadTrack.forTracks = true;
			} else {
				loadTrack.forTracks = false;
			}
		}
		
		try {
			FileStore.isBitSet(AppConfig.binaryConfig, 13);
			is = FileStore.openStream(url);
			if(is != null) {
				waypointsAlt = Waypoint.parse(is, FileStore.isBitSet(AppConfig.binaryConfig, 14), loadTrack);
			}
			
			loadedWaypoints = loadTrack;
			
		} catch (Exception e) {
			
			if(AppConfig.flagB) Log.write("Exception while loading waypoint set from " + url + " : " + e.getMessage());
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch(Exception e) {
					
				}
			}
		}
		
	}
	
	/**
	 * The root NavApp is never attached here, only scheduled again. display must be set before any
	 * screen is pushed, since callSerially is called on it.
	 */
	private void pushScreen(NavListener wso) {
		if(screenStack.size() > 0)
			((NavListener)screenStack.peek()).detach();
		currentScreen = wso;
		screenStack.push(wso);
		if(!(wso instanceof NavApp))
			wso.attach(display, this);
		display.callSerially(wso);
	}
	
	/**
	 * Allowed only in scenario 4 state 1. State 3 makes the next runStateMachine call save the
	 * settings and return to the root screen.
	 */
	public final void enterAdvancedPoi() {
		if(scenario == 4 && state == 1) {
			state = 3;
			pushScreen(new AdvancedPoiScreen());
		} else {
			System.out.println("Trying to enter advanced POI in wrong state");
		}
	}
	
	/**
	 * poiMode 2 first needs a position, so it goes through LocateScreen with state 5;
	 * runStateMachine then pushes the PoiScreen with state 1.
	 */
	private void enterPoiScreen() {
		scenario = 3;
		if(poiMode == 2) {
			state = 5;
			pushScreen(new LocateScreen());
		} else {
			state = 1;
			pushScreen(new PoiScreen());
		}
	}
	
	public final void openMainMenu() {
		pushScreen(new MainMenuScreen());
	}
	
	/**
	 * A null or unknown flag name reports true.
	 */
	public static boolean isFlagEnabled(String flag) {
		if(flag == null) return true;
		if(flag.equals("rotate")) return AppConfig.mapRotate;
		if(flag.equals("map3D")) return AppConfig.map3D;
		if(flag.equals("showfullscreen")) return AppConfig.showFullScreen;
		if(flag.equals("backlight")) return AppConfig.backlightOn;
		return true;
	}
	
	/**
	 * Flips the named setting and saves it. For example, "rotate" with mapRotate true stores
	 * false. An unknown name changes nothing but the store is still saved.
	 */
	public final void setFlag(String flag) {
		if(flag == null) return;
		boolean flagState = NavigationApp.isFlagEnabled(flag);
		flagState = (flagState ? false : true);
		if(flag.equals("rotate")) AppConfig.mapRotate = flagState;
		if(flag.equals("map3D")) AppConfig.map3D = flagState;
		if(flag.equals("showfullscreen")) AppConfig.showFullScreen = flagState;
		if(flag.equals("backlight")) AppConfig.backlightOn = flagState;
		
		AppConfig.saveRecordStore();
		
	}
	
	/**
	 * The handler class is opened later by launchPendingScreen.
	 */
	public final void requestAttention(String handlerClass) {
		attentionStack.push(handlerClass);
	}
	
	public final String getAttributeValue(String Method) {
		return ActionListener.resolve(Method, this);
	}
	
	/**
	 * Unlike the exit menu action, this resets the record store before shutting down.
	 */
	public final void quit() {
		AppConfig.resetRecordStore();
		shutdownScreen();
		midlet.notifyDestroyed();
	}
	
	/**
	 * Takes one queued name per call. A name with no dot after its first character is dropped and
	 * false returned. The named class must be a WtScreen with a public no-argument constructor.
	 */
	public final boolean launchPendingScreen() {
		if(attentionStack.empty()) return false;
		String action = (String)attentionStack.pop();
		int ix = action.indexOf('.');
		if(ix > 0) {
				try {
					if(AppConfig.flagB)Log.write("Loading class " + action + " for menu command");	
					currentScreen.detach();
					
					WtScreen targetScreen = (WtScreen) Class.forName(action).newInstance();
					targetScreen.init(display, this);
					display.callSerially(targetScreen);
					return true;
				} catch (Exception e) {
					if(AppConfig.flagB) Log.write("Failed loading class " + action);
					if(AppConfig.flagB) Log.write("Reason : " + e.getMessage());
				}
				
			return false;
		}
		
		return false;
	}
	
	/**
	 * Returns true for a null action and for a class that fails to load; every other path ends
	 * with false. After a link is opened, control still runs through the name checks below.
	 */
	public final boolean handleMenuAction(String action) {
		if(action == null) return true;
		
		
		if(AppConfig.flagB) Log.write("Menu action : " + action);
		
		// The checks run in order. Links go to the platform first, then dotted names are loaded as
		// classes. A class that fails to load returns true.
		if(action.indexOf("://") > 0) {
			String link = getAttributeValue(action);
			try {
				if(AppConfig.flagD) Log.write("Opening " + link);
				midlet.platformRequest(link);
			} catch(Exception e) {
				if(AppConfig.flagD) Log.write("Failed opening : " + e.getMessage());
			}
		} else if(action.indexOf('.') > 0) {
				try {
					if(AppConfig.flagB)Log.write("Loading class " + action + " for menu command");	
					currentScreen.detach();
					
					WtScreen targetScreen = (WtScreen) Class.forName(action).newInstance();
					targetScreen.init(display, this);
					display.callSerially(targetScreen);
					return false;
				} catch (Exception e) {
					if(AppConfig.flagB) {
						Log.write("Failed loading class " + action);
						Log.write("Reason : " + e.getMessage());
					}
					return true;
				}
		}
		
		if(action.startsWith("menu_")) {
			
			currentScreen.detach();
			
			// The id is read from the seventh character on, so "menu_x12" gives 12. A remainder
			// that is not a number throws NumberFormatException out of this method.
			int targetId = Integer.parseInt(action.substring(6));
			scenario = -1;
			state = -1;			
			MenuScreen nextNavApp = new MenuScreen();
			nextNavApp.setMenuId(targetId);
			
			nextNavApp.options = 0;
			pushScreen(nextNavApp);
			return false;
		}
		
		if(action.equals("Return")) {
			
			goBack();
			
		    return false;
			
		}
		
		if(action.equals("navigate_to")) {
			// Looks up the start node from the current segment before LocateScreen is shown;
			// scenario 1 state 1 then leads runStateMachine to the waypoint list.
			if(startKey == Long.MIN_VALUE && routeView != null) {
				GeoPoint source = nodeSet.findNode(this.routeMode, routeView.link.id, routeView.sourceId);
				if(source != null) {
					startKey = source.getNodeKey();
				}
			} 
			
			// initialize route calculation
			currentScreen.detach();
			scenario = 1;			
			state = 1;
			pushScreen(new LocateScreen());
		}
		// Routes to destinationText under the name from translation entry 245, then returns to the
		// root screen.
		if(action.equals("mapnav")) {
			destination = new Destination(destinationText, Translation.get(245));
			Destination.save(destination);
			recalculateRoute();
			resetToRootScreen();
		}
		
		if(action.equals("POIcu")) {
			poiMode = 0;
		    enterPoiScreen();
		}
		
		if(action.equals("poidetails")) {
			scenario = 4;			
			state = 1;
			PoiScreen poisa = new PoiScreen();
			poisa.details = true;
			pushScreen(poisa);
		}
		
		if(action.equals("POIde")) {
			poiMode = 1;
		    enterPoiScreen();
		}
		
		if(action.equals("POIci")) {
			poiMode = 2;
		    enterPoiScreen();
		}
		
		if(action.equals("latlon")) {
			
			LatLonScreen latLon = new LatLonScreen();
			latLon.mode = 0;
			scenario = 7;			
			state = 1;

			pushScreen(latLon);
			
		}
		
		if(action.equals("recent")) {
			RecentScreen recent = new RecentScreen();
			scenario = 6;			
			state = 1;
			pushScreen(recent);
		}
		
		if(action.equals("waypointnav")) {
			FileScreen wpweb = new FileScreen();			
			wpweb.mode = 1;
			scenario = 5;			
			state = 1;
			
			pushScreen(wpweb);		    
		}
	    
		if(action.equals("logging")) {
		    pushScreen(new LoggingScreen());
		}
		
		if(action.equals("gps")) {
			//initialize GPS screen
			
			scenario = 2;			
			state = 1;
			pushScreen(new GpsScreen());
		}
		
		// Any action ending in "Report" opens the POI flow with the poiMode already in place.
		if(action.endsWith("Report")) {
			enterPoiScreen();
		}
		
		if(action.equals("View_Map")) {
			scenario = -1;
			//init map view
			MapScreen mapView = new MapScreen();
			// The map opens centered on the root screen's current position.
			mapView.setCenter(new GeoPoint(getRootScreen().getPosition()));
			
			pushScreen(mapView);
		}
		
		if(action.equals("View_Track")) {
			scenario = -1;
			TrackScreen trackDetails = new TrackScreen();
			trackDetails.track = trackData;
			pushScreen(trackDetails);
		
		}
		if(action.equals("communicationsettings")) {
			scenario = -1;
			pushScreen(new CommunicationSettingsScreen());
		}
		
		if(action.equals("bug")) {
			SubmitScreen submitBug = new SubmitScreen();
			
			submitBug.position = destinationText;
			submitBug.template = 3;
			scenario = -1;
			pushScreen(submitBug);
		}
		
		if(action.equals("camera")) {
			SubmitScreen submitCamera = new SubmitScreen();
			
			submitCamera.position = destinationText;
			submitCamera.template = 4;
			scenario = -1;
			pushScreen(submitCamera);
		}
		
		if(action.equals("picture")) {
			PictureScreen submitPicture = new PictureScreen();
			
			submitPicture.position = destinationText;
			
			scenario = -1;
			pushScreen(submitPicture);
		}
		if(action.equals("waypoint")) {
			SubmitScreen submitPoi = new SubmitScreen();
			
			submitPoi.position = destinationText;
			submitPoi.template = 1;
			scenario = -1;
			pushScreen(submitPoi);
		}
		if(action.equals("rating")) {
			SubmitScreen submitPoi = new SubmitScreen();
			
			submitPoi.template = 0;
			scenario = -1;
			pushScreen(submitPoi);
		}
		
		// navigationType 0 makes buildInstructions use travelTimes, and the other types use
		// zoomDistances. Car and bike recalculate the route at once.
		if(action.equals("mode_car")) {
			AppConfig.navigationType = 0;
			AppConfig.saveRecordStore();
			recalculateRoute();
			resetToRootScreen();
		}
		
		if(action.equals("mode_bike")) {
			AppConfig.navigationType = 1;
			AppConfig.saveRecordStore();
			recalculateRoute();
			resetToRootScreen();
		}
		
		// Both the foot and hybrid actions store type 2 and return to the root screen without
		// recalculating.
		if(action.equals("mode_foot")) {
			AppConfig.navigationType = 2;
			AppConfig.saveRecordStore();
			resetToRootScreen();
		}
		
		if(action.equals("mode_hybrid")) {
			AppConfig.navigationType = 2;
			AppConfig.saveRecordStore();
			resetToRootScreen();
		}
		
		// An error while stopping the location provider is swallowed so that notifyDestroyed still
		// runs; the record store is not reset here.
		if(action.equals("exit")) {
		    // clear off screen
			try {
				shutdownScreen();
			} catch(Exception e) {
				
			}
			// notify Mid-let to terminate
			
			midlet.notifyDestroyed();
		}
		
		if(action.equals("file")) {
			scenario = -1;
			pushScreen(new FileScreen());
		}
		if(action.equals("screendetails")) {
			scenario = -1;
			pushScreen(new DisplaySettingsScreen());
		}
		if(action.equals("mapconfig")) {
			scenario = -1;
			pushScreen(new MapConfigScreen());
		}
		if(action.equals("volume")) {
			scenario = -1;
			pushScreen(new VolumeScreen());
		}
		
		return false;
		
	}
	
	/**
	 * The current top screen is popped and not shown again; the PictureScreen takes its place.
	 */
	public final void showMessage(String title, String body) {
		currentScreen.detach();
		screenStack.pop();
		
		PictureScreen submitPhoto = new PictureScreen();
		
		submitPhoto.position = destinationText;
		submitPhoto.title = title;
		submitPhoto.body = body;
		scenario = -1;
		pushScreen(submitPhoto);
		
	}
	
	/**
	 * The root is popped too and pushed again through pushScreen. The stack is empty at that
	 * moment, so nothing is detached, and the root becomes currentScreen and is scheduled again.
	 */
	public final void resetToRootScreen() {
		while(screenStack.size() > 1) {
			NavListener lastScreen = (NavListener)screenStack.pop();
			lastScreen.detach();
		}
		// close all but home screen 
		scenario = -1;
		state = -1;
		pushScreen((NavListener)screenStack.pop());
	}
	
	/**
	 * Stage 2 is saved as the GPS type. State 3 makes the next runStateMachine calls show the
	 * waypoint list and then center on it.
	 */
	public final void beginNavigation() {
		scenario = 2;
		state = 3;
		routeStage = 2;
		AppConfig.gpsType = routeStage;
		state = 3;
		AppConfig.saveRecordStore();
		pushScreen(new LocateScreen());
	}

	 /**
	  * Routes to the requested data like the other destination setters and then returns to the
	  * root screen.
	  */
	 public final void setRouteRequest(RouteRequest routeData) {
		 destination = new Destination(routeData);
			Destination.save(destination);
			recalculateRoute();
			routeDirty = true;
			resetToRootScreen();
	 }
	 
	 /**
	  * Joins the titles of all menu screens from bottom to top, each after a ">". Menus "Main" and
	  * "Tools" give ">Main>Tools", and no menus give "".
	  */
	 public final String getMenuPath() {
		 String menuTokens = "";
		 
		 for(int i = 0; i < screenStack.size(); i++) {
			 if( screenStack.elementAt(i) instanceof MenuScreen) {
				 MenuScreen menu = (MenuScreen)screenStack.elementAt(i);
				 menu.getTitle().length();
				 menuTokens += ">" + menu.getTitle(); 
			 }
		 }
		 
		 return menuTokens;
	 }
		
	 /**
	  * runStateMachine's scenario 8 state 1 expects currentScreen to be this PoiScreen.
	  */
	 public final void startPoiEdit() {
		 scenario = 8;
		 state = 1;
		 
		 PoiScreen poisc = new PoiScreen();
		 poisc.mode = 1;
		 pushScreen(poisc);
	 }
	
	/**
	 * A wrong state is only printed; the details screen is opened anyway, in scenario 4 state 4.
	 */
	public final void openPoiDetails(int index) {
		if(!(scenario == 4 && state == 3)) System.out.println("Wrong state for manage POI details");
		PoiManageScreen sm = new PoiManageScreen();
		sm.index = index;
		scenario = 4;
		state = 4;
		pushScreen(sm);
		
	}
	
	/**
	 * Called to advance the active flow by one step. Each scenario block tests the current values,
	 * so a block that changes the scenario has to return early to keep the next block from running
	 * too. Any exception, such as a cast of currentScreen to the wrong type, is logged and leaves
	 * scenario and state unchanged.
	 */
	public final void runStateMachine() {
		try {
			if(scenario == -1) {
				resetToRootScreen();
			}
			
			if(scenario == 8) {
				if(state == 1) {
					// typefilter select
					TypeFilterScreen tf = new TypeFilterScreen();
					tf.mode = 1;
					tf.types = ((PoiScreen)currentScreen).types;
					state = 2;
					pushScreen(tf);
				} else if(state == 2) {
					// Removes the filter screen and the POI screen and takes the advanced POI
					// screen from under them. currentScreen still refers to the filter screen, so
					// its choices can be read after the pops.
					screenStack.pop();
					screenStack.pop();
					
					AdvancedPoiScreen mdp = (AdvancedPoiScreen)screenStack.pop();
					mdp.setFilter(((TypeFilterScreen)currentScreen).chosenGroup, ((TypeFilterScreen)currentScreen).chosenTypes);
					// go back to type choice
					scenario = 4;
					state = 3;
					pushScreen(mdp);
					
					// Without this return, the scenario 4 block below would see state 3 and go
					// straight back to the root screen.
					return;
				}
				
			}
			if(scenario == 7) {
				if(state == 1) {
					// This flow reads the screen at the top of the stack rather than
					// currentScreen.
					LatLonScreen as = (LatLonScreen)screenStack.peek();
					destination = as.destination;
				    recalculateRoute();
					resetToRootScreen();
					routeDirty = true;
				}
			}
				
			// recent destination
			if(scenario == 6) {
				if(state == 1) {
					destination = null;
					
					destination = ((RecentScreen)currentScreen).selected;
					Destination.save(destination);
					recalculateRoute();
					resetToRootScreen();
					routeDirty = true;
				}
			}
			
			if(scenario == 5) {
				if(state == 1) {
					WaypointScreen wps = new WaypointScreen();
					wps.source = ((FileScreen)currentScreen).selected;
					pushScreen(wps);
					
					state = 2;
				} else if(state == 2) {
					destination = null;
					
					destination = new Destination(((WaypointScreen)currentScreen).selected);
					Destination.save(destination);
					recalculateRoute();
					routeDirty = true;
					resetToRootScreen();
				}
			}
			
			if(scenario == 4) {
				if(state  == 1) {
					// filter selection 
					TypeFilterScreen tf = new TypeFilterScreen();
					tf.mode = 0;
					tf.types = ((PoiScreen)currentScreen).types;
					pushScreen(tf);
					
					state = 2;
				} else if(state  == 2) { // add type filter
					
					
					// Index 0 is skipped. For each group i whose types meet the filter screen's
					// types, visibility bit i is set to selection bit i. If group 3 meets them and
					// selection bit 3 is clear, bit 3 is cleared; groups that do not meet them
					// keep their bits.
					for(int i = 1; i < AppConfig.poiTypeCount; i++) {
						if(FileStore.intersects(((TypeFilterScreen)currentScreen).types, AppConfig.typeGroups[i])) {
							AppConfig.visiblePoiTypes = FileStore.setBit(AppConfig.visiblePoiTypes, (short)i, FileStore.isBitSet(((TypeFilterScreen)currentScreen).selectedTypes, i));
						}
					}
					
					// write type filter configuration and reset type filter
					
					AppConfig.tomtomList = ((TypeFilterScreen)currentScreen).filter;
					AppConfig.saveRecordStore();
					settings.reload();
					resetToRootScreen();
				} else if(state == 3) {
					// update screen 
					AppConfig.saveRecordStore();
					settings.reload();
					resetToRootScreen();
				} else if(state == 4) {
					// save state without further change
					AppConfig.saveRecordStore();
					
				}
			}
			
			if(scenario == 3) {
				// back to POI screen
				
				if(state  != 5) {
					
					if(state == 1) {
						// filter selection 
						TypeFilterScreen tf = new TypeFilterScreen();
						tf.types = ((PoiScreen)currentScreen).types;
						pushScreen(tf);
						
						state = 2;
					} else if(state == 2) {
						// The center depends on poiMode. Mode 1 needs a non-null activeRoute and
						// mode 2 a non-null lastRequest, or the exception handler below ends the
						// step.
						PoiResultScreen df = new PoiResultScreen();
						df.types = ((TypeFilterScreen)currentScreen).selectedTypes;
						df.filter = ((TypeFilterScreen)currentScreen).filter;
						if(poiMode == 0)
							df.center = homePoint;
						if(poiMode == 1)
							df.center = activeRoute.getPosition();
						if(poiMode == 2)
							df.center = new GeoPoint(lastRequest.position);
						
						state = 3;
						
						pushScreen(df);
					} else if(state == 3) {
						
					destination = new Destination(history);
						Destination.save(destination);
						recalculateRoute();
						routeDirty = true;
						resetToRootScreen();
					}
				} else {
					state = 1;
					pushScreen(new PoiScreen());
				}
				
			}
			
			if(scenario == 1) {
				if(state == 1) {
					// waypoint selection 
					WaypointListScreen wpl = new WaypointListScreen();
					wpl.mode = 1;
					
					pushScreen(wpl);
					
					state = 2;
				} else if(state == 2) {
					destination = new Destination(waypointList);
					
					Destination.save(destination);
					recalculateRoute();
					routeDirty = true;
					
					resetToRootScreen();
					
				
				}
				
			}
			
			if(scenario == 2) {
				if(state == 1) {
					// Stage 2 picks a position from the waypoint list, stages 0, 3 and 4 first
					// show a device or option screen, and stage 1 applies the GPS type at once.
					if(routeStage == 2) {
						AppConfig.gpsType = routeStage;
						state = 3;
						pushScreen(new LocateScreen());
					}
					if(routeStage == 0) {
						state = 2;
						pushScreen(new GpsDeviceScreen());
					}
					
					if(routeStage == 3 || routeStage == 4) {
						state = 2;
						pushScreen(new GpsOptionScreen());
					}
					
					if(routeStage == 1) {
						AppConfig.gpsType = routeStage;
						getRootScreen().applyGpsType();
						AppConfig.saveRecordStore();
						resetToRootScreen();
					}
				} else if(state == 2) {
					AppConfig.gpsType = routeStage;
					getRootScreen().applyGpsType();
					AppConfig.saveRecordStore();
					resetToRootScreen();
				} else if(state == 3) {
					pushScreen(new WaypointListScreen());
					
					state = 4;
				} else if(state == 4) {
					// The mock position is the midpoint of the list's bounds with integer
					// division, so minX 10 and maxX 15 give 12.
					AppConfig.mockTileX = (waypointList.maxX + waypointList.minX) / 2;
					AppConfig.mockTileY = (waypointList.maxY + waypointList.minY) / 2;
					AppConfig.saveRecordStore();
					
					GeoPoint centerView = new GeoPoint((waypointList.maxX + waypointList.minX)/2, (waypointList.maxY + waypointList.minY)/2, (byte)0);
					
					new CenterRequest();
					
					getRootScreen().applyGpsType();
					
					getRootScreen().setCenter(centerView);
					// reset screen
					routeDirty = false;
					resetToRootScreen();
				}
			}
		} catch(Exception e) {
			if(AppConfig.flagB) Log.write("Exception : "  + e.getMessage());
			if(AppConfig.flagB) Log.write("For state " + state + " and scenario " + scenario);
			System.out.println("Exception for state " + state + " and scenario " + scenario);
		}
	}
	
	/**
	 * Applies the result of a finished route calculation
	 */
	public final void computeRoute() {
		
		// Nothing changes unless the tracker can move from state 2 to state 5. On success,
		// including a null result, the tracker ends in state 0; any exception puts it in state 4.
		ActionTracker actionTracker = ActionTracker.getInstance();
    	
		RouteNode node = actionTracker.result;
    	
    	try {
    		
			if(!actionTracker.transition(2, 5)) return;
			
			activeRoute = node;
			
			if(node != null) {
	    		// The result node is the end of the route. Each step adds a node's key linked to
	    		// the node visited before it and moves to its parent, so lastNode ends as the
	    		// start of the chain.
	    		RouteNode thisNode = node;
	    		
	    		RouteNode last = null;
	    		
	    		routeGraph = new PositionFix();
	    		
	    	    while(thisNode != null) {
	    	    	lastNode = thisNode;
	    	    	
	    	    	// debug output for a single node
    	    		if(thisNode.key == 2298254836518857L) {
		    	    	System.out.println("shortest distance for " + thisNode.key + " : " + thisNode.cost);
		    	    }
	    	    	
	    	    	routeGraph.add(thisNode.key, last);
	    	    	last = thisNode;
	    	    	if(thisNode != null)
	    	    		thisNode = thisNode.parent;
	    	    }
	    	    
	    	    // The start node is attached to the graph that has just been built.
	    	    lastNode.attach(routeGraph);
	    	    
	    	    if(AppConfig.flagC) Log.write("finished route calculation");
	    	    
	    	    // node.cost here is the raw cost of the whole route, before buildInstructions
	    	    // rewrites it.
	    	    if(AppConfig.flagC) {
		    	    	Log.write("distance :  " + node.cost);
		    	    }
	    	    
	    	    thisNode = node;
	    		
	    		last = null;
	    		
	    		// The chain is walked again into a new PositionFix. This second instance is the
	    		// one that buildInstructions and applyTo receive.
	    		routeGraph = new PositionFix();
	    		
	    	    while(thisNode != null) {
	    	    	lastNode = thisNode;
	    	    	
    	    		if(thisNode.key == 2298254836518857L) {
		    	    	System.out.println("shortest distance for " + thisNode.key + " : " + thisNode.cost);
		    	    }
	    	    	
	    	    	routeGraph.add(thisNode.key, last);
	    	    	last = thisNode;
	    	    	if(thisNode != null)
	    	    		thisNode = thisNode.parent;
	    	    }
		    	    
		    	// A new searchGraph is created before buildInstructions because that method stores
		    	// the route actions in it.
		    	searchGraph = new PositionFix();
		    	buildInstructions(node);
		    	node.applyTo(searchGraph, nodeSet, false, endPoint, endIndex, routeProfile,
		    			routeGraph);
		    	
    	    	// After the loop, last is the start node of the chain, the same node as lastNode.
    	    	lastSegment = last;
    	    	routeApplied = true;
			} else System.out.println("No Route found !");
    		if(AppConfig.flagC) Log.write("Calculation done, applied to map");
			actionTracker.setState(0);
    	} catch (Exception e) {
    		
    		System.out.println("Failure in applying route after calculation");
    		e.printStackTrace();
    		System.out.println(e.getMessage());
    		actionTracker.setState(4);
    		
    	}
	}
	
	/**
	 * Works in four passes: collect the map tiles the route crosses, load their segments, create a
	 * RouteAction for every node from the end back to the start, then walk forward from the start
	 * to fill in cumulative distance and time. Any exception is printed and leaves the later
	 * actions unfilled.
	 */
	private void buildInstructions(RouteNode endNode) {
		if(endNode == null) return;
		
		// find segments currently in graph
		try {
			
			IntMap segmentIndex = new IntMap();
	    	
	    	RouteNode last;
	    	
    		last = endNode;
    		
    		// build segment index
    		while(last != null) {
				// Many nodes fall in one tile, so keying the map by tile id leaves each tile
				// listed only once.
				int segId = GridIndex.tileId(last.getX(), last.getY());
				segmentIndex.put(segId, new Integer(segId));
    			last =  last.parent;
    			
    		}
    		
    		// The collector stores the segments of the listed tiles in its own finder, which the
    		// action pass below looks nodes up in.
    		SegmentCollector segHandler = new SegmentCollector(this);
    		segHandler.graph = routeGraph;
    		
	    	segHandler.finder = new SegmentFinder();
	    	segHandler.finder.storeSegments = true;
	    	new SegmentLoader().load(new SegmentParser(), AppConfig.getMapSource(), segmentIndex, 0, 1, segHandler);
	    	
	    	// fill route guide
	    	
	    	RouteAction action = null;
	    	
	    	last = endNode;
	    	// link route actions along the route
	    	while(last != null) {
				if(segHandler.finder.findSegment(last.key) == null) {
					System.out.println("Did not find node " + last.key + " in result set");
				}
				
    			RouteAction lastAction = action;
	    		
	    		// Actions are created only when an end point is set, each linked to the action
	    		// made for the node before it.
	    		if(endPoint != null) {
	    			RouteAction newAction = last.createAction(searchGraph, segHandler.finder, routeGraph, endPoint);
	    			newAction.previous = lastAction;
	    			
		    		action = last.getAction(searchGraph);
		    		
		    		if(action == null) {
		    			action = last.createAction(searchGraph, segHandler.finder, routeGraph, endPoint);
		    		} else {
		    			if(action.reference == null) {
		    				System.out.println("With null reference ! " + last.key);
		    			}
		    		}
	    		}
	    		
	    		last = last.parent;
	    	}
	    	
	    	// Starts at lastNode, the start of the chain that computeRoute built, and moves toward
	    	// the end with next(routeGraph).
	    	final RouteNode firstNode = lastNode;
	    	RouteNode nextNode;
	    	
	    	long distance = 0;
	    	long time = 0;
	    	long previousCost = 0;
	    	long distanceGrid = 0;
	    	long timeGrid = 0;
	    	nextNode = firstNode.next(routeGraph);
	    	
	    	int direction;
	    	
	    	while(nextNode != null) {
	    		distanceGrid = nextNode.cost;
	    		direction = nextNode.getRoadType();
	    		
	    		// multiply grid distance with scale factor and add to total scaled distance
	    		if(AppConfig.navigationType == 0) {
	    			// The minus binds tighter than the shift, so the cost difference is shifted.
	    			// For example, a difference of 100, costShift 4, travel time 8 and weight 2
	    			// give (100 << 4) / 16 = 100. A zero divisor throws ArithmeticException into
	    			// the catch below.
	    			timeGrid = (distanceGrid - previousCost  << RouteNode.costShift) / (AppConfig.travelTimes[direction] * AppConfig.weights[AppConfig.navigationType][direction]);
		    		time += FileStore.scaleTime(timeGrid, direction);
	    		} else {
	    			timeGrid = (distanceGrid - previousCost  << RouteNode.costShift) / (AppConfig.zoomDistances[AppConfig.navigationType]  *  AppConfig.weights[AppConfig.navigationType][direction]);
		    		time += FileStore.scaleTime(timeGrid, direction);
		    		
	    		}
	    		
	    		distance += timeGrid;
	    		// previousCost must take the node's original cost before the line below replaces
	    		// it with the running distance, or the next difference would be wrong.
	    		previousCost  = nextNode.cost;
	    		
	    		// write into action
	    		nextNode.cost = (int)distance;
	    		
	    		// Each action receives the running totals up to its node.
	    		RouteAction lastAction = nextNode.getAction(searchGraph);
	    		
	    		if(lastAction != null) {
	    			lastAction.distance = (int)distance;
		    		lastAction.time = (int)time;
	    		}
	    		else System.out.println("Missing locaction for node " + nextNode.key);
	    		
	    		nextNode = nextNode.next(routeGraph);
	    	}
	    	
	    	// Drops the loaded segments once the actions hold what they need.
	    	segHandler.finder = null;
    	
		} catch(Exception e) {
			
			System.out.println("Exception creating instructions : " + e.getMessage());
			e.printStackTrace();
		}
    	
	}
	
	/**
	 * applyTo with true is run on the old route before searchGraph and routeGraph are cleared,
	 * since it takes both. startKey and routeView are kept.
	 */
	public final void resetRoute() {
		if(activeRoute != null) {
			activeRoute.applyTo(searchGraph, nodeSet, true, endPoint, endIndex, routeProfile, routeGraph);
		}
		stepCounter = 0;
		routeDirty = false;
		searchGraph = null;
		lastSegment = null;
		routeGraph = null;
		lastNode = null; 
		activeRoute = null;
		destination = null;
		sourcePoint = null;
		endPoint = null;
		endIndex = Integer.MIN_VALUE;
	}
	
	/**
	 * Stops with errorCode 7 when there is no current segment and with 10 when no start node is
	 * found. Otherwise it starts a calculation only if the tracker is in state 0, 2 or 4, moving
	 * it to state 1. Any exception is printed.
	 */
	public final void recalculateRoute()  {
		
		try {
		
		if(!(destination != null)) return;
		
		// The previous route is taken off the map with applyTo and true before a new one is
		// requested.
		if(activeRoute != null) {
			activeRoute.applyTo(searchGraph, nodeSet, true, endPoint, endIndex, routeProfile, routeGraph);
		}
		activeRoute = null;
		
		ActionTracker actionTracker = ActionTracker.getInstance();
	
		if(destination != null) {
			sourcePoint = destination.getPoint();
			targetPoint = destination.getPoint();
		}
	
	
		if(routeView == null) {
			errorCode = 7;
			actionTracker.setState(4);
			startIndex = Integer.MIN_VALUE;
			return;
		}
		
		byte fc = routeView.link.roadClass;
		
		int currentRouteMode = routeMode;
		
		GeoPoint fApiE = null;	
		
		int sourceId = routeView.sourceId;
		
		// The end point is copied from the current segment's forward or backward point, depending
		// on the route mode.
		if(routeMode == 1) {
			fApiE = new GeoPoint(routeView.forwardPoint);
		} else {
			fApiE = new GeoPoint(routeView.backwardPoint);
		}
		
		int destId = routeView.link.id;
		
		if(routeView.link != null)  {
			startIndex = routeView.link.id;
		}
		
		// An earlier start key is reused; the finder is searched only while none is set.
		if(startKey == Long.MIN_VALUE) {
			GeoPoint startNode;
			
			startNode = nodeSet.findNode(routeMode, destId, sourceId);
					
			// check in other mode
			if(startNode == null && 
					(fc == 0 || routeMode == 0
					|| fc == 1 || routeMode == 1)) {
				// With routeMode 1 this tries mode 0. When that finds the node, the other mode
				// becomes the route profile.
				startNode = nodeSet.findNode(routeMode ^ 1, destId, sourceId);
				
				if(startNode != null)
					currentRouteMode = routeMode ^ 1;
			}
				
			if(startNode != null) {
				startKey = startNode.getNodeKey();
			}
		}
		
		if(startKey == Long.MIN_VALUE) { 
			errorCode = 10;
			actionTracker.setState(4);
			return;
		}
		else {
			errorCode = 0;
		}
		
		// Only one transition is needed; the first that succeeds stops the evaluation of the rest.
		if(actionTracker.transition(0, 1) ||
				actionTracker.transition(2, 1) ||
				actionTracker.transition(4, 1)) {
			// set endpoint properties for route calculation
			endPoint = fApiE;
			// These values are kept so that computeRoute and resetRoute later pass the same end to
			// applyTo.
			endIndex = destId;
			routeProfile = currentRouteMode;
			
			if (startKey == Long.MIN_VALUE) {
				errorCode = 7;
				actionTracker.transition(2, 5);
				return;
			}
			
			if(destination == null) {
				errorCode = 8;
				actionTracker.transition(2, 5);
				return;
			}
			
			NavApp screen = getRootScreen();
			
			if(destination != null) {
				// The tracker is prepared with the start key, the destination's node key and its
				// profile before it runs on its own thread.
				actionTracker.prepare(this, screen, startKey, destination.getPoint().getNodeKey(), destination.profile);
				sourcePoint = destination.getPoint();
			}
			
			// trigger route calculation
			Thread t = new Thread(actionTracker);
			t.start();
		} else {
			System.out.println("Can't start recalculation");
			if(AppConfig.flagB)
				Log.write("calculation not started - illegal handler state");
			return;
		}
		
		} catch(Exception e) {
			System.out.println("Exception starting route calculation");
			e.printStackTrace();
		}   
	}
	
	/**
	 * Applies the active route with false and keeps all route state, unlike resetRoute.
	 */
	public final void stopRoute(){
		
		if(activeRoute != null) {
			activeRoute.applyTo(searchGraph, nodeSet, false, endPoint, endIndex, routeProfile, routeGraph);
		}
		
	}
	
	/**
	 * Opens menu 0 as a fresh flow with scenario and state set to -1.
	 */
	public final void setRouteData(int sourceId){
		
		scenario = -1;
		state = -1;
		MenuScreen nextNavApp = new MenuScreen();
		nextNavApp.setMenuId(0);
		
		nextNavApp.options = 0;
		pushScreen(nextNavApp);
			
		return;
	}
	
	/**
	 * Pops the top screen, refreshes the screen below when it is a PoiResultScreen, ignoring a
	 * failed cast, and then shows a new entry screen. The new screen is attached and scheduled
	 * directly rather than through pushScreen.
	 */
	public final void popAndRefresh(boolean updateInfo) {
		// reload after destination modify
		currentScreen.detach();
		screenStack.pop();
		try {
			PoiResultScreen df = (PoiResultScreen)screenStack.peek();
			df.refresh(updateInfo);
		} catch(Exception e) {
			
		}
		PoiEntryScreen history = new PoiEntryScreen();
		
		history.entry = this.history;
		currentScreen =  history;
		screenStack.push(currentScreen);
		currentScreen.attach(display, this);
		display.callSerially(currentScreen);
		
	}
	
	/**
	 * The entry screen shows the current history entry.
	 */
	public final void openRouteScreen() {
		PoiEntryScreen history = new PoiEntryScreen();
		
		history.entry = this.history;
		pushScreen(history);
	}
	
	public static void showMapPoint(GeoPoint point, String desc) {
		MapPointScreen mapViewer = new MapPointScreen();
		
		mapViewer.point = point;
		mapViewer.description = desc;
	}
	
	/**
	 * Pushed directly rather than through pushScreen; goBack does not lower the state when leaving
	 * it.
	 */
	public final void openStatusScreen(String statusText, boolean busyBar) {
		StatusScreen status = new StatusScreen();
		
		status.text = statusText;
		status.busy = busyBar;
		currentScreen =  status;
		screenStack.push(currentScreen);
		currentScreen.attach(display, this);
		display.callSerially(currentScreen);
		
	}
	
	/**
	 * Pops and detaches the top screen and adjusts scenario and state to the step that screen
	 * belongs to, then shows the new top again. For example, leaving WaypointScreen in scenario 5
	 * state 2 gives state 1, so choosing a file again repeats that step.
	 */
	public final void goBack() {
		NavListener lastScreen = (NavListener)screenStack.pop();
		lastScreen.detach();
		if(scenario == 8 && state == 1) {
			scenario = 4;
			state = 2;
		} else if(scenario == 4 && state == 3) {
			state = 1;
		} else if((scenario == 3 && state == 1) || scenario == 2) {
			NavigationApp nApp = this;
			
			lastScreen = null;
			// Pops screens until it reaches a menu screen, which is shown again; when none is
			// found before the root, everything returns to the root screen.
			if(nApp.screenStack.size() > 1)
				lastScreen = (NavListener)nApp.screenStack.pop();
			
			MenuScreen sNA = null;
			
			// unwind the stack down to the nearest menu screen
			while(lastScreen != null) {
				try {
					// A screen that is not a menu throws ClassCastException here and leaves sNA
					// null.
					sNA = (MenuScreen)lastScreen;
				} catch(Exception e) {
					
				}
				
				if(sNA != null) {
					nApp.pushScreen(sNA);
					// The menu was pushed just above, so this pops it and pushes it again, leaving
					// it as currentScreen.
					pushScreen((NavListener)screenStack.pop());
					return;
				}
				
				if(nApp.screenStack.size() > 1)
					lastScreen = (NavListener)nApp.screenStack.pop();
				else
					lastScreen = null;
			}
			
			nApp.resetToRootScreen();
			
		} else if(scenario >= 0 && state > 1 && 
				!(lastScreen instanceof MapPointScreen) && 
				!(lastScreen instanceof StatusScreen) &&
				!(lastScreen instanceof PoiEntryScreen)
				) state -= 1;
		// The new top is popped and pushed again so that it becomes currentScreen and is
		// scheduled.
		pushScreen((NavListener)screenStack.pop());
	}
	
	public final void screenReturn() {
		// Runs the top screen again without detaching or attaching anything.
		display.callSerially((Runnable)screenStack.peek());
		
	}
	
}
