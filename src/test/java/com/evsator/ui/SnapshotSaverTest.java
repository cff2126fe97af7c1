package com.evsator.ui;

import static org.junit.Assert.*;

import com.evsator.cache.GeoPoint2;
import com.evsator.collections.TraceLogger;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;

import javax.imageio.ImageIO;
import javax.microedition.media.CapturePlayer;
import javax.microedition.media.Player;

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

        // the form without its canvas (no emulator display), holding a started camera
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        VideoCaptureForm form = (VideoCaptureForm) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, VideoCaptureForm.class);
        Player camera = CapturePlayer.createPlayer("capture://video");
        camera.start();
        Field vc = VideoCaptureForm.class.getDeclaredField("videoControl");
        vc.setAccessible(true);
        vc.set(form, camera.getControl("VideoControl"));
        form.target = new GeoPoint2(20000000, 40000000, (byte) 0);
        form.traceName = "Bridge";
        form.traceKind = "view";

        new SnapshotSaver(form).run();
        TraceLogger.closeTraceFiles();
        camera.close();

        File[] jpgs = traces.listFiles((d, n) -> n.startsWith("WTimg") && n.endsWith(".jpg"));
        assertEquals(1, jpgs.length);
        BufferedImage img = ImageIO.read(jpgs[0]);
        assertEquals(160, img.getWidth()); // the default preview size
        String wpt = new String(Files.readAllBytes(new File(traces, "wpt.gpx").toPath()), "UTF-8");
        assertTrue(wpt, wpt.contains("<name>Bridge</name>") && wpt.contains("<link href='" + jpgs[0].getName() + "'/>"));
        assertEquals("", form.traceName); // cleared for the next snapshot
    }
}
