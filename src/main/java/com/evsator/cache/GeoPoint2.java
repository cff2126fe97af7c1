/*
 * Holds one map point on the integer grid together with the road segments that meet at it. The
 * segment cache's node index stores points under their packed key, and getInstance finds or
 * inserts the shared point for a key. The cell helpers turn a point into the map cells to load
 * around it. addSegment prepends to the segment list threaded through RoadSegment.nextAt and
 * setNextAt and clears segmentsBuilt. buildSegments then relinks that list by bearing and writes
 * the outline corner offsets of each segment end. Routing helpers walk the same list to test
 * passability, gather nearby segments and find a way's position at the point.
 */
package com.evsator.cache;

import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;
import com.evsator.collections.AvlIntTree;
import com.evsator.collections.PositionConverter;
import com.evsator.collections.Cursor;
import com.evsator.collections.NodeList;
import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import lib.fixedpoint.math.NumberFormat;

/**
 * A map point on the integer grid. Its packed key is gridX shifted left by 26 plus gridY, and its
 * segments form a list threaded through RoadSegment.nextAt(this).
 */
public final class GeoPoint2
{
   /**
    * Neighbours in a doubly linked list of points kept by other code; this class only stores and
    * returns them.
    */
   private GeoPoint2 prev = null;
   private GeoPoint2 next = null;
   private short angle;
  public int gridX = 0, gridY = 0;

  public boolean visible = false;
  /** Set by CacheEntry.followToJunction: true at a junction (a point where another way meets). */
  public boolean isNavNode = false;
  /**
   * True once buildSegments has relinked the list and set the corner offsets. addSegment clears
   * it, so a newly added segment makes the next buildSegments call run again.
   */
  private boolean segmentsBuilt = false;
  public RoadSegment firstSegment = null;

/**
 * Highest AppConfig.levels value among the drawn segments here, raised by buildSegments; -1 until
 * then. acceptsSegment requires a segment's level to equal it.
 */
private byte level = -1;
/**
 * realDistance gives back 100000 instead of a distance when either axis difference exceeds this.
 */
private static long OVERFLOW_LIMIT=1000000L;

public final GeoPoint2 getPrev()
    {
        return prev;
    }
    public final GeoPoint2 getNext()
    {
        return next;
    }

/**
 * Returns -1, 0 or 1 as this point's packed key is below, equal to or above packedkey.
 */
public final int compareKey(long packedkey)
{
    long diff = computeKey() - packedkey;
    if(diff == 0) return 0;
    if(diff<0) return -1;
    else return 1;
}
public final void setNext(GeoPoint2 next)
{
    this.next = next;
}
    public final void setPrev(GeoPoint2 prev)
    {
        this.prev = prev;
    }

  /**
   * Brings the point back onto the grid after panning: x (longitude) wraps round, y (latitude)
   * stops at the poles.
   */
  public final void normalize()
  {
         // The mask keeps the low 26 bits, so gridX 2^26 + 5 wraps to 5 and -1 wraps to 2^26 - 1
         // under two's complement.
         gridX = gridX & ((1 << 26) - 1);
         // Unlike gridX, gridY is clamped into 0..2^26-1 rather than wrapped.
         if (gridY < 0) gridY = 0;
         if (gridY >= (1 << 26)) gridY = (1 << 26) - 1;
  }

  public final int getLevel()
  {
         return level;
  }

  public final int getAngle()
  {
         return angle;
  }
  public final void setAngle(int z)
  {
        // Stored as a short, so values outside -32768..32767 wrap.
        angle=(short)z;

  }

    public final long getKey()
    {
        return computeKey();
    }
    public final void moveX(int pixdiff)
    {
         // No wrapping happens here; normalize brings the point back into range.
         gridX += pixdiff;
    }

    /**
     * Checks at most 10 segments and skips ways of kind 1. It is true at the first way with
     * oneway 0 or the first segment that starts here.
     */
    public final boolean hasRoadNearby()
    {
        int loops=0;
        // A point never marked visible (addGeometry sets the flag) reports false before its list
        // is walked.
        if(!visible)
            return false;
        RoadSegment segment;
       for(segment = firstSegment; segment != null && loops<10; segment = segment.nextAt(this)){
         loops++;
         if(segment.way.kind==1) continue;
         if(segment.way.oneway==0) return true;
         // On a one-way road, only a segment leaving from this point counts. The test compares
         // packed keys rather than object identity.
         if(segment.start.getPackedKey() == getPackedKey())
           return true;
       }
        return false;
   }


   /**
    * True when one of the first five segments here has direction 0 or more, the same test
    * CacheEntry.update uses for being on the route.
    */
   public final boolean hasForwardSegment()
   {
     int loops=0;
     for(RoadSegment segment = firstSegment;segment != null && loops<5;segment = segment.nextAt(this))
       {
         loops++;
         if(segment.direction >= 0) return true;

       }
     return false;

   }



    public final int distanceTo(GeoPoint2 other)
    {
        return distanceToPoint(other.gridX , other.gridY);
    }

    /**
     * The distance in metres to the grid point, as realDistance gives it.
     */
    public final int distanceToPoint(int xx,int yy)
    {
        return realDistance(new GeoPoint2(xx, yy, (byte) 0));
    }

  /**
   * Collects into rv the cell indexes of the centre and its eight neighbours one step of 2048 grid
   * units away, creating rv when it is null. Each index is both key and value.
   */
  public static AvlIntTree buildNeighborIndex(long centrekey,int gridWidth, AvlIntTree rv)
  {

    if(rv==null)
    rv = new AvlIntTree();
     GeoPoint2 centerPoint = new GeoPoint2(centrekey);
     // gridWidth is not used; the step is fixed
     int step = 2048;
     int index = PositionConverter.packedCellIndex(centerPoint.getPackedKey());
     rv.put(index, new Integer(index));
     // transposedKey(step) gives the cell at smaller x and larger y, the north-west neighbour,
     // since y grows with latitude.
     index = PositionConverter.packedCellIndex(centerPoint.transposedKey(step));
     rv.put(index, new Integer(index));
     // Puts the same north-west key again, so the tree still ends up with one entry for that cell.
     index = PositionConverter.packedCellIndex(centerPoint.transposedKey(step));
     rv.put(index, new Integer(index));
     // Keys are packed like getPackedKey, gridX shifted left by 26 plus gridY, before
     // PositionConverter.packedCellIndex.
     index = PositionConverter.packedCellIndex(((long)centerPoint.gridX << 26) + ((long)centerPoint.gridY + step));
     rv.put(index, new Integer(index));
     // The remaining puts go round clockwise from north-east to west, which completes all eight
     // neighbours.
     index = PositionConverter.packedCellIndex((((long)centerPoint.gridX + step) << 26) + ((long)centerPoint.gridY + step));
     rv.put(index, new Integer(index));
     index = PositionConverter.packedCellIndex((((long)centerPoint.gridX + step) << 26) + centerPoint.gridY);
     rv.put(index, new Integer(index));
     index = PositionConverter.packedCellIndex((((long)centerPoint.gridX + step) << 26) + ((long)centerPoint.gridY - step));
     rv.put(index, new Integer(index));
     index = PositionConverter.packedCellIndex(((long)centerPoint.gridX << 26) + ((long)centerPoint.gridY - step));
     rv.put(index, new Integer(index));
     index = PositionConverter.packedCellIndex((((long)centerPoint.gridX - step) << 26) + ((long)centerPoint.gridY - step));
     rv.put(index, new Integer(index));
     index = PositionConverter.packedCellIndex((((long)centerPoint.gridX - step) << 26) + centerPoint.gridY);
     rv.put(index, new Integer(index));
     return rv;
  }

  /**
   * Cell of 4096 by 4096 grid units: gridX / 4096 shifted left by 14, plus gridY / 4096. Example:
   * gridX 8192 and gridY 12288 give (2 << 14) + 3 = 32771. CacheEntry.matches compares this value
   * with a map segment key.
   */
  public final int cellKey()
  {
    return (gridX >> 12 << 14) + (gridY >> 12);
  }

  /**
   * Cell indexes of the four points gridWidth away on the diagonals (x±w, y±w). The point's own
   * cell appears only when a corner lies in it, and gridWidth 0 yields a single index.
   */
  public final AvlIntTree searchTree(int gridWidth)
  {
    AvlIntTree rv = new AvlIntTree();
    int skew=gridWidth;
     int skewIndex = PositionConverter.cellIndex(gridX+skew, gridY+skew);
     rv.put(skewIndex,new Integer(skewIndex));
     int inverseSkewIndex = PositionConverter.cellIndex(gridX - skew, gridY - skew);
     rv.put(inverseSkewIndex, new Integer(inverseSkewIndex));
     skewIndex = PositionConverter.cellIndex(gridX+skew, gridY-skew);
     rv.put(skewIndex, new Integer(skewIndex));
     inverseSkewIndex = PositionConverter.cellIndex(gridX - skew, gridY + skew);
     rv.put(inverseSkewIndex,new Integer(inverseSkewIndex));
     return rv;

  }
  /**
   * One-entry tree with the point's own cell index, in the same shape that searchTree and
   * buildNeighborIndex return.
   */
  public final AvlIntTree selfIndex()
  {
   AvlIntTree rv=new AvlIntTree();
     int selfIndex = PositionConverter.cellIndex(gridX, gridY);
     rv.put(selfIndex,new Integer(selfIndex));
   return rv;
  }

  /**
   * Packed key of the point moved skewFactor down in x and up in y. The x difference is computed
   * as a long because skewFactor is one, so the shift by 26 cannot overflow an int.
   */
  private long transposedKey(long skewFactor)
  {
    return ((gridX - skewFactor) << 26) + gridY + skewFactor;
  }

  private long computeKey()
  {
    return ((long)gridX << 26) + gridY;
  }
public final void moveY(int pixdiff)
{
    gridY += pixdiff;
}

  /**
   * Bearing in degrees to other, counted from increasing x (0) towards increasing y (90) and
   * normalised by normalizeDegrees. The x difference is divided by xScaleFixed, which puts both
   * axes in y units before atan. atan covers only -90..90, so 180 is added when other lies at
   * smaller x. An equal gridX uses ±pi/2 directly, avoiding a division by zero. Example: 10 units
   * up and 10 right at xScale 1024 gives atan(1), which is 45.
   */
  public final short bearingTo(GeoPoint2 other)
  {
    long tan;
    if (other.gridX == gridX)
    {
      if (other.gridY > gridY)
        tan =NumberFormat.divide(NumberFormat.PI,NumberFormat.toFixed(2));
      else
        tan =NumberFormat.divide(NumberFormat.PI,NumberFormat.toFixed(-2));
    }
    else
        tan =NumberFormat.atan(NumberFormat.divide(NumberFormat.toFixed(other.gridY -
          gridY),NumberFormat.divide(NumberFormat.toFixed(other.gridX - gridX),GeoPoint.xScaleFixed)));
    // The short cast drops the fraction of the degree value.
    short angle = (short)NumberFormat.toLong(NumberFormat.multiply(tan, RoadSegment.RADIANS_TO_DEGREES));
    if (other.gridX < gridX)
      angle = (short) (angle + 180);
    angle = (short)TrafficUtils.normalizeDegrees(angle);
    return angle;
  }

  /**
   * A segment on the route (direction 0 or more) is always accepted. Any other segment needs a
   * level equal to this point's level and must be found in this point's list. A route segment met
   * anywhere in the list gives false, and so does reaching a ninth segment.
   */
  public final boolean acceptsSegment(RoadSegment segment)
  {
    if (segment.direction >= 0) return true;

    if (AppConfig.levels[segment.way.roadClass] != level)
    {
      return false;
    }
    RoadSegment testedSegment;
    boolean segmentFound=false;
    int loops=0;
    for (testedSegment = firstSegment; testedSegment != null; testedSegment = testedSegment.nextAt(this))
    {

      if (testedSegment == segment && AppConfig.levels[testedSegment.way.roadClass] == level)
        segmentFound = true;
      else if (testedSegment.direction >= 0)
        return false;
        loops++;
     if(loops >8) return false;
    }

    return segmentFound;
  }

  // Orders the segments at this point by bearing and works out the corner
  // offsets of their outlines where neighbouring segments meet.
  public final void buildSegments()
  {
    // These two carry each segment's outline offsets into the next iteration. sinlength and
    // coslength then hold the previous segment's pair for plain joins.
    int normalLength = 30, weirdLength = 30;
    if (segmentsBuilt)
      return;

    // segments keyed by the bearing at which they leave this point
    AvlIntTree startmarkers = new AvlIntTree();
    // segments whose bearing was already taken by another one
    AvlIntTree collisions = null;
    boolean oldLinePolarity = true;
    int segcount = 0,loopprotect=0;
    RoadSegment testedSegment = firstSegment;
    int xy;
    // First pass: each drawn segment is keyed by the bearing at which it leaves this point.
    // Segments with line width 0 are left out of the ordering.
    while (testedSegment != null)
    {
      if(AppConfig.lineWidths[testedSegment.way.roadClass]==0)
      {
        testedSegment = testedSegment.nextAt(this);
        continue;
      }
      if (getPackedKey() == testedSegment.end.getPackedKey())
      {
        // A segment ending here leaves in the opposite direction, so its bearing is turned by 180.
        // Example: bearing 30 towards its end gives 210 as seen from here.
        xy=TrafficUtils.normalizeDegrees(180+testedSegment.getBearing());
      }
      else
        xy= testedSegment.getBearing();
      // A second segment at an already used degree goes into collisions under the first free
      // degree from there, and later copies the first segment's corners. Example: three segments
      // at 90 give startmarkers 90, then collisions 90 and 91.
      if (startmarkers.containsKey(xy))
      {
        if (collisions == null)
          collisions = new AvlIntTree();
        while(collisions.containsKey(xy))
          xy++;
        collisions.put(xy,testedSegment);
      }
      else
      {
        startmarkers.put(xy, testedSegment);
        segcount++;
      }
      testedSegment = testedSegment.nextAt(this);
      loopprotect++;
      // Stops after the 11th drawn segment, so at most 11 segments are ordered.
      if (loopprotect > 10)
      {
        System.out.println("Something wrong with segments in point list ! " + getPackedKey());
        break;
      }
    }
    RoadSegment oldLine = null;
    // With no drawn segment there is nothing to order, and the list is left as it was.
    if(segcount==0)
    {
      segmentsBuilt=true;
      return;
    }
    // Second pass: segments are taken in ascending bearing and relinked in that order with
    // setNextAt. Each neighbouring pair gets the outline corner the two share.
    Cursor markers = startmarkers.iterator();
    testedSegment = (RoadSegment) markers.next();
    firstSegment = testedSegment;
    // lastTouchedIn tells whether the current segment starts here, which selects its start corners
    // (startA, startB) over its end corners. oldLinePolarity keeps the same flag for the previous
    // segment.
    boolean lastTouchedIn = testedSegment.startsAt(this);
    RoadSegment firstLine = testedSegment;
    boolean plainPair = false;

    while (testedSegment != null)
    {
      boolean plainJoin = false;
      short width = AppConfig.lineWidths[testedSegment.way.roadClass];

      if (level < (byte)AppConfig.levels[testedSegment.way.roadClass])
        level = (byte)AppConfig.levels[testedSegment.way.roadClass];

      int sinlength = normalLength;
      int coslength = weirdLength;
      // Half-width offset perpendicular to the bearing: x = width * xScale * sin >> 20, y =
      // -(width * cos >> 10), with sin and cos in thousandths. Example: width 8 at bearing 90 with
      // xScale 1024 and sin 1000 gives 8192000 >> 20 = 7, and cos 0 gives y 0.
      normalLength = (int)((width * ((long)GeoPoint.xScale * TrafficUtils.sineOf((short) testedSegment.getBearing()))) >> 20);
      weirdLength = -(width * TrafficUtils.cosineOf((short) testedSegment.getBearing()) >> 10);
      // A lone segment gets a square end, with corners A and B at plus and minus the offset at
      // whichever of its ends lies here.
      if(segcount==1){
          if(lastTouchedIn)
          {
      testedSegment.startAX = (byte)normalLength;
      testedSegment.startAY = (byte)weirdLength;
      testedSegment.startBX = (byte) -normalLength;
      testedSegment.startBY = (byte) -weirdLength;

                  }

          else{
      testedSegment.endAX = (byte)normalLength;
      testedSegment.endAY = (byte)weirdLength;
      testedSegment.endBX = (byte) -normalLength;
      testedSegment.endBY = (byte) -weirdLength;

                  }
          }
      // slope is filled once and means x change per unit y, times 1024; Long.MIN_VALUE marks it as
      // not yet set. Example: start (0,0), end (10,-20) gives 1024*10/20 = 512. Equal gridY gets a
      // fixed marker value that the intercept step checks.
      if (testedSegment.slope == Long.MIN_VALUE)
      {
        if (testedSegment.start.gridY == testedSegment.end.gridY)
          testedSegment.slope = 9007199254740991L;
        else
          testedSegment.slope = 1024 * (long) (testedSegment.end.gridX - testedSegment.start.gridX) /(testedSegment.start.gridY - testedSegment.end.gridY);

      }
      // Side A's edge passes through start + offset and side B's through start - offset. Each edge
      // is stored as the intercept for x = intercept - slope*y/1024 and computed once. A
      // horizontal segment gets Long.MIN_VALUE on both sides.
      if (testedSegment.interceptA == Long.MAX_VALUE)
        if (testedSegment.slope != 9007199254740991L)
        {
          testedSegment.interceptA = (long) testedSegment.start.gridX + ( (normalLength)) + ( (testedSegment.slope * (long) (testedSegment.start.gridY + (weirdLength)) >> 10));
          testedSegment.interceptB = (long) testedSegment.start.gridX + ( -(normalLength)) + ( (testedSegment.slope * (long) (testedSegment.start.gridY + -(weirdLength)) >> 10));
        }
        else
        {
          testedSegment.interceptA = Long.MIN_VALUE;
          testedSegment.interceptB = Long.MIN_VALUE;
        }
      if (oldLine != null)
      {
        int bearing = testedSegment.getBearing();
        int oldBearing = oldLine.getBearing();
        long edge;
        // A segment ending here is seen mirrored, so its side B is the shared edge and its bearing
        // is turned by 180. The previous line likewise uses side B when it starts here and side A
        // otherwise.
        if (lastTouchedIn)
          edge = testedSegment.interceptA;
        else
        {
          edge = testedSegment.interceptB;
          bearing += 180;
        }
        long oldEdge;
        if (oldLinePolarity)
          oldEdge = oldLine.interceptB;
        else
        {
          oldEdge = oldLine.interceptA;
          oldBearing += 180;
        }
        int turn;
        // turn is the angle between the two lines, folded into 0..180. Example: bearings 10 and
        // 350 give 10 - 350, which normalises to 20.
        if ((turn = TrafficUtils.normalizeDegrees(bearing - oldBearing)) > 180) turn = 360 - turn;
        plainPair = false;
        // Nearly straight (30 or less) and nearly reversed (160 or more) joins skip the
        // intersection. With three or more segments each end takes its own offset (plainJoin);
        // with exactly two, both get square ends (plainPair).
        if (turn <= 30 || turn >= 160)
        {
          if (segcount > 2)
            plainJoin = true;
          else if (segcount == 2)
            plainPair = true;
        }

        if (!plainPair && !plainJoin)
        {
          long x, y;
          // Otherwise the corner is where the two edges cross: y = 1024 (edge - oldEdge) / (slope
          // - oldSlope), then x from the current edge. A horizontal or steep (beyond ±30000)
          // current line instead takes its own offset y and finds x on the old edge. A horizontal
          // old line takes y from its own offset.
          if (edge != Long.MIN_VALUE && testedSegment.slope >=-30000 && testedSegment.slope <=30000)
          {
            if (oldEdge == Long.MIN_VALUE)
            {
              if (oldLinePolarity)
                y = oldLine.start.gridY - coslength;
              else
                y = oldLine.start.gridY + coslength;
              x = edge - testedSegment.slope * y / 1024L;
            }
            else
            {
              y = 1024L * (edge - oldEdge) / (testedSegment.slope - oldLine.slope);
              x = edge - testedSegment.slope * y / 1024L;
            }
          }
          else
          {
            if (lastTouchedIn) y = testedSegment.start.gridY + weirdLength;
            else y = testedSegment.start.gridY - weirdLength;
            x = oldEdge - oldLine.slope * y / 1024L;
          }
          // Corners are stored as byte offsets from the segment's end point, so values outside
          // -128..127 wrap.
          if(lastTouchedIn)
          {
            testedSegment.startAY = (byte)(y - testedSegment.start.gridY);
            testedSegment.startAX = (byte)(x - testedSegment.start.gridX);
          }
          else
          {
            testedSegment.endBY = (byte)(y - testedSegment.end.gridY);
            testedSegment.endBX = (byte)(x - testedSegment.end.gridX);
          }

          if(oldLinePolarity)
          {
          oldLine.startBY = (byte)(y - oldLine.start.gridY);
          oldLine.startBX = (byte)(x - oldLine.start.gridX);
          }
          else
          {
          oldLine.endAY = (byte)(y - oldLine.end.gridY);
          oldLine.endAX = (byte)(x - oldLine.end.gridX);
          }
        }

        if(plainJoin){
            if(lastTouchedIn)
            {
                testedSegment.startAX = (byte) normalLength;
                testedSegment.startAY = (byte)weirdLength;
            }
            else
            {
              testedSegment.endBX = (byte) -normalLength;
              testedSegment.endBY = (byte) -weirdLength;
            }
            if(oldLinePolarity)
            {
                oldLine.startBY = (byte) -coslength;
                oldLine.startBX = (byte) -sinlength;
            }
            else
            {
            oldLine.endAY = (byte)coslength;
            oldLine.endAX = (byte) sinlength;
            }

        }
        else if (plainPair)
        {
          if(lastTouchedIn)
          {
            testedSegment.startAX = (byte) normalLength;
            testedSegment.startAY = (byte)weirdLength;
            testedSegment.startBX = (byte) -normalLength;
            testedSegment.startBY = (byte) -weirdLength;
          }
          else
          {
            testedSegment.endAX = (byte) normalLength;
            testedSegment.endAY = (byte)weirdLength;
            testedSegment.endBX = (byte) -normalLength;
            testedSegment.endBY = (byte) -weirdLength;
          }
          // At a turn of 90 or more, the previous segment gets square ends built from the current
          // segment's offsets. Below 90 its A and B are swapped.
          if (turn >= 90)
          {
            if(oldLinePolarity)
            {
              oldLine.startAX = (byte) normalLength;
              oldLine.startAY = (byte)weirdLength;
              oldLine.startBX = (byte) -normalLength;
              oldLine.startBY = (byte) -weirdLength;
            }
            else
            {
              oldLine.endAX = (byte) normalLength;
              oldLine.endAY = (byte)weirdLength;
              oldLine.endBX = (byte) -normalLength;
              oldLine.endBY = (byte) -weirdLength;
            }
          }
          else if(oldLinePolarity)
          {
            oldLine.startBX = (byte) normalLength;
            oldLine.startBY = (byte)weirdLength;
            oldLine.startAX = (byte) -normalLength;
            oldLine.startAY = (byte) -weirdLength;
          }
          else
          {
            oldLine.endBX = (byte) normalLength;
            oldLine.endBY = (byte)weirdLength;
            oldLine.endAX = (byte) -normalLength;
            oldLine.endAY = (byte) -weirdLength;
          }
        }
      }

      // after the last segment, wrap round once to join it with the first
      if (markers.hasNext())
      {
        // Links the previous segment to the next one in bearing order at this point.
        oldLine = testedSegment;
        oldLinePolarity = lastTouchedIn;
        testedSegment = (RoadSegment) markers.next();
        oldLine.setNextAt(this, testedSegment);
        lastTouchedIn = testedSegment.startsAt(this);
      }
      else if (testedSegment != firstLine)
      {
        // The last segment closes the list. The loop then runs once more with the first segment as
        // current, joining last and first to close the ring of corners.
        testedSegment.setNextAt(this, null);
        oldLine = testedSegment;
        oldLinePolarity = lastTouchedIn;
        testedSegment = firstLine;
        lastTouchedIn = firstLine.startsAt(this);
      }
      else
        testedSegment = null;
      // A pair or a lone segment needs no wrap-round join, so the loop ends after one pass.
      if (plainPair || segcount == 1)
        testedSegment = null;
  }

   // A segment whose bearing collided copies the corners of the ordered segment at that bearing,
   // so the two outlines coincide. A and B are swapped when one segment starts here and the other
   // ends here.
   if (collisions != null)
      {
        Cursor traverser = collisions.iterator();

        while((testedSegment = (RoadSegment) traverser.next()) != null)
        {
          if (getPackedKey() == testedSegment.end.getPackedKey())
          {
             xy=TrafficUtils.normalizeDegrees(180+testedSegment.getBearing());
          }
          else
            xy= testedSegment.getBearing();
          RoadSegment oldway= (RoadSegment) startmarkers.get(xy);
           long oldwayx, oldwayy, testedwayx, testedwayy;
           if (oldway.startsAt(this))
           {
             oldwayy = oldway.startAY + oldway.start.gridY;
             oldwayx = oldway.startAX + oldway.start.gridX;
             testedwayy = oldway.startBY + oldway.start.gridY;
             testedwayx = oldway.startBX + oldway.start.gridX;
           }
           else
           {
             oldwayy = oldway.endBY + oldway.end.gridY;
             oldwayx = oldway.endBX + oldway.end.gridX;
             testedwayy = oldway.endAY + oldway.end.gridY;
             testedwayx = oldway.endAX + oldway.end.gridX;
           }
           if(testedSegment.startsAt(this)){
             testedSegment.startAY = (byte) (oldwayy - testedSegment.start.gridY);
             testedSegment.startAX = (byte) (oldwayx - testedSegment.start.gridX);
             testedSegment.startBX = (byte) (testedwayx - testedSegment.start.gridX);
             testedSegment.startBY = (byte) (testedwayy - testedSegment.start.gridY);
           }
           else {
             testedSegment.endBY = (byte) (oldwayy - testedSegment.end.gridY);
             testedSegment.endBX = (byte) (oldwayx - testedSegment.end.gridX);
             testedSegment.endAX = (byte) (testedwayx - testedSegment.end.gridX);
             testedSegment.endAY = (byte) (testedwayy - testedSegment.end.gridY);
           }
        }
      }
    segmentsBuilt = true;
  }

    /**
     * gridX comes from the first value and gridY from the second, each converted by
     * PositionConverter at 26 bits.
     */
    public GeoPoint2(long packedkey, long packedkey2, int unused)
    {
        gridY = (int)PositionConverter.toGridY(packedkey2,26);
        gridX = (int)PositionConverter.toGridX(packedkey,26);
    }
    /**
     * Converts gridX back through PositionConverter at 26 bits; getXString and toCoordString
     * format the result.
     */
    public final long toLongX()
    {
        return PositionConverter.fromGridX(gridX,26);
    }

     public final long toLongY()
    {
        return PositionConverter.fromGridY(gridY,26);
    }

    public final String getYString()
    {
        return NumberFormat.format(toLongY());
    }
    public final String getXString()
    {
        return NumberFormat.format(toLongX());
    }



    /**
     * Takes grid coordinates as they are, narrowed to int. The byte only tells this constructor
     * apart from the converting one.
     */
    public GeoPoint2(long lonCode, long latCode, byte b)
    {
        gridX = (int)lonCode;
        gridY = (int)latCode;

    }



    /**
     * Reverses getPackedKey: gridX is the key shifted right by 26 and gridY the remainder.
     * Example: key (5 << 26) + 7 gives 5 and 7.
     */
    public GeoPoint2(long packedkey)
    {
    	gridX = (int)(packedkey>>26);
    	gridY = (int)(packedkey - ((long)gridX<<26));
    }

    /**
     * Returns the segment cache's point for the key, or builds one and adds it there, so callers
     * share one object per key. A failed insert is retried once, and the point is returned either
     * way.
     */
    public static GeoPoint2 getInstance(long packedkey)
    {
        int gridX = (int)(packedkey>>26);
        int gridY = (int)(packedkey - ((long)gridX<<26));
        GeoPoint2 node = AppController.instance.segmentCache.getNodeByKey(packedkey);
        if( node == null)
        {
            node  =new GeoPoint2(gridX, gridY, (byte) 0);
            try{
               AppController.instance.segmentCache.putNode(node);
               }
               catch(Exception e)
               {
                 System.out.println("Point insert failed");
                 try{AppController.instance.segmentCache.putNode(node);
               }catch(Exception e2){}
               }



            }
        return node;

    }
    /**
     * Computes sqrt(dx² · xScaleSquared + dy²) in fixed point, multiplies it by DISTANCE_FACTOR
     * and truncates to int. The projection is initialised at this point first if nothing has done
     * so yet. Example: dx 0 and dy 100 give 100 * DISTANCE_FACTOR. Any exception gives back
     * 1250000.
     */
    public final int realDistance(GeoPoint2 other)
    {
        try{
        long dx = other.gridX - gridX;
        long dy = other.gridY - gridY;
        long absX = dx;
        long absY = dy;
        if(absX<0) absX=-absX;
        if(absY<0) absY=-absY;
        if(!GeoPoint.initialized)
        {
          GeoPoint.init(gridX,gridY,100);
        }
        // dx squared is weighted by GeoPoint.xScaleSquared before the square root.
        long scaledX = NumberFormat.multiply(NumberFormat.toFixed(dx*dx),GeoPoint.xScaleSquared);
        long scaledY = NumberFormat.toFixed(dy*dy);
        if(absX>OVERFLOW_LIMIT||absY>OVERFLOW_LIMIT)
        {
          System.out.println("point getdistance overflow ! (should not happen)");
          return 100000;
        }
        long distance = NumberFormat.multiply(NumberFormat.sqrt(NumberFormat.add(scaledX,scaledY)),RoadSegment.DISTANCE_FACTOR);
        // the result of this multiplication is not used
        NumberFormat.multiply(distance,distance);
        return (int)NumberFormat.toLong(distance);
        }catch(Exception e)
          {if(AppConfig.debugLogging)Log.debug("Point get distance Exception !"+e.getMessage());}
         return 1250000;
        }

    public final String toCoordString()
    {
        return NumberFormat.format(toLongY())+" "+NumberFormat.format(toLongX());
    }


    /**
     * Converts coordinate values to grid units through PositionConverter, unlike the (long, long,
     * byte) form, which keeps grid values as they are.
     */
    public GeoPoint2(long lonCode, long latCode)
    {
        gridY = (int)PositionConverter.toGridY(latCode,26);
        gridX = (int)PositionConverter.toGridX(lonCode,26);

    }

    public GeoPoint2(GeoPoint2 cp)
    {
        gridX = cp.gridX;
        gridY = cp.gridY;

    }
    /**
     * gridX is built from lat's bits above 14 and lon's bits above 12; gridY from lat's low 14
     * bits and lon's low 12. tileKey and localKey return the two halves. Example: lat (1<<14)+3
     * and lon (2<<12)+5 give gridX 4098 and gridY 12293.
     */
    public static long packKeys(int lat, int lon)
    {
        int gridX = (((lat>>14)<<12) + (lon>>12));
        int gridY = (((lat&16383)<<12) + ((lon)&4095));
        return ((long)gridX<<26) + gridY;
    }

    public static int localKey(int lat, int lon)
    {
        return (((((lat&16383))<<12) + (((lon))&4095)));
    }
    public static int tileKey(int lat, int lon)
    {
        return (((lat>>14)<<12) + (lon>>12));
    }

    public final long getPackedKey()
    {
        return ((long)gridX<<26) + gridY;

    }

    /**
     * Depth-first gathering, keyed by segment id, of segments the current navigation type may use.
     * From each new segment the walk recurses into the far end while the segment is shorter than
     * deflectionMax, passing deflectionMax minus its length minus 5. Ids already in output are not
     * entered again, so cycles end. With downhill set only route segments (direction 0 or more)
     * are stored, though the walk still passes through the others.
     */
    public final void collectSegments(long deflectionMax, NodeList output, boolean downhill)
    {
        if(getPackedKey() == 2302281368323703L)
        {
          System.out.println("One of trouble");
          for(RoadSegment segment = firstSegment; segment != null; segment = segment.nextAt(this)){
           System.out.println("segment, seq " +segment.getId()+" "+segment.position);
          }
        }
        int loops = 0;
        for(RoadSegment segment = firstSegment; segment != null; segment = segment.nextAt(this))
        {
            if(AppConfig.weights[AppConfig.navigationType][segment.way.roadClass] > 0 && !output.containsKey(segment.getId()))
            {
                if(!downhill || segment.direction>=0)
                {
                    output.put(segment.getId(), segment);
                }
                if(segment.length < deflectionMax)
                       {
                         segment.otherEnd(this).collectSegments(deflectionMax - segment.length-5, output, downhill);
                       }
            }
    						// More than 20 segments at one point ends the walk there; segments
    						// already collected stay in output.
    						loops++;
    						if(loops > 20)
    						{
    							System.out.println("Breaking out of point iterator for point " + getPackedKey());
    							return;
    						}
        }
        return;
    }

    /**
     * Position of this point along the way: a segment starting here gives its own position, and
     * one ending here gives the next. Example: a segment at position 3 ending here gives 4. The
     * result is -1 when none of the way's segments meets here.
     */
    public final short findSequence(int wayId)
    {
        for(RoadSegment segment = firstSegment; segment != null; segment = segment.nextAt(this))
        {
            if(segment.way.wayId == wayId)
            {
                if(segment.start.getPackedKey() == getPackedKey() )
                {
                    return segment.position;
                }
                 else return (short)(segment.position+1);
            }
        }
        return -1;
    }


  /**
   * target 1 finds the way's segment starting here and target 0 the one ending here. Any other
   * target, or no match, gives null.
   */
  public final RoadSegment findSegment(int wayId, int target)
   {
       for(RoadSegment segment = firstSegment;segment != null;segment = segment.nextAt(this))
       {
           if(segment.way.wayId == wayId)
           {
               if(target == 1 && segment.start.getPackedKey() == getPackedKey())
               {
                   return segment;
               }
               else if(target==0 && segment.end.getPackedKey() == getPackedKey())
               {
               	return segment;
               }
           }
       }
       return null;


}

    /**
     * Prepends to the list threaded through nextAt. The bearing order is restored by the next
     * buildSegments call.
     */
    public final void addSegment(RoadSegment newSegment) {
        segmentsBuilt=false;
        newSegment.setNextAt(this, firstSegment);
        firstSegment = newSegment;
    }

}
