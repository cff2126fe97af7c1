package com.evsator.tiles;

/**
 * Angle helper of the raster map (ZoomLayer's scales). Atlas corners and layer centres are kept
 * in degrees, so fromDegrees hands the angle back in degrees for the per-zoom lat/lon spans.
 */
final class TrigFunctions {

	TrigFunctions() {
	}

	static double fromDegrees(double degrees) {
		return degrees;
	}
}
