package com.evsator.tiles;

/**
 * Bounds tests on two corner points of a map.
 */
final class GeoBounds {

	private GeoBounds() {
	}

	/**
	 * True when p lies between the corners a and b (edges included), whichever corner is the
	 * smaller one. A missing corner or point contains nothing.
	 */
	static boolean contains(GeoPoint a, GeoPoint b, GeoPoint p) {
		if (a == null || b == null || p == null) return false;
		return between(a.getLon(), b.getLon(), p.getLon())
				&& between(a.getLat(), b.getLat(), p.getLat());
	}

	private static boolean between(double a, double b, double v) {
		return a <= b ? (a <= v && v <= b) : (b <= v && v <= a);
	}
}
