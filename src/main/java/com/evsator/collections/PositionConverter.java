package com.evsator.collections;

import com.evsator.cache.GeoPoint2;

import lib.fixedpoint.math.NumberFormat;

/**
 * Conversions between degrees and the map grid, and the map keys built from grid points.
 * Grid x = (longitude + 180) / 360 * 2^bits, grid y = (latitude + 90) / 180 * 2^bits (bits is 26
 * throughout). A packed point key is x << 26 + y. A map segment (cell) is 4096 x 4096 grid units,
 * key (x >> 12 << 14) + (y >> 12), which is also the id of its route tile; a POI cell is 32768 x 32768, key (x >> 15 << 11) + (y >> 15).
 * A route super tile is 65536 x 65536, id (x >> 16 << 10) + (y >> 16).
 */
public final class PositionConverter {

	/** Fixed-point longitude (degrees) to grid x. */
	public static long toGridX(long longitude, int bits) {
		return ((microDegrees(longitude) + 180000000L) << bits) / 360000000L;
	}

	/** Fixed-point latitude (degrees) to grid y. */
	public static long toGridY(long latitude, int bits) {
		return ((microDegrees(latitude) + 90000000L) << bits) / 180000000L;
	}

	/** Grid x to fixed-point longitude. */
	public static long fromGridX(long x, int bits) {
		return fromMicroDegrees(((x * 360000000L) >> bits) - 180000000L);
	}

	/** Grid y to fixed-point latitude. */
	public static long fromGridY(long y, int bits) {
		return fromMicroDegrees(((y * 180000000L) >> bits) - 90000000L);
	}

	private static long microDegrees(long degrees) {
		return NumberFormat.toLong(NumberFormat.multiply(degrees, NumberFormat.toFixed(1000000)));
	}

	private static long fromMicroDegrees(long micro) {
		return NumberFormat.divide(NumberFormat.toFixed(micro), NumberFormat.toFixed(1000000));
	}

	public static long xToLongitude(long x, int bits) {
		return fromGridX(x, bits);
	}

	public static long yToLatitude(int y, int bits) {
		return fromGridY(y, bits);
	}

	/** Map segment key of a grid point. */
	public static int toTileKey(int x, int y) {
		return (x >> 12 << 14) + (y >> 12);
	}

	/**
	 * POI cell of a grid point: 32768 x 32768 units, key (x >> 15 << 11) + (y >> 15). The POI
	 * lookups ask for the cells of the four diagonal points of a box (up to +-10000 units), so a
	 * cell wider than the box is needed for those four to cover it.
	 */
	public static int cellIndex(int x, int y) {
		return (x >> 15 << 11) + (y >> 15);
	}

	/** Map segment key of a packed point key. */
	public static int packedCellIndex(long key) {
		int x = (int) (key >> 26);
		return toTileKey(x, (int) (key - ((long) x << 26)));
	}

	public static int tileId(long key) {
		return packedCellIndex(key);
	}

	/** Route super tile id of a packed point key. */
	public static int superTileId(long key) {
		int x = (int) (key >> 26);
		int y = (int) (key - ((long) x << 26));
		return (x >> 16 << 10) + (y >> 16);
	}

	public static long toKey(int x, int y) {
		return ((long) x << 26) + y;
	}

	/** Bytes that DataOutputStream.writeUTF writes for s (length prefix included). */
	public static int utfLength(String s) {
		int n = 2;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 1 && c <= 0x7F) n++;
			else if (c <= 0x7FF) n += 2;
			else n += 3;
		}
		return n;
	}

	public static GeoPoint2 convert(com.evsator.tiles.GeoPoint p) {
		return new GeoPoint2((long) ((p.getLon() + 180.0) / 360.0 * 67108864.0), (long) ((p.getLat() + 90.0) / 180.0 * 67108864.0), (byte) 0);
	}

	public static com.evsator.tiles.GeoPoint convert(GeoPoint2 p) {
		return new com.evsator.tiles.GeoPoint(p.gridY * 180.0 / 67108864.0 - 90.0, p.gridX * 360.0 / 67108864.0 - 180.0, (byte) 0);
	}
}
