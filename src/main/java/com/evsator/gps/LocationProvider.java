package com.evsator.gps;

/**
 * A source of location fixes. The listener gets every fix; the three ints are the interval,
 * timeout and maximum age in seconds (-1 = the provider's default).
 */
public abstract class LocationProvider {

	public abstract void setLocationListener(GpsListener listener, int interval,
			int timeout, int maxAge);

	public abstract void stop();
}
