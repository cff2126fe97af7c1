package com.evsator.cache;

import com.evsator.collections.NodeList;
import com.evsator.collections.TrafficUtils;
import com.evsator.guidance.PolylineNode;

import lib.fixedpoint.math.NumberFormat;

/**
 * One straight piece of a way, from start to end. Segments of a way are chained through next in
 * way order (position counts from 0). Each end point keeps the list of the segments meeting there,
 * threaded through nextAt(point). The corner offsets (startAX ... endBY, relative to the end
 * point) are filled by GeoPoint2.buildSegments and outline the road band: A-B is one edge, C-D
 * (startB to endB) the other.
 */
public final class RoadSegment {

	/** Degrees per radian in fixed point. */
	public static final long RADIANS_TO_DEGREES = NumberFormat.divide(NumberFormat.toFixed(180), NumberFormat.PI);
	/** Metres per grid y unit (180 degrees over 2^26) in fixed point. */
	public static final long DISTANCE_FACTOR = NumberFormat.divide(NumberFormat.toFixed(20015087), NumberFormat.toFixed(67108864));

	public GeoPoint2 start;
	public GeoPoint2 end;
	/** The way this segment belongs to. */
	public CacheEntry way;
	/** Next segment of the same way. */
	public RoadSegment next;
	private RoadSegment nextAtStart;
	private RoadSegment nextAtEnd;

	/** Index of the segment along its way. */
	public short position;
	/** Route use: -1 free, 1 used forwards, 0 used backwards. */
	public short direction = -1;
	/** The route node that claimed this segment. */
	public PolylineNode usedBy;
	/** Length in metres. */
	public int length;
	/** Drawing layer of its way: -1 on the ground, 0 and up raised (drawn over the others). */
	public int layer;

	public byte startAX, startAY, startBX, startBY, endAX, endAY, endBX, endBY;
	public long slope = Long.MIN_VALUE;
	public long interceptA = Long.MAX_VALUE;
	public long interceptB = Long.MAX_VALUE;
	private short bearing = -1;

	public RoadSegment(CacheEntry way, GeoPoint2 start, GeoPoint2 end, short position) {
		this.way = way;
		this.start = start;
		this.end = end;
		this.position = position;
		this.layer = way.layer;
		this.length = start.distanceTo(end);
		start.addSegment(this);
		end.addSegment(this);
	}

	public final RoadSegment nextAt(GeoPoint2 point) {
		if (point == start) return nextAtStart;
		return nextAtEnd;
	}

	public final void setNextAt(GeoPoint2 point, RoadSegment segment) {
		if (point == start) nextAtStart = segment;
		else nextAtEnd = segment;
	}

	public final boolean startsAt(GeoPoint2 point) {
		return point == start || point.getPackedKey() == start.getPackedKey();
	}

	public final GeoPoint2 otherEnd(GeoPoint2 point) {
		return point == start ? end : start;
	}

	/** Unique key of the segment: way id and position. */
	public final long getId() {
		return ((long) way.wayId << 16) + position;
	}

	/** Bearing from start to end in degrees as GeoPoint2.bearingTo gives it. */
	public final int getBearing() {
		if (bearing < 0) bearing = start.bearingTo(end);
		return bearing;
	}

	/** The point of this segment nearest to p. */
	public final GeoPoint2 snapToRoad(GeoPoint2 p) {
		long dx = ((long) (end.gridX - start.gridX) * GeoPoint.xScale) >> 10;
		long dy = end.gridY - start.gridY;
		long px = ((long) (p.gridX - start.gridX) * GeoPoint.xScale) >> 10;
		long py = p.gridY - start.gridY;
		long len2 = dx * dx + dy * dy;
		long t = 0;
		if (len2 > 0) t = ((px * dx + py * dy) << 10) / len2;
		if (t < 0) t = 0;
		if (t > 1024) t = 1024;
		return new GeoPoint2(start.gridX + (int) (((end.gridX - start.gridX) * t) >> 10),
				start.gridY + (int) (((end.gridY - start.gridY) * t) >> 10), (byte) 0);
	}

	/** Distance from p to the nearest point of this segment, in metres. */
	public final long distanceTo(GeoPoint2 p) {
		return snapToRoad(p).distanceTo(p);
	}

	/** True when p lies within range of the segment's bounding box. */
	public final boolean isWithin(GeoPoint2 p, int range) {
		int minX = Math.min(start.gridX, end.gridX) - range;
		int maxX = Math.max(start.gridX, end.gridX) + range;
		int minY = Math.min(start.gridY, end.gridY) - range;
		int maxY = Math.max(start.gridY, end.gridY) + range;
		return p.gridX >= minX && p.gridX <= maxX && p.gridY >= minY && p.gridY <= maxY;
	}

	/**
	 * Penalty for a heading (degrees, same convention as getBearing; negative = unknown) that
	 * differs from the segment direction: the angle difference. Against a one-way road the
	 * difference to the driving direction counts; otherwise either direction may be driven.
	 */
	public final long headingCost(int heading, boolean forwards) {
		if (heading < 0) return 0;
		int diff = TrafficUtils.normalizeDegrees(heading - getBearing());
		if (diff > 180) diff = 360 - diff;
		if (way.oneway == 0 || !forwards) {
			if (diff > 90) diff = 180 - diff;
		}
		return diff;
	}

	/** 1 when heading runs from start to end, 0 when it runs the other way, -1 when unknown. */
	public final int sideFor(int heading) {
		if (heading < 0) return -1;
		int diff = TrafficUtils.normalizeDegrees(heading - getBearing());
		return (diff <= 90 || diff >= 270) ? 1 : 0;
	}

	/** The segments reachable within range (metres) from both ends, keyed by getId. */
	public final NodeList nodesAround(long range, boolean marked) {
		NodeList list = new NodeList();
		start.collectSegments(range, list, marked);
		end.collectSegments(range, list, marked);
		return list;
	}

	/**
	 * Length of the way beyond this segment up to its route node (usedBy, the end of the part of
	 * the way the same route node claimed): after its end (direction 1) or before its start.
	 */
	public final int offsetAt(int direction) {
		int sum = 0;
		for (RoadSegment s = way.firstSegment; s != null; s = s.next) {
			if (s.usedBy == usedBy && (direction == 1 ? s.position > position : s.position < position))
				sum += s.length;
		}
		return sum;
	}

	/** Distance from p's place on the segment to its end (direction 1) or its start. */
	public final int distanceAlong(GeoPoint2 p, int direction) {
		return snapToRoad(p).distanceTo(direction == 1 ? end : start);
	}

	/** Sets target to the band corner of this segment at point (used to fill joints). */
	public final void projectFrom(GeoPoint target, GeoPoint2 point) {
		if (point == start) target.set(start.gridX + startAX, start.gridY + startAY);
		else target.set(end.gridX + endBX, end.gridY + endBY);
	}

	/** Half the extent, in grid units, that is drawn around the centre at a zoom. */
	public static int tolerance(int zoom) {
		if (zoom <= 0) return 32768;
		return (400 << 6) / zoom;
	}

	public static int clipTolerance(int zoom) {
		return tolerance(zoom);
	}

	// Straight grid distance between two points.
	static long segmentLength(GeoPoint a, GeoPoint b) {
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		return (long)Math.sqrt(dx * dx + dy * dy);
	}

	// Grid distance from p to the segment a-b of the given length: to the nearer end when the
	// foot of the perpendicular falls outside the segment.
	static long distanceToSegment(GeoPoint a, GeoPoint b, GeoPoint p, long length) {
		if (length == 0L)
			return segmentLength(a, p);
		double dx = b.x - a.x;
		double dy = b.y - a.y;
		double t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / ((double)length * length);
		if (t <= 0.0)
			return segmentLength(a, p);
		if (t >= 1.0)
			return segmentLength(b, p);
		return (long)(Math.abs((p.x - a.x) * dy - (p.y - a.y) * dx) / length);
	}
}
