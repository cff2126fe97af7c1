package com.evsator.gps;

/**
 * One location fix: the position, speed (m/s) and course (degrees, -1 when unknown) as
 * fixed-point longs, the GPS time in ms, and the number of satellites used (GGA) as the receiver
 * sent it. The map reads the speed through getSpeed() and the time through getTimestamp().
 */
public class GpsFix {

	private final GeoPoint coordinates;
	private final long speed;
	private final long course;
	private final long timestamp;
	private final String satelliteCount;

	public GpsFix(GeoPoint coordinates, long speed, long course, long timestamp,
			String satellitesInView, String satelliteCount) {
		this.coordinates = coordinates;
		this.speed = speed;
		this.course = course;
		this.timestamp = timestamp;
		this.satelliteCount = satelliteCount;
	}

	public GeoPoint getCoordinates() {
		return coordinates;
	}

	/** The position with its accuracies (the {hdop}/{vdop} labels). */
	public GeoPoint getPosition() {
		return coordinates;
	}

	public long getCourse() {
		return course;
	}

	/** The speed in m/s (fixed point). */
	public long getSpeed() {
		return speed;
	}

	/** The GPS time of the fix in ms since 1970. */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * The satellite (GSV) text reaches the controller through GpsListener.onStatus, not with a
	 * fix, so this is null and the controller keeps that text.
	 */
	public String getSatelliteText() {
		return null;
	}

	/**
	 * The satellites used, or null: the short status text beside the map's GPS icon and the
	 * skin's satcount token.
	 */
	public String getSatelliteCount() {
		return satelliteCount;
	}
}
