package com.evsator.map;

import com.evsator.collections.DataBuffer;
import com.evsator.draw.LongTreeNode;

/**
 * Area features of one map layer (002 map format): count entries, each with 3 coords (base x,
 * base y, base z), 5 deltas (the fourth bound and, at index 4, the number of points) and its
 * points in xs/ys, one entry after the other. SegmentCache keeps one per area type (its key) and
 * adds the outline of each area way of that type; SvgMapRenderer draws them.
 */
public final class MapLayer implements LongTreeNode {

	public int layerType;
	public short startValue;
	public int count;
	public int[] coords = new int[0];
	public short[] deltas = new short[0];
	public int[] xs = new int[0];
	public int[] ys = new int[0];
	private LongTreeNode left;
	private LongTreeNode right;
	private int height;

	public final RouteCursor getNodes() {
		return new RouteCursor(this);
	}

	/**
	 * Adds one outline as a new entry: x and y hold the grid x and y of each point as big-endian
	 * ints. Its coords are the lowest x, the lowest y and again the lowest x; its deltas the
	 * height, the width and the number of points.
	 */
	public final void add(DataBuffer x, DataBuffer y) {
		x.setPosition(0);
		y.setPosition(0);
		int first = xs.length;
		int n = Math.min(x.getLength(), y.getLength()) / 4;
		xs = grow(xs, first + n);
		ys = grow(ys, first + n);
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
		for (int i = first; i < first + n; i++) {
			xs[i] = x.readInt();
			ys[i] = y.readInt();
			minX = Math.min(minX, xs[i]);
			maxX = Math.max(maxX, xs[i]);
			minY = Math.min(minY, ys[i]);
			maxY = Math.max(maxY, ys[i]);
		}
		coords = grow(coords, count * 3 + 3);
		coords[count * 3] = minX;
		coords[count * 3 + 1] = minY;
		coords[count * 3 + 2] = minX;
		short[] d = new short[count * 5 + 5];
		System.arraycopy(deltas, 0, d, 0, count * 5);
		d[count * 5 + 1] = (short) (maxY - minY);
		d[count * 5 + 2] = (short) (maxX - minX);
		d[count * 5 + 4] = (short) n;
		deltas = d;
		count++;
	}

	private static int[] grow(int[] a, int size) {
		int[] b = new int[size];
		System.arraycopy(a, 0, b, 0, a.length);
		return b;
	}

	public final long getKey() {
		return layerType;
	}

	public final int compareKey(long key) {
		return layerType > key ? 1 : (layerType < key ? -1 : 0);
	}

	public final LongTreeNode getLeft() {
		return left;
	}

	public final LongTreeNode getRight() {
		return right;
	}

	public final void setLeft(LongTreeNode node) {
		left = node;
	}

	public final void setRight(LongTreeNode node) {
		right = node;
	}

	public final int getHeight() {
		return height;
	}

	public final void setHeight(int height) {
		this.height = height;
	}
}
