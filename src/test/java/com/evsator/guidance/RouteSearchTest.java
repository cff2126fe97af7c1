package com.evsator.guidance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

import com.evsator.cache.Destination;
import com.evsator.cache.GeoPoint2;
import com.evsator.collections.TrafficUtils;
import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;

/**
 * Route search (PolylineNode.calculate) on the shipped map fs/c/WT/Map (route tiles in Route0),
 * and the recent-destinations text (Destination.toConfigString / parseList).
 */
public class RouteSearchTest {

	@BeforeClass
	public static void setUp() throws Exception {
		Map params = new HashMap();
		params.put("fsRoot", new File("fs").getAbsolutePath());
		new FileSystem().registerImplementation(params);
		AppConfig.mapRoot = "//localhost/c/WT/Map";
		AppConfig.navigationType = 0;
		AppConfig.levels = new int[256];
		AppConfig.typeNames = new String[256];
		AppConfig.defaultSpeeds = new int[256];
		AppConfig.speedFactors = new int[256];
		AppConfig.maxZooms = new int[256];
		AppConfig.weights = new int[4][256];
		AppConfig.lineColors = new int[256];
		AppConfig.fillColors = new int[256];
		AppConfig.lineWidths = new short[256];
		AppConfig.areaFilled = new boolean[256];
		AppConfig.dotted = new boolean[256];
		AppConfig.parseConfig(TrafficUtils.loadBytes("/Config/WayConfig"), 2);
		// the search reports why it failed on the controller that started it
		RouteTask.guidance = new AppController(null);
	}

	private static long key(int x, int y) {
		return ((long) x << 26) + y;
	}

	// junctions and ends of the shipped roads (grid units)
	private static final long MOTORWAY_WEST = key(34247643, 52587358);
	private static final long MOTORWAY_EXIT = key(34250043, 52587358);
	private static final long SIDE_ROAD = key(34250043, 52587208);
	private static final long CROSSING = key(34250043, 52586658);
	private static final long CROSSING_EAST = key(34250643, 52586658);
	private static final long SOUTH_END = key(34250043, 52585958);
	private static final long ISLAND = key(34261543, 52589958);

	/** The chain from the returned node (the target) back to the start, through parent. */
	private static long[] chain(PolylineNode node) {
		int n = 0;
		for (PolylineNode p = node; p != null; p = p.parent) n++;
		long[] keys = new long[n];
		n = 0;
		for (PolylineNode p = node; p != null; p = p.parent) keys[n++] = p.key;
		return keys;
	}

	private static void assertChain(long[] expected, PolylineNode route) {
		assertNotNull("no route", route);
		long[] got = chain(route);
		assertEquals(expected.length, got.length);
		for (int i = 0; i < expected.length; i++) assertEquals("node " + i, expected[i], got[i]);
	}

	@Test
	public void routeBetweenTwoJunctionsFollowsTheRoads() {
		// motorway east, down the primary road past the side road, then east on the secondary road
		PolylineNode route = PolylineNode.calculate(MOTORWAY_WEST, CROSSING_EAST, -1);
		assertChain(new long[] {CROSSING_EAST, CROSSING, SIDE_ROAD, MOTORWAY_EXIT, MOTORWAY_WEST}, route);
		// costs are unscaled again: 0 at the start, growing towards the target
		long[] keys = chain(route);
		PolylineNode p = route;
		for (int i = 0; i < keys.length - 1; i++, p = p.parent) {
			assertTrue(p.cost > p.parent.cost);
		}
		assertEquals(0, p.cost);
	}

	@Test
	public void aOneWayRoadIsOnlyTakenInItsDirection() {
		// the one-way road runs from CROSSING_EAST to SOUTH_END; the other way round goes by CROSSING
		assertChain(new long[] {CROSSING_EAST, CROSSING, SOUTH_END},
				PolylineNode.calculate(SOUTH_END, CROSSING_EAST, -1));
		assertChain(new long[] {SOUTH_END, CROSSING_EAST},
				PolylineNode.calculate(CROSSING_EAST, SOUTH_END, -1));
	}

	@Test
	public void noRouteWhenTheTargetCannotBeReached() {
		// the island road is loaded but no road leads there
		assertNull(PolylineNode.calculate(MOTORWAY_WEST, ISLAND, -1));
		assertEquals(2, RouteTask.guidance.recalcStatus); // fewer than 30 nodes settled
		// a target that is no node of the map
		assertNull(PolylineNode.calculate(MOTORWAY_WEST, key(34250000, 52587000), -1));
		assertEquals(6, RouteTask.guidance.recalcStatus);
	}

	/** Routes from the car, driving east on the road under it, to the destination, as a fix does. */
	private static AppController reRoute(GeoPoint2 car, String latitude, String longitude) throws Exception {
		AppController c = new AppController(null);
		c.segmentCache.loadAround(car, true);
		c.segmentCache.refresh(car, 6, false);
		c.routeContext = c.segmentCache.findClosestSegment(car, 0, false, 300); // heading east
		c.routeSide = 1;
		AppConfig.lastCities = new int[AppConfig.maxLastCities]; // the destination goes to the settings
		c.setDestination(latitude, longitude, "Work");
		RouteTask task = RouteTask.getInstance();
		for (int i = 0; i < 100 && task.getState() == 1; i++) Thread.sleep(50);
		c.applyCalculatedRoute();
		return c;
	}

	@Test
	public void reRouteWithNoJunctionAheadCoversTheRoadTheCarIsOn() throws Exception {
		// The car drives east on the motorway past its exit, where the motorway ends without a
		// junction: the new route starts back at the exit, and it must cover the car's road, or
		// the next fix finds the car off the route and starts the search again.
		AppController c = reRoute(new GeoPoint2(key(34250643, 52587358)), "51.048408", "3.734767"); // CROSSING_EAST
		assertEquals(MOTORWAY_EXIT, c.routeStartNode);
		assertNotNull(c.calculatedRoute);
		assertNotNull(c.routeContext.usedBy);
	}

	@Test
	public void reRouteThatComesBackOverTheCarsRoadKeepsItInTheCarsDirection() throws Exception {
		// The car drives east towards CROSSING_EAST, the next junction, but the destination lies
		// north of CROSSING behind it, so the route from CROSSING_EAST comes back over the car's
		// road. The car's road stays claimed in its direction by the start node, so the distance
		// to the next turn is counted through that node and falls as the car drives on.
		AppController c = reRoute(new GeoPoint2(key(34250190, 52586658)), "51.049883", "3.731548"); // SIDE_ROAD
		assertEquals(CROSSING_EAST, c.routeStartNode);
		assertEquals(c.routeSide, c.routeContext.direction);
		assertEquals(CROSSING_EAST, c.routeContext.usedBy.key);
	}

	@Test
	public void theLoggingScreensRouteTestFindsItsRoute() {
		// PerformanceTestScreen's Test routes between these node ids: the crossing and a road end
		// 2 km to the south-west
		assertChain(new long[] {key(34247631, 52580194), SOUTH_END, CROSSING},
				PolylineNode.calculate(2298481530267810L, 2298319663681378L, -2));
	}

	private static void assertNear(GeoPoint2 expected, GeoPoint2 got) {
		assertTrue(Math.abs(expected.gridX - got.gridX) <= 1 && Math.abs(expected.gridY - got.gridY) <= 1);
	}

	@Test
	public void recentDestinationsSurviveTheConfigText() {
		Destination typed = new Destination("51.0495", "3.7275", "Home");
		Destination picked = new Destination(new GeoPoint2(CROSSING_EAST), "Work");
		String text = Destination.toConfigString(new Destination[] {typed, null, picked});
		Destination[] back = Destination.parseList(text, 10);
		assertEquals(10, back.length);
		assertEquals("Home", back[0].name);
		assertEquals(3, back[0].type);
		assertEquals(-2, back[0].wayId);
		assertEquals("Work", back[1].name);
		assertEquals(4, back[1].type);
		// the text holds degrees, so the grid point comes back within a unit
		assertNear(typed.toPoint(), back[0].toPoint());
		assertNear(new GeoPoint2(CROSSING_EAST), back[1].toPoint());
		assertNull(back[2]);
	}

	@Test
	public void recentDestinationNamesWithMarkupSurviveTheConfigText() {
		Destination shop = new Destination("51.0495", "3.7275", "Pub <The Anchor>");
		Destination work = new Destination(new GeoPoint2(CROSSING_EAST), "Work");
		Destination[] back = Destination.parseList(Destination.toConfigString(new Destination[] {shop, work}), 10);
		assertEquals("Pub <The Anchor>", back[0].name);
		assertEquals("Work", back[1].name);
	}
}
