package com.evsator.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

import com.evsator.collections.TrafficUtils;
import com.evsator.map.MapLayer;
import com.evsator.map.NameResolver;
import com.evsator.ui.AppConfig;

/** The shipped map (fs/c/WT/Map) loaded through SegmentCache and Connection2 around the default position. */
public class MapDataTest {

	@BeforeClass
	public static void setUp() {
		Map params = new HashMap();
		params.put("fsRoot", new File("fs").getAbsolutePath());
		new FileSystem().registerImplementation(params);
		AppConfig.mapRoot = "//localhost/c/WT/Map";
		// the way style tables as AppConfig.loadConfig allocates them, filled from the jar WayConfig
		AppConfig.lineColors = new int[256];
		AppConfig.fillColors = new int[256];
		AppConfig.lineWidths = new short[256];
		AppConfig.areaFilled = new boolean[256];
		AppConfig.dotted = new boolean[256];
		AppConfig.levels = new int[256];
		AppConfig.typeNames = new String[256];
		AppConfig.defaultSpeeds = new int[256];
		AppConfig.speedFactors = new int[256];
		AppConfig.maxZooms = new int[256];
		AppConfig.weights = new int[4][256];
		AppConfig.parseConfig(TrafficUtils.loadBytes("/Config/WayConfig"), 2);
		TrafficUtils.initTables();
	}

	private static GeoPoint2 at(int dx, int dy) {
		return new GeoPoint2(AppConfig.mockTileX + dx, AppConfig.mockTileY + dy, (byte) 0);
	}

	private static boolean inBuckets(SegmentCache cache, int wayId) {
		for (int b = 0; b < SegmentCache.bucketCount; b++) {
			for (CacheEntry e = cache.buckets[b]; e != null; e = e.next) {
				if (e.wayId == wayId) return true;
			}
		}
		return false;
	}

	@Test
	public void loadsTheWaysAroundTheDefaultPosition() {
		SegmentCache cache = new SegmentCache();
		GeoPoint2 position = at(0, 0);
		assertTrue(cache.loadAround(position, false));
		cache.refresh(position, 16, false);

		// Kerkstraat (secondary), Kasteellaan (primary), the motorway, the footway and the pond
		int[] expected = {101, 102, 1001, 1006, 1007};
		for (int i = 0; i < expected.length; i++) {
			assertTrue("way " + expected[i], inBuckets(cache, expected[i]));
		}
		assertEquals(3, cache.getEntry(101).roadClass);
		assertEquals(1, cache.getEntry(1007).kind);
		assertEquals(1, cache.getEntry(1005).oneway);

		// Kerkstraat and Kasteellaan cross at the position: one shared point with both ways
		GeoPoint2 junction = cache.getNodeByKey(position.getPackedKey());
		assertNotNull(junction);
		int ways = 0;
		for (RoadSegment s = junction.firstSegment; s != null; s = s.nextAt(junction)) {
			if (s.way.wayId == 101 || s.way.wayId == 102) ways++;
		}
		assertEquals(4, ways);
		GeoPoint2 end = cache.getEntry(101).followToJunction(cache, 1, 0);
		assertTrue(end.isNavNode);
		assertEquals(position.getPackedKey(), end.getPackedKey());

		// a point 60 units (18 m) north of Kerkstraat matches Kerkstraat
		RoadSegment nearest = cache.findClosestSegment(at(-300, 60), -1, false, 300);
		assertEquals(101, nearest.way.wayId);
		assertEquals(18, nearest.distanceTo(at(-300, 60)));
	}

	@Test
	public void aWayCrossingTwoMapSegmentsIsLoadedOnceFromEach() {
		SegmentCache cache = new SegmentCache();
		// Molenweg (103) runs from x+400 to x+1400, across the segment border at x+709
		assertTrue(cache.loadAround(at(0, 0), false));
		assertTrue(cache.loadAround(at(1000, 0), false));
		int segments = 0;
		for (RoadSegment s = cache.getEntry(103).firstSegment; s != null; s = s.next) segments++;
		assertEquals(2, segments);
	}

	@Test
	public void wayRecordsCarryLayerLabelAndAreas() {
		SegmentCache cache = new SegmentCache();
		assertTrue(cache.loadAround(at(0, 0), false));
		assertTrue(cache.loadAround(at(1800, 0), false));
		// the ramp over the motorway (Brugweg) is raised, the motorway is on the ground
		assertEquals(0, cache.getEntry(107).firstSegment.layer);
		assertEquals(-1, cache.getEntry(1001).firstSegment.layer);
		assertEquals("E40", cache.getEntry(1001).getLabel().getText());
		assertNull(cache.getEntry(101).getLabel());
		// the pond is the area layer of the water type, in the bucket of its level
		MapLayer water = (MapLayer) cache.getLayers(AppConfig.levels[6]).find(6);
		assertEquals(1, water.count);
		assertEquals(5, water.getNodes().getStep());
	}

	@Test
	public void wayNamesComeFromTheStreetRecordsOnDemand() {
		NameResolver names = new NameResolver(null);
		assertNull(names.getName(101));
		assertTrue(names.hasPending());
		names.resolvePending();
		assertEquals("Kerkstraat", names.getName(101));
		// the motorway has no street record: an empty road name, which the status bar draws
		assertEquals("", names.resolve(1001));
		assertFalse(names.hasPending());
	}
}
