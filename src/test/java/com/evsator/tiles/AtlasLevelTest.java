package com.evsator.tiles;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

/** The level choice of the shipped atlas (fs/c/WT/Atlases/Sample: levels 12 and 16). */
public class AtlasLevelTest {

	static final GeoPoint HOME = new GeoPoint(51.0484, 3.7315, (byte) 0);

	@BeforeClass
	public static void setUp() {
		Map params = new HashMap();
		params.put("fsRoot", new File("fs").getAbsolutePath());
		new FileSystem().registerImplementation(params);
	}

	@Test
	public void levelsAreFoundDownAndUpFromTheStart() {
		Atlas atlas = new Atlas("file://localhost/c/WT/Atlases", "Sample", 208, 176);
		// the detail layer opens from NavApp.maxZoom (21): the highest level holding the point
		assertEquals(16, atlas.nearestLevel(21, true, HOME));
		// the zoom-out layer starts at NavApp.defaultZoom (14) and goes down
		assertEquals(12, atlas.nearestLevel(14, true, HOME));
		assertEquals(16, atlas.nearestLevel(13, false, HOME));
		// level 16 covers about 1.5 km around the point, level 12 about 18 km
		GeoPoint east = new GeoPoint(51.0484, 3.80, (byte) 0);
		assertEquals(12, atlas.nearestLevel(21, true, east));
		// nothing holds the point and no tiles are loaded yet
		assertEquals(-1, atlas.nearestLevel(21, true, new GeoPoint(50.0, 3.7, (byte) 0)));
	}
}
