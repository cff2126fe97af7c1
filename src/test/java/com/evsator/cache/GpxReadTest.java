package com.evsator.cache;

import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.Test;

/** A GPX file read by Waypoint.parse into waypoints and a GpsStatus (track statistics). */
public class GpxReadTest {
    @Test
    public void waypointsAndTrackFigures() throws Exception {
        GpsStatus track = new GpsStatus();
        InputStream in = getClass().getResourceAsStream("/gpx/drive.gpx");
        Waypoint[] wpts = Waypoint.parse(in, true, track);
        in.close();

        assertEquals(3, wpts.length);
        assertEquals("Start", wpts[0].label);
        assertEquals("Caf&e", wpts[1].label);
        assertNull(wpts[2].label); // no <name>, and the track's name is not taken
        assertTrue(wpts[1].x > wpts[0].x && wpts[1].y > wpts[0].y);

        assertEquals(5, track.getSize());
        // total metres over both segments (0.001 degree of latitude is 111.2 m)
        assertEquals(444.8, track.getTotalDistance(), 4.0);
        assertEquals(333.6, track.getMovingDistance(), 3.0); // not the step across the break
        assertEquals(50000L, track.getTotalTime());
        // moving time starts from a segment's second step (documented in addPointData)
        assertEquals(10000L, track.getMovingTime());
        assertEquals(110L, track.getMaxElevation());
        assertEquals(100L, track.getMinElevation());
        assertEquals(13L, track.getTotalAscent());
        assertEquals(6L, track.getTotalDescent());

        // read back: five points, the fourth one starts the second segment
        GeoPoint p = new GeoPoint(0, 0);
        track.resetBits();
        StringBuffer starts = new StringBuffer();
        while (track.readDelta(p))
            starts.append(track.atEnd() ? 'S' : '-');
        assertEquals("S--S-", starts.toString());

        // the plugins' iterator walks the same points with a cursor of its own
        wt.api.WtTrackIterator it = track.getIterator();
        StringBuffer marks = new StringBuffer(it.wasMarker() ? "S" : "-");
        long firstLat = it.getLat();
        while (it.moveNext())
            marks.append(it.wasMarker() ? 'S' : '-');
        assertEquals("S--S-", marks.toString());
        assertTrue(it.getLat() > firstLat);
    }

    @Test
    public void aPointWithoutItsOwnTimeCountsItsStepOnce() throws Exception {
        // the third point has no <time>, so it keeps the second point's time
        String gpx = "<gpx><trk><trkseg>"
                + "<trkpt lat=\"50.0000\" lon=\"4.0000\"><time>2024-05-01T10:00:00Z</time></trkpt>"
                + "<trkpt lat=\"50.0010\" lon=\"4.0000\"><time>2024-05-01T10:00:10Z</time></trkpt>"
                + "<trkpt lat=\"50.0020\" lon=\"4.0000\"></trkpt>"
                + "<trkpt lat=\"50.0030\" lon=\"4.0000\"><time>2024-05-01T10:00:30Z</time></trkpt>"
                + "</trkseg></trk></gpx>";
        GpsStatus track = new GpsStatus();
        Waypoint.parse(new java.io.ByteArrayInputStream(gpx.getBytes()), true, track);
        assertEquals(4, track.getSize());
        assertEquals(333.6, track.getTotalDistance(), 4.0);
        assertEquals(333.6, track.getMovingDistance(), 3.0);
    }

    @Test
    public void namesDroppedUnlessKept() throws Exception {
        Waypoint[] wpts = Waypoint.parse(getClass().getResourceAsStream("/gpx/drive.gpx"), false, null);
        assertEquals(3, wpts.length);
        assertNull(wpts[0].label);
    }
}
