/*
 * Finds a route on the road graph of the map tiles by a best-first search ordered by path cost
 * plus a scaled Manhattan distance to the target, and turns the found path into voice prompts.
 * calculate builds all search state in static fields, loads the tiles around start and target, and
 * settles nodes from openQueue; settling a node whose tile is not loaded loads more tiles.
 * relaxEdges lowers neighbour costs, and removeNode recycles nodes that nothing depends on. The
 * result is the last node of a parent chain whose costs calculate turns back into bare path costs
 * before clearAll drops the static state. attachRoute, buildPrompt and applyToMap then work along
 * that chain through maps the caller fills, and the static state allows one calculation at a time.
 */
package com.evsator.guidance;

import com.evsator.ui.AppConfig;
import com.evsator.cache.GeoPoint2;
import com.evsator.cache.GeoPoint;
import com.evsator.cache.RoadSegment;
import com.evsator.cache.SegmentCache;
import com.evsator.cache.SegmentData;
import com.evsator.cache.CacheEntry;
import com.evsator.collections.Connection2;
import com.evsator.collections.DataBuffer;
import com.evsator.collections.UnbalancedIntTree;
import com.evsator.collections.TrafficUtils;
import com.evsator.collections.AvlIntTree;
import com.evsator.collections.PositionConverter;
import com.evsator.collections.Log;
import com.evsator.collections.NodeList;
import com.evsator.collections.ObjectStack;
import com.evsator.collections.Cursor;
import com.evsator.util.Stopwatch;
import lib.fixedpoint.math.NumberFormat;

/**
 * Node of the route search; the outgoing edges are kept packed in segments.
 */
public final class PolylineNode {
	
	/**
	 * Packed grid point x << 26 + y; getX and getY split it again, and removeNode sets it to -1
	 * when the node goes back to the pool.
	 */
	public long key;
	// 4 ints per edge: position | road class << 23, signed way id, next key high bits, next key low bits
	public int segments[];
	/**
	 * Bit 64 marks a settled node, the sign bit a node whose tile is loaded, and the low six bits
	 * the road class of the edge that last lowered its cost, which turn() reads.
	 */
	private byte flags = 0;
	/**
	 * Integer.MAX_VALUE until the node is reached. During the search it holds (path cost +
	 * heuristic) << scaleShift, which is also its key in openQueue; calculate turns it into the
	 * bare path cost along the returned chain. Example: path 500, heuristic 50, scaleShift 3 gives
	 * 4400 while queued and 500 at the end.
	 */
	public int cost = Integer.MAX_VALUE;
	public PolylineNode parent = null;
	/**
	 * Signed way id of the edge that last lowered this node's cost; a negative sign means the edge
	 * runs against the way's position order.
	 */
	private int side;
	/**
	 * References keeping this node alive: nodes naming it as parent, the closestNode tracking in
	 * updateHeuristic, and one extra count for the start node. A settled node reaching zero is
	 * removed.
	 */
	private byte predCount = 0;
	/**
	 * Counts the equal-cost collisions that moved this node to a higher key in the open queue.
	 */
	public int duplicateCount = 0;
	
	/**
	 * Ids of tiles already loaded (value "x"); loaders skip them, and edges into them towards
	 * nodes not in nodeMap are dropped.
	 */
	private static AvlIntTree loadedTiles=new AvlIntTree();
	/**
	 * Every live node by key; removeNode takes nodes out, acquireNode's callers put them in.
	 */
	private static NodeList nodeMap = new NodeList();
	/**
	 * Reached but unsettled nodes keyed by their scaled cost; relaxEdges re-keys a node when its
	 * cost falls.
	 */
	private static UnbalancedIntTree openQueue;
	
	// higher this is, the more precision we have
	private static int scaleShift=3;
	/**
	 * calculate sets scaleShift to 8 or 3 by config flag 27 and costShift to 8 and distShift to 4
	 * on every run, so these initial values matter only before the first run.
	 */
	public static int costShift=8;
	private static int distShift=4;
	private static int removedNodes = 0;
	
	/**
	 * Tile ids of start and target with the low three bits cleared, e.g. 1234 becomes 1232.
	 */
	private static long startCoord;
	private static long endCoord;

	/**
	 * pools[k] holds spare edge arrays of 4 * k ints (one to three edges, k from 1 to 3); nodePool
	 * holds removed nodes for acquireNode.
	 */
	private static ObjectStack pools[] = new ObjectStack[4];
	private static ObjectStack nodePool = new ObjectStack();
	
	static {
		NumberFormat.multiply(NumberFormat.PI, 2L);
	}
	
	/**
	 * Fixed-point 12742000 times PI divided by 2^26, the grid size at 26 bits.
	 */
	private static final long maxKey = NumberFormat.divide(NumberFormat.multiply(NumberFormat.toFixed(12742000L), NumberFormat.PI), NumberFormat.toFixed(67108864L));
	
	/**
	 * Target grid point that updateHeuristic measures against; in a forced-way search it comes
	 * straight from the target key.
	 */
	private static int endX;
	private static int endY;
	
	private static int startX;
	private static int startY;
	
	// way whose edges end the search (-1 for none)
	private static int forcedWay = -1;
	/**
	 * Set by relaxEdges when an edge of forcedWay is met; calculate then stops and returns it.
	 */
	private static PolylineNode blockedNode = null;
	/**
	 * Edge positions above this value run in reverse; addSegment removes the bit and negates the
	 * way id, and the bits from 23 up of a stored position hold the road class.
	 */
	private static int reverseBit = 1<<23;
	
	public static int startHeuristic=0;
	
	/**
	 * Smallest heuristic seen for a real node, with closestNode as the node that had it; calculate
	 * falls back to that node when the target is not reached.
	 */
	public static int minManhattan = 0;
	private static PolylineNode closestNode = null;
	
	/**
	 * Heuristic of a point 30000 grid units from the target along x, i.e. 30000 * levelRange >>
	 * distShift; e.g. levelRange 2 gives 3750. relaxEdges uses it as the pruning margin.
	 */
	private static int offsetHeuristic = 0;
	
	/**
	 * Heuristic of the node at the last pruning, starting with the start node's.
	 */
	private static int heuristicBound = 0;
	
	/**
	 * Nodes settled since minManhattan last fell, as updateHeuristic resets it; calculate gives up
	 * after 5000, so this is a stall limit, not a total.
	 */
	private static int iterations = 0;

	/**
	 * Copies the grid x and y held in the key into target.
	 */
	public final void fillPoint(GeoPoint target) {
		target.x = getX();
		target.y = getY();
	}
	
	public final long getKey() {
		return key;
	}
	
	/**
	 * Returns what the given map holds under this node's own key, not the parent field, so which
	 * node follows depends on what the caller stored there.
	 */
	public final PolylineNode getParentIn(NodeList map) {
		return (PolylineNode)map.get(key);
	}
	
	/**
	 * The way id without its direction sign.
	 */
	private int getWayIndex() {
		if (side > 0) {
			return side;
		} else {
			return -side;
		}
	}
	
	/**
	 * 1 when side is positive, else 0; side 0 also gives 0.
	 */
	private int isPositiveSide() {
		if (side > 0) {
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * Corrects the costs along the chain where a way is re-entered in the other direction
	 */
	public final void attachRoute(NodeList map) {
		// timeSub gathers every cut made so far; each node met later gets it subtracted before its
		// own check, so the costs along the walk stay in step with the shortcuts.
		int prevWayIndex = -1;
		int firstSide = -1;
		int timeSub=0;
		PolylineNode first = null;
		PolylineNode node = this;
		while (node != null) {
			
			node.cost = node.cost - timeSub;
			
			// A new way starts a group; first remembers where the chain entered this way and in
			// which direction.
			if (node.getWayIndex() != prevWayIndex) {
				prevWayIndex = node.getWayIndex();
				first = node;
				firstSide = node.isPositiveSide();
			} else {
				if (firstSide != node.isPositiveSide()) {
					// direction changed on the same way - link back to the first node on this way
					if (node.cost - node.parent.cost < node.parent.cost-first.cost) {
						// Example: first 100, parent 150, node 170. The last step, 20, is shorter
						// than the 50 from first to parent, so twice 20 is cut (node 130), the
						// side flips and the node links to first.
						int step = 2*(node.cost - node.parent.cost);
						timeSub+=step;
						node.cost-=step;
						node.side=-node.side;
						node.parent=first;
					}  else {
						// Example: first 100, parent 150, node 220. The step of 70 is not shorter,
						// so twice the 50 is cut (node 120), the side is kept and the node links
						// to first.
						int step = 2*(node.parent.cost - first.cost);
						timeSub+=step;
						node.cost=node.cost-step;
						node.parent=first;
					}
				}
			}
			
			// The walk goes on through the map lookup, not through the parent field this pass may
			// just have changed.
			node = node.getParentIn(map);
			
		}
	}
	
	/**
	 * Marks the route segments used by this route, or releases them
	 */
	public final void applyToMap(NodeList promptMap, SegmentCache siMap, boolean release, GeoPoint2 insertedPoint, int forcePreviousWay, int forcePreviousDirection, NodeList routeGraph) {
		// Without any of the three maps or the point nothing is marked.
		if (promptMap == null) {
			return;
		}
		if (siMap == null) {
			return;
		}
		if (insertedPoint == null) {
			return;
		}
		
		PolylineNode last = null;
		PolylineNode node = this;
		CacheEntry way = null;
		RoadSegment seg = null;
		boolean positive = false;
		
		// Walks the parent field from this node to the start; each node's prompt names the way and
		// position range it covers, and the node routeGraph holds under its key is recorded as the
		// claimer.
		while (node != null) {
			last = node;
			VoicePrompt action = node.findPrompt(promptMap);
			PolylineNode parent = node.getParentIn(routeGraph);
			
			if (action == null) {
				System.out.println("Could not retrieve action node for : "+node.key+" !!");
				node = node.parent;
				continue;
			} else if (action.type == 9) {
				// destination point - nothing to mark
				node = node.parent;
				continue;
			}
			
			// The range gives the direction: start below end runs with the position order, else
			// against it.
			if (action.startPosition < action.endPosition) {
				positive = true;
			} else {
				positive = false;
			}
			way = siMap.getEntry(action.wayId);
			if (way == null) {
				node = node.parent;
				continue;
			}
			
			boolean inverted = false;
			// Example on a forwards way: start 40, end 5 claims positions 40 and up plus those
			// below 5, with direction 1.
			if (way.forwards != 0 && positive == false) {
				// against the direction on a roundabout - the position range wraps around
				positive = true;
				inverted = true;
			}
			seg = way.firstSegment;
			while (seg != null) {
				if (positive == true && ((inverted == false && seg.position >= action.startPosition && seg.position < action.endPosition) || (inverted == true && (seg.position >= action.startPosition || seg.position<action.endPosition)))) {
					if (release == true) {
						// release the segment
						seg.usedBy = null;
						seg.direction = -1;
					} else if (seg.usedBy == null) {
						// only the first one claims it
						seg.usedBy = parent;
						seg.direction = 1;
					}
				}
				// Example against the order: start 10, end 3 claims positions 3 to 9 with
				// direction 0.
				if (positive == false && seg.position < action.startPosition && seg.position >= action.endPosition) {
					if (release == true) {
						// release the segment
						seg.usedBy = null;
						seg.direction = -1;
					} else if (seg.usedBy == null) {
						// only the first one claims it
						seg.usedBy = parent;
						seg.direction = 0;
					}
				}
				seg = seg.next;
			}
			
			node = node.parent;
			
		}
		
		// now we need to set the current one from start node
		way = siMap.getEntry(forcePreviousWay);
		// After the chain, the part of forcePreviousWay between the car and the start node is
		// marked; without that way the marking ends here.
		if (way == null) {
			return;
		}
		int startDistance=Integer.MIN_VALUE;
		int endDistance=Integer.MAX_VALUE;
		GeoPoint2 wayNode = null;
		// last is the final node of the parent walk; its prompt's node gives the sequence number
		// on the way.
		wayNode = last.findPrompt(promptMap) == null ? null : siMap.getNodeByKey(last.findPrompt(promptMap).node.key);
		int distance=Integer.MIN_VALUE;
		if (wayNode != null) {
			distance = wayNode.findSequence(forcePreviousWay);	
		}
		// Only a positive sequence sets a bound, as end for direction 1 and as start otherwise; 0
		// or -1 leaves that side open.
		if (distance > 0) {
			if (forcePreviousDirection == 1) {
				endDistance = distance;
			} else {
				startDistance = distance;
			}
		}
		
		// The segment near the inserted point closes the other side. Direction 1, sequence 7,
		// nearby segment 3 marks positions 3 to 6; direction 0, sequence 7, nearby 12 marks 7 to
		// 12.
		RoadSegment i = way.segmentNear(insertedPoint, forcePreviousDirection);
		
		if (i != null) {
			if (forcePreviousDirection==1) {
				startDistance = i.position;
			} else {
				endDistance = i.position+1;
			}

		}
		
		seg = way.firstSegment;
		// mark the part of the starting way in this direction
		while (seg != null) {
			
			
			// A bound left at Integer.MIN_VALUE or MAX_VALUE lets the range reach that end of the
			// way.
			if (seg.position >= startDistance && seg.position < endDistance) {
				if(release == true) {
					// release the segment
					seg.usedBy = null;
					seg.direction = -1;
				} else if (seg.direction != forcePreviousDirection){
					// the car drives this part to the start node, so it is claimed in the car's
					// direction, also where the route comes back over it
					seg.direction = (short)forcePreviousDirection;
					seg.usedBy = last;
				}
			}
			
			seg = seg.next;
		}
		
	}

	/**
	 * The prompt stored under this key, or null.
	 */
	public final VoicePrompt findPrompt(NodeList data) {
		return (VoicePrompt)data.get(key);
	}
	
	public final GeoPoint2 toPoint() {
		return new GeoPoint2(key);
	}

	public final VoicePrompt buildPrompt(NodeList map, SegmentCache si, NodeList routeGraph, GeoPoint2 context) {
		// Each result below is stored in map under this key before returning, except after a
		// failed point lookup or an unmatched turn. distanceFromStart takes cost, the bare path
		// cost once calculate has finished.
		VoicePrompt action=(VoicePrompt)map.get(key);
		
		// An existing prompt is returned unchanged.
		if (action != null) {
			System.out.println("No action inserted for this node !"+key);
			return action;
		}
		
		PolylineNode next = getParentIn(routeGraph);
		
		action = new VoicePrompt();
		action.distanceFromStart = cost;
		action.node = this;
		
		
		// With no following node in routeGraph this is the arrival point, type 9.
		if (next == null) {
			// destination node - no turn here
			action.filename="Arrive.wav";
			action.fallbackName="";
			action.type=9;
			map.put(key,action);
			return action;
		}

		GeoPoint2 point = si.getNodeByKey(key);
		GeoPoint2 nextPoint = si.getNodeByKey(next.key);
		
		
		if (point == null || nextPoint == null) {
			System.out.println("Could not retrieve point !!");
			return action;
		}
		
		// Sequence numbers of this point on the outgoing and incoming ways and of the next point
		// on the outgoing way, the ranges applyToMap later claims.
		int to = point.findSequence(next.getWayIndex());
		int from = point.findSequence(getWayIndex());
		int end = nextPoint.findSequence(next.getWayIndex());

		if (end == -1) {
			// the intersection is missing from the way's position table
			end = Integer.MAX_VALUE;
		}
		
		action.wayId = next.getWayIndex();
		action.startPosition = to;
		action.endPosition = end;
		
		// Staying on one way gives type 0, but wayId and the range are already set so applyToMap
		// still marks the segments.
		if (getWayIndex() == next.getWayIndex()) {
			// continue on same way - no action
			action.filename="";
			action.type=0;
			map.put(key,action);
			return action;
		}
		
		int angle;
		int revAngle = 0;
		int inAngle=-1;
		int outAngle=-1;
		short inRoadClass=0;
		RoadSegment inSeg=null;
		RoadSegment outSeg=null;
		int count=0;
		
		int position;
		
		RoadSegment seg = point.firstSegment;
		boolean exit=false;
		// Every segment at the point is turned by 180 degrees when it ends here, so each angle
		// points away from the node; count is the number of roads meeting.
		while (seg != null) {
			angle = seg.getBearing();
			if (seg.start.getKey() != key) {
				angle+=180;
				angle=TrafficUtils.normalizeDegrees(angle);
			}
			count++;
			action.addAngle(angle);
			
			// exit records a road class 0 segment leaving from this node.
			if (seg.way.roadClass == 0) {
				if (seg.start.getKey() == key) {
					exit=true;
				}
			}
			
			position = seg.position;
			
			// select incoming road
			if (seg.way.wayId == getWayIndex()) {		
				// The incoming segment lies behind the node in the travel direction: below from
				// when going with the order, at or above it when going against; the outgoing one
				// mirrors this around to.
				if (isPositiveSide() == 1) {
					if (position < from) {
						inAngle = angle;
						inSeg = seg;
					}
				} else {
					if (position >= from) {
						inAngle = angle;
						inSeg = seg;
					}
				}
			}
			
			// select outgoing road
			if (seg.way.wayId == next.getWayIndex()) {
				if (next.isPositiveSide() == 1) {
					if (position >= to) {
						outAngle = angle;
						outSeg = seg;
					}
				} else {
					if (position < to) {
						outAngle = angle;
						outSeg = seg;
					}
				}
			}
			
			seg = seg.nextAt(point);
		}

		// No incoming segment means the route starts here: the in-angle points to the parent
		// field's node, counted as one more road, or to context with road class -1.
		if (inSeg == null) {
			// start point
			if (parent != null) {
				inAngle = toPoint().bearingTo(parent.toPoint());
				count++;
				CacheEntry parentway = si.getEntry(parent.getWayIndex());

				if (parentway == null) {
					System.out.println("way not found in route calculation !!");
				} else {
					inRoadClass = parentway.roadClass;
				}
			} else {
				// the first node - angle towards the given context point
				inAngle = toPoint().bearingTo(context);
				inRoadClass = -1;
			}
		} else {
			inRoadClass = inSeg.way.roadClass;
		}
		action.inAngle = inAngle;
		
		if (outSeg == null) {
			// dead end
			System.out.println("Out segment missing - should not happen");
			action.filename="";
			action.type=0;
			map.put(key,action);
			return action;
		}

		if (inSeg != null && inSeg.position == 1 && inSeg.way.wayId == 7400373) {
			System.out.println("Determining action for leaving this node");
		}
		
		// Only two roads meet, so there is nothing to announce.
		if (count <= 2) {
			// just connector, merge of 2 ways - no action
			action.filename="";
			action.type=0;
			map.put(key,action);
			return action;
		}
		
		// Leaving a class 0 road gives an exit, type 1, only when exit was seen; otherwise the
		// turn checks decide.
		if (inRoadClass == 0 && outSeg.way.roadClass != 0) {
			// leaving a highway
			if (exit==true){
				action.filename="MwExit.wav";
				action.fallbackName="AhExit.wav";
				action.type=1;
				map.put(key,action);
				return action;
			}
			
		}
		
		if (count <= 2) {
			// just connector, merge of 2 ways - no action
			action.filename="";
			action.type=0;
			map.put(key,action);
			return action;
		}
		
		// A road running straight through has out = in + 180 and so turn 0; the bands below take
		// turn in 0 to 359.
		int turn = (outAngle-inAngle-180);
		turn = TrafficUtils.normalizeDegrees(turn);
		
		// An outgoing way with forwards 1 gives type 10 before any turn band.
		if (outSeg.way.forwards == 1) {
			// roundabout without exit number
			action.filename="RbExit6.wav";
			action.type=10;
			map.put(key,action);
			return action;
		}

		// check if there's a valid segment in another direction
		boolean straightAhead;
		// Within 30 degrees of straight, other segments with direction 0 or 1, as applyToMap marks
		// them, are checked for a heading also within 30 degrees; the outgoing segment itself can
		// match.
		if (turn < 30 || turn > 330) {
			straightAhead=false;
			for (RoadSegment t = point.firstSegment; t != null; t = t.nextAt(point)) {
				if (t.direction >= 0) {
																
						angle = t.getBearing();
						if (t.start.getKey() != key) {
							angle+=180;
							angle=TrafficUtils.normalizeDegrees(angle);
						}
						
						revAngle = TrafficUtils.normalizeDegrees(angle-inAngle-180);
						
						if (revAngle < 30 || revAngle > 330) {
							// another segment straight ahead
							straightAhead=true;
						}
						
				}
			}
			
			// With no such segment the prompt is type 0 on the same road class or type 8 when the
			// class changes.
			if (straightAhead == false) {
				// no other segment straight ahead
				if (inRoadClass == outSeg.way.roadClass) {
					// continuing on same road class		
					action.filename="";
					action.type=0;
					map.put(key,action);
					return action;
				} else {
					// we changed road-class, we add an action
					action.filename="Straight.wav";
					action.fallbackName="Straight.wav";
					action.type=8;
					map.put(key,action);
					return action;
				}
				
			}
			// revAngle comes from the last segment with a direction the loop saw; a difference
			// above 180 gives keep right (type 6), otherwise keep left (type 7).
			if (TrafficUtils.normalizeDegrees(turn-revAngle) > 180) {
				action.filename="KeepRight.wav";
				action.fallbackName="AhKeepRight.wav";
				action.type=6;
				map.put(key,action);
				return action;
			}
			action.filename="KeepLeft.wav";
			action.fallbackName="AhKeepLeft.wav";
			action.type=7;
			map.put(key,action);
			return action;
		}
		
		
		// Bands: 270 to 359 type 2, 0 to 89 type 3, 181 to 270 type 4, 90 to 180 type 5; e.g. turn
		// 290 gives type 2.
		if (turn >= 270 && turn < 360) {
			
			action.filename="TurnRight.wav";
			action.fallbackName="AhRightTurn.wav";
			action.type=2;
			map.put(key,action);
			return action;
		}
		
		
		if (turn >= 0 && turn < 90) {
			
			action.filename="TurnLeft.wav";
			action.fallbackName="AhLeftTurn.wav";
			action.type=3;
			map.put(key,action);
			return action;
		}
		
		if (turn > 180 && turn <= 270) {
			action.filename="SharpRight.wav";
			action.fallbackName="AhRightTurn.wav";
			action.type=4;
			map.put(key,action);
			return action;
		}
		
		if (turn >= 90 && turn <= 180) {
			
			action.filename="SharpLeft.wav";
			action.fallbackName="AhLeftTurn.wav";
			action.type=5;
			map.put(key,action);
			return action;
		}

		// Reached only for a turn outside 0 to 359; the prompt is returned without being stored.
		System.out.println("No action inserted for this node !"+key);
		return action;
	}
	
	// pos is the position on the way (above reverseBit for the reverse direction); wayId is stored
	// negated for the reverse direction

	private void addSegment(int pos, int roadClass, int wayId, long nextNode) {
		// Example: pos 2^23 + 120 becomes 120 with the way id negated; pos equal to reverseBit
		// stays as it is.
		if (pos > reverseBit) {
			pos-=reverseBit;
			wayId=-wayId;
		}
		
		int prevSize = 0;
		int newData[] = null;
		if (segments != null) {
			short locate;
			// each edge takes 4 ints
			locate = (short) (segments.length);
			locate += 4;
			// locate >> 2 is the new edge count. For up to three edges the new array comes from
			// that size's pool and the old one goes back to its own; from the fourth edge on a
			// fresh array is made each time and the old one is not pooled.
			if (locate>>2 < 4) {
				newData = (int[])pools[locate>>2].pop();
				if (newData == null) {
					newData = new int[locate];
				}
				pools[(locate-4)>>2].push(segments);
			} else {
				newData = new int[locate];
				
			}
			// Copies the existing edges in front of the new slot.
			System.arraycopy(segments, 0, newData, 0, locate - 4);

			segments = newData;
			prevSize = locate-4;

		} else {
			
			prevSize = 0;
			// The first edge gets a 4-int array from pools[1].
			segments = (int[])pools[1].pop();
			
			if (segments == null) {
				segments = new int[4]; 
			}
			
		}
		
		short counter = (short) prevSize;
		
		// Position in the low 23 bits, road class added above them; relaxEdges splits them again
		// as cost and type.
		segments[counter] = pos;
		// road class in the bits above 23
		segments[counter]+=roadClass<<23;
		counter++;
		
		
		segments[counter] = wayId;
		counter++;

		
		// The next key is split at bit 31 and relaxEdges rebuilds it as (long) high << 31 | low.
		// Example: key 5 << 26 + 7 = 335544327 gives high 0 and low 335544327.
		segments[counter] = (int)(nextNode>>31);
		counter++;
		
		segments[counter]=(int)nextNode&Integer.MAX_VALUE;
		
	}
	
	public final int getX() {
		return (int)(key>>26);
	}
	
	/**
	 * 67108863 is 2^26 - 1, the y part of the key.
	 */
	public final int getY() {
		return (int)(key&67108863);
	}
	
	/**
	 * Drops all static search state; calculate builds it again at its start, so the loaders and
	 * relaxEdges work only inside a run of calculate.
	 */
	public static void clearAll() {
		loadedTiles=null;
		
		if (nodeMap != null) nodeMap.clear();
		nodeMap=null;
		openQueue=null;
		
		if (pools != null) {
			for (int a = 0; a < 4; a++) {
				pools[a] = null;
			}
		}
		
		nodePool = null;
		ObjectStack.clearPool();
		
		closestNode = null;
		
		iterations = 0;
		
	}
	
	/**
	 * A reused node gets its search fields reset, but its key, side, open bit and turn bits stay;
	 * each caller here sets the key and calls setOpen.
	 */
	private static PolylineNode acquireNode() {
		PolylineNode node = (PolylineNode)nodePool.pop();
		
		if (node == null) {
			node=new PolylineNode();
			return node;
		}
		
		node.setSettled(false);
		node.cost=Integer.MAX_VALUE;
		node.parent=null;
		node.predCount = 0;
		node.segments=null;
		
		return node;
		
	}
	
	private static void parseTile(SegmentData tile, AvlIntTree tileMap) {
		
		tile.data.setPosition(0);
		
		int way_size = 0;
		int to_size = 0;
		
		CacheEntry wayData = new CacheEntry();
		
		PolylineNode node = null;
		
		// The tile is a run of blocks: a short road class and a short byte length; a block whose
		// class has weight 0 or less is skipped whole.
		while (!tile.data.atEnd()) {
			way_size = tile.data.readShort();
			to_size = tile.data.readShort();

			int endPosNoTo = tile.data.getPosition()+to_size;
			
			if (AppConfig.weights[AppConfig.navigationType][way_size] <= 0) {
				tile.data.skip(to_size);
				continue;
			}
			
			while (tile.data.getPosition() < endPosNoTo) {
				
				
				// Fewer than three bytes left ends the tile.
				if (tile.data.getLength() - tile.data.getPosition() < 3) {
					return;
				}
				
				wayData.reset();
				
				// Way record: int id, short access type (the edges' road class), short flags where
				// bit 1 sets forwards and values above 1 mark a one-way.
				int way = tile.data.readInt();
				
				short accessType=(short) tile.data.readShort();
				short isOneWay = (short) tile.data.readShort();
				
				if ((isOneWay&1)!=0) {
					wayData.forwards=1;
				} else {
					wayData.forwards=0;
				}
				
				boolean oneWay = isOneWay > 1;
				if (oneWay) {
					wayData.oneway=1;
				} else {
					wayData.oneway=0;
				}
				
				// reqSize bytes of shape follow, then notReqSize bytes of edges.
				short reqSize = (short) tile.data.readUnsignedByte();
				short notReqSize = (short) tile.data.readUnsignedByte();
				
				// Shape-only ways are read only for forcedWay; their first and last points are
				// linked in both directions with the fixed position 50.
				if (notReqSize == 0) {
					if (way != forcedWay) {
						tile.data.skip(reqSize);
						continue;
					}
					// only the shape is stored - link its first and last point
					DataBuffer shape = tile.data.readInto(reqSize, null);

					boolean first = true;
					while (!shape.atEnd()) {
						
						long mapKey=0;
						short mValue=(short) shape.readUnsignedByte();
						
						// Each point starts with a marker byte: anything but 0xFF means a 24-bit
						// index within this tile; 0xFF is repeated and followed by explicit int x
						// and y.
						if (mValue != 0xFF) {
							// tile-based key
							int x_index=shape.readInt24();
							mapKey=GeoPoint2.packKeys(tile.id, x_index);
						} else {
							// full index, the marker byte is repeated
							shape.readUnsignedByte();
							mapKey=(((long)shape.readInt()))<<26;
							mapKey+=shape.readInt();
						}
						
						if (first == true) {
							node = (PolylineNode)nodeMap.get(mapKey);

							if (node == null) {
								node = acquireNode();
								node.key = mapKey;
								nodeMap.put(node.key, node);
							}
							node.setOpen(true);
						}
						
						
						if (shape.atEnd()) {
							// last
							PolylineNode next = (PolylineNode)nodeMap.get(mapKey);

							if (next == null) {
								next = acquireNode();
								next.key = mapKey;
								nodeMap.put(next.key, next);
							}
							next.setOpen(true);
							node.addSegment(50, accessType, way, next.key);
							next.addSegment(50, accessType, way, node.key);
						}

						first=false;
						
					}
					
					continue;
				} else {
					tile.data.setPosition(tile.data.getPosition()+reqSize);
				}
				
				// Edge record: 24-bit index of the source node in this tile, a zoom byte and a
				// marker byte.
				int endPos = tile.data.getPosition()+notReqSize;
				while (tile.data.getPosition() < endPos) {
					
					int x_index=tile.data.readInt24();
					short zoom=(short) tile.data.readUnsignedByte();
					long mapKey=GeoPoint2.packKeys(tile.id, x_index);
					
					node = (PolylineNode)nodeMap.get(mapKey);
					if (node == null) {
						node = acquireNode();
							
						node.key = mapKey;
							
						nodeMap.put(node.key, node);
					}
					node.setOpen(true);
					
					int bet_node_cost;
					PolylineNode intersect=null;
					
					short mValue=(short) tile.data.readUnsignedByte();
					
					// Marker 0xFF: zoom limit byte, 24-bit cost, then explicit int x and y of a
					// target that may lie in another tile.
					if (mValue == 0xFF) {
						
						short mZoom = (short) tile.data.readUnsignedByte();
						
						bet_node_cost = tile.data.readInt24();
						int x = tile.data.readInt();
						int y = tile.data.readInt();
						
						// With the config flag off, a one-way edge above its zoom limit is
						// dropped.
						if (zoom > mZoom && !AppConfig.enabledFlags[AppConfig.navigationType] && wayData.oneway != 0) {
							continue;
						}
						
						long dynamicKey=PositionConverter.toKey(x, y);
						
						intersect = (PolylineNode)nodeMap.get(dynamicKey);
						
						// An unknown target is dropped when its tile is already in loadedTiles,
						// which is all the combined condition tests; otherwise it is created
						// closed, so settling it loads its tile.
						if (intersect == null) {
							int tileId = PositionConverter.tileId(dynamicKey);
							// the node belongs to a tile that is already loaded
							if (tileId > tile.id && tileMap.get(tileId) == null && loadedTiles.get(tileId) != null || loadedTiles.get(tileId) != null) {
								continue;
							}
							
							intersect = acquireNode();
							intersect.setOpen(false);
							intersect.key = dynamicKey;
							nodeMap.put(intersect.key, intersect);
						
						}
					
					} else {
						// Other markers: 24-bit cost and a 24-bit index of a target in this same
						// tile, which counts as loaded.
						bet_node_cost=tile.data.readInt24();
						int y_tile=tile.data.readInt24();
						long dynamicKey=0;
							
						dynamicKey = GeoPoint2.packKeys(tile.id, y_tile);
						
						if (dynamicKey == 2311468035178419l) {
							System.out.println("Found the wrong node");
						}
						
						intersect = (PolylineNode)nodeMap.get(dynamicKey);
						if (intersect == null) {
							intersect = acquireNode();
						
							intersect.key = dynamicKey;
							nodeMap.put(intersect.key, intersect);
						
						}
						
						intersect.setOpen(true);
					}

					node.addSegment(bet_node_cost, accessType, way, intersect.key);
					
					// With the config flag off a one-way gets no reverse edge.
					if (oneWay==true && !AppConfig.enabledFlags[AppConfig.navigationType]) {
						continue;
					}
					// The reverse edge toggles reverseBit: 120 becomes 8388728, stored as 120 with
					// the way id negated; 8388728 becomes 120 and is stored forward.
					int revPos=0;
					if (bet_node_cost > reverseBit) {
						revPos = bet_node_cost - reverseBit;
					} else {
						revPos = bet_node_cost + reverseBit;
					}
					
					intersect.addSegment(revPos, accessType, way, node.key);
				}
				
			}
		}
	}

	/**
	 * Loads the tiles near mapKey (range 2048), or the given set when there is one, except those
	 * already in loadedTiles.
	 */
	private static void loadSurroundingTiles(long mapKey, AvlIntTree requiredTiles) {
		
		AvlIntTree loaded = null;
		Connection2 initializer = new Connection2();
		SegmentData x_tile = new SegmentData();
		AvlIntTree  toLoad = new AvlIntTree();
		
		if (requiredTiles == null) {
			loaded = GeoPoint2.buildNeighborIndex(mapKey, 2048, null);
		} else {
			loaded = requiredTiles;
		}
		
		int tmpTileId;
		
		Cursor it = loaded.iterator();
		while (it.hasNext() == true) {
			int toLoadId = ((Integer)it.next()).intValue();
			
			if (loadedTiles.get(toLoadId) == null) {
				// supertile not yet loaded - we are gonna load this one
				toLoad.put(toLoadId, new Integer(toLoadId));
			}
			
		}
		
		AvlIntTree loadedSuperTiles = initializer.loadTiles(x_tile, AppConfig.getMapPath(), toLoad,0, 1, null);
		
		it = loadedSuperTiles.iterator();
		while (it.hasNext()) {
			
			SegmentData newTile = (SegmentData)it.next();
			tmpTileId = newTile.id;
			// Each tile is marked after parsing, so tiles parsed later in the batch treat it as
			// loaded.
			parseTile(newTile, loadedSuperTiles);
		
			loadedTiles.put(tmpTileId, "x");
			
		}
		
	}
	
	/**
	 * Loads one supertile in full; all its tiles are parsed here with forward edges only.
	 */
	private static void loadTile(long mapKey) {
		
		int tmpTileId = PositionConverter.superTileId(mapKey);
		
		if (loadedTiles.get(tmpTileId) != null) {
			// supertile already loaded
			return;
		}
		Connection2 initializer = new Connection2();
		
		SegmentData x_tile = new SegmentData();
		
		AvlIntTree tileList = new AvlIntTree();
		
		// Marked before loading, so it is not requested again even when loading fails.
		loadedTiles.put(tmpTileId, "x");
		
		x_tile.loadFull=true;
		
		initializer.loadTileRange(x_tile, AppConfig.getMapPath(), tmpTileId,0, tmpTileId, 1024, tileList);

		Cursor it = tileList.iterator();
		while (it.hasNext() == true) {
			
			try {
				x_tile = (SegmentData)it.next();
				
				DataBuffer tile = x_tile.data;
				
				tile.setPosition(0);
				
				CacheEntry wayData = new CacheEntry();
				
				PolylineNode node = null;
				int offsetX=0;
				int offsetY=0;
				int tmpX=0;
				int tmpY=0;

				// Offsets rebuilt from the id (x >> 16 << 10) + (y >> 16); e.g. x 200000, y 70000
				// give id 3073, offsetX 196608, offsetY 65536. Node coordinates are stored as
				// shorts relative to them.
				offsetX = x_tile.id>>10;
				offsetY = x_tile.id -(offsetX<<10);
				offsetX = (offsetX)<<16;
				offsetY = (offsetY)<<16;
				
				int debugCount = 0;
				
				while (!tile.atEnd()) {
					
					if (tile.getLength() - tile.getPosition() < 3) {
						break;
					}
					
					wayData.reset();
					
					int way = tile.readInt();
					
					if (way == 7562161) {
						System.out.println("ou of mem thing");
					}
					
					short accessType=(short) tile.readShort();
					
					short isOneWay = (short) tile.readShort();
					
					if (isOneWay > 1) {
						wayData.oneway=1;
					} else {
						wayData.oneway=0;
					}
					if (tile.atEnd()) {
						continue;
					}
					short reqSize=(short) tile.readUnsignedByte();
					short notReqSize=(short) tile.readUnsignedByte();

					// Here the weight is looked up by access type, not by block class as parseTile
					// does.
					if (AppConfig.weights[AppConfig.navigationType][accessType] <= 0) {
						tile.skip(reqSize+notReqSize);
						continue;
					}
					debugCount++;
					if (notReqSize == 0 && debugCount > 6) {
						tile.skip(reqSize);
						continue;
					}
					
					tile.setPosition(tile.getPosition()+reqSize);

					int endPos = tile.getPosition()+notReqSize;


					while (tile.getPosition() < endPos) {
						
						tmpX=tile.readShort();
						tmpY=tile.readShort();
						
						tmpX=tmpX+(offsetX);
						tmpY=tmpY+(offsetY);
						mapKey = (((long)tmpX))<<26;
						mapKey += tmpY;
						
						node = (PolylineNode)nodeMap.get(mapKey);
						
						if (node == null) {
							node = acquireNode();
							node.key = mapKey;
							nodeMap.put(node.key, node);
						}
						node.setOpen(true);
						
						
						// Edge: 24-bit cost, then the target's int x and y.
						int bet_node_cost = tile.readInt24();
						
						long tmpMapKey=PositionConverter.toKey(tile.readInt(), tile.readInt());
						
						PolylineNode nextNode = null;
						nextNode = (PolylineNode)nodeMap.get(tmpMapKey);
						
						// An unknown target in another supertile is dropped when that one is
						// loaded, else created closed; in this supertile it is created open.
						if (nextNode == null) {
							
							int tmpItid = PositionConverter.superTileId(tmpMapKey);
							
							// no node with coordinates, check if it is on a different supertile
							if (tmpItid != x_tile.id) {
								
								if (loadedTiles.get(tmpItid) != null) {
									continue;
								}
								
								nextNode = acquireNode();
								nextNode.setOpen(false);
							} else {
								
								nextNode = acquireNode();
								nextNode.setOpen(true);
								
							}
							
							nextNode.key = tmpMapKey;
							nodeMap.put(nextNode.key, nextNode);
						}
					
						node.addSegment(bet_node_cost, accessType, way, nextNode.key);
						
					}
				
				}

			}catch (OutOfMemoryError oom) {
				// Logs memory and the supertile id, then rethrows.
				System.out.println("Out of memory error loading supertile");
				System.out.println("Free memory : "+Runtime.getRuntime().freeMemory());
				System.out.println("Loading tile : "+tmpTileId);
				throw oom;
			}
		}
	}
	
	
	// scaled Manhattan distance to the target; also tracks the closest node reached so far
	private static int updateHeuristic(int x, int y, PolylineNode node) {
		
		int medMinDistance=0;
		
		int xRet = endX;
		xRet-=x;
		if (xRet < 0) {
			xRet=-xRet;
		}
		int yRet = endY;
		yRet-=y;
		if (yRet < 0) {
			yRet=-yRet;
		}
		medMinDistance=xRet+yRet;
		// Example: dx 300, dy 100, levelRange 2, distShift 4 give 400 * 2 >> 4 = 50.
		medMinDistance = (medMinDistance*AppConfig.levelRanges[AppConfig.navigationType]) >> distShift;
		// Only with a node does a new minimum move closestNode: the old one loses its count, and
		// is removed when settled with no count left, and the new one gains one so it survives as
		// fallback.
		if (medMinDistance < minManhattan && node != null) {
			minManhattan = medMinDistance;
			iterations = 0;
			if (closestNode != null) {
				closestNode.predCount--;
				if (closestNode.predCount == 0 && closestNode.isSettled()) {
					closestNode.removeNode();
				}
			}
			closestNode = node;
			closestNode.predCount++;
		}
		
		return medMinDistance;
		
		
	}
	

	public static PolylineNode calculate(long start, long target, int forceFirstWay) {
		
		PolylineNode startNode;
		PolylineNode targetNode;
		PolylineNode node;
		PolylineNode bestManhattanNode = null;
		
		try {
			
			// Config flag 27 selects the finer cost scale.
			if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 27)) {
				
				scaleShift = 8;
				costShift = 8;
				distShift = 4;
				
			} else {
				scaleShift = 3;
				costShift = 8;
				distShift = 4;
				
			}
			iterations = 0;
			
			int settled = 0;
			
			endCoord = (PositionConverter.tileId(target)>>3)<<3;
			startCoord = (PositionConverter.tileId(start)>>3)<<3;
				
			forcedWay = forceFirstWay;
			loadedTiles = new AvlIntTree();
			nodeMap = new NodeList();
			openQueue = new UnbalancedIntTree();
			
			// The tile connection is set up once per process.
			if (Connection2.initState == 0) {
				new Connection2();
				SegmentData mTile = new SegmentData();
				
				mTile.loadFull=true;
				Connection2.init(mTile, AppConfig.getMapPath(), 0);	
			}

			nodePool = new ObjectStack();
			for (int a = 0; a < 4; a++) {
				pools[a] = new ObjectStack();
			}
			// The start's neighbour tiles are passed into the target's call, and that set is
			// loaded.
			AvlIntTree calcArea = GeoPoint2.buildNeighborIndex(start, 2048, new AvlIntTree());
			loadSurroundingTiles(-1, GeoPoint2.buildNeighborIndex(target, 2048, calcArea));
			// Navigation type 0 also loads the start's supertile in full.
			if (AppConfig.navigationType == 0) {
				loadTile(start);
			}
			
			blockedNode = null;
			
			// A start point that is not a graph node fails with status 5.
			startNode = (PolylineNode)nodeMap.get(start);
			if (startNode == null) {
				RouteTask.guidance.recalcStatus=5;
				System.out.println("Calculation handler : Could not find starting node in loaded memory map - problem with tile loader ? crashing soon");
				clearAll();
				return null;
			}

			startX = startNode.getX();
			startY = startNode.getY();
			
			System.gc();
			System.gc();
			// Without a forced way the target must be a node (status 6); with one the target is
			// only a point to aim at.
			if (forceFirstWay == -1) {
				targetNode = (PolylineNode)nodeMap.get(target);
				if (targetNode == null) {
					// destination not found
					RouteTask.guidance.recalcStatus=6;
					
					clearAll();
					return null;
				}
				endX=targetNode.getX();
				endY=targetNode.getY();
			} else {
				
				endX= (int)(target>>26);
				endY= (int)(target-(((long)endX)<<26));
				
			}
			
			minManhattan = Integer.MAX_VALUE;
			closestNode = null;
			
			// Makes the start the first closestNode.
			startHeuristic = updateHeuristic(startX, startY, startNode);
			heuristicBound = startHeuristic;
			offsetHeuristic = updateHeuristic(30000+endX, endY, null);
			// The start has path cost 0, so its queue cost is its heuristic shifted.
			startNode.cost = 0+(updateHeuristic(startNode.getX(), startNode.getY(), null)<<scaleShift);
			// With the closestNode count this gives the start a count of 2.
			startNode.predCount++;
			openQueue.put(startNode.cost, startNode);
			
			
			
			Stopwatch timeTracker = new Stopwatch("Route Calculation");
			timeTracker.start();
			node = (PolylineNode)openQueue.firstValue();
			
			while (node != null) {
				
				if (node.isSettled()) {
					System.out.println("Settled node found in priority queue !"+node.key);
				}
				iterations++;
				// Stalled for 5000 settled nodes without getting closer: stops with closestNode.
				if (iterations > 5000) {
					System.out.println("Breaking on Manhatten distance : next distance : "+updateHeuristic(node.getX(), node.getY(), null)+" minManhattan count : "+minManhattan+" Point : "+closestNode.key);
					bestManhattanNode = closestNode;
					break;
				} else if (minManhattan < 300000 && updateHeuristic(node.getX(), node.getY(), null)>(minManhattan*500) && closestNode.predCount >= 1) {
					System.out.println("Breaking on Manhatten distance : next distance : "+updateHeuristic(node.getX(), node.getY(), null)+" minManhattan : "+minManhattan+" Point : "+closestNode.key);
					bestManhattanNode = closestNode;
					break;
				}
				settled++;
				
				if (node.key == target) {
					// found a route !
					bestManhattanNode = node;
					break;
				}
				
				if (blockedNode != null) {
					// the forced way was reached
					bestManhattanNode = blockedNode;
					break;
				}
				
				// A node created closed loads its tile on settling, before its edges are read.
				if (node.flags >= 0) {
					// tile of this node not loaded yet
					if (AppConfig.navigationType == 0) {
						loadTile(node.key);
					} else {
						loadSurroundingTiles(node.key, null);
					}
					
					node.setOpen(true);
				}
				node.setSettled(true);
				// With recording on, each settled node is printed as a KML Placemark at its
				// longitude and latitude.
				if (true == AppConfig.recordingEnabled) {
					System.out.println("<Placemark>");
					long prevKey = -1;
					if (node.parent != null) {
						prevKey = node.parent.key;
					}
					int x = node.getX();
					int y = node.getY();

					long dist = updateHeuristic(node.getX(), node.getY(), node);
					
					System.out.println("<name>"+(node.key)+":"+x+","+y+",sd:"+((node.cost>>scaleShift)-dist)+"md "+
					dist
					+";pre"+prevKey+"; pre way : "+node.getWayIndex()+" "+node.isPositiveSide()+"</name>");
					if (node.isSettled()) {
						System.out.println("<styleUrl>#msn_ylw-pushpin_copy8</styleUrl>");
					} else {
						System.out.println("<styleUrl>#msn_red-pushpin_copy0</styleUrl>");
					}
					System.out.println("<Point>");
					
					System.out.println("<coordinates>"+NumberFormat.format(PositionConverter.xToLongitude((long)node.getX(), 26))+","+NumberFormat.format(PositionConverter.yToLatitude(node.getY(), 26))+",0</coordinates>");
					
					System.out.println("</Point>");
					System.out.println("</Placemark>");
					
				}

				if (node.key == 2571827071435751l) {
					System.out.println("Crashing node");
				}
				
				// A node without edges has nothing to relax and is removed.
				if (node.segments == null) {
					
					// node without edges
					node.removeNode();
				} else {
					
					node.relaxEdges();
					if (blockedNode != null) {
						bestManhattanNode = blockedNode;
						break;
					}
					
					// The edge array goes back to its pool once relaxed; settled nodes need only
					// their parent links.
					if ((node.segments.length>>2) < 4) {
						pools[node.segments.length>>2].push(node.segments);
					}

					node.segments = null;
					
					if (node.predCount == 0) {
						// no node depends on this one any more
						node.removeNode();
					}
				
				}
				
				// Takes the settled node's entry out before the next node is taken from the front.
				openQueue.remove(node.cost);
				
				node = (PolylineNode)openQueue.firstValue();
				
			}
			timeTracker.stop();
			
			if (AppConfig.recordingEnabled) {
				Log.debug("Calculation done, settled : "+settled);
			}
			
			// No route and never within 40000: status 2 when fewer than 30 nodes were settled,
			// else 4, and null is returned.
			if (bestManhattanNode == null && minManhattan > 40000) {
				
				if (settled < 30) {
					// too few nodes settled
					RouteTask.guidance.recalcStatus=2;
				} else {
					// there is no route
					RouteTask.guidance.recalcStatus=4;
				}
				
			} else if (bestManhattanNode == null) {
				bestManhattanNode = closestNode;
			}
			PolylineNode tmpNode = bestManhattanNode;
			// Example: queue cost 4400, scaleShift 3, heuristic 50 gives path cost 500.
			while (tmpNode != null) {
				tmpNode.cost=(tmpNode.cost>>scaleShift)-updateHeuristic(tmpNode.getX(), tmpNode.getY(), null);
				tmpNode.segments=null;
				tmpNode = tmpNode.parent;
			}
			
			return bestManhattanNode;
			
		} catch (Exception e) {
			
			// On an exception the status is 9 and the best node so far is returned with its costs
			// still scaled.
			if (AppConfig.recordingEnabled) {
				Log.debug("Exception in route calculation for : "+start+" to "+target);
			}
			RouteTask.guidance.recalcStatus=9;
			e.printStackTrace();
			
			return bestManhattanNode;
		} finally {
			try {
				// Runs on every exit; the returned chain stays reachable through its parent links.
				clearAll();
			} catch (Exception finalEx) {
				System.out.println("Exception in route cleanup");
				if (AppConfig.recordingEnabled) {
					Log.debug("Exception in route cleanup");
				}
			}
		}
		
	}
	
	/**
	 * Takes the node out of nodeMap into nodePool and releases its parent, whose removal follows
	 * when settled with no count left, so a dead branch falls back up the chain.
	 */
	private void removeNode() {
		
		if (predCount != 0) {
			System.out.println("Removing node with predecessor count != 0 !!"+key);
		}
		
		removedNodes++;
		
		PolylineNode removedParent = parent;
		
		parent = null;
		nodeMap.remove(key);
		
		nodePool.push(this);
		
		key = -1;
		
		if (removedParent != null) {
			removedParent.predCount--;
			if (removedParent.predCount == 0 && removedParent.isSettled()) {
				removedParent.removeNode();
			}
		}
		
		return;
		
	}
	private void relaxEdges() {
	
		int nextNodeIndex=0;
		// relax all the edges from here
		int cost2=0;
		PolylineNode nextNode=null;
		
		int currentHeuristicBound = updateHeuristic(getX(), getY(), this);
		
		// Prunes once the front is offsetHeuristic closer than at the last pruning: e.g. bound
		// 50000, offset 3750 prunes below 46250, dropping unreached nodes farther than 53750.
		if (currentHeuristicBound < (heuristicBound-offsetHeuristic)) {
			// drop unreached nodes far behind the search front
			int sizeBefore = 0;
			
			for (int a = 0; a < nodeMap.capacity; a++) {
				if (nodeMap.values[a] != null) {
					
					nextNode = (PolylineNode)nodeMap.values[a];
					if (nextNode.cost == Integer.MAX_VALUE) {
						if (updateHeuristic(nextNode.getX(), nextNode.getY(), null) > heuristicBound+offsetHeuristic) {
							sizeBefore++;
							if (nextNode.segments != null) {
								if ((nextNode.segments.length>>2) < 4) {
									pools[nextNode.segments.length>>2].push(nextNode.segments);
								}
								nextNode.segments=null;
							}
							nextNode.removeNode();
						
						}
					}
					
				}
			}
			System.gc();
			if (AppConfig.recordingEnabled) {
				Log.debug("Removed far nodes : "+sizeBefore);
			}
			heuristicBound = currentHeuristicBound;
		}
		
		if (segments == null) {
			System.out.println("node without segments : "+key);
			return;
		}
		
		while (nextNodeIndex < segments.length) {
			// Rebuilds the target key from the two halves addSegment stored.
			nextNode=(PolylineNode)nodeMap.get(((long)segments[nextNodeIndex+2])<<31|segments[nextNodeIndex+3]);
			
			
			
			// An edge of the forced way, in either direction, stops the search: at this node when
			// its target is gone or settled, else at the target after relaxing it.
			if (forcedWay >= 0 && (segments[nextNodeIndex+1] == forcedWay || -segments[nextNodeIndex+1] == forcedWay)) {
				// an edge of the forced way ends the search
				if (nextNode == null) {
					blockedNode = this;
					break;
				}
				if (nextNode.isSettled()) {
					blockedNode = this;
					break;
				}
				blockedNode = nextNode;
			}
			
			if (nextNode == null || nextNode.isSettled()) {
				nextNodeIndex+=4;
				continue;
			}
			
			// Example: cost bits 120, speed factor 3, weight 4 give 1440 >> 8 = 5.
			cost2 = segments[nextNodeIndex] & (0x800000-1);
			
			int type = segments[nextNodeIndex]>>23;
			
			if (AppConfig.navigationType == 0) {
				cost2 = (cost2*AppConfig.speedFactors[type])*AppConfig.weights[AppConfig.navigationType][type];
			} else {
				cost2 = ((cost2*AppConfig.weights[AppConfig.navigationType][type])*AppConfig.levelRanges[AppConfig.navigationType]);
			}
			cost2 = cost2>>costShift;
			int additionalHeuristic = 0;

			// Swaps this node's heuristic for the neighbour's, so dd is the neighbour's path cost
			// plus its heuristic.
			int dd  = (cost>>scaleShift) + cost2;

			dd -= currentHeuristicBound;

			additionalHeuristic = updateHeuristic(nextNode.getX(), nextNode.getY(), null);
			dd += (additionalHeuristic);

			// we found a cheaper way to this node
			if (dd < (nextNode.cost>>scaleShift) && (nextNode.parent != this || nextNode == blockedNode)) {
				// This node gains a dependent; the old parent loses one and is removed when
				// settled with none left.
				this.predCount++;
				if (nextNode.parent != null) {
					PolylineNode removedParent = nextNode.parent;
					nextNode.parent=this;
					removedParent.predCount--;
					if (removedParent.predCount == 0 && removedParent.isSettled()) {
						// no more neighbours for this parent !
						removedParent.removeNode();
					}
				} else {
					nextNode.parent=this;
				}
				// A reached node is re-keyed: its old entry is removed before the new cost is
				// queued.
				if (nextNode.cost != Integer.MAX_VALUE) {
					openQueue.remove(nextNode.cost);
				}

				// queue cost is scaled by scaleShift
				nextNode.cost = (dd<<scaleShift);
				
				openQueue.putCounted((nextNode.cost), nextNode);
				
				nextNode.side = segments[nextNodeIndex+1];
				// Keeps the loaded and settled bits and stores the edge's road class in the low
				// six bits.
				nextNode.flags=(byte)((nextNode.flags&(128+64)) | (type&63));
				

				if (nextNode == blockedNode) {
					return;
				} else if (this == blockedNode) {
					return;
				}
				
			}
			
			nextNodeIndex+=4;
		}
		
	}
	
	private void setSettled(boolean value) {
		if (value) {
			flags |= 64;
		} else {
			// 191 clears bit 64; the compound assignment narrows back to byte, so the sign bit
			// survives.
			flags &= 191;
		}
	}
	
	private boolean isSettled() {
		if ((flags & 64) > 0) {
			return true;
		}
		return false;
	}
	
	// the sign bit of flags marks a node whose tile is loaded
	private void setOpen(boolean value) {
		if (value) {
			if (flags < 0) {
				return;
			}
			// flags is 0 to 127 here, so subtracting 128 sets the sign bit alone, e.g. 64 becomes
			// -64 with bits 7 and 6 set.
			flags -=(128);
		} else {
			if (flags >= 0) {
				return;
			}
			flags +=(128);
		}
	}

	/**
	 * Road class of the edge that last lowered this node's cost.
	 */
	public final int turn() {
		return flags&63;
	}
}
