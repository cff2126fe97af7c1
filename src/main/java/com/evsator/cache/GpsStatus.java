/*
 * Records a GPS track by packing each added point into bitReader as a small delta from the
 * previous point. A point whose delta is too large is stored absolute after a -127 marker, and
 * -126 bytes mark segment breaks. Alongside the packing, addPointData keeps running totals and
 * optional per-point short columns for the field names given to setFields. readDelta and readBits
 * decode the packed form through the track's own reader and the same lastX/lastY the encoder uses
 * as its base. readNext decodes through a TrackIterator's reader and coordinates instead.
 * seekWithin walks decoded points as consecutive segments to find one near a position, resuming
 * where its last hit was.
 */
package com.evsator.cache;

import com.evsator.collections.PositionConverter;
import com.evsator.collections.DataBuffer;
import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import com.evsator.ui.AppConfig;

import java.util.Calendar;

import wt.api.WtTrack;
import wt.api.WtTrackIterator;

public final class GpsStatus
implements WtTrack
{
    public String trackName = null;
    /**
     * Previous point's coordinates, moved both by encodeDelta and by decoding. MIN_VALUE means no
     * point yet, which forces an absolute entry.
     */
    private int lastX = Integer.MIN_VALUE;
    private int lastY = Integer.MIN_VALUE;
    /**
     * Packed track: per point, either three bytes (high bits of dx, high bits of dy, then a byte
     * holding the low 4 bits of dx and the low 3 of dy) or -127 followed by two ints.
     */
    DataBuffer bitReader = new DataBuffer(300);
    /**
     * Set when the last decoded point began a segment: it followed -126 bytes, or its header was
     * the buffer's first byte. atEnd returns this flag.
     */
    private boolean inZeroRun = false;
    public boolean enabled = false;
    /**
     * Static scratch values for decoding, so they are shared by all instances; each decode writes
     * them before reading them.
     */
    private static int headerByte = 0;
    private static int runLength = 0;
    private long totalTime = 0L;
    private long movingTime = 0L;
    private long totalDistance = 0L;
    private long totalAscent = 0L;
    private long totalDescent = 0L;
    private int maxElevation = Integer.MIN_VALUE;
    private int minElevation = Integer.MAX_VALUE;
    private int maxSpeed = Integer.MIN_VALUE;
    private long movingDistance = 0L;
    /** Joules (fixed point): each point's power over the time since the previous point. */
    private long energy = 0L;
    /**
     * Last point given to addPointData, used for step distances; it is null until the first point.
     */
    private GeoPoint2 lastPoint = null;
    /**
     * True for a track's first point and after startSegment. The step into such a point is left
     * out of moving distance and moving time.
     */
    private boolean atStart = true;
    private int lastAltitude = Integer.MIN_VALUE;
    /**
     * MIN_VALUE until a point has been added, so the first point adds no time.
     */
    private long lastTime = Long.MIN_VALUE;
    /**
     * Cleared at each segment start, so moving time resumes only after a segment's second point.
     */
    private long lastMovingTime = Long.MIN_VALUE;
    private int segmentCount = 0;
    private Calendar calendar = null;
    /**
     * Fixed-point sum of the values passed to addTime.
     */
    private long timeBase;
    /**
     * current and following are the segment seekWithin is testing and gap is its length. index is
     * current's position among decoded points, and -1 means the next search starts from the
     * beginning.
     */
    private GeoPoint current;
    private GeoPoint following;
    private long gap;
    private int index;
    public String fields[];
    /**
     * One short array per field name, indexed by point number. Only the columns found by
     * findColumns are filled, and the arrays grow by chunkSize slots.
     */
    public short columns[][];
    public int size;
    /**
     * Column indices for recognised field names; -1 means the field is absent and its value is not
     * stored.
     */
    short distColumn;
    short movingDistColumn;
    short timeColumn;
    private short movingTimeColumn;
    private short speedColumn;
    private short eleColumn;
    private short hrColumn;
    private short powerColumn;
    private static int chunkSize = 100;

    public GpsStatus()
    {
        fields = null;
        columns = null;
        size = 0;
        distColumn = -1;
        movingDistColumn = -1;
        timeColumn = -1;
        movingTimeColumn = -1;
        speedColumn = -1;
        eleColumn = -1;
        hrColumn = -1;
        powerColumn = -1;

        timeBase = lib.fixedpoint.math.NumberFormat.toFixed(0L);
        current = new GeoPoint(0, 0);
        following = new GeoPoint(0, 0);
        index = -1;
    }

    /**
     * Linear equals search; returns -1 when no fields are set or the name is missing.
     */
    public final int getFieldIndex(String name)
    {
        if(fields == null)
            return -1;
        for(int idx = 0; idx < fields.length; idx++)
        {
            if(fields[idx].equals(name))
                return idx;
        }
        return -1;
    }

    public final String[] getFields()
    {
        return fields;
    }

    public final int getSize()
    {
        return size;
    }

    /**
     * Column indices are looked up here, so fields must be set before adding points whose values
     * should be stored.
     */
    public final synchronized void setFields(String f[])
    {
        fields = f;
        findColumns();
        if(AppConfig.debugLogging && fields != null)
        {
            for(int idx = 0; idx < fields.length; idx++)
                Log.debug("Field " + idx + " : " + fields[idx]);

        }
    }

    public final WtTrackIterator getIterator()
    {
        return new TrackIterator(this);
    }

    /**
     * Sets the index for each recognised name, and a repeated name ends at its last position.
     * Names not present leave their index unchanged, which is -1 from the constructor.
     */
    private synchronized void findColumns()
    {
        if(fields == null)
            return;
        for(short s = 0; s < fields.length; s++)
            if(fields[s].equals("tdist"))
                distColumn = s;
            else
            if(fields[s].equals("rdist"))
                movingDistColumn = s;
            else
            if(fields[s].equals("trktime"))
                timeColumn = s;
            else
            if(fields[s].equals("trptime"))
                movingTimeColumn = s;
            else
            if(fields[s].equals("speed"))
                speedColumn = s;
            else
            if(fields[s].equals("ele"))
                eleColumn = s;
            else
            if(fields[s].equals("hr"))
                hrColumn = s;
            else
            if(fields[s].equals("power"))
                powerColumn = s;

    }

    public final synchronized void addTime(long l)
    {
        timeBase = lib.fixedpoint.math.NumberFormat.add(timeBase, l);
    }

    public final synchronized long getStartTime()
    {
        return timeBase;
    }

    /**
     * Scaled integer ratio: distance 1200 over time 600000 gives 1200*100000/600000 = 200. Returns
     * 0 when no time has passed.
     */
    public final synchronized long getAverageSpeed()
    {
        if(totalTime != 0L)
            return (totalDistance * 100000L) / totalTime;
        else
            return 0L;
    }

    /**
     * Same scaling, over moving distance and moving time.
     */
    public final synchronized long getMovingAverageSpeed()
    {
        if(movingTime != 0L)
            return (movingDistance * 100000L) / movingTime;
        else
            return 0L;
    }

    public final synchronized long getMovingDistance()
    {
        return movingDistance;
    }

    /**
     * Largest per-step speed from addPointData, multiplied by 10.
     */
    public final synchronized long getMaxSpeed()
    {
        return maxSpeed * 10;
    }

    public final synchronized long getMinElevation()
    {
        return minElevation;
    }

    public final synchronized long getMaxElevation()
    {
        return maxElevation;
    }

    public final synchronized long getTotalDescent()
    {
        return totalDescent;
    }

    public final synchronized long getTotalAscent()
    {
        return totalAscent;
    }

    public final synchronized long getTotalDistance()
    {
        return totalDistance;
    }

    public final synchronized long getEnergy()
    {
        return energy;
    }

    public final synchronized long getTotalTime()
    {
        return totalTime;
    }

    public final synchronized long getMovingTime()
    {
        return movingTime;
    }

    public final synchronized void resetBits()
    {
        bitReader.setPosition(0);
    }

    /**
     * Returns true when compass lies closer than i to some segment, as measured by
     * RoadSegment.distanceToSegment. On a hit, index and the two points are kept, so the next call
     * tests that segment first and then goes on after it. A resumed search wraps to the start
     * once, and a miss resets index to -1. A track with fewer than two points gives true.
     */
    public final synchronized boolean seekWithin(GeoPoint compass, int i)
    {
        boolean flag = true;
        int retry = 1;
        // No saved position: points 0 and 1 form the first segment. retry is 0 because this scan
        // already starts at the beginning.
        if(index == -1)
        {
            resetBits();
            if(flag = readDelta(current))
                flag = readDelta(following);
            index = 0;
            if(flag)
                gap = RoadSegment.segmentLength(current, following);
            retry = 0;
        }
        if(flag && RoadSegment.distanceToSegment(current, following, compass, gap) < i)
            return true;
        if(flag)
        {
            // Delta decoding needs every earlier point, so the reader restarts and skips index+2
            // points. With index 3, current and following were points 3 and 4; skipping 5 points
            // leaves point 5 next, with lastX/lastY set for its delta.
            resetBits();
            // continue after the last segment that was checked
            boolean more = skipBits(index + 2);
            // The track holds fewer points than the saved position: start over from point 0
            // without wrapping.
            if(!more)
            {
                resetBits();
                more = readDelta(following);
                index = -1;
                retry = 0;
            }
            while(more)
            {
                // Slide the window: the old end becomes the start, and the next decoded point
                // becomes the end.
                current.set(following.x, following.y);
                more = readDelta(following);
                index++;
                if(more)
                {
                    gap = RoadSegment.segmentLength(current, following);
                    if(RoadSegment.distanceToSegment(current, following, compass, gap) < i)
                        return true;
                } else
                if(retry != 0)
                {
                    // wrap around once to the start of the track
                    resetBits();
                    more = readDelta(following);
                    index = -1;
                    retry = 0;
                }
            }
            // A full scan found no hit, so the saved position is dropped.
            index = -1;
            return false;
        }
        // Reached only when the first two points could not be read.
        index = -1;
        return true;
    }

    /**
     * Decodes the next point into compass and advances lastX/lastY. Returns false when the reader
     * is exhausted, including after trailing -126 bytes.
     */
    public final synchronized boolean readDelta(GeoPoint compass)
    {
        if(bitReader.atEnd())
            return false;
        if((headerByte = bitReader.readByte()) == -126)
        {
            inZeroRun = true;
            while(headerByte == -126 && !bitReader.atEnd()) 
                headerByte = bitReader.readByte();
            if(bitReader.atEnd())
                return false;
        } else
        if(bitReader.getPosition() == 1)
            inZeroRun = true;
        else
            inZeroRun = false;
        if(headerByte == -127)
        {
            lastX = bitReader.readInt();
            lastY = bitReader.readInt();
            compass.x = lastX;
            compass.y = lastY;
        } else
        {
            // Rebuilds the deltas from the high parts in the first two bytes and the low bits in
            // the third, which is read unsigned. Bytes -3, 0, 93 give dx = -48 + 11 = -37 and dy =
            // 0 + 5 = 5. With previous point (1000, 500), the new point is (1037, 495).
            runLength = bitReader.readByte();
            int i = bitReader.readUnsignedByte();
            headerByte = (headerByte << 4) + (i >> 3 & 0xf);
            runLength = (runLength << 3) + (i & 7);
            // Deltas were stored as previous minus new, hence the subtraction.
            compass.x = lastX - headerByte;
            compass.y = lastY - runLength;
            lastX = (int)compass.x;
            lastY = (int)compass.y;
        }
        return true;
    }

    /**
     * Same decoding, but it reads from the iterator's reader and keeps the previous point in the
     * iterator's lastX and lastY instead of the track's own.
     */
    public final synchronized boolean readNext(TrackIterator trackiterator, GeoPoint compass)
    {
        if(trackiterator.isEOF())
            return false;
        if((headerByte = trackiterator.reader.readByte()) == -126)
        {
            // The track's own flag is set here too, so atEnd also reflects a break just read
            // through the iterator.
            inZeroRun = true;
            trackiterator.reader.inZeroRun = true;
            while(headerByte == -126 && !trackiterator.isEOF()) 
                headerByte = trackiterator.reader.readByte();
            if(trackiterator.isEOF())
                return false;
        } else
        if(trackiterator.reader.followsBreak())
            trackiterator.reader.inZeroRun = true;
        else
            trackiterator.reader.inZeroRun = false;
        if(headerByte == -127)
        {
            trackiterator.lastX = trackiterator.reader.readInt();
            trackiterator.lastY = trackiterator.reader.readInt();
            compass.x = trackiterator.lastX;
            compass.y = trackiterator.lastY;
        } else
        {
            runLength = trackiterator.reader.readByte();
            int i = trackiterator.reader.readUnsignedByte();
            headerByte = (headerByte << 4) + (i >> 3 & 0xf);
            runLength = (runLength << 3) + (i & 7);
            compass.x = trackiterator.lastX - headerByte;
            compass.y = trackiterator.lastY - runLength;
            trackiterator.lastX = (int)compass.x;
            trackiterator.lastY = (int)compass.y;
        }
        return true;
    }

    /**
     * Advances past i points; returns false if the buffer ends first.
     */
    private synchronized boolean skipBits(int i)
    {
        for(int j = 0; j < i; j++)
            if(!readBits())
                return false;

        return true;
    }

    /**
     * Same decoding as readDelta, but it only moves lastX/lastY and yields no point.
     */
    private synchronized boolean readBits()
    {
        if(bitReader.atEnd())
            return false;
        if((headerByte = bitReader.readByte()) == -126)
        {
            inZeroRun = true;
            while(headerByte == -126 && !bitReader.atEnd()) 
                headerByte = bitReader.readByte();
            if(bitReader.atEnd())
                return false;
        } else
        if(bitReader.getPosition() == 1)
            inZeroRun = true;
        else
            inZeroRun = false;
        if(headerByte == -127)
        {
            lastX = bitReader.readInt();
            lastY = bitReader.readInt();
        } else
        {
            runLength = bitReader.readByte();
            int i = bitReader.readUnsignedByte();
            headerByte = (headerByte << 4) + (i >> 3 & 0xf);
            runLength = (runLength << 3) + (i & 7);
            lastX -= headerByte;
            lastY -= runLength;
        }
        return true;
    }

    /**
     * Encodes a position only, with no statistics, columns or size change. Longitude gives x and
     * latitude gives y.
     */
    public final synchronized void addPoint(String lat, String lon)
    {
        encodeDelta((int)PositionConverter.toGridX(lib.fixedpoint.math.NumberFormat.parse(lon), 26), (int)PositionConverter.toGridY(lib.fixedpoint.math.NumberFormat.parse(lat), 26));
    }

    /**
     * Reports whether the last decoded point began a segment, not whether the data is exhausted.
     */
    public final boolean atEnd()
    {
        return inZeroRun;
    }

    public final void startSegment()
    {
        // -126 marks the start of a new segment
        bitReader.writeByte((short) -126);
        // The next point added through addPointData is treated as a segment start.
        atStart = true;
    }

    /**
     * Parses the strings and forwards the point with the calendar's time in milliseconds. The time
     * argument is added separately to the start time.
     */
    public final synchronized void addParsed(String lat, String lon, String altStr, String timeStr, long time, String hrStr, String powerStr)
    {
        int altitude = 0;
        int x = (int)PositionConverter.toGridX(lib.fixedpoint.math.NumberFormat.parse(lon), 26);
        int y = (int)PositionConverter.toGridY(lib.fixedpoint.math.NumberFormat.parse(lat), 26);
        long hr = Long.MIN_VALUE;
        long power = Long.MIN_VALUE;
        // One try covers all three numbers. If altitude fails, power and heart rate stay MIN_VALUE
        // and altitude stays 0.
        try
        {
            if(altStr != null)
                altitude = (int)lib.fixedpoint.math.NumberFormat.toLong(lib.fixedpoint.math.NumberFormat.parse(altStr));
            if(powerStr != null)
                power = (int)lib.fixedpoint.math.NumberFormat.toLong(lib.fixedpoint.math.NumberFormat.parse(powerStr));
            if(hrStr != null)
                hr = (int)lib.fixedpoint.math.NumberFormat.toLong(lib.fixedpoint.math.NumberFormat.parse(hrStr));
        }
        catch(Exception e)
        {
            if(AppConfig.debugLogging)
                Log.debug("Error parsing altitude " + altitude);
        }
        // The calendar is kept between calls. With a null timeStr, the previously parsed time is
        // reused, or for the first point the creation time.
        if(calendar == null)
            calendar = Calendar.getInstance();
        if(timeStr != null)
            TrafficUtils.parseDateTime(timeStr, calendar);
        long timeVal = calendar.getTime().getTime();
        addTime(time);
        addPointData(x, y, altitude, timeVal, power, hr);
    }

    /**
     * Makes room for point number size in every column, only when flag 16 of
     * AppConfig.binaryConfig is set and fields are known. The first call allocates 100 slots per
     * field; when size reaches 100, each column grows to 200, and so on.
     */
    public final void ensureCapacity()
    {
        if(!TrafficUtils.isFlagSet(AppConfig.binaryConfig, 16))
            return;
        if(fields != null)
            if(columns == null)
            {
                columns = new short[fields.length][chunkSize];
            } else
            {
                if(columns[0].length < size + 1)
                {
                    for(int j = 0; j < columns.length; j++)
                        columns[j] = resize(columns[j], columns[j].length + chunkSize);

                    return;
                }
                return;
            }
    }

    // Copy of the column in a longer array; the new slots hold 0.
    private static short[] resize(short[] column, int length)
    {
        short[] grown = new short[length];
        System.arraycopy(column, 0, grown, 0, column.length);
        return grown;
    }

    /**
     * Updates every total and stores column values at index size. Then, in finally, it counts and
     * encodes the point, so size and the packed buffer advance even when the update throws.
     */
    public final synchronized void addPointData(int x, int y, int altitude, long time, long power, long hr)
    {
        GeoPoint2 point = new GeoPoint2(x, y, (byte)0);
        ensureCapacity();
        try
        {
            if(segmentCount == 0)
                segmentCount = 1;
            if(eleColumn >= 0)
                columns[eleColumn][size] = (short)altitude;
            if(hrColumn >= 0)
                columns[hrColumn][size] = (short)(int)hr;
            if(powerColumn >= 0)
                columns[powerColumn][size] = (short)(int)power;
            if(altitude > maxElevation)
                maxElevation = altitude;
            if(altitude < minElevation)
                minElevation = altitude;
            // The first point only sets lastAltitude. Later points add rises to ascent and falls
            // to descent: 100 then 95 adds 5 to descent.
            if(lastAltitude != Integer.MIN_VALUE)
            {
                int delta = altitude - lastAltitude;
                if(delta > 0)
                    totalAscent += delta;
                else
                    totalDescent -= delta;
            }
            int segment = Integer.MIN_VALUE;
            if(lastPoint != null)
            {
                // Every step counts in total distance, including the step into a segment's first
                // point. The column holds the total divided by 10.
                totalDistance += lastPoint.distanceTo(point);
                if(distColumn >= 0)
                    columns[distColumn][size] = (short)(int)(totalDistance / 10L);
                if(!atStart)
                {
                    segment = lastPoint.distanceTo(point);
                    movingDistance += segment;
                    if(movingDistColumn >= 0)
                        columns[movingDistColumn][size] = (short)(int)(movingDistance / 10L);
                }
            }
            if(lastTime != Long.MIN_VALUE)
            {
                long delta = time - lastTime;
                totalTime += delta;
                // Energy grows by power times elapsed time divided by 1000. With the millisecond
                // times from addParsed, power 200 over 2000 adds toFixed(400).
                if(power != Long.MIN_VALUE)
                    energy += lib.fixedpoint.math.NumberFormat.toFixed((power * delta) / 1000L);
            }
            // lastMovingTime is cleared at each segment start, so neither the step into a
            // segment's first point nor the step into its second point is timed.
            if(lastMovingTime != Long.MIN_VALUE && !atStart)
            {
                long delta = time - lastMovingTime;
                movingTime += delta;
                if(segment != Integer.MIN_VALUE && delta != 0L)
                {
                    // Speed is step length * 10000 / elapsed time: a step of 50 over 5000 gives
                    // 100. It is computed only when the step has both a moving distance and
                    // nonzero time.
                    int speed = (int)((segment * 10000L) / delta);
                    if(speedColumn >= 0)
                        columns[speedColumn][size] = (short)speed;
                    if(speed > maxSpeed)
                        maxSpeed = speed;
                }
            }
            lastTime = time;
            if(atStart)
            {
                segmentCount++;
                lastMovingTime = Long.MIN_VALUE;
            } else
            {
                lastMovingTime = lastTime;
            }
            // The two time columns use different divisors: total time / 10000 and moving time /
            // 1000.
            if(timeColumn >= 0)
                columns[timeColumn][size] = (short)(int)(totalTime / 10000L);
            if(movingTimeColumn >= 0)
                columns[movingTimeColumn][size] = (short)(int)(movingTime / 1000L);
            atStart = false;
            lastAltitude = altitude;
            lastPoint = point;
        }
        catch(Exception e)
        {
            if(AppConfig.debugLogging)
                Log.debug("Exception while parsing gpx : " + e.getMessage());
        }
        finally
        {
            size++;
            encodeDelta(x, y);
        }
    }

    // Stores the point as a packed delta to the previous one, or as an
    // absolute point after the -127 marker when the delta does not fit.
    private synchronized void encodeDelta(int x, int y)
    {
        // With no previous point, the first entry is absolute.
        if(lastX != Integer.MIN_VALUE)
        {
            int dx = lastX - x;
            int dy = lastY - y;
            // b1 packs the low 4 bits of dx above the low 3 bits of dy, and b2 and b3 are the
            // remaining high parts by arithmetic shift. So dx = b2*16 + low4 and dy = b3*8 + low3.
            int b1 = ((dx & 0xf) << 3) + (dy & 7);
            int b2 = dx >> 4;
            int b3 = dy >> 3;
            // -127 and -126 are reserved as first-byte markers, so b2 must lie in -125..126 and b3
            // in -127..126. A larger jump, such as dx = 2032 giving b2 = 127, falls back to -127
            // plus both ints.
            if(b2 <= -126 || b2 >= 127 || b3 <= -128 || b3 >= 127)
            {
                bitReader.writeByte((short) -127);
                bitReader.writeInt(x);
                bitReader.writeInt(y);
            } else
            {
                bitReader.writeByte((short)b2);
                bitReader.writeByte((short)b3);
                bitReader.writeSingleByte((short)b1);
            }
        } else
        {
            bitReader.writeByte((short) -127);
            bitReader.writeInt(x);
            bitReader.writeInt(y);
        }
        // Whether stored absolute or as a delta, the new point becomes the base for the next
        // delta.
        lastX = x;
        lastY = y;
    }
}
