package com.evsator.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.evsator.cache.GeoPoint2;
import com.evsator.ui.AppController;

/** {token.format} expansion of skin label templates against the controller's live values. */
public class LabelTokenTest {

	private static AppController controller() {
		AppController c = new AppController(null);
		c.destinationPoint = null;
		return c;
	}

	@Test
	public void expandsTokensWithTheirFormats() {
		AppController c = controller();
		c.activeIndex = 3;
		c.displayMode = 250;
		c.viewPitch = 0; // heading 90 - 0 = 90 degrees: sector 2
		assertEquals("GPS 3, alt 250 m, E 90", LabelRenderer.formatTemplate(
				"GPS {gpsstatus}, alt {alt.m} m, {heading.dir} {heading.deg}", c));
		// unknown tokens drop out, text without a closing brace stays
		assertEquals("a b {c", LabelRenderer.formatTemplate("a {nosuchtoken}b {c", c));
	}

	@Test
	public void routeTokensHideTheLabelWithoutADestination() {
		AppController c = controller();
		c.latestTime = 12345;
		assertNull(LabelRenderer.formatTemplate("To go {destdist.pkm}", c));

		c.destinationPoint = new GeoPoint2(0L, 0L);
		assertEquals("12 km 345 m", LabelRenderer.formatTemplate("{destdist.pkm} km {destdist.pm} m", c));
		c.latestTime = 0;
		assertNull(LabelRenderer.formatTemplate("{destdist.pkm}", c));
	}

	@Test
	public void trackTokensNeedARecordedTrack() {
		AppController c = controller();
		c.traceSet = null;
		assertNull(LabelRenderer.formatTemplate("{trpdst.m}", c));
		c.traceSet = new com.evsator.cache.GpsStatus();
		assertEquals("0", LabelRenderer.formatTemplate("{trpdst.m}", c));
	}
}
