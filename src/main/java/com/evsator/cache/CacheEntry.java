package com.evsator.cache;

import com.evsator.collections.Cursor;
import com.evsator.collections.DataBuffer;
import com.evsator.collections.NodeList;
import com.evsator.collections.NodeListIterator;
import com.evsator.ui.AppConfig;

/**
 * A way in the segment cache: its id, its WayConfig type (roadClass), direction flags, speed class,
 * layer, label and the chain of its segments. Entries are chained through next into the cache
 * buckets.
 */
public final class CacheEntry {

	public CacheEntry next;
	public int wayId;
	/** WayConfig type index (0..255, 0xFF until known). */
	public short roadClass;
	/** 1 when the way is drawn as a filled area, else 0. */
	public byte kind;
	public byte forwards;
	public byte oneway;
	/** Speed class: the WayConfig type whose default speed the way is driven at. */
	public short speed;
	/** Drawing layer of the way's segments: -1 on the ground, 0 and up raised. */
	public byte layer = -1;
	/** Label (road number) from the way record, or null. */
	public String label;
	/** True while a segment of the way is on the current route. */
	public boolean inPath;
	public RoadSegment firstSegment;
	private RoadSegment lastSegment;
	private short segmentCount;

	/**
	 * Adds the geometry of the way found in one map segment. lats holds the grid x and lons the
	 * grid y of each point as big-endian ints. Points are shared through store (keyed by the packed
	 * point key), so ways meeting at a point become a junction. A piece already present (the way is
	 * stored in every map segment it crosses) is not added twice. Returns the number of points.
	 */
	public final int addGeometry(int segmentKey, DataBuffer lats, DataBuffer lons, NodeList store) {
		kind = (byte) (roadClass != 0xFF && AppConfig.areaFilled[roadClass] ? 1 : 0);
		lats.setPosition(0);
		lons.setPosition(0);
		GeoPoint2 previous = null;
		int count = 0;
		while (!lats.atEnd() && !lons.atEnd()) {
			GeoPoint2 point = new GeoPoint2(lats.readInt(), lons.readInt(), (byte) 0);
			GeoPoint2 known = (GeoPoint2) store.get(point.getPackedKey());
			if (known == null) {
				store.put(point.getPackedKey(), point);
			} else {
				point = known;
			}
			point.visible = true;
			if (previous != null && previous != point && !hasSegment(previous, point)) {
				RoadSegment segment = new RoadSegment(this, previous, point, segmentCount++);
				if (lastSegment == null) firstSegment = segment;
				else lastSegment.next = segment;
				lastSegment = segment;
			}
			previous = point;
			count++;
		}
		return count;
	}

	private boolean hasSegment(GeoPoint2 a, GeoPoint2 b) {
		for (RoadSegment s = a.firstSegment; s != null; s = s.nextAt(a)) {
			if (s.way == this && s.otherEnd(a) == b) return true;
		}
		return false;
	}

	/**
	 * True when a route point (segmentPoints, keyed by packed point key) in this map segment has
	 * the grid y of one of the way's points (lons holds the grid y of each point).
	 */
	public final boolean matches(int segmentKey, DataBuffer lons, NodeList segmentPoints) {
		if (segmentPoints == null) return false;
		lons.setPosition(0);
		while (!lons.atEnd()) {
			int y = lons.readInt();
			Cursor cursor = new NodeListIterator(segmentPoints);
			while (cursor.hasNext()) {
				cursor.next();
				GeoPoint2 p = new GeoPoint2(((Long) cursor.key()).longValue());
				if (p.gridY == y && p.cellKey() == segmentKey) return true;
			}
		}
		return false;
	}

	/**
	 * Called on every cache refresh. Marks whether the way is on the route and tells whether the
	 * entry stays cached: it does while on the route, always when only the route mark is renewed
	 * (pathOnly, the map viewer's refresh), or else while one of its points lies within reach of
	 * the centre. The reach grows as the zoom level falls.
	 */
	public final boolean update(GeoPoint2 center, int level, boolean pathOnly) {
		inPath = false;
		for (RoadSegment s = firstSegment; s != null; s = s.next) {
			if (s.direction >= 0) {
				inPath = true;
				break;
			}
		}
		if (inPath) return true;
		if (pathOnly) return true;
		int reach = RoadSegment.tolerance(level) * 4;
		if (reach < 8192) reach = 8192;
		for (RoadSegment s = firstSegment; s != null; s = s.next) {
			if (s.isWithin(center, reach)) return true;
		}
		return false;
	}

	/** The segment of the way nearest to p, the first of equally near ones. side is not used. */
	public final RoadSegment segmentNear(GeoPoint2 p, int side) {
		RoadSegment best = null;
		long bestDistance = Long.MAX_VALUE;
		for (RoadSegment s = firstSegment; s != null; s = s.next) {
			long d = s.distanceTo(p);
			if (d < bestDistance) {
				bestDistance = d;
				best = s;
			}
		}
		return best;
	}

	/**
	 * Walks the way from the segment at position, forwards (side 1) or backwards (side 0), to the
	 * next junction: a point where another way meets. The junction comes back with isNavNode set.
	 * Where the way ends first, its last point comes back without the flag, so the caller can load
	 * the map segment beyond it and continue from there.
	 */
	public final GeoPoint2 followToJunction(SegmentCache cache, int side, int position) {
		RoadSegment s = firstSegment;
		while (s != null && s.position != position) s = s.next;
		// no segment there: the way ends at the point the walk reached
		if (s == null) return null;
		if (side == 1) {
			while (true) {
				if (isJunction(s.end)) return s.end;
				if (s.next == null) {
					s.end.isNavNode = false;
					return s.end;
				}
				s = s.next;
			}
		}
		while (true) {
			if (isJunction(s.start)) return s.start;
			RoadSegment previous = null;
			for (RoadSegment t = firstSegment; t != null && t != s; t = t.next) previous = t;
			if (previous == null) {
				s.start.isNavNode = false;
				return s.start;
			}
			s = previous;
		}
	}

	private boolean isJunction(GeoPoint2 p) {
		for (RoadSegment t = p.firstSegment; t != null; t = t.nextAt(p)) {
			if (t.way != this) {
				p.isNavNode = true;
				return true;
			}
		}
		return false;
	}

	/** The way's label, or null when the way record carries none. */
	public final CacheEntry getLabel() {
		return label != null ? this : null;
	}

	public final String getText() {
		return label;
	}

	/** Clears the entry so that it can be filled again. */
	public final void reset() {
		next = null;
		wayId = 0;
		roadClass = 0;
		kind = 0;
		forwards = 0;
		oneway = 0;
		speed = 0;
		layer = -1;
		label = null;
		inPath = false;
		firstSegment = null;
		lastSegment = null;
		segmentCount = 0;
	}

	/** True when the current navigation type may use this way. */
	public final boolean isPassable() {
		return AppConfig.weights[AppConfig.navigationType][roadClass] > 0;
	}
}
