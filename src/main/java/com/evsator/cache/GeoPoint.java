package com.evsator.cache;

import com.evsator.collections.TrafficUtils;

import lib.fixedpoint.math.NumberFormat;

/**
 * The screen projection (also called Projection). The static part holds the view: the map centre
 * in grid units, the zoom (pixels per 64 grid units), the rotation in degrees and the x scale of
 * the latitude (grid x units are longitude, 360 degrees over 2^26, grid y units latitude, 180
 * degrees over 2^26, so one x unit is 2 cos(lat) y units; xScale holds that factor times 1024).
 * Distances (GeoPoint2.realDistance) are grid y units times RoadSegment.DISTANCE_FACTOR metres.
 * An instance is a scratch point: set() loads grid coordinates and project() turns x and y into
 * pixels relative to the screen centre (y up).
 */
public final class GeoPoint {

	public static int centerX = 0;
	public static int centerY = 0;
	public static int xScale = 1024;
	/** 1024 / xScale in fixed point, so dividing an x difference by it scales it like y. */
	public static long xScaleFixed = NumberFormat.toFixed(1);
	/** (xScale / 1024) squared in fixed point. */
	public static long xScaleSquared = NumberFormat.toFixed(1);
	public static boolean initialized = false;

	private static int zoom = 16;
	private static int rotation = 0;
	private static int viewOffset = 0;
	private static int sin = 0;
	private static int cos = 1000;

	public long x;
	public long y;
	/** Set by project: false when the point lies too far away to be drawn. */
	public boolean visible = false;
	/** Set by the renderer's clip test. */
	public boolean inside = false;

	public GeoPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void set(long x, long y) {
		this.x = x;
		this.y = y;
	}

	/** Centres the view on a grid point and works out the x scale at its latitude. */
	public static void init(int x, int y, int unused) {
		centerX = x;
		centerY = y;
		// latitude in whole degrees from the grid y (180 degrees over 2^26)
		int lat = (int) (((long) y * 180L) >> 26) - 90;
		if (!initialized) TrafficUtils.initTables();
		int c = TrafficUtils.cosineOf((short) lat);
		xScale = (2 * c * 1024) / 1000;
		if (xScale <= 0) xScale = 1;
		xScaleFixed = NumberFormat.divide(NumberFormat.toFixed(1024), NumberFormat.toFixed(xScale));
		long f = NumberFormat.divide(NumberFormat.toFixed(xScale), NumberFormat.toFixed(1024));
		xScaleSquared = NumberFormat.multiply(f, f);
		initialized = true;
	}

	public static void setCenter(int x, int y, long unused) {
		init(x, y, (int) unused);
	}

	public static void loadArea(int x, int y, long unused) {
		init(x, y, (int) unused);
	}

	public static void setCenter(GeoPoint2 center, int scale) {
		init(center.gridX, center.gridY, 100);
		setZoom(scale);
	}

	/** Screen offset (ignored here, the renderer adds its own) and zoom. */
	public static void setCenter(int offX, int offY, int zoomLevel) {
		setZoom(zoomLevel);
	}

	public static void setZoom(int zoomLevel) {
		// -1 (layer zoom without a road scale) keeps the previous zoom
		if (zoomLevel > 0) zoom = zoomLevel;
	}

	public static int getScale() {
		return zoom;
	}

	/** Vertical offset of the view in pixels and rotation in degrees (clockwise). */
	public static void setView(int offset, int degrees) {
		viewOffset = offset;
		rotation = TrafficUtils.normalizeDegrees(degrees);
		sin = TrafficUtils.sineOf((short) rotation);
		cos = TrafficUtils.cosineOf((short) rotation);
	}

	public static int getRotation() {
		return rotation;
	}

	/** Grid to pixels, relative to the centre, without rotation. */
	public final void projectLinear() {
		long dx = ((x - centerX) * xScale) >> 10;
		long dy = y - centerY;
		visible = dx < 200000 && dx > -200000 && dy < 200000 && dy > -200000;
		x = (dx * zoom) >> 6;
		y = (dy * zoom) >> 6;
	}

	/** Grid to pixels, relative to the centre, rotated by the view rotation. */
	public final void project() {
		projectLinear();
		long px = x;
		long py = y;
		x = (px * cos - py * sin) / 1000;
		y = (px * sin + py * cos) / 1000 + viewOffset;
	}
}
