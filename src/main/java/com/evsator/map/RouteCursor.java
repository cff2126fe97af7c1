/*
 * Walks a MapLayer's entries by index, each entry taking three ints in coords and five values in
 * deltas; advance sums each passed entry's fifth delta into offset.
 */
package com.evsator.map;

public final class RouteCursor
{
  final MapLayer data;
  private int index;
  int offset;
  public RouteCursor(MapLayer layer)
  {
    data = layer;
    index = 0;
    offset=0;
  }
  public final CoordIterator snapshot()
  {
    return new CoordIterator(this);
  }

  public final short getStartValue()
  {
    return data.startValue;
  }
  public final void advance()
  {
    // Past count the index still grows but offset stops changing.
    if(index<data.count)
      offset += data.deltas[(index*5)+4];
    index++;

  }
  public final boolean isDone()
  {
    if(index < data.count) return false;
    return true;
  }
  public final short getStep()
  {
    // For index 2 this reads deltas[14], the value advance adds to offset.
    return data.deltas[(index*5)+4];
  }
  public final int getBaseX()
  {
    return data.coords[index*3];
  }
  public final int getBaseY()
  {
    return data.coords[index*3+1];
  }
  public final int getTopY()
  {
    return getBaseY()+ data.deltas[index*5+1];
  }
  public final int getRightX()
  {
    // Adds the third delta to base Z, not base X.
    return getBaseZ()+ data.deltas[index*5+2];
  }
  public final int getBottomY()
  {
    return getBaseY()+ data.deltas[index*5+3];
  }
  public final int getEndX()
  {
    return getBaseZ()+ data.deltas[index*5+4];
  }
  public final int getBaseZ()
  {
    return data.coords[index*3+2];
  }
}
