package com.evsator.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import lib.fixedpoint.math.NumberFormat;

import org.junit.Test;

/** The fixed-point values the program computes with: coordinates, speeds, angles. */
public class FixedPointTest {

	@Test
	public void parsesAndFormatsCoordinates() {
		long lat = NumberFormat.parse("51.0289383");
		assertEquals("51.0289383", NumberFormat.format(lat));
		assertEquals("-3.7098393", NumberFormat.format(NumberFormat.parse("-3.7098393")));
		assertEquals("2.0", NumberFormat.format(NumberFormat.toFixed(2)));
		assertEquals("0.5", NumberFormat.format(NumberFormat.parse(".5")));
		// toLong rounds to the nearest whole number
		assertEquals(51L, NumberFormat.toLong(lat));
		assertEquals(4L, NumberFormat.toLong(NumberFormat.parse("3.5")));
		assertEquals(-4L, NumberFormat.toLong(NumberFormat.parse("-3.6")));
		try {
			NumberFormat.parse("12a");
			assertTrue("bad digits must throw", false);
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void multipliesAndDividesWithoutOverflow() {
		long knots = NumberFormat.parse("0.51444444444");
		// one knot is 1852 m per hour
		assertEquals(1852L, NumberFormat.toLong(NumberFormat.multiply(knots, NumberFormat.toFixed(3600))));
		// 12742000 m * PI / 2^26: the route search's metres per grid unit
		long perUnit = NumberFormat.divide(NumberFormat.multiply(NumberFormat.toFixed(12742000L), NumberFormat.PI),
				NumberFormat.toFixed(67108864L));
		assertEquals("0.596496", NumberFormat.format(perUnit));
		assertEquals("-2.5", NumberFormat.format(NumberFormat.divide(NumberFormat.toFixed(-5), NumberFormat.toFixed(2))));
		long big = NumberFormat.toFixed(3000000L);
		assertEquals(NumberFormat.toFixed(9000000000000L), NumberFormat.multiply(big, big));
	}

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
		assertEquals(NumberFormat.PI, TrafficUtils.wrapAngle(NumberFormat.toFixed(180)));
	}
}
