/*
 * Walks one entry's points as indices into the layer's parallel xs and ys arrays, from the
 * cursor's offset for getStep points; check isDone before getX or getY.
 */
package com.evsator.map;

/**
 * Walks the points of the entry a RouteCursor stands on.
 */
public final class CoordIterator {

	private final MapLayer layer;
	private int index;
	private final int end;

	public CoordIterator(RouteCursor cursor) {
		layer = cursor.data;
		index = cursor.offset;
		// End is exclusive, so a step of 0 makes isDone true at once.
		end = cursor.offset + cursor.getStep();
	}

	public final boolean isDone() {
		return index >= end;
	}

	public final void advance() {
		index++;
	}

	public final int getX() {
		return layer.xs[index];
	}

	public final int getY() {
		return layer.ys[index];
	}
}
