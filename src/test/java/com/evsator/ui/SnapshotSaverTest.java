package com.evsator.ui;

import static org.junit.Assert.*;

import com.evsator.cache.GeoPoint2;
import com.evsator.collections.TraceLogger;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

/** Snapshot from the camera form: a JPEG under CurrentTraces and a waypoint that names it. */
public class SnapshotSaverTest {

    @Test
    public void snapshotIsSavedAndLoggedAsWaypoint() throws Exception {
        File root = Files.createTempDirectory("fs").toFile();
        File traces = new File(root, "c/WT/CurrentTraces");
        traces.mkdirs();
        Map<String, String> fs = new HashMap<String, String>();
        fs.put(FileSystem.fsRootConfigProperty, root.getPath());
        new FileSystem().registerImplementation(fs);
        AppConfig.logRoot = "//localhost/c/WT/";
        AppConfig.binaryConfig = "1"; // flag 0: waypoints go to wpt.gpx
        AppConfig.imageCaptureType = "encoding=image/jpg";

        // the emulator's device, as bin/start --headless sets it up, then the form as the
        // "picture" menu action builds it: its constructor starts the camera
        ListScreensTest.device();
        VideoCaptureForm form = new VideoCaptureForm();
        form.target = new GeoPoint2(20000000, 40000000, (byte) 0);
        form.traceName = "Bridge";
        form.traceKind = "view";

        new SnapshotSaver(form).run();
        TraceLogger.closeTraceFiles();

        File[] jpgs = traces.listFiles((d, n) -> n.startsWith("WTimg") && n.endsWith(".jpg"));
        assertEquals(1, jpgs.length);
        assertTrue(jpgs[0].length() > 0);
        String wpt = new String(Files.readAllBytes(new File(traces, "wpt.gpx").toPath()), "UTF-8");
        assertTrue(wpt, wpt.contains("<name>Bridge</name>") && wpt.contains("<link href='" + jpgs[0].getName() + "'/>"));
        assertEquals("", form.traceName); // cleared for the next snapshot
    }
}
