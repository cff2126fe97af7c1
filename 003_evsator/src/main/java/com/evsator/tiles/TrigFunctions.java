package com.evsator.tiles;

/**
 * Stand-in for the floating-point trigonometry helper of the raster map (a float library class):
 * angles stay in degrees, so fromDegrees gives the angle back as the double the scales use.
 */
final class TrigFunctions {

	TrigFunctions() {
	}

	static double fromDegrees(double degrees) {
		return degrees;
	}
}
