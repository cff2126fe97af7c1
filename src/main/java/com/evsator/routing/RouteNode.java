/*
 * Runs a best-first shortest-path search over a road graph that is loaded tile by tile, then turns
 * the resulting chain of nodes into turn instructions and marks the route onto map links.
 * findRoute sets up static state and loads tiles around start and end. It then repeatedly pops the
 * lowest-cost node from openSet, loads tiles around that node on its first visit, and relaxes its
 * packed segments; each relaxation stores travel cost plus a Manhattan estimate, shifted by
 * costShift, and links the target to its predecessor. All search state (nodeMap, openSet,
 * loadedTiles, the pools and the closest-node tracking) is static and shared by every call, and
 * reset clears it in findRoute's finally block. Nodes that no other node points to are recycled
 * through predecessorCount and removeNode, and far-away unreached nodes are pruned as the search
 * advances; balanceSides, buildAction and markSegments then walk the returned chain through
 * LongNodeStack pools keyed by node id.
 */
package com.evsator.routing;

import com.evsator.draw.AvlTreeMap;
import com.evsator.draw.BinaryTree;
import com.evsator.draw.BitMath;
import com.evsator.draw.ByteReader;
import com.evsator.draw.Cursor;
import com.evsator.draw.Log;
import com.evsator.draw.LongMap;
import com.evsator.draw.LongNodeStack;
import com.evsator.draw.ObjectPool;
import com.evsator.draw.PoiRequest;
import com.evsator.draw.Stopwatch;
import com.evsator.draw.Util;
import com.evsator.map.Compass;
import com.evsator.map.LinkNode;
import com.evsator.map.MapPoint;
import com.evsator.map.RoadLink;
import com.evsator.map.TileData;
import com.evsator.map.TileManager;
import com.evsator.screens.AppSettings;

import fixedpoint.lib.math.FixedMath;

/**
 * Each instance is one graph node whose nodeId packs x in bits 26 and up and y in the low 26 bits;
 * cost, predecessor, m_Waynum and state record how the search reached it.
 */
public final class RouteNode {
    
    /* Bit flag bit numbers (8 bit)
     * 0-5 : way class of the segment the node was reached by
     * 6 : 1 settled
     * 7 : 1 tiles around the node loaded (sign bit)
     */

    private static BinaryTree loadedTiles = new BinaryTree();
    /**
     * Maps a packed node id to its RouteNode; loadWays and loadTile put every node they create
     * here, and removeNode takes it out again.
     */
    private static LongMap nodeMap = new LongMap();
    /**
     * Open set keyed by a node's shifted cost; findRoute reads the lowest entry with first(), and
     * relax removes a target's old key before adding the new one.
     */
    private static AvlTreeMap openSet;
    /**
     * Packed position read by getTileX and getTileY; removeNode sets it to -1.
     */
    public long nodeId;

    // 4 ints per segment : length + (way class << 23), signed way number, target id >> 31, target id & 0x7fffffff
    public int[] segments;
    /**
     * Costs are kept shifted left by this amount; findRoute sets it to 8 or 3 depending on option
     * 27 and shifts back when tracing the result.
     */
    private static int costShift = 3;
    /**
     * Right shift applied in relax to a segment's length, speed and weight product to get its
     * cost.
     */
    public static int weightShift = 8;
    /**
     * Right shift applied in estimateCost to distance times profile speed.
     */
    private static int distShift = 4;
    private byte state = 0;
    /**
     * Integer.MAX_VALUE marks a node not yet reached; during the search it holds (travel cost +
     * estimate) << costShift, and after findRoute the result chain holds plain travel cost.
     */
    public int cost = Integer.MAX_VALUE;
    public RouteNode predecessor = null;
    /**
     * Signed way number of the segment that last improved this node; getWayIndex strips the sign
     * and getSide returns 1 for positive values and 0 otherwise.
     */
    private int m_Waynum;
    /**
     * Number of nodes whose predecessor is this one, plus one pin each for the start node and the
     * current closestNode; a settled node whose count reaches zero is recycled by removeNode.
     */
    private byte predecessorCount = 0;
    private static int removedCount;
    private static long m_startNode;
    private static long m_endNode;
    /**
     * Pools of segment arrays indexed by record count 1 to 3 (array lengths 4, 8 and 12); arrays
     * of four or more records are not put back.
     */
    private static ObjectPool[] arrPool;
    private static ObjectPool nodePool;
    /**
     * Coordinates of the end node; estimateCost measures distance to them.
     */
    private static int neighbourTargetX;
    private static int neighbourTargetY;
    /**
     * Coordinates of the start node, set by findRoute.
     */
    private static int startX;
    private static int startY;
    private static final long tileBounds;
    /**
     * -1 for a normal search; otherwise the way number whose first segment ends the search through
     * s_blockingNode.
     */
    private static int excludeWay;
    /**
     * Set by relax when it meets a segment of excludeWay; findRoute stops and returns it.
     */
    private static RouteNode s_blockingNode;
    /**
     * Equals 1 << 23, one past the largest value the 23-bit length field holds; a length above it
     * marks the reverse direction of a way.
     */
    private static int maxOffset;
    /**
     * Estimate from the start node to the target, set by findRoute.
     */
    public static int startEstimate;
    /**
     * Smallest estimate to the target seen so far for a node passed to estimateCost; each search
     * starts it at Integer.MAX_VALUE.
     */
    public static int s_removeDist;
    /**
     * Node that produced s_removeDist; it is pinned through predecessorCount and returned when the
     * search gives up.
     */
    private static RouteNode closestNode;
    /**
     * Estimate for 30000 units of Manhattan distance; it sets how far the search must advance
     * before relax prunes, and how far behind a node must lie to be pruned.
     */
    private static int s_removeMargin;
    /**
     * Estimate at the node where the last prune happened, and at the start node before the first
     * prune.
     */
    private static int s_removeBase;
    /**
     * Nodes popped since s_removeDist last improved; more than 5000 ends the search.
     */
    private static int s_relaxCount;

    static {
        FixedMath.multiply(FixedMath.PI, 2L);
        removedCount = 0;
        // Only the array is created here; findRoute fills its four slots and reset empties them.
        arrPool = new ObjectPool[4];
        nodePool = new ObjectPool();
        tileBounds = FixedMath.divide(FixedMath.multiply(FixedMath.toFixed(12742000L), FixedMath.PI),
                                      FixedMath.toFixed(67108864L));
        excludeWay = -1;
        s_blockingNode = null;
        maxOffset = 8388608;
        startEstimate = 0;
        s_removeDist = 0;
        closestNode = null;
        s_removeMargin = 0;
        s_removeBase = 0;
        s_relaxCount = 0;
    }


    /**
     * Set compass to this nodes position
     * @param in_comp Compass to set
     */
    public final void setPosition(Compass in_comp)
    {
        // Northing takes the low 26 bits of nodeId and easting the part above them.
        in_comp.m_Northing = getTileY();
        in_comp.m_Easting = getTileX();
    }

    public final long getNodeId()
    { return nodeId;  }

    /**
     * Looks up the entry stored under this node's id in the given pool and casts it to RouteNode;
     * buildAction treats a null result as the end of the route.
     */
    public final RouteNode getNextNode(LongNodeStack m_detPool)
    {
        return (RouteNode)m_detPool.get(nodeId);
    }

    // get the way index (remove sign)
    private int getWayIndex()
    {
        int l_index;
        if (m_Waynum > 0)
        {
            l_index = m_Waynum;
        }
        else
        {
            l_index = -m_Waynum;
        }

        return l_index;
    }

    /**
     * Returns 1 when m_Waynum is positive, which is the forward direction as stored by addSegment,
     * and 0 for negative or zero values.
     */
    private int getSide()
    {
        int l_side;
        if (m_Waynum > 0)
        {
            l_side = 1;
        }
        else
        {
            l_side = 0;
        }
        return l_side;
    }

    /**
     * Walks forward from this node through aDetPool and rewrites costs wherever consecutive nodes
     * on the same way switch side, pointing the predecessor link back to the first node reached on
     * that way. offset collects every reduction so later nodes drop by the same amount, which
     * leaves the cost differences along the rest of the chain unchanged.
     */
    public final void balanceSides(LongNodeStack aDetPool)
    {
        RouteNode lastElt = null;
        int l_lastWay = -1;
        int l_lastSide = -1;
        int offset = 0;
        
        // traverse nodes and correct the cost where the side changes on the same way
        RouteNode node = this;
        while(node != null) {

            // Earlier reductions apply before this node is compared, so its cost is on the
            // corrected scale.
            node.cost -=offset;

            // The first node enters this branch because l_lastWay starts at -1 and getWayIndex
            // cannot return -1, so lastElt is set before the side branch can run.
            if(node.getWayIndex() != l_lastWay) {
                // new way now

                lastElt = node;
                l_lastWay = node.getWayIndex();
                l_lastSide = node.getSide();

            } else if(l_lastSide != node.getSide()) {
                
                // Picks the smaller correction. Example: lastElt 100, predecessor 160, node 180
                // gives 20 < 60, so step is 40, the node's cost becomes 140, its side flips and
                // later nodes drop by 40; with node 250 instead, 90 >= 60 gives step 120 and cost
                // 130 with the side kept.
                if(node.cost - node.predecessor.cost < node.predecessor.cost - lastElt.cost) {
                    int step = 2* (node.cost - node.predecessor.cost);
                    offset += step;
                    node.cost -= step;

                    // change sidedness of node
                    node.m_Waynum = -node.m_Waynum;

                    // Leaves out the back-and-forth on this way by linking straight to the first
                    // node reached on it.
                    node.predecessor = lastElt;
                } else {
                    int step = 2* (node.predecessor.cost - lastElt.cost);
                    offset += step;
                    node.cost -= step;
                    node.predecessor = lastElt;
                }
            }
            node = node.getNextNode(aDetPool);
        }

    }

    /**
     * Walks backwards along predecessor links from this node, and for each node with a built
     * action marks the LinkNodes of the action's way (m_Cherry) that lie between m_Perfmon and
     * m_Inplay with the following route node and a direction; undo clears them instead. A final
     * pass marks the links of way next to lastPoint on the side last_side. Actions must already be
     * stored in aDetPool by buildAction, and checkDet supplies each node's next node.
     */
    public final void markSegments(LongNodeStack aDetPool, TileManager aTileManager,
                                   boolean undo, MapPoint lastPoint, int way, int last_side, LongNodeStack checkDet)
    {
        // Any missing input makes the call do nothing.
        if (aDetPool == null)
            return;

        if (aTileManager == null)
            return;

        if (lastPoint == null)
            return;

        RouteNode currentNode = this;
        RouteNode currentActionNode = null;

        // traverse the node chain and mark the traversed link nodes of each way
        while(currentNode != null) {
            
            // Keeps the last node visited; after the loop this is the first node of the chain,
            // which the final pass uses.
            currentActionNode = currentNode;
            
            RouteAction currentAction = currentNode.getAction(aDetPool);
            RouteNode nextNode = currentNode.getNextNode(checkDet);

            // A node without an action is skipped, and the walk carries on with its predecessor.
            if(currentAction == null) {

                System.out.println("Could not retrieve action node for : " + currentNode.nodeId + " !!");
                currentNode = currentNode.predecessor;

            } else if(currentAction.m_Json == 9) {
                // arrive
                currentNode = currentNode.predecessor;

            } else {

                int dir = 0;
                
                // dir 1 means positions increase from m_Perfmon to m_Inplay along the way.
                if(currentAction.m_Perfmon < currentAction.m_Inplay)
                    dir = 1;
                else
                    dir = 0;
                
                RoadLink target = aTileManager.getTile(currentAction.m_Cherry);

                if(target == null) {

                    currentNode = currentNode.predecessor;
                    continue;
                }

                int reverse = 0;
                int revIsMin = 0;
                // A one-way road walked against its position order is marked as forward with
                // reverse set; revIsMin records that m_Perfmon lies above m_Inplay, which turns
                // the range into a wrap-around test below.
                if(target.oneway != 0 && dir == 0) {
                    // reverse segment
                    dir = 1;
                    reverse = 1;
                    if(currentAction.m_Perfmon > currentAction.m_Inplay)
                        revIsMin = 1;
                }

                LinkNode cur = target.firstLink;
                while(cur != null)
                {                   
                    // The forward case marks positions in [m_Perfmon, m_Inplay). Example:
                    // m_Perfmon 3 and m_Inplay 7 mark 3 to 6; with reverse and revIsMin, m_Perfmon
                    // 7 and m_Inplay 3 mark positions of 7 and above plus those below 3.
                    if(dir == 1 && ((reverse == 0 && cur.position >= currentAction.m_Perfmon && cur.position < currentAction.m_Inplay) || (revIsMin == 0 && reverse != 0 && cur.position >= currentAction.m_Perfmon && cur.position < currentAction.m_Inplay) || (revIsMin != 0 && reverse != 0 && (cur.position >= currentAction.m_Perfmon || cur.position < currentAction.m_Inplay)))) {

                        // Undo clears unconditionally; marking keeps a routeNode that is already
                        // set, so a link already assigned keeps its earlier assignment.
                        if (undo)
                        {
                            cur.routeNode = null;
                            cur.direction = -1;
                        }
                        else if(cur.routeNode == null)
                        {
                            // only overwrite if there was no way before
                            cur.routeNode = nextNode;
                            cur.direction = 1;
                        }
                    } 

                    // check other side also
                    if (dir == 0 && cur.position < currentAction.m_Perfmon &&
                          cur.position >= currentAction.m_Inplay) {

                        // This block covers the descending range [m_Inplay, m_Perfmon) with
                        // direction 0; it only runs when the road was not treated as reversed,
                        // since that branch sets dir to 1.
                        if (undo)
                        {
                            cur.routeNode = null;
                            cur.direction = -1;
                        }
                        else if(cur.routeNode == null)
                        {
                            // reverse route (wrong side)
                            cur.routeNode = nextNode;
                            cur.direction = 0;
                        }
                    }
                    
                    cur = cur.next;
                }
               
                currentNode = currentNode.predecessor;  
            }
        }

        // mark from which direction we got into the last node
        RoadLink intersectingRoad = aTileManager.getTile(way);
        
        if(intersectingRoad == null)
            return;

        // minPos and maxPos form a half-open position range on way, left open at both ends until
        // narrowed below.
        int minPos = Integer.MIN_VALUE;
        int maxPos = Integer.MAX_VALUE;
        int prevPos = Integer.MIN_VALUE;
        RouteAction currentAction = currentActionNode.getAction(aDetPool);
        MapPoint segmentPoint = currentAction == null ? null : TileManager.findNode(currentAction.m_Footwarmer.nodeId);
        if(segmentPoint != null)
            prevPos = segmentPoint.getWayPosition(way);
        
        // prevPos comes from the first route node's point on way, and a position of 0 or less, or
        // a missing point, leaves that end open. Example: last_side 1, prevPos 10 and a link at
        // lastPoint with position 4 give the range [4, 11).
        if(prevPos > 0)
        {
            if(last_side == 1)
                maxPos = prevPos + 1;
            else
                minPos = prevPos;
        }           
        
        LinkNode cur = intersectingRoad.findLink(lastPoint, last_side);
        if(cur != null)
        {
            if(last_side == 1)
            {
                minPos = cur.position;
            }
            else
            {
                maxPos = cur.position + 1;
            }
        }

        cur = intersectingRoad.firstLink;

        // traverse the node chain in the way and mark it accordingly
        while(cur != null)
        {
            if(cur.position >= minPos && cur.position < maxPos) {

                if (undo)
                {
                    cur.routeNode = null;
                    cur.direction = -1;                        
                }
                else if(cur.direction == -1)
                {
                    // In this pass an existing mark is detected by direction -1 rather than by
                    // routeNode.
                    cur.direction = (short)last_side;
                    cur.routeNode = currentActionNode;
                }
            }                

            cur = cur.next;
        }
    }
                          
    
    /**
     * Same lookup as getNextNode, but cast to RouteAction; buildAction stores actions under the
     * node id.
     */
    public final RouteAction getAction(LongNodeStack aDetPool)
    {
        return (RouteAction)aDetPool.get(nodeId);
    }
    
    /**
     * Creates a new MapPoint from the packed id on each call.
     */
    public final MapPoint getPoint()
    {
        return new MapPoint(nodeId);
    }
    
    /**
     * Builds the instruction for leaving this node towards the next route node and caches it in
     * aDetPool. m_Json gives the kind: 0 for none, 9 for arrive, and 1 to 8 and 10 for the sound
     * pairs set below. m_Cherry, m_Perfmon and m_Inplay describe the stretch of the next way that
     * markSegments later marks. The kind comes from the angle between the link on the current way
     * (out) and the link on the next way (in), with special cases for road class 0, one-way roads
     * and nodes with only two links.
     */
    public final RouteAction buildAction(LongNodeStack aDetPool, TileManager aTileManager, LongNodeStack checkDet, MapPoint endPoint)
    {
        RouteAction currentAction = (RouteAction)aDetPool.get(this.nodeId);

        int exit_angle = -1;
        int nextInAngle = -1;

        LinkNode out = null;
        LinkNode in = null;

        // An action cached by an earlier call skips all of this and falls through to the final
        // return.
        if(currentAction == null)
        {
            currentAction = new RouteAction();
            currentAction.m_Cost = this.cost;            
            currentAction.m_Footwarmer = this;
            
            RouteNode nextNode = getNextNode(checkDet);
            // checkDet has no entry for this node, so it ends the route.
            if(nextNode == null)
            {
                // last node of the route
                currentAction.m_Leadaderive = "Arrive.wav";
                currentAction.m_Pop = "";
                currentAction.m_Json = 9;
                aDetPool.put(this.nodeId, currentAction);
                return currentAction;
            }
            
            MapPoint point = TileManager.findNode(this.nodeId);
            MapPoint nextPoint = TileManager.findNode(nextNode.nodeId);
            
            if(point == null || nextPoint == null)
            {
                System.out.println("Could not retrieve point !!");
                return currentAction;
            }
            
            // Positions of this node on the next way and on its own way, and of the next node on
            // the next way; they bound the stretch that markSegments marks.
            short prevAdderive = point.getWayPosition(nextNode.getWayIndex());
            short currentAdderive = point.getWayPosition(getWayIndex());
            short nextAdderive = nextPoint.getWayPosition(nextNode.getWayIndex());
            
            // A next node missing from the next way is given 32767 (Short.MAX_VALUE), so range
            // tests against m_Inplay admit every position below it.
            if(nextAdderive == -1)
            {
                nextAdderive = 32767;
            }

            currentAction.m_Cherry = nextNode.getWayIndex();
            currentAction.m_Perfmon = prevAdderive;
            currentAction.m_Inplay = nextAdderive;
            
            // next way index is the same as that of the current way
            if(getWayIndex() == nextNode.getWayIndex())
            {
                // Staying on the same way needs no announcement, so the action is cached as kind
                // 0.
                currentAction.m_Leadaderive = "";
                currentAction.m_Json = 0;
                aDetPool.put(this.nodeId, currentAction);
                return currentAction;
            }
            
            // collect the angles of all links at this point and find the entry and exit links
            int i = 0;
            short currentExit = 0;
            boolean isTargetReverse = false;
            // Every link at the point gets an index i in visiting order, so after the loop i is
            // the number of links.
            LinkNode cur = point.firstLink;

            while (cur != null)
            {
                int v = cur.getAngle();
                // Links whose own point is another node have their angle turned by 180 degrees,
                // which puts every angle in the same sense relative to this node.
                if (cur.point.getPackedKey() != this.nodeId)
                {
                    v += 180;
                    v = Util.normalizeAngle(v);
                }

                currentAction.addAngle((short)v, (short)i);
                i++;

                // isTargetReverse is set when any link starting at this node belongs to a road of
                // class 0; it gates the kind 1 case below.
                if(cur.road.roadClass == 0 && cur.point.getPackedKey() == this.nodeId)
                {
                    isTargetReverse = true;
                }

                int cmp = cur.point.getPackedKey() < this.nodeId ? -1 : cur.point.getPackedKey() == this.nodeId ? 0 : 1;

                short tmpAdderive = cur.position;

                // out is a link of the current way on the side the route came from: for side 1 a
                // position below currentAdderive, for side 0 a position at or above it; if several
                // match, the last one visited wins.
                if(cur.road.wayIndex == getWayIndex())
                {
                    if (getSide() == 1)
                    {
                        if (tmpAdderive < currentAdderive)
                        {
                            out = cur;
                            exit_angle = v;
                            currentAction.markLane(i - 1, 0);
                        }

                    } else {

                        if (tmpAdderive >= currentAdderive)
                        {
                            out = cur;
                            exit_angle = v;
                            // mark lane as an exit lane
                            currentAction.markLane(i - 1, 0);
                        }
                    }
                }

                // in is a link of the next way on the side the route continues: for side 1 a
                // position at or above prevAdderive, otherwise one below it; markLane tags it with
                // 1 where out links get 0.
                if(cur.road.wayIndex == nextNode.getWayIndex()) {

                    if (nextNode.getSide() == 1) {

                        if (tmpAdderive >= prevAdderive) {
                            in = cur;
                            nextInAngle = v;
                            currentAction.markLane(i - 1, 1);
                        }

                    }
                    else
                    {
                        if(tmpAdderive < prevAdderive)
                        {
                            in = cur;
                            nextInAngle = v;
                            currentAction.markLane(i - 1, 1);
                        }
                    }
                }

                cur = cur.nextAt(point);
            }
            
            // end angle determination
            if(out == null) {

                if(this.predecessor != null)
                {
                    i += 1;
                    MapPoint lastPoint = getPoint();
                    MapPoint nextPoint2 = this.predecessor.getPoint();
                    exit_angle = lastPoint.bearingTo(nextPoint2);
                    RoadLink target = aTileManager.getTile(this.predecessor.getWayIndex());
                    if (target == null)
                        System.out.println("way not found in route calculation !!");
                    else
                        currentExit = target.roadClass;

                }
                else
                {
                    // calculate a pseudo exit angle towards the end point
                    MapPoint lastPoint = getPoint();
                    exit_angle = lastPoint.bearingTo(endPoint);
                    currentExit = -1;
                }

            } else {
                currentExit = out.road.roadClass;
            }
                        
            // Without an in link no turn can be computed, so the action is cached as kind 0.
            if(in == null)
            {
                System.out.println("Out segment missing - should not happen");
                currentAction.m_Leadaderive = "";
                currentAction.m_Json = 0;
                aDetPool.put(this.nodeId, currentAction);
                return currentAction;
            }
            
            if(out != null && out.position == 1)
            {
                if(out.road.wayIndex == 7400373)
                {
                    System.out.println("Determining action for leaving this node");
                }
            }
            
            // With two links or fewer the node only continues the road, so nothing is announced.
            if(i<=2)
            {
                currentAction.m_Leadaderive = "";
                currentAction.m_Json = 0;
                aDetPool.put(this.nodeId, currentAction);
                return currentAction;
            }

            // Leaving a class 0 road for a road of another class, at a node where a class 0 link
            // starts, gives kind 1.
            if(currentExit == 0 && in.road.roadClass != 0 && isTargetReverse)
            {
                currentAction.m_Leadaderive = "MwExit.wav";
                currentAction.m_Pop = "AhExit.wav";
                currentAction.m_Json = 1;
                aDetPool.put(this.nodeId, currentAction);
                return currentAction;
            }

            if(i<=2)
            {
                currentAction.m_Leadaderive = "";
                currentAction.m_Json = 0;
                aDetPool.put(this.nodeId, currentAction);
                return currentAction;
            }               

            // Turn angle relative to straight ahead. Example: nextInAngle 40 and exit_angle 200
            // give -340, which wraps to 20 and falls in the straight band. The bands are tested in
            // order: below 30 or above 330 straight or keep, 270 to 359 right, 0 to 89 left, 181
            // to 270 sharp right, 90 to 180 sharp left.
            int turn_angle = Util.normalizeAngle(nextInAngle - exit_angle - 180);
            
            // Entering a road with oneway 1 gives kind 10 before any angle test.
            if(in.road.oneway == 1)
            {
                currentAction.m_Leadaderive = "RbExit6.wav";
                currentAction.m_Json = 10;
                aDetPool.put(this.nodeId, currentAction);
                return currentAction;
            }

            int other_angle = 0;
            if (turn_angle < 30 || turn_angle > 330)
            {
                // Looks for a link at this node whose direction is 0 or above, as markSegments
                // sets when marking, and that also points nearly straight ahead.
                boolean anyAngle = false;

                cur = point.firstLink;
                while (cur != null)
                {
                    if (cur.direction >= 0)
                    {
                        int v = cur.getAngle();

                        if (cur.point.getPackedKey() != this.nodeId)
                        {
                            v = Util.normalizeAngle(v + 180);
                        }

                        // other_angle keeps the value of the last marked link visited, and the
                        // keep-left or keep-right test below uses that value.
                        other_angle = Util.normalizeAngle(v - exit_angle - 180);

                        // another marked link also goes straight on
                        if (other_angle < 30 || other_angle > 330)
                        {
                            anyAngle = true;
                        }
                    }
                        
                    cur = cur.nextAt(point);
                }

                // With no competing straight link, the same road class continues silently as kind
                // 0 and a change of class is announced as kind 8.
                if(!anyAngle)
                {
                    if(currentExit == in.road.roadClass) {
                        currentAction.m_Leadaderive = "";
                        currentAction.m_Json = 0;
                        aDetPool.put(this.nodeId, currentAction);
                        return currentAction;
                    }

                    currentAction.m_Leadaderive = "Straight.wav";
                    currentAction.m_Pop = "Straight.wav";
                    currentAction.m_Json = 8;
                    aDetPool.put(this.nodeId, currentAction);
                    return currentAction;
                }

                // case 6 - keep right
                if(Util.normalizeAngle(turn_angle - other_angle) > 180) {
                    // Example: turn_angle 350 and other_angle 10 give -20, which wraps to 340;
                    // that is above 180, so this branch gives keep right.
                    currentAction.m_Leadaderive = "KeepRight.wav";
                    currentAction.m_Pop = "AhKeepRight.wav";
                    currentAction.m_Json = 6;
                    aDetPool.put(this.nodeId, currentAction);
                    return currentAction;
                }

                // case 7 - keep left
                currentAction.m_Leadaderive = "KeepLeft.wav";
                currentAction.m_Pop = "AhKeepLeft.wav";
                currentAction.m_Json = 7;
                aDetPool.put(this.nodeId, currentAction);
                return currentAction;
            }

            if(turn_angle >= 270 && turn_angle < 360) {

                // case 2  - turn right
                currentAction.m_Leadaderive = "TurnRight.wav";
                currentAction.m_Pop = "AhRightTurn.wav";
                currentAction.m_Json = 2;
                aDetPool.put(this.nodeId, currentAction);
                return currentAction;
            }

            if(turn_angle >= 0 && turn_angle < 90) {

                // case 3  - turn left
                currentAction.m_Leadaderive = "TurnLeft.wav";
                currentAction.m_Pop = "AhLeftTurn.wav";
                currentAction.m_Json = 3;                            
                aDetPool.put(this.nodeId, currentAction);
                return currentAction;
            }
                
            // An angle of exactly 180 falls to sharp left below, and exactly 270 was already taken
            // by the right-turn band.
            if(turn_angle>180 && turn_angle<=270)
            {
                // case 4 - sharp right
                currentAction.m_Leadaderive = "SharpRight.wav";
                currentAction.m_Pop = "AhRightTurn.wav";
                currentAction.m_Json = 4;                            
                aDetPool.put(this.nodeId, currentAction);
                return currentAction;
            }
                                                                
            if (turn_angle >=90 && turn_angle <=180)
            {
                // case 5 - sharp left
                currentAction.m_Leadaderive = "SharpLeft.wav";
                currentAction.m_Pop = "AhLeftTurn.wav";
                currentAction.m_Json = 5;
                aDetPool.put(this.nodeId, currentAction);
                return currentAction;
            }
        }
        
        // Reached for a cached action, and for a turn angle outside every band above.
        System.out.println("No action inserted for this node !" + this.nodeId);

        return currentAction;
    }

    /**
     * Appends one 4-int record to segments, growing the array by one record and recycling arrays
     * through arrPool by record count.
     */
    private void addSegment(int length, int wayClass, int wayNumber, long node)
    {
        // lengths above maxOffset mark the reverse direction
        if(length > maxOffset) {
            // Example: 8389808 becomes length 1200 on way -w, while 1200 stays 1200 on way +w;
            // getSide later reads that sign.
            length -= maxOffset;
            wayNumber = -wayNumber;
        }
        
        RouteNode head = this;
        
        short len = 0;
               
        if(head.segments == null) {
            // A node without segments takes a one-record array from arrPool[1], or allocates one.
            head.segments = (int[])arrPool[1].take();
                            
            if(head.segments ==null)
            {
                head.segments = new int[4];
            }
            
            len = 0;
            
        } else {
            // grow by one segment, reusing pooled arrays for small sizes
            int[] grown = null;
            len = (short)head.segments.length;
                                   
            // Pooling covers targets of up to three records. Example: 8 ints (2 records) take a
            // 12-int array from arrPool[3] and return the old one to arrPool[2]; from 12 ints the
            // larger array is allocated and the old one is not pooled.
            if((len+4)>>2 < 4)
            {
                grown= (int[])arrPool[(len+4)>>2].take();
             
                if(grown==null)
                    grown = new int[len+4];
                
                arrPool[(len)>>2].release(head.segments);
                
            } else {
                grown = new int[len+4];
            }

            // The first len ints of a pooled array are overwritten here and the last four just
            // below, so leftover contents do not matter.
            System.arraycopy(head.segments, 0, grown, 0, len);
            head.segments = grown;
         }
        
        this.segments[len] = length;
        // The way class sits from bit 23 up; relax reads the length with & 0x7fffff and the class
        // with >> 23, so the length must stay below 1 << 23.
        this.segments[len] += wayClass << 23;            
        this.segments[len + 1] = wayNumber;
        // The node id is split into the part above bit 31 and its low 31 bits; relax rebuilds it
        // with (high << 31) | low, which works because the low part cannot be negative.
        this.segments[len + 2] = (int)(node>>31);
        this.segments[len + 3] = (int)(node & Integer.MAX_VALUE );
    }
    
    
    public final int getTileX()
    {
        return (int)(nodeId >> 26);
    }
    
    public final int getTileY()
    {
        return (int)(nodeId & 0x3ffffffL);
    }
    
    /**
     * Drops all static search state so the graph can be collected; findRoute rebuilds loadedTiles,
     * nodeMap, openSet and the pools before using them, while the arrPool array itself stays with
     * null slots. It runs from findRoute's finally block as well as on its early returns.
     */
    public static void reset()
    {
        loadedTiles = null;
        if(nodeMap!=null)
            nodeMap.clear();
        
        nodeMap = null;
        
        openSet = null;
        
        if(arrPool!=null)
            for(int i=0; i<arrPool.length; i++)
            {
                arrPool[i] = null;
            }
     
        nodePool = null;
        
        ObjectPool.clearAll();
        
        closestNode = null;
        s_relaxCount = 0;
    }
    
    /**
     * Reuses a pooled node when one is available. Only the settled bit of state is cleared and
     * m_Waynum is left as it was, so callers set nodeId and the expanded bit themselves.
     */
    private static RouteNode newNode()
    {
        RouteNode res = (RouteNode)nodePool.take();
        
        if(res == null)
        {
            res = new RouteNode();
        } else {
            // reset
            res.setVst(false);
            res.cost = Integer.MAX_VALUE;
            res.predecessor = null;
            res.predecessorCount = 0;
            res.segments = null;
        }
        
        return res;
    }
    
    /**
     * Reads one supertile's way stream into nodeMap. Records are grouped by way class with a byte
     * length, and a group whose class has weight 0 or below in the current profile is skipped
     * whole. Each way lists node pairs with a length base; both directions are added unless the
     * way is restricted and the profile forbids reverse travel. tiles is the batch being loaded
     * and only feeds the cross-tile check.
     */
    private static void loadWays(TileData aSupertile, BinaryTree tiles)
    {
        aSupertile.reader.seek(0);
        
        RoadLink tmpRoad = new RoadLink();
        
        RouteNode head = null;
        
        while(!aSupertile.reader.isAtEnd())
        {
            int l_queryIds = aSupertile.reader.readUnsignedShort();
            int l_len = aSupertile.reader.readUnsignedShort();

            // lengths that do not fit an unsigned short are escaped
            if(l_len == 65535) {                        
                l_len = aSupertile.reader.readInt();
            }

            // hal is the end offset of this class group.
            int hal = aSupertile.reader.position() + l_len;

            if(AppSettings.wayClassWeights[AppSettings.profile][l_queryIds] <= 0)
            {
                // drop way class if not allowed
                aSupertile.reader.skip(l_len);
                continue;
            }

            while(aSupertile.reader.position() < hal)
            {
                // Fewer than 3 bytes left ends reading of the whole supertile, not only of this
                // group.
                if(aSupertile.reader.available()<3)
                {
                    return;
                }

                tmpRoad.clear();

                // way id
                int l_waynum = aSupertile.reader.readInt();
                short l_info = (short)aSupertile.reader.readByte();
                short l_oneway = (short)aSupertile.reader.readByte();
                // Bit 0 of the oneway byte sets oneway; values above 1 mark the way restricted,
                // which suppresses reverse segments when reverseAllowed is false for the profile.
                tmpRoad.oneway = (byte)(l_oneway & 1);
                
                int forced;
                if(l_oneway > 1)
                    forced = 1;
                else
                    forced = 0;
                tmpRoad.restricted = (byte)forced;
                
                short l_prevlen = aSupertile.reader.readUnsignedByte();
                short l_listlen = aSupertile.reader.readUnsignedByte();
                    
                // A way without a node list is only used when it is excludeWay: its node
                // references are read from the prevlen bytes, and the first and last are joined in
                // both directions with a fixed length of 50 so that the excluded way exists in the
                // graph. Other ways of this kind are skipped.
                if(l_listlen == 0)
                {
                    if(l_waynum == excludeWay) {

                        // way without node list : connect its first and last node directly
                        ByteReader l_Reader = aSupertile.reader.slice(l_prevlen, null);

                        boolean startNode = true;

                        while(!l_Reader.isAtEnd())
                        {
                            long nodeIndex;

                            // A first byte other than 255 means a 3-byte node index on this
                            // supertile; 255 is followed by one more byte and two ints giving x
                            // and y of a node elsewhere, combined as x << 26 plus y.
                            if(l_Reader.readUnsignedByte() != 255)
                            {
                                int index = l_Reader.readMedium();
                                nodeIndex = MapPoint.nodeIdOf(aSupertile.tileId, index);
                            } else {
                                l_Reader.readUnsignedByte();
                                nodeIndex = (((long)l_Reader.readInt())<<26) + l_Reader.readInt();
                            }

                            if(startNode)
                            {
                                head = (RouteNode)nodeMap.get(nodeIndex);
                                if(head == null)
                                {
                                    head = newNode();
                                    head.nodeId = nodeIndex;
                                    nodeMap.put(head.nodeId, head);
                                }
                                head.setExpanded(true);
                            } 

                            if(l_Reader.isAtEnd())
                            {
                                RouteNode limb = (RouteNode)nodeMap.get(nodeIndex);
                                if(limb == null)
                                {
                                    limb = newNode();
                                    limb.nodeId = nodeIndex;
                                    nodeMap.put(limb.nodeId, limb);
                                }
                                limb.setExpanded(true);

                                head.addSegment(50, l_info, l_waynum, limb.nodeId);  
                                limb.addSegment(50, l_info, l_waynum, head.nodeId);
                            }

                            startNode = false;
                        }
                        continue;
                    }

                    aSupertile.reader.skip(l_prevlen);
                    continue;
                }

                // Skips the prevlen bytes; alpha is the end of the node-pair list.
                aSupertile.reader.seek(aSupertile.reader.position() + l_prevlen);   
                              
                int alpha = aSupertile.reader.position() + l_listlen;

                while(aSupertile.reader.position() < alpha)
                {
                    int l_lenOnTile = aSupertile.reader.readMedium();
                    short headCode = aSupertile.reader.readUnsignedByte();
                    long nx = MapPoint.nodeIdOf(aSupertile.tileId, l_lenOnTile);
                  
                    head = (RouteNode)nodeMap.get(nx);
                    if(head == null)
                    {
                        head = newNode();
                        head.nodeId = nx;
                        nodeMap.put(head.nodeId, head);
                    } 

                    head.setExpanded(true);

                    int base;
                    RouteNode limb;

                    // A marker byte of 255 introduces a target node on another tile given by
                    // absolute coordinates; otherwise the target is a 3-byte index on this
                    // supertile.
                    if(aSupertile.reader.readUnsignedByte() == 255)
                    {
                        // target node lies on another tile
                        short limbCode = aSupertile.reader.readUnsignedByte();
                        base = aSupertile.reader.readMedium();
                        int ny = aSupertile.reader.readInt();
                        int nz = aSupertile.reader.readInt();

                        // On a restricted way, a pair whose head code is above its target code is
                        // dropped when the profile forbids reverse travel.
                        if(headCode > limbCode && !AppSettings.reverseAllowed[AppSettings.profile] && tmpRoad.restricted != 0)
                            continue;

                        long nr = BitMath.pack(ny, nz);

                        limb = (RouteNode)nodeMap.get(nr);
                        if(limb == null)
                        {
                            int a;
                            // Taken together the clauses skip a target missing from nodeMap
                            // whenever loadedTiles holds its supertile; otherwise the target is
                            // created unexpanded, so findRoute loads its tiles when it is popped.
                            if((a = BitMath.supertileOf(nr)) > aSupertile.tileId && tiles.get(a) == null && loadedTiles.get(a) != null
                                    || loadedTiles.get(a) != null)
                                continue;
                            
                            limb = newNode();
                            limb.setExpanded(false);
                            limb.nodeId = nr;
                            nodeMap.put(limb.nodeId, limb);
                        }
                    }
                    else
                    {
                        base = aSupertile.reader.readMedium();
                        int limbIndex = aSupertile.reader.readMedium();
                        long nr = MapPoint.nodeIdOf(aSupertile.tileId, limbIndex);

                        if(nr == 2311468035178419L)
                        {
                            System.out.println("Found the wrong node");
                        }

                        limb = (RouteNode)nodeMap.get(nr);
                        if(limb == null)
                        {
                            limb = newNode();
                            limb.nodeId = nr;
                            nodeMap.put(limb.nodeId, limb);
                        }
                        limb.setExpanded(true);
                    }

                    head.addSegment(base, l_info, l_waynum, limb.nodeId);

                    // A restricted way gets no reverse segment unless the profile allows reverse
                    // travel.
                    if(forced != 0 && !AppSettings.reverseAllowed[AppSettings.profile])
                    {
                        continue;
                    }

                    // reverse direction for the way back
                    int reverseBase;
                    // Toggles the reverse flag: 1200 becomes 8389808 for the way back and 8389808
                    // becomes 1200, so addSegment stores the opposite sign.
                    if(base > maxOffset)
                        reverseBase = base - maxOffset;
                    else
                        reverseBase = base + maxOffset;
                                
                    limb.addSegment(reverseBase, l_info, l_waynum, head.nodeId);
                }
            }
        }
    }

    /**
     * Loads through PoiRequest every tile in stiles, or the tiles collected around aStartNode with
     * radius argument 2048 when stiles is null. Tiles already in loadedTiles are skipped, and each
     * loaded tile is passed to loadWays.
     */
    private static void loadTiles(long aStartNode, BinaryTree stiles) 
    {
        PoiRequest a = new PoiRequest();
        TileData b = new TileData();
        
        BinaryTree toLoad = new BinaryTree();
        BinaryTree tiles = null;

        if(stiles == null) {
            tiles = MapPoint.collectTiles(aStartNode, 2048, null);
        } else {
            tiles = stiles;
        }

        Cursor e = tiles.cursor();

        while(e.hasNext())
        {
            int val = (Integer)e.next();

            // check if tile already loaded, from earlier run
            if(loadedTiles.get(val) == null)
            {                                
                toLoad.put(val, new Integer(val));
            }
        }
        
        BinaryTree l_Tiles = a.loadTiles(b, AppSettings.getMapFile(), toLoad, 0, 1, null);
        
        Cursor loaded = l_Tiles.cursor();
        
        while(loaded.hasNext())
        {
            TileData tile = (TileData)loaded.next();

            int x = tile.tileId;
                                                
            // The tile counts as loaded only after its ways are read, while tiles handled earlier
            // in this batch already count for the cross-tile check.
            loadWays(tile, l_Tiles);

            loadedTiles.put(x, "x");
        }
    }

    /**
     * Loader used with profile 0: reads the tiles that loadRange returns for the tile holding
     * aStartNode, in the per-tile format, and adds one forward segment per entry with no reverse
     * segment.
     */
    private static void loadTile(long aStartNode) 
    {
        int run = BitMath.tileOf(aStartNode);

        if(loadedTiles.get(run) != null)
            return;

        PoiRequest a = new PoiRequest();
        TileData b = new TileData();

        BinaryTree root = new BinaryTree();
        
        // The tile is marked before reading, so a repeat call for the same tile returns at the
        // check above.
        loadedTiles.put(run, "x");

        b.routingOnly = true;

        a.loadRange(b, AppSettings.getMapFile(), run, 0, run, 1024, root);

        Cursor e = root.cursor();

        while(e.hasNext())
        {
            try
            {
                TileData tile = (TileData)e.next();
                tile.reader.seek(0);

                RoadLink tmpRoad = new RoadLink();

                int wayCount = 0;

                int baseAdd = tile.tileId;

                // tileId splits into tx (bits 10 and up) and ty (the low 10 bits), and each
                // becomes the high part of a coordinate. Example: tileId 2049 gives tx 2 and ty 1,
                // so local offsets (5, 7) map to x 131077 and y 65543.
                int tx = tile.tileId >> 10;
                int ty = tile.tileId - (tx << 10);

                int XPlus = tx << 16;
                int YPlus = ty << 16;

                while(!tile.reader.isAtEnd() && tile.reader.available()>=3)
                {
                    tmpRoad.clear();

                    // way id
                    int l_waynum = tile.reader.readInt();
                    
                    if(l_waynum == 7562161)
                    {
                        System.out.println("ou of mem thing");
                    }

                    short l_index = (short)tile.reader.readByte();

                    short l_oneway = (short)tile.reader.readByte();
                    int forced;
                    if(l_oneway > 1)
                        forced = 1;
                    else
                        forced = 0;
                    tmpRoad.restricted = (byte)forced;

                    if(!tile.reader.isAtEnd())
                    {
                        short l_prevlen = tile.reader.readUnsignedByte();
                        short l_listlen = tile.reader.readUnsignedByte();

                        if(AppSettings.wayClassWeights[AppSettings.profile][l_index] <= 0)
                        {
                            // drop way if not allowed in current profile
                            tile.reader.skip(l_prevlen + l_listlen);
                            continue;
                        }

                        wayCount++;
                        // After six kept ways, a way without a node list is skipped over its
                        // prevlen bytes.
                        if(l_listlen==0 && wayCount>6)
                        {
                            tile.reader.skip(l_prevlen);
                            continue;
                        }

                        tile.reader.seek(tile.reader.position() + l_prevlen);   
                              
                        int alpha = tile.reader.position() + l_listlen;

                        while(tile.reader.position() < alpha)
                        {
                            // The head node comes from two 16-bit offsets added to XPlus and
                            // YPlus, packed as x << 26 plus y.
                            long cv = ((long)(tile.reader.readUnsignedShort() + XPlus) << 26) + (tile.reader.readUnsignedShort() + YPlus);

                            RouteNode head = (RouteNode)nodeMap.get(cv);
                            if(head == null)
                            {
                                head = newNode();
                                head.nodeId = cv;
                                nodeMap.put(head.nodeId, head);
                            } 
                            head.setExpanded(true);

                            int base = tile.reader.readMedium();
                            long app = BitMath.pack(tile.reader.readInt(), tile.reader.readInt());

                            RouteNode limb = (RouteNode)nodeMap.get(app);
                            if(limb == null)
                            {
                                int limbTile;
                                // A target on another tile is skipped if that tile is already
                                // loaded, else created unexpanded; a target on this tile is
                                // created expanded.
                                if((limbTile = BitMath.tileOf(app)) != baseAdd)
                                {
                                    if(loadedTiles.get(limbTile) != null)
                                        continue;

                                    limb = newNode();
                                    limb.setExpanded(false);

                                } else {

                                    limb = newNode();
                                    limb.setExpanded(true);
                                }

                                limb.nodeId = app;
                                nodeMap.put(limb.nodeId, limb);
                            } 

                            head.addSegment(base, l_index, l_waynum, limb.nodeId);
                        }
                    } 
                }

            } catch (OutOfMemoryError ex)
            {
                // Logs the memory state and rethrows; findRoute's catch handles only Exception,
                // but its finally block still calls reset.
                System.out.println("Out of memory error loading supertile");
                System.out.println("Free memory : " + Runtime.getRuntime().freeMemory());
                System.out.println("Loading tile : " + run);
                throw ex;
            }
        }
    }

    // estimates cost from here to the end node (manhattan distance) and tracks the closest node
    private static int estimateCost(int l_Head, int l_Limb, RouteNode popornameshort)
    {
        // The result is (|dx| + |dy|) * profile speed >> distShift. Example: dx 300, dy 500 and
        // speed 20 give 800 * 20 >> 4 = 1000. When a node is passed, a new minimum moves the
        // keep-alive pin from the old closestNode to it and resets s_relaxCount; callers pass null
        // when they only want the number.
        int dx = neighbourTargetX - l_Head;
        
        if(dx<0)
            dx = -dx;
            
        int dy = neighbourTargetY - l_Limb;

        if(dy<0)
            dy = -dy;
        
        int l = dx + dy;
        int profile = AppSettings.profile;
                             
        int val = l * AppSettings.profileSpeeds[AppSettings.profile] >> distShift;

        if (val < s_removeDist && popornameshort != null)
        {
            s_removeDist = val;
            s_relaxCount = 0;

            if (closestNode != null)
            {
                // The old closest node loses its pin and is recycled if it is settled and no other
                // node points to it.
                closestNode.predecessorCount--;
                if (closestNode.predecessorCount == 0 && closestNode.isVst())
                {
                    closestNode.removeNode();
                }
            }

            closestNode = popornameshort;

            // keep the closest node alive
            popornameshort.predecessorCount++;
        }

        return val;
    }

    /**
     * Searches from startNode to endNode and returns the last node of the chain found, whose
     * predecessor links lead back to the start, after converting the chain's costs to plain travel
     * cost. If the end is not reached it can return closestNode or s_blockingNode, or null with
     * ActionQueue.current.status set. With excludeWay other than -1 the search ends at the first
     * segment of that way.
     */
    public static RouteNode findRoute(ActionQueue aCallback, long startNode, long endNode, int excludeWay)
    {
        RouteNode result = null;
        
        try
        {
            // costShift is 8 when option 27 is set and 3 otherwise; the other two shifts are the
            // same in both cases.
            if (Util.hasOption(AppSettings.options, 27))
            {
                costShift = 8;
                weightShift = 8;
                distShift = 4;
            } else {
                costShift = 3;
                weightShift = 8;
                distShift = 4;
            }
            
            s_relaxCount = 0;
            int settled = 0;

            // Supertile numbers of start and end rounded down to a multiple of 8, e.g. 1234
            // becomes 1232.
            m_endNode = BitMath.supertileOf(endNode) >> 3 << 3;
            m_startNode = BitMath.supertileOf(startNode) >> 3 << 3;

            RouteNode.excludeWay = excludeWay;
            
            // Fresh containers for every call; reset nulls them again at the end.
            loadedTiles = new BinaryTree();
            nodeMap = new LongMap();
            openSet = new AvlTreeMap();

            if(PoiRequest.loadedCount == 0)
            {
                new PoiRequest();
                TileData b = new TileData();
                b.routingOnly = true;

                PoiRequest.init(b, AppSettings.getMapFile(), 0);
            }
                                                    
            nodePool = new ObjectPool();

            for(int i=0; i<4; i++)
            {
                arrPool[i] = new ObjectPool();
            }
            
            // Tiles around both start and end are loaded up front as one batch.
            loadTiles(-1L, MapPoint.collectTiles(endNode, 2048, MapPoint.collectTiles(startNode, 2048, new BinaryTree())));
                                             
            if (AppSettings.profile == 0)
            {
                loadTile(startNode);
            }

            s_blockingNode = null;

            Runtime.getRuntime();

            RouteNode start = (RouteNode)nodeMap.get(startNode);
            
            if(start==null)
            {
                if(aCallback != null)
                    ActionQueue.current.status = 5; // node missing
                
                System.out.println("Calculation handler : Could not find starting node in loaded memory map - problem with tile loader ? crashing soon");
                reset();
                return null;               
            }

            startX = start.getTileX();
            startY = start.getTileY();

            System.gc();
            System.gc();
            
            // A normal search needs the end node in the loaded graph; with excludeWay set, the
            // target coordinates come straight from the packed endNode.
            if(excludeWay == -1)
            {
                RouteNode endRouteNode = (RouteNode)nodeMap.get(endNode);
                if(endRouteNode == null)
                {
                    if(aCallback != null)
                        ActionQueue.current.status = 6; // dest node not on map

                    reset();
                    return null;
                }

                neighbourTargetX = endRouteNode.getTileX();
                neighbourTargetY = endRouteNode.getTileY();
            } else {
                neighbourTargetX = (int)(endNode >> 26);
                neighbourTargetY = (int)(endNode - ((long)neighbourTargetX<<26));
            }

            // Starting at Integer.MAX_VALUE lets the start node become the first closestNode in
            // the next call, which also pins it once.
            s_removeDist = Integer.MAX_VALUE;
            closestNode = null;
            s_removeBase = startEstimate = estimateCost(startX, startY, start);
            // The margin is the estimate for 30000 units of Manhattan distance, e.g. 37500 with
            // speed 20 and distShift 4.
            s_removeMargin = estimateCost(neighbourTargetX + 30000, neighbourTargetY, null);
            // The start cost is its estimate alone (travel cost 0), shifted by costShift.
            start.cost = 0 + (estimateCost(start.getTileX(), start.getTileY(), null)<<costShift);
            
            start.predecessorCount++; // never remove the start node
            
            openSet.put(start.cost, start);

            Stopwatch demoStopWatch = new Stopwatch("Route Calculation");
            demoStopWatch.start();

            RouteNode current;
            // Lowest-cost open node first; the node stays in openSet until the remove at the
            // bottom of the loop.
            while((current = (RouteNode)openSet.first()) != null)
            {
                if(current.isVst())
                {
                    System.out.println("Settled node found in priority queue !" + current.nodeId);
                }
                
                // More than 5000 pops without a new closest node gives up and returns the closest
                // node found.
                if(++s_relaxCount>5000) {

                    System.out.println("Breaking on Manhatten distance : next distance : " + estimateCost(current.getTileX(), current.getTileY(), null) + " minManhattan count : " + s_removeDist + " Point : " + closestNode.nodeId);
                    result = closestNode;
                    break;
                }
                
                // The search also gives up when the best estimate is below 300000 and the popped
                // node's estimate exceeds 500 times that, provided closestNode is still pinned.
                if(s_removeDist <300000 && estimateCost(current.getTileX(), current.getTileY(), null) > s_removeDist*500 && closestNode.predecessorCount >= 1) {
                    
                    System.out.println("Breaking on Manhatten distance : next distance : " + estimateCost(current.getTileX(), current.getTileY(), null) + " minManhattan : " + s_removeDist + " Point : " + closestNode.nodeId);
                    result = closestNode;
                    break;
                }
                
                settled++;

                if(current.nodeId == endNode)
                {
                    result = current;
                    break;
                }

                if(s_blockingNode != null)
                {
                    result = s_blockingNode;
                    break;
                }

                // load the tiles around the node on first visit
                if(current.state >= 0)
                {
                    // A clear sign bit in state means the node is not expanded yet; profile 0 uses
                    // the single-tile loader.
                    if(AppSettings.profile == 0)
                        loadTile(current.nodeId);
                    else
                        loadTiles(current.nodeId, null);
                    current.setExpanded(true);
                }

                // Settled before relax, so relax and removeNode see this node as settled.
                current.setVst(true);

                // Debug output is a KML Placemark for the popped node, giving its travel-cost part
                // (sd) and its estimate (md).
                if(AppSettings.debug)
                {
                    int tileX = current.getTileX();
                    int tileY = current.getTileY();
                    System.out.println("<Placemark>");
                    long pre = -1L;
                    if(current.predecessor != null)
                        pre = current.predecessor.nodeId;
                    long md = estimateCost(current.getTileX(), current.getTileY(), current);
                    System.out.println("<name>" + current.nodeId + ":" + tileX + "," + tileY + ",sd:" + ((current.cost >> costShift) - md) + "md " + md + ";pre" + pre + "; pre way : " + current.getWayIndex() + " " + current.getSide() + "</name>");
                    if(current.isVst())
                        System.out.println("<styleUrl>#msn_ylw-pushpin_copy8</styleUrl>");
                    else
                        System.out.println("<styleUrl>#msn_red-pushpin_copy0</styleUrl>");
                    System.out.println("<Point>");
                    System.out.println("<coordinates>" + FixedMath.format(BitMath.toLongitude((long)current.getTileX(), 26)) + "," + FixedMath.format(BitMath.toLatitude(current.getTileY(), 26)) + ",0</coordinates>");
                    System.out.println("</Point>");
                    System.out.println("</Placemark>");
                }

                if(current.nodeId == 2571827071435751L)
                {
                    System.out.println("Crashing node");
                }

                // A node without segments leads nowhere and is recycled at once.
                if(current.segments == null)
                {
                    current.removeNode();
                } else {
                    current.relax();

                    if(s_blockingNode != null)
                    {
                        result = s_blockingNode;
                        break;
                    }

                    // Segments are no longer needed once a node is settled; small arrays go back
                    // to arrPool by record count.
                    if(current.segments.length >> 2 < 4)
                        arrPool[current.segments.length >> 2].release(current.segments);
                    current.segments = null;

                    // No node points to this one as predecessor, so it cannot lie on the result
                    // chain.
                    if(current.predecessorCount == 0)
                        current.removeNode();
                }

                // Removal is by cost key; removeNode does not change cost, so the key still
                // matches.
                openSet.remove(current.cost);
            }

            demoStopWatch.stop();

            if(AppSettings.debug)
                Log.print("Calculation done, settled : " + settled);

            // With no result and still more than 40000 from the target, status becomes 2 for fewer
            // than 30 settled nodes and 4 otherwise, and null is returned; otherwise the closest
            // node is returned instead.
            if(result == null && s_removeDist > 40000)
            {
                if(aCallback != null)
                {
                    if(settled<30)
                        ActionQueue.current.status = 2;
                    else
                        ActionQueue.current.status = 4;
                }
            } else if(result == null) {
                result = closestNode;
            }

            // convert the costs of the route chain back to plain travel costs
            for(RouteNode traceBack = result; traceBack != null; traceBack = traceBack.predecessor)
            {
                // Shifting out costShift and subtracting the node's own estimate leaves its travel
                // cost; the segments are dropped as well.
                traceBack.cost = (traceBack.cost >> costShift) - estimateCost(traceBack.getTileX(), traceBack.getTileY(), null);
                traceBack.segments = null;
            }

            return result;
            
        } catch ( Exception e)
        {
            if(AppSettings.debug)
            {
                Log.print("Exception in route calculation for : " + startNode + " to " + endNode);
            }
            // Status 9 marks the failure; result holds whatever a break had already set, and null
            // otherwise.
            if(aCallback!=null)
                ActionQueue.current.status = 9;

            e.printStackTrace();
            return result;
        } finally{

            try
            {
                // Runs on every exit, including the early returns that have already called reset.
                reset();
            } catch( Exception e)
            {
                System.out.println("Exception in route cleanup");
                if(AppSettings.debug)
                    Log.print("Exception in route cleanup");
            }
        }
    }

    /**
     * Takes this node out of nodeMap, hands it to nodePool and sets nodeId to -1, then releases
     * its hold on its predecessor. A settled predecessor left with no children is removed too, so
     * a dead branch is recycled back up the chain. Example: in A <- B <- C, with B settled and
     * only C pointing to it, removing C removes B, and then A if the same holds for it.
     */
    private final void removeNode()
    {
        if(predecessorCount != 0)
        {
            System.out.println("Removing node with predecessor count != 0 !!" + nodeId);
        }

        removedCount++;
        RouteNode pred = this.predecessor;
        this.predecessor = null;
        nodeMap.remove(nodeId);
        nodePool.release(this);
        nodeId = -1L;

        if(pred != null && --pred.predecessorCount == 0 && pred.isVst())
        {
            pred.removeNode();
        }
    }

    /**
     * Relaxes every segment of this settled node, giving each unsettled target a lower cost and
     * this node as predecessor where the path improves. First, once the search has come
     * s_removeMargin closer than s_removeBase, it prunes unreached nodes lying more than
     * s_removeMargin beyond s_removeBase. It also sets s_blockingNode for excludeWay.
     */
    private void relax()
    {
        int i = 0;
        // This node's own estimate; it is subtracted below because cost holds travel cost plus
        // this estimate.
        int distance = estimateCost(getTileX(), getTileY(), this);

        // drop unvisited nodes that lie far behind
        if(distance < s_removeBase - s_removeMargin)
        {
            int removed = 0;
            // Example: s_removeBase 100000 and a margin of 37500 prune once distance drops below
            // 62500, removing nodes with cost Integer.MAX_VALUE whose estimate exceeds 137500.
            for(int n = 0; n < nodeMap.capacity; n++)
            {
                RouteNode far;
                if(nodeMap.entries[n] != null && (far = (RouteNode)nodeMap.entries[n]).cost == Integer.MAX_VALUE
                        && estimateCost(far.getTileX(), far.getTileY(), null) > s_removeBase + s_removeMargin)
                {
                    if(far.segments != null)
                    {
                        if(far.segments.length >> 2 < 4)
                            arrPool[far.segments.length >> 2].release(far.segments);
                        far.segments = null;
                    }
                    far.removeNode();
                    removed++;
                }
            }

            System.gc();

            if(AppSettings.debug)
                Log.print("Removed far nodes : " + removed);

            // The next prune needs another margin of progress from here.
            s_removeBase = distance;
        }

        if(segments == null)
        {
            System.out.println("node without segments : " + this.nodeId);
            return;
        }

        for(; i < segments.length; i += 4)
        {
            // The target id is rebuilt from its two stored parts; the lookup gives null when that
            // node is not in nodeMap.
            RouteNode target = (RouteNode)nodeMap.get((long)segments[i + 2] << 31 | segments[i + 3]);

            // A segment on excludeWay either ends relaxation with this node as blocker, when the
            // target is missing or settled, or makes the target the blocker, which is then relaxed
            // below and ends the loop.
            if(excludeWay != -1 && (segments[i + 1] == excludeWay || -segments[i + 1] == excludeWay))
            {
                if(target == null)
                {
                    s_blockingNode = this;
                    return;
                }
                if(target.isVst())
                {
                    s_blockingNode = this;
                    return;
                }
                s_blockingNode = target;
            }

            if(target != null && !target.isVst())
            {
                // The low 23 bits hold the length and the bits above them the way class.
                int length = segments[i] & 0x7fffff;
                int wayClass = segments[i] >> 23;

                int weight;
                // Example: length 1000, class speed 16 and weight 4 give 64000, which >> 8 makes
                // 250.
                if(AppSettings.profile == 0)
                {
                    weight = length * AppSettings.wayClassSpeeds[wayClass] * AppSettings.wayClassWeights[AppSettings.profile][wayClass];
                } else {
                    weight = length * AppSettings.wayClassWeights[AppSettings.profile][wayClass] * AppSettings.profileSpeeds[AppSettings.profile];
                }

                int segmentCost = weight >> weightShift;
                // New target cost: cost >> costShift minus distance is the travel cost so far, to
                // which the segment cost and the target's estimate are added.
                int newCost = (cost >> costShift) + segmentCost - distance + estimateCost(target.getTileX(), target.getTileY(), null);

                // The blocking node may be updated even if this node is already its predecessor.
                if(newCost < target.cost >> costShift && (target.predecessor != this || target == s_blockingNode))
                {
                    // This node gains a child; the old predecessor loses one and is recycled if it
                    // is settled and has no children left.
                    predecessorCount++;

                    if(target.predecessor != null)
                    {
                        RouteNode old = target.predecessor;
                        target.predecessor = this;
                        if(--old.predecessorCount == 0 && old.isVst())
                            old.removeNode();
                    } else {
                        target.predecessor = this;
                    }

                    // An unreached target has no openSet entry yet.
                    if(target.cost != Integer.MAX_VALUE)
                        openSet.remove(target.cost);

                    target.cost = newCost << costShift;
                    openSet.add(target.cost, target);
                    // The sign of the stored way number records the side for getSide; state keeps
                    // its flag bits and takes the new way class.
                    target.m_Waynum = segments[i + 1];
                    target.state = (byte)(target.state & 0xc0 | wayClass & 0x3f);

                    // Once the blocking edge is relaxed, the remaining segments are skipped.
                    if(target == s_blockingNode || this == s_blockingNode)
                        return;
                }
            }
        }
    }

    /**
     * Sets or clears bit 6 (0x40), leaving the expanded bit and the way class bits unchanged.
     */
    private void setVst(boolean settled)
    {
        if(settled)
        {
            state |= 0x40;
            return;
        }
        state &= 0xbf;
    }

    private boolean isVst()
    {
        if((state & 0x40) > 0)
            return true;
        return false;
    }

    /**
     * Bit 7 is the byte's sign bit, so subtracting or adding 128 toggles it without touching the
     * other bits; e.g. 0x40 (64) becomes -64 (0xC0). The sign checks make repeated calls harmless.
     */
    private void setExpanded(boolean expanded)
    {
        if(expanded)
        {
            if(state >= 0)
            {
                state -= 128;
                return;
            }
        } else if(state < 0)
        {
            state += 128;
        }
    }

    /**
     * Low 6 bits of state, written by relax from the segment that last improved the node.
     */
    public final int getWayClass()
    {
        return state & 0x3f;
    }
}
