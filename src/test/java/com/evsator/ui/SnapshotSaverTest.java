package com.evsator.ui;

import static org.junit.Assert.*;

import com.evsator.cache.GeoPoint2;
import com.evsator.collections.TraceLogger;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.j2se.J2SEDevice;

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
        System.setProperty("java.awt.headless", "true");
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        ((Common) emulator.get(new Headless())).initParams(new ArrayList(),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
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
