package com.evsator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

import com.evsator.cache.CityEntry;
import com.evsator.cache.CityMatch;
import com.evsator.cache.CityRecord;
import com.evsator.cache.CityWayIndex;
import com.evsator.cache.GeoPoint2;
import com.evsator.cache.GeoPoint3;
import com.evsator.cache.GroupEntry;
import com.evsator.cache.PoiLoader;
import com.evsator.cache.PoiMessage;
import com.evsator.collections.AvlIntTree;
import com.evsator.collections.ByteStream;
import com.evsator.collections.Connection2;
import com.evsator.collections.Cursor;
import com.evsator.collections.TrafficUtils;
import com.evsator.text.Tokenizer;

/** City, street and POI search on the shipped map (fs/c/WT/Map), as the search screens run it. */
public class SearchAndPoiTest {

	private static final String MAP = "//localhost/c/WT/Map";

	@BeforeClass
	public static void fileSystem() {
		Map params = new HashMap();
		params.put("fsRoot", new File("fs").getAbsolutePath());
		new FileSystem().registerImplementation(params);
		AppConfig.mapRoot = MAP;
		AppConfig.logRoot = "//localhost/c/WT/";
	}

	/** CitySearchScreen: name index entries by prefix, then the City records of their ids. */
	private static String cities(String typed) {
		String query = typed;
		String[] words = Tokenizer.tokenize(query);
		if (words != null)
			query = query.indexOf("*") > 0 ? words[0] : "";
		Connection2 db = new Connection2();
		CityEntry entry = new CityEntry();
		AvlIntTree ids = new AvlIntTree();
		for (Cursor c = db.query(entry, entry, MAP, query, 0, 1, 20, words).iterator(); c.hasNext();) {
			CityEntry e = (CityEntry) c.next();
			for (int j = 0; j < e.count; j++)
				ids.put(e.ids[j], new int[] {e.ids[j]});
		}
		String names = "";
		for (Cursor c = db.collectMatches(new CityRecord(), MAP, ids, null).iterator(); c.hasNext();)
			names += ((CityRecord) c.next()).name + ";";
		return names;
	}

	@Test
	public void findsCityByPrefixOfItsName() {
		assertEquals("Oudenberg;", cities("OUDENB"));
		assertEquals("Oudenberg;Oudendijk;", cities("OUD"));
		// a wildcard keeps the first word as prefix and filters on the others
		assertEquals("Oudendijk;", cities("OUDEN*DIJK"));
		CityRecord city = (CityRecord) new Connection2().fetch(new CityRecord(), null, MAP, 1, 0, 1, 1).iterator().next();
		GeoPoint2 centre = new GeoPoint2(city.stamp);
		assertEquals(34250043, centre.gridX);
		assertEquals(52586658, centre.gridY);
	}

	@Test
	public void emptyResultForUnknownName() {
		assertEquals("", cities("NOWHERE"));
		CityWayIndex way = new CityWayIndex();
		assertFalse(new Connection2().query(way, way, MAP, "1NOSUCHSTREET", 0, 1, 15, null).iterator().hasNext());
	}

	/** PlaceSearchScreen: CityWay entries keyed by city id and street name, then the Street records. */
	private static GroupEntry street(int cityId, String typed) {
		Connection2 db = new Connection2();
		CityWayIndex way = new CityWayIndex();
		AvlIntTree ids = new AvlIntTree();
		for (Cursor c = db.query(way, way, MAP, cityId + typed, 0, 1, 15, null).iterator(); c.hasNext();) {
			CityWayIndex e = (CityWayIndex) c.next();
			for (int j = 0; j < e.count; j++)
				ids.put(e.offsets[j], new int[] {e.offsets[j]});
		}
		Cursor c = db.collectMatches(new GroupEntry(), MAP, ids, null).iterator();
		return c.hasNext() ? (GroupEntry) c.next() : null;
	}

	@Test
	public void findsStreetWithinItsCity() {
		GroupEntry kerk = street(1, "KERK");
		assertEquals("Kerkstraat", kerk.primaryName);
		assertEquals(101, kerk.id);
		// the centre of its box is where the map goes (AppController, mockTileX/Y)
		assertEquals(34250043, (kerk.minX + kerk.maxX) / 2);
		assertEquals(201, street(2, "KERK").id);
		assertNull(street(2, "MOLEN"));
	}

	/** PoiSelectForm.findPois without its form: the POI cells around origin through PoiListBuilder. */
	private static CityMatch findPois(GeoPoint2 origin, String typeKey, int number, String filter) {
		PoiListBuilder finder = new PoiListBuilder(null);
		finder.reset();
		finder.outputBuffer = origin.searchTree(10000);
		finder.typeKey = typeKey;
		finder.origin = origin;
		finder.maxCount = number;
		finder.filterPrefix = filter;
		new Connection2().send(new PoiMessage(), MAP, finder.outputBuffer, 0, 1, finder);
		return finder.head;
	}

	@Test
	public void listsNearestPoisInDistanceOrder() {
		GeoPoint2 here = new GeoPoint2(34250043, 52586658, (byte) 0);
		// types 3 (Fuel) and 4 (Restaurant): hex flags 0x18
		String list = "";
		for (CityMatch m = findPois(here, "18", 10, ""); m != null; m = m.next) {
			list += m.name + ";";
			assertTrue(m.next == null || m.distance <= m.next.distance);
		}
		assertEquals("De Molen;Cafe Plein;Tankstation Noord;Tankstation Zuid;", list);
		// in metres: De Molen lies 150 x and 200 y units (56 m east, 60 m south) away
		assertEquals(82, findPois(here, "18", 1, "").distance);
		CityMatch fuel = findPois(here, "8", 1, "Tank");
		assertEquals("Tankstation Noord", fuel.name);
		assertNull(fuel.next);
		// PlaceSearchScreen's nearby search: the city POIs (type 160) give the ids of the cities around
		CityMatch city = findPois(here, "FC10000000000000000000000000000000000000000", 8, "");
		assertEquals("Oudenberg 1;Oostveld 2;Oudendijk 3;", city.name + " " + city.startTime + ";" + city.next.name + " "
				+ city.next.startTime + ";" + city.next.next.name + " " + city.next.next.startTime + ";");
	}

	@Test
	public void readsTomTomPoiFile() {
		GeoPoint3 poi = new GeoPoint3();
		ByteStream in = new ByteStream(TrafficUtils.openBufferedStream("//localhost/c/WT/TTPOI/Parking.ov2"));
		String names = "";
		boolean end = false;
		while (!end) {
			end = poi.readBinary(in);
			names += poi.name + ";";
			assertTrue(poi.getPoint().distanceTo(new GeoPoint2(34250043, 52586658, (byte) 0)) < 2000);
		}
		assertEquals("Parking Markt;Parking Station;Parking Noord;", names);
	}

	@Test
	public void poiNamesSwitchedOnAfterALoadAreStored() {
		String flags = AppConfig.binaryConfig, types = AppConfig.visiblePoiTypes, files = AppConfig.tomtomList;
		try {
			AppConfig.visiblePoiTypes = "0"; // only the TT POI file, which loads in the foreground
			AppConfig.tomtomList = "Parking.ov2;";
			AppConfig.binaryConfig = "0"; // flag 2: POI names
			PoiLoader loader = new PoiLoader();
			loader.requestPois(new GeoPoint2(34250043, 52586658, (byte) 0));
			AppConfig.binaryConfig = "4";
			loader.requestPois(new GeoPoint2(34250043, 52584658, (byte) 0)); // 600 m south: loads again
			assertEquals("Parking Markt", loader.getPoi(0, true).name);
		} finally {
			AppConfig.binaryConfig = flags;
			AppConfig.visiblePoiTypes = types;
			AppConfig.tomtomList = files;
		}
	}

	/** PoiSelectForm's TomTom POI files (lastQuery, as MapSelectForm names them) through PoiListBuilder. */
	private static String filePois(String files, String filter) {
		PoiSelectForm form = new PoiSelectForm();
		form.lastQuery = files;
		PoiListBuilder finder = new PoiListBuilder(form);
		finder.reset();
		finder.origin = new GeoPoint2(34250043, 52586658, (byte) 0);
		finder.filterPrefix = filter;
		finder.buildFromFiles();
		String names = "";
		for (CityMatch m = finder.head; m != null; m = m.next)
			names += m.name + ";";
		return names;
	}

	@Test
	public void listsEachPoiOfTomTomFilesOnceWithinTheNameFilter() throws Exception {
		// the form's commands need the emulator's device, as bin/start --headless sets it up
		ListScreensTest.device();
		File root = Files.createTempDirectory("fs").toFile();
		File ttpoi = new File(root, "c/WT/TTPOI");
		ttpoi.mkdirs();
		Files.copy(new File("fs/c/WT/TTPOI/Parking.ov2").toPath(), new File(ttpoi, "Parking.ov2").toPath());
		// the csv ends with a line break, so its last read brings no new record
		Files.write(new File(ttpoi, "Cafe.csv").toPath(), "3.7300,51.0400,Cafe Een\n3.7310,51.0410,Cafe Twee\n".getBytes());
		Map params = new HashMap();
		params.put("fsRoot", root.getPath());
		new FileSystem().registerImplementation(params);
		try {
			assertEquals("Parking Markt;Parking Station;Parking Noord;Cafe Twee;Cafe Een;", filePois("Parking.ov2;Cafe.csv;", ""));
			assertEquals("Parking Station;", filePois("Parking.ov2;Cafe.csv;", "parking s"));
		} finally {
			fileSystem();
		}
	}
}
