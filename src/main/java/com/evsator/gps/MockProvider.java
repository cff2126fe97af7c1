package com.evsator.gps;

import lib.fixedpoint.math.NumberFormat;

/**
 * Simulated provider: the map screen sets its position by hand (keys, pointer, a picked place),
 * and each position is handed to the listener as a fix on a thread of its own, as a device
 * provider does.
 */
public class MockProvider extends LocationProvider {

	private GpsListener listener;

	public MockProvider() {
	}

	public void setLocationListener(GpsListener listener, int interval, int timeout,
			int maxAge) {
		this.listener = listener;
	}

	/** Nothing runs between updates, so there is nothing to stop. */
	public void stop() {
	}

	/**
	 * Hands the point to the listener as a fix with the given speed (m/s, fixed point), no
	 * course (-1) and the current time.
	 */
	public void updatePosition(GeoPoint point, long speed) {
		final GpsListener l = listener;
		if (l == null) return;
		final GpsFix fix = new GpsFix(point, speed, NumberFormat.toFixed(-1L),
				System.currentTimeMillis(), null, null);
		new Thread(new Runnable() {
			public void run() {
				l.onLocationUpdate(fix);
			}
		}).start();
	}
}
