package com.evsator.collections;

import static org.junit.Assert.assertEquals;

import lib.fixedpoint.math.NumberFormat;

import org.junit.Test;

/** The fixed-point values the program computes with: coordinates, speeds, angles. */
public class FixedPointTest {

	@Test
	public void speedAndSineTablesUseTheLibrary() {
		// 10 m/s is 36 km/h
		assertEquals("36 km/h", TrafficUtils.formatSpeedValue(NumberFormat.toFixed(10)));
		assertEquals("9.0 km/h", TrafficUtils.formatSpeedValue(NumberFormat.parse("2.5")));
		TrafficUtils.initTables();
		assertEquals(500, TrafficUtils.sineOf((short) 30));
		assertEquals(1000, TrafficUtils.sineOf((short) 90));
		assertEquals(-500, TrafficUtils.sineOf((short) 210));
		assertEquals(866, TrafficUtils.cosineOf((short) 30));
		// degrees to radians
		assertEquals(NumberFormat.PI, TrafficUtils.toRadians(NumberFormat.toFixed(180)));
	}
}
