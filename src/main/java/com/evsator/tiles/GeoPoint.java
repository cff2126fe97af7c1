package com.evsator.tiles;

/**
 * A point of a raster atlas in degrees: latitude (y) and longitude (x).
 */
public final class GeoPoint {

	private double lat;
	private double lon;

	/** Latitude first; the byte tells this constructor apart from the x, y one. */
	public GeoPoint(double lat, double lon, byte unused) {
		this.lat = lat;
		this.lon = lon;
	}

	/** x (longitude) first. */
	public GeoPoint(double x, double y) {
		this.lon = x;
		this.lat = y;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public double getX() {
		return lon;
	}

	public double getY() {
		return lat;
	}

	public void setX(double x) {
		lon = x;
	}

	public void setLon(double x) {
		lon = x;
	}

	public void setY(double y) {
		lat = y;
	}
}
