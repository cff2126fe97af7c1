package com.evsator.map;

/**
 * Area features of one map layer (002 map format): count entries, each with 3 coords (base x,
 * base y, base z), 5 deltas (the fourth bound and, at index 4, the number of points) and its
 * points in xs/ys, one entry after the other. The 003 map files carry no area layers, so nothing
 * builds these yet; SvgMapRenderer draws whatever SegmentCache.getLayers holds.
 */
public final class MapLayer {

	public int layerType;
	public short startValue;
	public int count;
	public int[] coords;
	public short[] deltas;
	public int[] xs;
	public int[] ys;

	public final RouteCursor getNodes() {
		return new RouteCursor(this);
	}
}
