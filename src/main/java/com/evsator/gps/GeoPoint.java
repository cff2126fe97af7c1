package com.evsator.gps;

/**
 * A position of one fix: latitude, longitude and altitude in degrees and metres, with the
 * horizontal and vertical accuracy, all as fixed-point longs. source tells where it came from
 * (2 = set by hand on the map through the mock provider).
 */
public class GeoPoint {

	public int source = 0;
	private long latitude;
	private long longitude;
	private long altitude;
	private long horizontalAccuracy;
	private long verticalAccuracy;

	public GeoPoint(long latitude, long longitude, long altitude,
			long horizontalAccuracy, long verticalAccuracy) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.horizontalAccuracy = horizontalAccuracy;
		this.verticalAccuracy = verticalAccuracy;
	}

	public long getLatitude() {
		return latitude;
	}

	public void setLatitude(long latitude) {
		this.latitude = latitude;
	}

	public long getLongitude() {
		return longitude;
	}

	public void setLongitude(long longitude) {
		this.longitude = longitude;
	}

	public long getAltitude() {
		return altitude;
	}

	/** The horizontal accuracy (HDOP); AppController reads it as getPosition().fix(). */
	public long fix() {
		return horizontalAccuracy;
	}

	/** The vertical accuracy (VDOP); AppController reads it as getPosition().offset(). */
	public long offset() {
		return verticalAccuracy;
	}
}
