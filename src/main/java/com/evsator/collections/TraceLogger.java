/*
 * Records travel into local GPX and KML trace files and into a binary upload queue kept in record
 * 2 of the OSMN record store, then sends that queue to a server. addCoordinate thins incoming
 * fixes by heading change, distance and sample interval, and writes each kept point to the map
 * trace, the open trace streams and a short-track record. logWaypoint, logMessage and queueSegment
 * encode typed records that collect in an in-memory backlog. uploadBacklog merges the short track
 * and backlog into the store, behind a leading count short, and hands the whole buffer to an
 * HttpRequestThread; the uploading flag taken by tryLockUpload stays set until finishUpload runs.
 * exportTracks copies the current trace files into a named, timestamped folder and then removes
 * them, and downloadPoi fetches one point-of-interest file. All state is static; lock serializes
 * file writes and changes to the controller supplied by setTracks.
 */
package com.evsator.collections;

import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;
import com.evsator.cache.GeoPoint2;
import com.evsator.cache.GpsStatus;
import com.evsator.cache.PoiLoader;
import com.evsator.cache.Waypoint;
import com.evsator.http.HttpRequestThread;
import lib.fixedpoint.math.NumberFormat;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;

/**
 * Utility class that helps logging traces, waypoints and messages. Also responsible for uploading tracks and
 * messages to the server and for downloading POI files.
 */
public final class TraceLogger {
    /**
     * Short-track record built by addCoordinate: a short type 0, an int length left at 0 until
     * uploadBacklog fills it, then 12 bytes per queued point. It is set back to null once
     * uploadBacklog has persisted it.
     */
    private static DataBuffer trackBuffer;

    /**
     * Time of the last interval upload; -1 until addCoordinate first runs with a nonzero
     * submitInterval.
     */
    private static long lastUploadTime = -1;
    /**
     * Time of the last point kept by the sampler in addCoordinate, -1 before the first; a gap of
     * over 60 seconds from it starts a new segment.
     */
    private static long lastSegmentTime = -1;
    /**
     * Set while an upload is in flight; changed only through the synchronized tryLockUpload and
     * releaseUpload, so one send runs at a time.
     */
    private static boolean uploading = false;
    /**
     * Time of the last persist-only pass in addCoordinate; -1 until the first check.
     */
    private static long lastPeriodicCheck = -1;
    /**
     * Period in ms between those persist-only passes, 60 seconds.
     */
    private static long uploadIntervalMs = 60000l;

    /**
     * Number of records held in backlogBuffer; uploadBacklog adds it to the stored count and then
     * zeroes it.
     */
    private static int pendingCount = 0;
    /**
     * Records queued in memory by appendBacklog and not yet written to the record store; null when
     * none are queued.
     */
    private static DataBuffer backlogBuffer = null;
    /**
     * Byte length of the last buffer handed to the uploader, count header included; finishUpload
     * removes this many leading bytes. It starts at 2, the header alone.
     */
    private static int sentLength = 2;
    /**
     * Record count of that buffer, subtracted from the stored count when the upload succeeds.
     */
    private static short sentCount = 0;

    /**
     * Append streams cached by openTraceStream for types 0 to 4 in order: track GPX, log file,
     * waypoint GPX, track KML and waypoint KML. A null field means the next request reopens the
     * file.
     */
    private static OutputStream gpxStream = null;
    private static OutputStream logStream = null;
    private static OutputStream wptGpxStream = null;
    private static OutputStream kmlStream = null;
    private static OutputStream wptKmlStream = null;
    
    /**
     * Monitor that serializes writes to the trace files and changes to the controller's waypoint
     * and trace data across logWaypoint, addCoordinate, exportTracks and clearTrace.
     */
    private static Object lock = new Object();

    /**
     * Controller whose waypoints, waypointSet and traceSet fields this class replaces or updates.
     */
    private static AppController tracks;

    /**
     * Long.MIN_VALUE means not yet computed; addCoordinate computes it once, on the first point
     * added to the trace set.
     */
    private static long timeOffset = Long.MIN_VALUE;

    // if this is set to true, a new track segment is started before the
    // next point is written, after which the flag is cleared
    private static boolean newSegment = false;

    /**
     * System time of the last addCoordinate call, used as the time of GPX waypoints; before any
     * coordinate arrives it holds the class-load time.
     */
    private static long lastCoordinateTime = System.currentTimeMillis();
    /**
     * Position of the last point kept by the sampler, null before the first.
     */
    private static GeoPoint2 lastPoint = null;
    /**
     * Heading of the last kept point; -1 means none yet, so the first known heading differs from
     * it by heading + 1.
     */
    private static int lastHeading = -1;

    /**
     * Must run before logWaypoint with flag 13, exportTracks or clearTrace, which use the
     * controller without a null check.
     */
    public static void setTracks(AppController tracks) {
        TraceLogger.tracks = tracks;
    }

    /**
     * Flushes and closes the GPX and KML streams and nulls their fields, so the next
     * openTraceStream reopens the file and writes a segment break, or a fresh header if the file
     * is gone. The log stream of type 1 is not touched here. If flush or close throws, the field
     * keeps that stream.
     */
    public static void closeTraceFiles() {
        if (AppConfig.debugLogging) Log.debug("Closing trace files");

        if (gpxStream != null) {
            try {
                gpxStream.flush();
                gpxStream.close();
                gpxStream = null;
            } catch (Exception e) {
                if (AppConfig.debugLogging) Log.debug("Exception while closing os0 : " + e.getMessage());
            }
        }

        if (wptGpxStream != null) {
            try {
                wptGpxStream.flush();
                wptGpxStream.close();
                wptGpxStream = null;
            } catch (Exception e) {
                if (AppConfig.debugLogging) Log.debug("Exception while closing os2 : " + e.getMessage());
            }
        }

        if (kmlStream != null) {
            try {
                kmlStream.flush();
                kmlStream.close();
                kmlStream = null;
            } catch (Exception e) {
                if (AppConfig.debugLogging) Log.debug("Exception while closing os3 : " + e.getMessage());
            }
        }

        if (wptKmlStream != null) {
            try {
                wptKmlStream.flush();
                wptKmlStream.close();
                wptKmlStream = null;
            } catch (Exception e) {
                if (AppConfig.debugLogging) Log.debug("Exception while closing os4 : " + e.getMessage());
            }
        }
    }

    /**
     * Returns the cached stream for the type when there is one. Otherwise types 2 and 4 open
     * without a flag, type 0 needs flag 0, type 3 needs flag 10, and type 1 needs the trace,
     * recording, offline or debug setting; any other case, including an unknown type, yields null.
     */
    public static OutputStream openTraceStream(int type) {
        if (type == 0 && gpxStream != null) return gpxStream;
        if (type == 1 && logStream != null) return logStream;
        if (type == 2 && wptGpxStream != null) return wptGpxStream;
        if (type == 3 && kmlStream != null) return kmlStream;
        if (type == 4 && wptKmlStream != null) return wptKmlStream;

        OutputStream os = null;

        if (((TrafficUtils.isFlagSet(AppConfig.binaryConfig, 0)) && type == 0)
                || (type == 2)
                || ((TrafficUtils.isFlagSet(AppConfig.binaryConfig, 10)) && type == 3)
                || (type == 4)
                || (((AppConfig.tracesEnabled || AppConfig.recordingEnabled || AppConfig.offlineMode || AppConfig.debugLogging)) && type == 1)) {
            // A log root of two characters or fewer counts as unset, so no file is opened.
            if (AppConfig.logRoot == null) return null;
            if (AppConfig.logRoot.length() <= 2) return null;
            try {
                boolean writeGPXHeader = false;
                boolean writeKMLHeader = false;

                String fileName = null;
                if (type == 0) fileName = "file:" + AppConfig.logRoot + "CurrentTraces/gpx.gpx";
                if (type == 1) fileName = "file:" + AppConfig.logRoot + "LogFiles/log.log";
                if (type == 2) fileName = "file:" + AppConfig.logRoot + "CurrentTraces/wpt.gpx";
                if (type == 3) fileName = "file:" + AppConfig.logRoot + "CurrentTraces/kml.kml";
                if (type == 4) fileName = "file:" + AppConfig.logRoot + "CurrentTraces/wpt.kml";

                FileConnection fc = (FileConnection) Connector.open(fileName);

                // Only a newly created track file gets the opening tags, once per file;
                // exportTracks later adds the matching end tags.
                if (!fc.exists()) {
                    fc.create();
                    if (type == 0) writeGPXHeader = true;
                    if (type == 3) writeKMLHeader = true;
                }

                // Opening at the current file size appends after the existing content instead of
                // overwriting it.
                os = fc.openOutputStream(fc.fileSize());
                ((Connection) fc).close();

                if (writeGPXHeader) {
                    os.write("<trk><trkseg>".getBytes());
                } else {
                    // Reopening an existing GPX track file starts a new segment, so points from
                    // before and after a close never join; after closeTraceFiles, the next point
                    // is preceded by "</trkseg><trkseg>".
                    if (type == 0) {
                        os.write("</trkseg><trkseg>".getBytes());
                    }
                }

                if (writeKMLHeader) {
                    os
                            .write("<Placemark><name>Path</name><styleUrl>#lineStyle</styleUrl><LineString><tessellate>1</tessellate><coordinates>"
                                    .getBytes());
                } else {
                    // The KML counterpart ends the current line placemark and opens another.
                    if (type == 3) {
                        os
                                .write("</coordinates></LineString></Placemark><Placemark><name>Path</name><styleUrl>#lineStyle</styleUrl><LineString><tessellate>1</tessellate><coordinates>"
                                        .getBytes());
                    }
                }

            } catch (Exception e) {
                // On failure the stream may still be null, or open without its header; whatever
                // was reached is cached below.
                System.out.println("Exception opening gpx trace file type " + type);
                System.out.println(e.getMessage());
                e.printStackTrace();
            }

            // Once cached, later calls reuse the stream until closeTraceFiles clears the field.
            if (type == 0) gpxStream = os;
            if (type == 1) logStream = os;
            if (type == 2) wptGpxStream = os;
            if (type == 3) kmlStream = os;
            if (type == 4) wptKmlStream = os;
            return os;
        } else {
            return null;
        }
    }

    /**
     * Appends one encoded record to the in-memory backlog and counts it. The buffer is created
     * with the first record's length as its capacity and the count is reset at that moment, so
     * pendingCount matches the records added since the last drain. It uses the class monitor, the
     * same one as uploadBacklog, so a drain cannot interleave with an append.
     */
    private static synchronized void appendBacklog(DataBuffer b) {
        if (backlogBuffer == null) {
            backlogBuffer = new DataBuffer(b.getLength());
            pendingCount = 0;
        }
        pendingCount++;
        backlogBuffer.writeBuffer(b);
    }

    /**
     * Log a waypoint
     * 
     * @param current
     *            position of the waypoint
     * @param type
     *            waypoint type
     * @param title
     *            waypoint title
     * @param description
     *            waypoint description
     * @param link
     *            optional link, may be null
     */
    public static void logWaypoint(GeoPoint2 current, short type, String title, String description, String link) {
        // Log waypoint
        long currentTime = System.currentTimeMillis();

        // The file writes and the in-memory waypoint list both change under lock, so an export
        // cannot copy or delete the waypoint file in the middle of a write.
        synchronized (lock) {
            if (AppConfig.debugLogging) Log.debug("waypoint lock taken");

            // With flag 13 the waypoint joins the controller's list; flag 14 decides whether it
            // keeps the title or gets null.
            if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 13)) {
                Waypoint w;
                if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 14)) {
                    w = new Waypoint(current.gridX, current.gridY, title);
                } else {
                    w = new Waypoint(current.gridX, current.gridY, null);
                }
                tracks.waypoints = Waypoint.append(tracks.waypoints, w);
            }

            // With flag 0 a GPX wpt element goes to the waypoint file, one per line and flushed at
            // once, so an export sees it. Its time is lastCoordinateTime, not the time of this
            // call.
            if ((TrafficUtils.isFlagSet(AppConfig.binaryConfig, 0))) {
                OutputStream os0 = TraceLogger.openTraceStream(2);
                if (os0 != null) {
                    try {
                        os0.write(("<wpt lat=\"" + current.getYString() + "\"" + " lon=" + "\"" + current.getXString()
                                + "\"" + ">").getBytes());
                        os0.write(("<ele>0</ele>").getBytes());
                        os0.write(("<time>" + TrafficUtils.formatTimestamp(0, lastCoordinateTime) + "</time>").getBytes());
                        os0.write(("<name>" + title + "</name>").getBytes());
                        os0.write(("<cmt>" + type + " : " + description + "</cmt>").getBytes());
                        // The link is optional; null skips the element.
                        if (link != null) os0.write(("<link href='" + link + "'/>").getBytes());
                        os0.write(("</wpt>").getBytes());
                        os0.write(TrafficUtils.newline.getBytes());
                        os0.flush();

                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                        if (AppConfig.debugLogging) Log.debug("Exception while adding waypoint to file : "
                                + e.getMessage());
                    }
                }

                // The KML placemark sits inside the flag-0 branch, so flag 10 alone writes no KML
                // waypoint. The inner synchronized block re-enters the lock already held.
                if ((TrafficUtils.isFlagSet(AppConfig.binaryConfig, 10))) {
                    synchronized (lock) {
                        OutputStream os4 = TraceLogger.openTraceStream(4);
                        if (os4 != null) {
                            try {
                                os4.write("<Placemark>".getBytes());
                                os4.write(("<name>" + title + "</name>").getBytes());
                                // With a link, the description becomes CDATA HTML that shows the
                                // link as an image.
                                if (link == null) {
                                    os4.write(("<description>" + description + "</description>").getBytes());
                                } else {
                                    os4.write(("<description><![CDATA[<p>" + description + "<p>"
                                            + "<img src=\"" + link + "\">"
                                            + "<p><p>Created with <a href=\"http://tracks.example\">We-Travel</a>"
                                            + "]]></description>").getBytes());
                                }

                                // KML gives longitude before latitude, the reverse of the GPX
                                // attribute order above.
                                os4.write(("<LookAt><longitude>"
                                        + current.getXString() + "</longitude><latitude>"
                                        + current.getYString()
                                        + "</latitude>").getBytes());

                                os4
                                        .write(
                                                ("<altitude>0</altitude><range>4800</range><tilt>52</tilt><heading>0</heading><altitudeMode>relativeToGround</altitudeMode></LookAt>")
                                                        .getBytes());

                                os4.write(("<styleUrl>#msn_wt76</styleUrl><Point><coordinates>").getBytes());
                                os4.write((current.getXString() + "," + current.getYString() + ",0").getBytes());
                                os4.write(("</coordinates></Point></Placemark>").getBytes());
                                os4.write(TrafficUtils.newline.getBytes());
                                os4.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                                System.out.println(e.getMessage());
                                if (AppConfig.debugLogging) Log.debug("Exception while adding waypoint to file : "
                                        + e.getMessage());
                            }                       
                        }
                    }
                }
            }

            // Flag 29 queues a user-data record of type 1, which waits in the backlog until the
            // next uploadBacklog. Layout: short record type, int length of the rest, short
            // waypoint type, int seconds, int gridX, int gridY, two short byte lengths, then the
            // title and description bytes.
            if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 29)) {                
                // 24 fixed bytes plus both strings; a 4-byte title and a 4-byte description give
                // 32.
                int size = 2 + 4 + 2 + 4 + 4 + 4 + 2 + 2 + title.getBytes().length
                        + description.getBytes().length;

                DataBuffer b = new DataBuffer(size);

                // record type: user data
                b.writeShort((short) 1);
                // The length leaves out the 6-byte header of short type and int length: 32 - 6 =
                // 26 in that example.
                b.writeInt(size - 6);

                b.writeShort(type);
                // Milliseconds become whole seconds, cast to int.
                b.writeInt((int) (currentTime / 1000));
                b.writeInt(current.gridX);
                b.writeInt(current.gridY);

                // Both lengths come before both strings so a reader can split them.
                b.writeShort((short) title.getBytes().length);
                b.writeShort((short) description.getBytes().length);

                b.writeBytes(title.getBytes());
                b.writeBytes(description.getBytes());

                // Takes the class monitor while lock is held, the same order addCoordinate uses
                // when it calls uploadBacklog.
                appendBacklog(b);
            }
        }
    }

    /**
     * Log a message
     * 
     * @param current
     *            position of the message
     * @param title
     *            message title
     * @param description
     *            message text
     * @param id
     *            message type
     */
    public static void logMessage(GeoPoint2 current, String title, String description, short id) {
        long currentTime = System.currentTimeMillis();

        if (AppConfig.offlineMode) Log.debug("Adding message " + title);
        try {
            // Same record layout as logWaypoint with id in the type slot, but the lengths are
            // counted in UTF-8 bytes, so non-ASCII text gets its real byte size.
            int size = 2 + 4 + 2 + 4 + 4 + 4 + 2 + 2 + title.getBytes("UTF-8").length
                    + description.getBytes("UTF-8").length;

            DataBuffer b = new DataBuffer(size);

            // record type: user data
            b.writeShort((short) 1);
            // Length after the 6-byte header; a 3-byte title and a 10-byte description give a size
            // of 37 and a length of 31.
            b.writeInt(size - 6);

            b.writeShort(id);
            b.writeInt((int) (currentTime / 1000));
            b.writeInt(current.gridX);
            b.writeInt(current.gridY);

            b.writeShort((short) title.getBytes("UTF-8").length);
            b.writeShort((short) description.getBytes("UTF-8").length);

            b.writeBytes(title.getBytes("UTF-8"));
            b.writeBytes(description.getBytes("UTF-8"));

            // Unlike a waypoint record, a message is pushed on at once: if the upload flag is free
            // a full upload starts; otherwise uploadBacklog(true) only persists it, and
            // finishUpload keeps it because it lies past the bytes being sent.
            appendBacklog(b);
            if (AppConfig.offlineMode) Log.debug("Adding bb with size " + size);
            // Messages are persisted at once and sent unless another upload is running.
            if (tryLockUpload()) uploadBacklog(false);
            else uploadBacklog(true);
        } catch (Exception e) {
            // Any exception here, such as an unsupported encoding or a null string, is swallowed;
            // the record is lost if it fails before appendBacklog.
            if (AppConfig.offlineMode) Log.debug("Encoding exception uploading msg");
        }

    }

    /**
     * Queue a travelled road segment; it goes out with the next upload.
     * 
     * @param exitKey
     *            packed key of the point where the segment was left
     * @param entryKey
     *            packed key of the point where it was entered
     * @param time
     *            time it was left (ms)
     * @param duration
     *            time spent on it (ms)
     * @param distance
     *            distance travelled on it (m)
     * @param speed
     *            speed of its road type
     */
    public static synchronized void queueSegment(long exitKey, long entryKey, long time, long duration, long distance, short speed) {
        // The packed keys become grid coordinates through GeoPoint2; the entry point is written
        // before the exit point, although the exit key is the first parameter.
        GeoPoint2 entry = new GeoPoint2(entryKey);
        GeoPoint2 exit = new GeoPoint2(exitKey);
        // Record layout: short type, int length, int seconds, int duration ms, int entry lat,
        // int entry lon, int exit lat, int exit lon, int distance, short speed: 36 bytes.
        DataBuffer b = new DataBuffer(36);

        // record type: travelled segment
        b.writeShort((short) 2);
        // Length 30: the 36-byte record minus the 6-byte header.
        b.writeInt(36 - 6);

        // Time goes in as seconds; duration and distance are narrowed to int, so values past
        // Integer.MAX_VALUE wrap.
        b.writeInt((int) (time / 1000));
        b.writeInt((int) duration);
        b.writeInt(entry.gridX);
        b.writeInt(entry.gridY);
        b.writeInt(exit.gridX);
        b.writeInt(exit.gridY);
        b.writeInt((int) distance);
        b.writeShort(speed);

        // The segment waits in the backlog; no upload is started here.
        appendBacklog(b);
    }

    /**
     * Test-and-set of the uploading flag under the class monitor; it returns true only to the
     * caller that took the flag. That caller must end with releaseUpload or finishUpload, or later
     * uploads stay blocked.
     */
    private static synchronized boolean tryLockUpload() {
        if (uploading) return false;
        uploading = true;
        return true;
    }

    /**
     * Clears the flag without touching the stored records.
     */
    private static synchronized void releaseUpload() {
        uploading = false;
    }

    /**
     * Ends an upload. On success record 2 loses its first sentLength bytes and its count drops by
     * sentCount; on failure the stored records stay for a later attempt. Both paths clear the
     * upload flag.
     */
    public static synchronized void finishUpload(boolean success) {
        if (success) {

            if (AppConfig.offlineMode) Log.debug("Clearing recordstore, initalizing with 2 bytes");

            try {
                // The true argument creates the store when it is missing.
                RecordStore rs = RecordStore.openRecordStore("OSMN", true);
                try {
                    // Only the records sent by this upload are removed. Records persisted while it
                    // was running follow them and stay, with their count.
                    byte[] in = rs.getRecord(2);
                    // The stored bytes are loaded into a DataBuffer only to read the leading
                    // count.
                    DataBuffer d = new DataBuffer(in.length);
                    d.writeBytes(in);
                    // rest is everything after the sent prefix. E.g. 102 bytes sent holding 3
                    // records, then a 32-byte message persisted during the send: the record is 134
                    // bytes with count 4, rest is 32 bytes and the new count is 1.
                    byte[] rest = new byte[in.length - sentLength];
                    System.arraycopy(in, sentLength, rest, 0, rest.length);
                    DataBuffer b = new DataBuffer(2 + rest.length);
                    b.writeShort((short) (d.readShort() - sentCount));
                    b.writeBytes(rest);
                    // The record becomes the updated count followed by rest.
                    rs.setRecord(2, b.getData(), 0, b.getLength());
                } finally {
                    // The store is closed even when a read or write fails.
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                System.out.println("Exception : " + e.getMessage());
            } finally {
                // The flag is released even if rewriting the store failed; the sent records then
                // stay stored and go out with the next upload.
                releaseUpload();
            }
            return;
        } else {
            if (AppConfig.offlineMode) Log.debug("Releasing uploader, upload failed");
            releaseUpload();
        }

    }

    /**
     * Moves everything pending into record 2 of the store and, unless forceRetry is set, sends the
     * whole record. The record holds a short count followed by records back to back; the short
     * track and the backlog are appended and the count raised. forceRetry only persists and leaves
     * the upload flag alone, so callers that could not take the flag still save their data. A send
     * leaves the flag set until finishUpload is called.
     */
    private static synchronized void uploadBacklog(boolean forceRetry) {
        Log.debug("Starting upload new");
        RecordStore rs = null;
        try {
            Log.debug("Set new update time : " + lastUploadTime);
            rs = RecordStore.openRecordStore("OSMN", true);

            Log.debug("RS opened");

            // getRecord(2) fails if the store has no record 2; the catch then releases the flag,
            // and the pending data stays in memory.
            byte[] in = rs.getRecord(2);
            Log.debug("Record retrieved, " + in.length + " bytes");
            DataBuffer b = new DataBuffer(in.length);
            b.writeBytes(in);

            // Current count of stored records.
            short del = (short) b.readShort();

            if (AppConfig.offlineMode) Log.debug("buffer contains " + del + " records");

            // First, add current short track to upload buffer
            if (trackBuffer != null) {
                // The short track joins only with flag 24, and its length field at offset 2 is
                // filled now; 3 points give 6 + 36 = 42 bytes and a length of 36.
                if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 24)) {
                    trackBuffer.putInt(2, trackBuffer.getLength() - 6);
                    del++;
                    b.writeBuffer(trackBuffer);
                }
            }

            // Then, add backlogged buffer
            if (backlogBuffer != null) {
                // The backlog moves over whole, with its count, and is then dropped because the
                // store now holds it.
                del += pendingCount;
                b.writeBuffer(backlogBuffer);
                backlogBuffer = null;
                pendingCount = 0;
            }

            if (AppConfig.offlineMode) Log.debug("new " + del + " records to send");
            if (AppConfig.offlineMode) Log.debug("Size to send : " + b.getLength());

            // update number of pending records
            b.putShort(0, del);
            // Written before any send, so the records survive a failed upload; the count short at
            // offset 0 is updated just before.
            rs.setRecord(2, b.getData(), 0, b.getLength());
            rs.closeRecordStore();
            rs = null;
            if (AppConfig.offlineMode) Log.debug("UPload buffer guarded");
            // Cleared even when it was not appended for lack of flag 24, in which case its points
            // are dropped.
            trackBuffer = null;

            // Persist-only calls return here without touching the upload flag.
            if (forceRetry) return;

            // Without flag 24 the data stays stored and the flag taken by the caller is released.
            if (!(TrafficUtils.isFlagSet(AppConfig.binaryConfig, 24))) {
                if (AppConfig.offlineMode) Log.debug("Uploads disabled, skipping");
                releaseUpload();
                return;
            }

            // Remembered so that finishUpload removes exactly this prefix and count and keeps the
            // records persisted during the send.
            sentLength = b.getLength();
            sentCount = del;
            HttpRequestThread hr = new HttpRequestThread();
            // The mode is set to the current time in seconds.
            hr.setMode((int) (System.currentTimeMillis() / 1000));
            hr.setRequest(b);
            hr.setUserId(AppConfig.uid);
            hr.setPassword(AppConfig.password);
            // The request runs on its own thread; this method returns while it is in flight.
            new Thread(hr).start();

        } catch (Exception e) {
            System.out.println("Exception : " + e.getMessage());
            Log.debug("Exception : " + e.getMessage());
            // On failure the store is closed if it was still open.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception ce) {
                }
            }
            releaseUpload();
        }

    }

    /**
     * Export current traces to a new directory.
     * 
     * @param name
     *            name of the export
     * @param description
     *            description of the export
     * @param keywords
     *            keywords of the export
     */
    public static void exportTracks(String name, String description, String keywords) {
        // first copy the trace files over
        OutputStream os = null;
        // A 1000-byte buffer is reused for every file copy below.
        InputStream is = null;
        byte[] b = new byte[1000];
        int read = 0;
        FileConnection fc = null;

        // The export folder is RecordedTraces/ plus a timestamp string and the sanitized name; it
        // is created before anything is written.
        String timestampDir = TrafficUtils.getTimestamp(1);
        String targetDir = "file:" + AppConfig.logRoot + "RecordedTraces/" + timestampDir
                + TrafficUtils.sanitizeUrl(name, false) + "/";

        // Holding lock keeps points and waypoints out of the files while they are copied and
        // deleted.
        synchronized (lock) {
            if (AppConfig.debugLogging) Log.debug("Export lock taken");
            TrafficUtils.createDirectories(AppConfig.logRoot + "RecordedTraces" + "/" + timestampDir
                    + TrafficUtils.sanitizeUrl(name, false) + "/");

            // The GPX export needs flag 0 and a usable log root.
            if (((TrafficUtils.isFlagSet(AppConfig.binaryConfig, 0))
                    || (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 0)))
                    && AppConfig.logRoot != null && AppConfig.logRoot.length() > 2) {
                try {

                    // Closing first flushes buffered points and drops the cached streams, so the
                    // deleted sources are recreated with fresh headers on the next write.
                    closeTraceFiles();

                    String fileName = targetDir + "WTExport.gpx";

                    fc = (FileConnection) Connector.open(fileName);

                    // An earlier export into the same folder is overwritten by truncating it.
                    if (!fc.exists()) {
                        fc.create();
                    } else {
                        fc.truncate(0);
                    }

                    os = fc.openOutputStream();

                    os.write("<?xml version='1.0' encoding='UTF-8' ?>".getBytes());
                    os
                            .write("<gpx version=\"1.1\" creator=\"We-Travel\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:groundspeak=\"http://www.groundspeak.com/cache/1/0\" "
                                    .getBytes());

                    os.write(("xmlns:nmea=\"urn:net:trekbuddy:1.0:nmea:rmc\">").getBytes());
                    os.write(("<metadata><name>" + name + "</name><desc>" + description + "</desc><keywords>"
                            + keywords + "</keywords></metadata>").getBytes());

                    // Waypoints are copied before the track, as GPX puts wpt elements ahead of
                    // trk; each source file is deleted once copied.
                    String wptSource = AppConfig.logRoot + "CurrentTraces/wpt.gpx";
                    is = TrafficUtils.openStream(wptSource);

                    if (is != null) {
                        read = 1;
                        while (read > 0) {
                            read = is.read(b, 0, b.length);
                            if (read > 0) os.write(b, 0, read);
                        }

                        os.flush();
                        is.close();

                        TrafficUtils.deleteFile(wptSource);
                    }

                    // The track file already starts with <trk><trkseg>, so only the closing tags
                    // are added after its content.
                    wptSource = AppConfig.logRoot + "CurrentTraces/gpx.gpx";
                    is = TrafficUtils.openStream(wptSource);

                    if (is != null) {
                        read = 1;
                        while (read > 0) {
                            read = is.read(b, 0, b.length);
                            if (read > 0) os.write(b, 0, read);
                        }

                        os.write("</trkseg></trk>".getBytes());
                        is.close();

                        TrafficUtils.deleteFile(wptSource);
                    }

                    // Closes the root element; a missing source file just leaves its part out.
                    os.write("</gpx>".getBytes());

                    os.flush();
                    os.close();

                } catch (Exception e) {
                    System.out.println("Exception opening gpx trace file");
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                } finally {
                    // Also runs after an exception; closing again after the normal close is
                    // absorbed by the empty catch.
                    try {
                        if (os != null) {
                            os.flush();
                            os.close();
                        }
                        if (fc != null) ((Connection) fc).close();
                    } catch (Exception ioe) {

                    }

                }
                // The controller's waypoint data is reset only when the GPX export branch ran.
                tracks.waypointSet = new GpsStatus();
                tracks.waypoints = null;
            }

            // The KML export needs flag 10 and a usable log root, independently of the GPX branch.
            if (((TrafficUtils.isFlagSet(AppConfig.binaryConfig, 10))
                    || (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 10)))
                    && AppConfig.logRoot != null && AppConfig.logRoot.length() > 2) {

                try {

                    closeTraceFiles();

                    String fileName = targetDir + "WTExport.kml";

                    fc = (FileConnection) Connector.open(fileName);

                    if (!fc.exists()) {
                        fc.create();
                    } else {
                        fc.truncate(0);
                    }

                    os = fc.openOutputStream();

                    // The document header defines the icon styles msn_wt76, sn_wt76 and sh_wt76
                    // that the waypoint placemarks refer to.
                    String header = "";
                    header += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
                    header += "<kml xmlns=\"http://earth.google.com/kml/2.2\">";
                    header += "<Document>";
                    header += "<name>" + name + "</name>";
                    header += "<open>1</open>";
                    header += "<description>" + description + "</description>";
                    header += "<StyleMap id=\"msn_wt76\">";
                    header += "<Pair> ";
                    header += "<key>normal</key>";
                    header += "<styleUrl>#sn_wt76</styleUrl>";
                    header += "</Pair>";
                    header += "<Pair>";
                    header += "<key>highlight</key>";
                    header += "<styleUrl>#sh_wt76</styleUrl>";
                    header += "</Pair>";
                    header += "</StyleMap>";
                    header += "<Style id=\"sn_wt76\">";
                    header += "<IconStyle>";
                    header += "<Icon>";
                    header += "<href>http://tracks.example/Icons/wt76.png</href>";
                    header += "</Icon>";
                    header += "</IconStyle>";
                    header += "<ListStyle>";
                    header += "</ListStyle>";
                    header += "</Style>";
                    header += "<Style id=\"sh_wt76\">";
                    header += "<IconStyle>";
                    header += "<scale>1.2</scale>";
                    header += "<Icon>";
                    header += "<href>http://tracks.example/Icons/wt76.png</href>";
                    header += "</Icon>";
                    header += "</IconStyle>";
                    header += "<ListStyle>";
                    header += "</ListStyle>";
                    header += "</Style>";

                    // The line style used by the track placemarks is added after the header.
                    os.write(header.getBytes());
                    os
                            .write(
                                    "<Style id=\"lineStyle\"><LineStyle><color>99ffac59</color><width>6</width></LineStyle></Style>"
                                            .getBytes());

                    // The track is copied first and its open coordinates placemark closed, then
                    // the waypoint placemarks follow.
                    String kmlSource = AppConfig.logRoot + "CurrentTraces/kml.kml";
                    is = TrafficUtils.openStream(kmlSource);

                    if (is != null) {
                        read = 1;
                        while (read > 0) {
                            read = is.read(b, 0, b.length);
                            if (read > 0) os.write(b, 0, read);
                        }

                        os.write("</coordinates></LineString></Placemark>".getBytes());
                        is.close();

                        TrafficUtils.deleteFile(kmlSource);
                    }

                    kmlSource = AppConfig.logRoot + "CurrentTraces/wpt.kml";
                    is = TrafficUtils.openStream(kmlSource);

                    if (is != null) {
                        read = 1;
                        while (read > 0) {
                            read = is.read(b, 0, b.length);
                            if (read > 0) os.write(b, 0, read);
                        }

                        is.close();
                        TrafficUtils.deleteFile(kmlSource);
                    }
                    os.write("</Document></kml>".getBytes());
                    os.flush();
                    os.close();

                } catch (Exception e) {
                    System.out.println("Exception opening gpx trace file");
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                } finally {
                    try {
                        if (os != null) {
                            os.flush();
                            os.close();
                        }
                        if (fc != null) ((Connection) fc).close();
                    } catch (Exception ioe) {

                    }

                }
            }
            // Runs whether or not either export ran, clearing the shown trace and the waypoint
            // list.
            tracks.traceSet = new GpsStatus();
            tracks.waypoints = null;
        }

        // now move over the remaining current trace files
        String sourceDirName = AppConfig.logRoot + "CurrentTraces/";

        // Files still left in CurrentTraces are moved into the export folder, outside lock; a
        // failure ends the loop and is only logged.
        FileConnection sourceDir = null;
        try {
            sourceDir = (FileConnection) Connector.open("file:" + sourceDirName);
            Enumeration e = sourceDir.list();
            while (e.hasMoreElements()) {
                String file = (String) e.nextElement();
                String source = "file:" + sourceDirName + file;
                String target = targetDir + file;

                TrafficUtils.moveFile(source, target);
            }
        } catch (Exception e) {
            if (AppConfig.debugLogging) Log.debug("Exception while moving files : " + e.getMessage());
        } finally {
            try {
                if (sourceDir != null) ((Connection) sourceDir).close();
            } catch (Exception ioe) {
            }
        }
    }

    /**
     * Log a new point to the current trail
     * 
     * @param current
     *            current position
     * @param elevation
     *            elevation of the point
     * @param time
     *            gps time of the point
     * @param heading
     *            heading, negative if unknown
     * @param speed
     *            speed, not written if not positive
     */
    public static void addCoordinate(GeoPoint2 current, int elevation, long time, int heading, long speed) {

        if (AppConfig.tracesEnabled)
                Log.debug("addCoordinate for ts " + time + " called at " + System.currentTimeMillis());
        
        // The GPS time goes only into the nmea:time extension; every other use of time below is
        // the system clock.
        long gpstime = time;
        lastCoordinateTime = time = System.currentTimeMillis();

        long currentTime = System.currentTimeMillis();

        boolean logThis = false;

        // A sampleInterval of 0 leaves logThis false, so no point is logged at all.
        if (AppConfig.sampleInterval != 0) {
            // first check for suspension opportunity
            if (lastSegmentTime == -1) {
                // The first call, or a gap of over 60 seconds since the last kept point, marks a
                // new segment.
                lastSegmentTime = currentTime;
                newSegment = true;
            } else {
                if (currentTime - lastSegmentTime > 60000) newSegment = true;
            }

            // Change from the last kept heading; with lastHeading still -1, a heading of 50 gives
            // 51.
            int headingDiff = heading - lastHeading;

            // check for angle opportunity
            if (heading >= 0 && AppConfig.fastAngle != 0
                    && (headingDiff > AppConfig.fastAngle || headingDiff < -AppConfig.fastAngle)) {
                // A known heading that turned by more than fastAngle is kept at once, before
                // distance or interval are checked; last heading 10, heading 50 and fastAngle 30
                // give a difference of 40 > 30, so the point is kept.
                logThis = true;
                lastSegmentTime = currentTime;
                lastHeading = heading;
                lastPoint = current;
            } else if (
            // otherwise, check for suspension opportunity
            AppConfig.suspensionDistance == 0 || lastPoint == null
                    || (current.distanceTo(lastPoint)) >= AppConfig.suspensionDistance) {

                // Reached when the point moved at least suspensionDistance from the last kept one,
                // or that check is off by 0 or by no earlier point. An interval of 1 then keeps
                // every such point; any other interval keeps it once more than that many seconds
                // have passed, so 5 needs over 5000 ms.
                if (AppConfig.sampleInterval == 1) {
                    logThis = true;
                    lastSegmentTime = currentTime;
                    lastHeading = heading;
                    lastPoint = current;
                } else {
                    if (currentTime - lastSegmentTime > (AppConfig.sampleInterval * 1000L)) {
                        logThis = true;
                        lastSegmentTime = currentTime;
                        lastHeading = heading;
                        lastPoint = current;
                    }
                }
            }
        }

        if (!logThis) return;

        // Nothing further happens unless at least one of flags 0, 10, 12 or 16 is set.
        if (!(TrafficUtils.isFlagSet(AppConfig.binaryConfig, 12)
                || TrafficUtils.isFlagSet(AppConfig.binaryConfig, 16)
                || TrafficUtils.isFlagSet(AppConfig.binaryConfig, 10)
                || TrafficUtils.isFlagSet(AppConfig.binaryConfig, 0) || TrafficUtils
                .isFlagSet(AppConfig.binaryConfig, 12))) {
            return;
        }
        synchronized (lock) {
            if (AppConfig.debugLogging) Log.debug("Add COordinate log lock taken");

            try {
                if (tracks.traceSet != null) {
                    // The offset is the system time minus the value of its own formatted timestamp
                    // parsed back through Calendar; subtracting it from each point's time makes
                    // the stored time equal that parsed value. It stays fixed after the first
                    // point.
                    if (timeOffset == Long.MIN_VALUE) {
                        if (AppConfig.debugLogging) Log.debug("Recalculating time offset");
                        Calendar now = Calendar.getInstance();
                        if (AppConfig.debugLogging) Log.debug("Current time " + TrafficUtils.formatTimestamp(0, time));
                        Calendar g = TrafficUtils.parseDateTime(TrafficUtils.formatTimestamp(0, time), now);

                        if (AppConfig.debugLogging) {
                            if (g == null) Log.debug("Return object is null"); else Log
                                    .debug("Return object not null");
                        }
                        if (AppConfig.debugLogging) Log.debug("Date parsed");

                        if (AppConfig.debugLogging) Log.debug("result : " + TrafficUtils.formatTime(g));
                        if (AppConfig.debugLogging) Log.debug("date : " + g.getTime().toString());
                        if (AppConfig.debugLogging) Log.debug("time ms " + g.getTime().getTime());

                        if (AppConfig.debugLogging) Log.debug("c: " + time + " t.t : " + g.getTime().getTime());

                        timeOffset = time - g.getTime().getTime();
                        if (AppConfig.debugLogging) Log.debug("Offset : " + timeOffset);
                    }

                    // startSegment runs before the point is added, so the point opens the new
                    // segment.
                    if (newSegment) {
                        tracks.traceSet.startSegment();
                    }

                    tracks.traceSet.addPointData(current.gridX, current.gridY, elevation, -timeOffset + time, Long.MIN_VALUE, Long.MIN_VALUE);
                } else {
                    if (AppConfig.debugLogging) Log.debug("Asked to trackpoint, but tracks is null ... ?");
                }
            } catch (Exception e) {
                // Failures here are only logged, so the file writes below still run.
                if (AppConfig.debugLogging) Log.debug("Exception while adding coordinate : " + e.getMessage());
            }

            // With flag 0 the point goes to the GPX track file as one trkpt per line, after a new
            // trkseg when newSegment is set.
            if ((TrafficUtils.isFlagSet(AppConfig.binaryConfig, 0))) {
                OutputStream os0 = TraceLogger.openTraceStream(0);
                if (os0 != null) {
                    try {
                        if (newSegment) os0.write("</trkseg><trkseg>".getBytes());
                        os0.write(("<trkpt lat=\"" + current.getYString() + "\"" + " lon=" + "\"" + current.getXString()
                                + "\"" + ">").getBytes());
                        os0.write(("<ele>" + elevation + "</ele>").getBytes());
                        os0.write(("<time>" + TrafficUtils.formatTimestamp(0, time) + "</time>").getBytes());
                        os0.write("<extensions>".getBytes());
                        
                        // Speed is written only when positive, through the fixed-point formatter;
                        // a negative heading leaves the heading element empty.
                        if (speed > 0) os0.write(("<nmea:speed>"
                                + NumberFormat.format(speed) + "</nmea:speed>").getBytes());
                        os0.write(("<nmea:time>" + gpstime + "</nmea:time>").getBytes());
                        
                        String h = "<nmea:heading></nmea:heading>";
                        if (heading >= 0) h = "<nmea:heading>" + heading + "</nmea:heading>";
                        os0.write(h.getBytes());
                        os0.write("</extensions>".getBytes());
                        os0.write("</trkpt>".getBytes());
                        os0.write(TrafficUtils.newline.getBytes());
                        os0.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                }
            }

            // With flag 10 the point joins the KML coordinate list as "lon,lat,0 "; a new segment
            // first closes the current placemark and opens another.
            if ((TrafficUtils.isFlagSet(AppConfig.binaryConfig, 10))) {
                OutputStream os3 = TraceLogger.openTraceStream(3);
                if (os3 != null) {
                    try {
                        if (newSegment) os3
                                .write("</coordinates></LineString></Placemark><Placemark><name>Path</name><styleUrl>#lineStyle</styleUrl><LineString><tessellate>1</tessellate><coordinates>"
                                        .getBytes());
                        os3.write((current.getXString() + "," + current.getYString() + ",0 ").getBytes());
                        os3.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println(e.getMessage());
                    }
                }
            }

            // Cleared only after both files have seen it, so both break at the same point.
            newSegment = false;

            // return if we haven't set a UID
            if (AppConfig.uid == null) return;
            // Together with the null check above, an empty uid stops the upload part; flags 24 and
            // 29 must also both be set.
            if (AppConfig.uid.length() == 0) return;

            if (!(TrafficUtils.isFlagSet(AppConfig.binaryConfig, 24))) return;

            if (!(TrafficUtils.isFlagSet(AppConfig.binaryConfig,
                    29))) return;

            // If we got here, we have an UID, and traces should be sent
            int size = 32;

            // Created on the first queued point as a short-track record, with a starting capacity
            // of 32 * 64 = 2048 bytes.
            if (trackBuffer == null) {
                trackBuffer = new DataBuffer(size * 64);
                // record type: short track
                trackBuffer.writeShort((short) 0);
                trackBuffer.writeInt(0); // size filled later
            }

            // 12 bytes per point: time in seconds, gridX and gridY.
            trackBuffer.writeInt((int) (time / 1000l));
            trackBuffer.writeInt(current.gridX);
            trackBuffer.writeInt(current.gridY);

            boolean doInterval = false;
            boolean doUpload = false;

            currentTime = System.currentTimeMillis();
            // A submitInterval of 0 turns interval uploads off, and the first call only sets the
            // baseline. The timer restarts once the interval passes even if the flag is busy, so
            // that attempt waits a full interval again.
            if (AppConfig.submitInterval != 0) {
                // Check for interval upload
                if (lastUploadTime == -1) {
                    lastUploadTime = currentTime;
                } else if ((currentTime - lastUploadTime) > (AppConfig.submitInterval * 1000L)) {
                    doInterval = true;
                    lastUploadTime = currentTime;
                }
            }

            // The flag is tried only when the interval has passed, and a successful take sends
            // with uploadBacklog(false).
            if (doInterval && tryLockUpload()) {
                doUpload = true;
                uploadBacklog(false);
            }

            // When no upload started, every uploadIntervalMs the pending data is persisted to the
            // store without sending, so it waits there for the next upload.
            if (!doUpload) {
                // If upload is not by interval, and not by suspension opportunity check for periodic
                // check upload
                long n = System.currentTimeMillis();

                if (lastPeriodicCheck == -1) {
                    lastPeriodicCheck = n;
                } else {
                    if ((n - lastPeriodicCheck) > uploadIntervalMs) {
                        lastPeriodicCheck = n;
                        doUpload = true;
                    }
                }

                if (doUpload) {
                    // only check for forgotten but pending data, but dont try upload
                    uploadBacklog(true);
                }
            }
        }
    }

    /**
     * Clears the current trace: the track files under CurrentTraces (the next point starts them
     * again with fresh headers) and the track shown on the map.
     */
    public static void clearTrace() {
        // Only the track files are removed; the waypoint files and waypoint list stay. Closing the
        // streams first means the next point recreates each file with its header.
        synchronized (lock) {
            closeTraceFiles();
            TrafficUtils.deleteFile(AppConfig.logRoot + "CurrentTraces/gpx.gpx");
            TrafficUtils.deleteFile(AppConfig.logRoot + "CurrentTraces/kml.kml");
            tracks.traceSet = new GpsStatus();
        }
    }

    /**
     * Starts a full upload of everything pending if no other upload holds the flag; otherwise it
     * does nothing and the data stays in memory or in the store.
     */
    public static void uploadPending() {
        if (tryLockUpload()) uploadBacklog(false);
    }

    /**
     * Downloads a specific uploaded POI file.
     * 
     * @param index
     *            Index of the file to download
     */
    public static synchronized int downloadPoi(int index, AppController tracks) {
        // Returns -1 to -4 for a missing or empty name or URL, -5 on any exception, an index
        // outside the arrays included, and otherwise the result of downloadFileWithAuth, where 0
        // means success.
        try {
            if (AppConfig.poiNames[index] == null) return -1;
            if (AppConfig.poiUrls[index] == null) return -2;
            if (AppConfig.poiUrls[index].length() < 1) return -3;
            if (AppConfig.poiNames[index].length() < 1) return -4;

            // The configured URL goes through the controller's getAttributeValue before use; the
            // controller parameter shadows the static field.
            String url = tracks.getAttributeValue(AppConfig.poiUrls[index]);
            // PoiLoader.cancelled is set for the length of the download and cleared on every exit
            // by the finally block.
            PoiLoader.cancelled = true;

            // Try downloading the file
            int result = TrafficUtils.downloadFileWithAuth(url, AppConfig.logRoot + "TTPOI/"
                    + AppConfig.poiNames[index], AppConfig.poiUserNames[index], AppConfig.poiPasswords[index],
                    1);

            // Only a result of 0 records the update time for this index; the file is saved under
            // TTPOI/ with the configured name.
            if (result == 0) {
                if (AppConfig.debugLogging) Log.debug("downloaded : " + AppConfig.poiNames[index]);
                AppConfig.poiLastUpdates[index] = System.currentTimeMillis();
                PoiLoader.cancelled = false;
            } else {
                if (AppConfig.debugLogging) Log.debug("downloaded failed : " + AppConfig.poiNames[index]
                        + " return code " + result);
            }
            PoiLoader.cancelled = false;
            return result;
        } catch (Exception e) {
            if (AppConfig.debugLogging) Log.debug("Exception donwloading POI " + e.getMessage());
            PoiLoader.cancelled = false;
            return -5;
        } finally {
            PoiLoader.cancelled = false;
        }

    }
}
