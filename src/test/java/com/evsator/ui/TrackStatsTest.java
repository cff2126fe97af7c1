package com.evsator.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The track the statistics screen shows, loaded while the skinlets ask for data columns. */
public class TrackStatsTest {

	@Test
	public void statisticsCountWithoutDataColumns() {
		String flags = AppConfig.binaryConfig;
		String[] fields = AppConfig.trackFields;
		try {
			AppConfig.binaryConfig = "00803FF"; // flag 16 (track data columns) off
			AppConfig.trackFields = new String[] { "tdist", "ele" };
			AppController c = new AppController(null);
			c.loadTrackFile();
			c.traceSet.addPointData(34250043, 52586658, 13, 1000000L, Long.MIN_VALUE, Long.MIN_VALUE);
			c.traceSet.addPointData(34250043, 52586958, 15, 1010000L, Long.MIN_VALUE, Long.MIN_VALUE);
			assertEquals(15L, c.traceSet.getMaxElevation());
			assertEquals(2L, c.traceSet.getTotalAscent());
			assertEquals(10000L, c.traceSet.getTotalTime());
		} finally {
			AppConfig.binaryConfig = flags;
			AppConfig.trackFields = fields;
		}
	}
}
