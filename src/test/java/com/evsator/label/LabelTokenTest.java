/*
 * Tests LabelRenderer.formatTemplate, which swaps each {token.format} placeholder in a label
 * template for a value read from an AppController. A route or track token can also make the whole
 * result null, which hides the label. Each test builds a new controller through controller(), sets
 * only the fields the tokens read, and compares the expanded text.
 */
package com.evsator.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import lib.fixedpoint.math.NumberFormat;

import com.evsator.cache.GeoPoint2;
import com.evsator.gps.GeoPoint;
import com.evsator.gps.GpsFix;
import com.evsator.ui.AppController;

/** {token.format} expansion of skin label templates against the controller's live values. */
public class LabelTokenTest {

	/**
	 * Built with a null argument, and destinationPoint is cleared so that route tokens start with
	 * no destination. Tests that need a destination set it themselves.
	 */
	private static AppController controller() {
		AppController c = new AppController(null);
		c.destinationPoint = null;
		return c;
	}

	@Test
	public void expandsTokensWithTheirFormats() {
		AppController c = controller();
		// The expected text shows that gpsstatus prints activeIndex (3) and alt.m prints
		// displayMode (250).
		c.activeIndex = 3;
		c.displayMode = 250;
		c.viewPitch = 0; // heading 90 - 0 = 90 degrees: sector 2
		assertEquals("GPS 3, alt 250 m, E 90", LabelRenderer.formatTemplate(
				"GPS {gpsstatus}, alt {alt.m} m, {heading.dir} {heading.deg}", c));
		// unknown tokens drop out, text without a closing brace stays
		assertEquals("a b {c", LabelRenderer.formatTemplate("a {nosuchtoken}b {c", c));
	}

	@Test
	public void headingJustWestOfNorthShowsNorth() {
		AppController c = controller();
		c.viewPitch = 100; // heading 90 - 100 = -10, i.e. 350 degrees
		// A 350 degree heading falls in the north sector, so the direction sectors wrap around 360
		// rather than splitting at 0.
		assertEquals("N 350", LabelRenderer.formatTemplate("{heading.dir} {heading.deg}", c));
	}

	@Test
	public void routeTokensHideTheLabelWithoutADestination() {
		AppController c = controller();
		c.destinationDistance = 12345;
		// With destinationPoint null, a route token makes the whole template null, even though a
		// distance is set.
		assertNull(LabelRenderer.formatTemplate("To go {destdist.pkm}", c));

		c.destinationPoint = new GeoPoint2(0L, 0L);
		// 12345 m splits in two: pkm gives the whole kilometres (12) and pm the metres left over
		// (345).
		assertEquals("12 km 345 m", LabelRenderer.formatTemplate("{destdist.pkm} km {destdist.pm} m", c));
		c.destinationDistance = 0;
		// Once a destination exists, a zero distance also hides the label.
		assertNull(LabelRenderer.formatTemplate("{destdist.pkm}", c));
	}

	@Test
	public void trackTokensNeedARecordedTrack() {
		AppController c = controller();
		c.traceSet = null;
		// With no trace set, a track token returns null instead of printing a number.
		assertNull(LabelRenderer.formatTemplate("{trpdst.m}", c));
		c.traceSet = new com.evsator.cache.GpsStatus();
		// An empty trace prints a trip distance of 0 rather than hiding the label.
		assertEquals("0", LabelRenderer.formatTemplate("{trpdst.m}", c));
		// 200 W, then 240 W over the next 10 s: 2400 J
		c.traceSet.addPointData(34250043, 52586658, 13, 1000000L, 200L, Long.MIN_VALUE);
		c.traceSet.addPointData(34250043, 52586958, 5, 1010000L, 240L, Long.MIN_VALUE);
		// The 2400 J from the two points above expands to "2".
		assertEquals("2", LabelRenderer.formatTemplate("{cal.default}", c));
		// The third point only moves the track on; its altitude stays at 5.
		c.traceSet.addPointData(34250043, 52587258, 5, 1020000L, 240L, Long.MIN_VALUE);
		assertEquals("8", LabelRenderer.formatTemplate("{descent.m}", c)); // 13 m down to 5 m
	}

	@Test
	public void accuracyTokensShowTheFixsDilution() {
		AppController c = controller();
		// The GeoPoint holds the two dilution values as fixed-point numbers parsed from text, and
		// hdop and vdop print them back as 1.2 and 1.7.
		c.applySessionInfo(new GpsFix(new GeoPoint(NumberFormat.parse("51.05"), NumberFormat.parse("3.73"),
				0L, NumberFormat.parse("1.2"), NumberFormat.parse("1.7")), 0L, 0L, 0L, "12", "08"));
		assertEquals("1.2 1.7", LabelRenderer.formatTemplate("{hdop} {vdop}", c));
	}
}
