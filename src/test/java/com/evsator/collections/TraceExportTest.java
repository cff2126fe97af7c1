/*
 * Logs three GPS positions through TraceLogger into a temporary file system root, exports them,
 * and checks the result with the JDK's XML parser. CurrentTraces and RecordedTraces exist before
 * the FileSystem is registered. The AppConfig settings and the AppController handed to setTracks
 * are set before addCoordinate and exportTracks run. The test then finds the RecordedTraces folder
 * that received WTExport.gpx, expects the current trace file gone, and reads back each point's
 * latitude and elevation.
 */
package com.evsator.collections;

import static org.junit.Assert.*;

import com.evsator.cache.GeoPoint2;
import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;

import java.io.File;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;

import javax.xml.parsers.DocumentBuilderFactory;

import lib.fixedpoint.math.NumberFormat;

import org.junit.Test;
import org.microemu.cldc.file.FileSystem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Fixes logged by TraceLogger, then exported: RecordedTraces gets a GPX document that parses. */
public class TraceExportTest {

    @Test
    public void fixesBecomeValidGpxOnExport() throws Exception {
        File root = Files.createTempDirectory("fs").toFile();
        new File(root, "c/WT/CurrentTraces").mkdirs();
        new File(root, "c/WT/RecordedTraces").mkdirs();
        Map<String, String> fs = new HashMap<String, String>();
        fs.put(FileSystem.fsRootConfigProperty, root.getPath());
        new FileSystem().registerImplementation(fs);

        AppConfig.logRoot = "//localhost/c/WT/";
        AppConfig.binaryConfig = "1"; // flag 0 only: GPX trace, no KML, no upload
        AppConfig.sampleInterval = 1;
        AppConfig.suspensionDistance = 0;
        // exportTracks resets the controller's track sets: a bare instance does
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        // allocateInstance creates the AppController without running any of its constructors.
        TraceLogger.setTracks((AppController) unsafe.getClass().getMethod("allocateInstance", Class.class)
                .invoke(unsafe, AppController.class));

        for (int i = 0; i < 3; i++) {
            // The latitude string is built per point, so i = 2 gives "50.002", the 50.0 + 2 *
            // 0.001 the assertion below expects; elevation 100 + i and the timestamp also step by
            // one per point.
            GeoPoint2 fix = new GeoPoint2(NumberFormat.parse("4.0"), NumberFormat.parse("50.00" + i));
            TraceLogger.addCoordinate(fix, 100 + i, 1714557600000L + i * 1000L, 90, NumberFormat.parse("12.5"));
        }
        // made first: from class folders fileExists finds a missing folder as resource "/"
        long now = System.currentTimeMillis();
        for (int k = 0; k < 4; k++)
            new File(root, "c/WT/RecordedTraces/" + TrafficUtils.formatTimestamp(1, now + k * 1000L) + "drive").mkdir();
        TraceLogger.exportTracks("drive", "a test", "test");

        File export = null;
        for (File d : new File(root, "c/WT/RecordedTraces").listFiles())
            export = new File(d, "WTExport.gpx").exists() ? d : export;
        assertFalse(new File(root, "c/WT/CurrentTraces/gpx.gpx").exists());

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets the "*" lookups below match trkpt and ele in whatever namespace
        // the GPX root declares.
        dbf.setNamespaceAware(true);
        Document gpx = dbf.newDocumentBuilder().parse(new File(export, "WTExport.gpx"));
        org.w3c.dom.NodeList pts = gpx.getElementsByTagNameNS("*", "trkpt");
        assertEquals(3, pts.getLength());
        for (int i = 0; i < 3; i++) {
            Element pt = (Element) pts.item(i);
            assertEquals(50.0 + i * 0.001, Double.parseDouble(pt.getAttribute("lat")), 1e-5);
            assertEquals(String.valueOf(100 + i), pt.getElementsByTagNameNS("*", "ele").item(0).getTextContent());
        }
    }
}
