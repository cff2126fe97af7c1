/*
 * Drives TraceLogger's upload of the OSMN record store backlog against HTTP servers on this
 * machine. memoryStore swaps the emulator's record store manager for an in-memory one and writes a
 * settings record and an empty backlog; each test calls it first, and backlog reads that record
 * back. upload starts an UploadServer with the credentials it accepts, calls uploadPending until
 * that server has seen a request, and returns the one request it logged. The tests check that a
 * refused answer keeps the backlog, an OK clears it, and credentials go only to the host first
 * named.
 */
package com.evsator.http;

import static org.junit.Assert.*;

import com.evsator.cache.GeoPoint2;
import com.evsator.collections.TraceLogger;
import com.evsator.ui.AppConfig;

import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.*;
import org.microemu.util.MemoryRecordStoreManager;

import standin.UploadServer;

/** Upload backlog (OSMN record 2) to the stand-in server: kept if refused, cleared on <OK>. */
public class UploadTest {

    /**
     * Record 2 holds the backlog; its size is what the tests compare.
     */
    private static byte[] backlog() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("OSMN", true);
        byte[] b = rs.getRecord(2);
        rs.closeRecordStore();
        return b;
    }

    /** uploadPending until the server saw a request (the upload lock may still be held) */
    private static String upload(String credentials) throws Exception {
        // Port 0 lets the system pick a free port, read back through port().
        UploadServer server = new UploadServer(0, credentials);
        server.start();
        AppConfig.uploadUrl = "http://127.0.0.1:" + server.port() + "/php/Hello.php";
        // At most 50 tries 100 ms apart, about 5 s, before the single-request assertion below
        // fails.
        for (int i = 0; i < 50 && server.received.isEmpty(); i++) {
            TraceLogger.uploadPending();
            Thread.sleep(100);
        }
        Thread.sleep(300); // the answer is handled after the server logged it
        server.stop();
        assertEquals(1, server.received.size());
        return server.received.get(0);
    }

    /** an empty OSMN store in memory: settings record and an empty backlog */
    private void memoryStore() throws Exception {
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        // The proxy answers getRecordStoreManager with the memory manager and null for every other
        // call, so the RecordStore calls below use that manager.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? rms : null));
        RecordStore rs = RecordStore.openRecordStore("OSMN", true);
        rs.addRecord(new byte[] {'x', '\n'}, 0, 2);
        // Two zero bytes: the backlog's record count of 0, the 2 bytes the tests see again once an
        // upload is answered with <OK>.
        rs.addRecord(new byte[2], 0, 2);
        rs.closeRecordStore();
    }

    @Test
    public void refusedAnswerKeepsBacklogAndOkClearsIt() throws Exception {
        memoryStore();

        AppConfig.binaryConfig = "0"; // uploads off: the message only joins the backlog
        AppConfig.uid = "test1";
        AppConfig.password = "PASSWORD";
        TraceLogger.logMessage(new GeoPoint2(1000, 2000, (byte) 0), "Jam", "slow traffic", (short) 3);
        byte[] kept = backlog();
        // Jam is 3 bytes and slow traffic 12, so the backlog grows from 2 to 41 bytes.
        assertEquals(2 + 24 + 3 + 12, kept.length); // count, record header and fields, texts

        AppConfig.binaryConfig = "1000000"; // flag 24: uploads on
        String seen = upload("test1:other");
        assertTrue(seen, seen.contains("records=1 1:33") && seen.endsWith("<REFUSED>"));
        // A refused answer leaves the backlog at the same length.
        assertEquals(kept.length, backlog().length);
        seen = upload("test1:PASSWORD");
        assertTrue(seen, seen.contains("user=test1 ") && seen.endsWith("<OK>"));
        // After <OK> only the zero count remains.
        assertEquals(2, backlog().length);
    }

    @Test
    public void queuedSegmentGoesOutWithTheNextUpload() throws Exception {
        memoryStore();
        AppConfig.binaryConfig = "1000000";
        AppConfig.uid = "test1";
        // Node keys are x << 26 plus y, as in the route tests; the two ends share x and differ by
        // 42 in y.
        TraceLogger.queueSegment((34250043L << 26) + 52586700, (34250043L << 26) + 52586658, 1714557600000L, 42000, 580, (short) 50);
        String seen = upload(null);
        assertTrue(seen, seen.contains(" 2:30") && seen.endsWith("<OK>"));
        assertEquals(2, backlog().length);
    }

    @Test
    public void uploadAskedForWhileUploadsAreOffDoesNotBlockLaterUploads() throws Exception {
        memoryStore();
        AppConfig.binaryConfig = "0";
        AppConfig.uid = "test1";
        // Called while uploads are off; the assertion below expects a later upload still to be
        // sent.
        TraceLogger.uploadPending();
        AppConfig.binaryConfig = "1000000";
        TraceLogger.queueSegment((34250043L << 26) + 52586700, (34250043L << 26) + 52586658, 1714557600000L, 42000, 580, (short) 50);
        assertTrue(upload(null).endsWith("<OK>"));
    }

    @Test
    public void messageLoggedDuringAnUploadIsKeptForTheNextOne() throws Exception {
        memoryStore();
        AppConfig.binaryConfig = "1000000";
        AppConfig.uid = "test1";
        AppConfig.password = null;
        final UploadServer answer = new UploadServer(0, null);
        final java.util.concurrent.CountDownLatch arrived = new java.util.concurrent.CountDownLatch(1);
        final java.util.concurrent.CountDownLatch go = new java.util.concurrent.CountDownLatch(1);
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 8);
        // Each request signals arrived, then blocks until go before UploadServer answers it, which
        // holds the upload open.
        server.createContext("/", ex -> {
            arrived.countDown();
            try {
                go.await();
            } catch (InterruptedException e) {
            }
            answer.handle(ex);
        });
        server.start();
        AppConfig.uploadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/php/Hello.php";
        TraceLogger.queueSegment((34250043L << 26) + 52586700, (34250043L << 26) + 52586658, 1714557600000L, 42000, 580, (short) 50);
        TraceLogger.uploadPending(); // held by the server until go
        // Waits up to 10 s for the request to reach the server, so the message below is logged
        // while the upload is in flight.
        assertTrue(arrived.await(10, java.util.concurrent.TimeUnit.SECONDS));
        TraceLogger.logMessage(new GeoPoint2(1000, 2000, (byte) 0), "Jam", "slow traffic", (short) 3);
        go.countDown();
        // Time for the answer to be handled before the servers stop.
        Thread.sleep(600);
        server.stop(0);
        answer.stop();
        assertEquals(answer.received.toString(), 1, answer.received.size()); // the message is not sent twice
        assertEquals(2 + 24 + 3 + 12, backlog().length); // nor dropped with the records sent
    }

    @Test
    public void credentialsAreNotSentToTheHostARedirectNames() throws Exception {
        memoryStore();
        AppConfig.binaryConfig = "1000000";
        AppConfig.uid = "test1";
        AppConfig.password = "PASSWORD";
        final UploadServer answer = new UploadServer(0, null);
        final java.util.List<String> seen = new java.util.Vector<String>();
        final com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 8);
        // Records each path with whether it carried an Authorization header; paths ending in 2 are
        // the redirect targets, /up2 answered by UploadServer and /dl2 with a one-byte body.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            seen.add(path + " " + ex.getRequestHeaders().containsKey("Authorization"));
            if (path.endsWith("2")) {
                if (path.equals("/up2")) answer.handle(ex);
                else { ex.sendResponseHeaders(200, 1); ex.getResponseBody().write('x'); ex.close(); }
                return;
            }
            // another host name for this machine
            ex.getResponseHeaders().add("Location", "http://localhost:" + server.getAddress().getPort() + path + "2");
            // 307 keeps the request method and body at the new location; /dl gets a 302.
            ex.sendResponseHeaders(path.equals("/up") ? 307 : 302, -1);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        AppConfig.uploadUrl = base + "/up";
        TraceLogger.queueSegment((34250043L << 26) + 52586700, (34250043L << 26) + 52586658, 1714557600000L, 42000, 580, (short) 50);
        for (int i = 0; i < 50 && answer.received.isEmpty(); i++) {
            TraceLogger.uploadPending();
            Thread.sleep(100);
        }
        // A download through the same server, so the redirect check covers downloadFileWithAuth
        // too.
        com.evsator.collections.TrafficUtils.downloadFileWithAuth(base + "/dl", "/tmp/poi.ov2", "test1", "PASSWORD", 1);
        server.stop(0);
        answer.stop();
        assertTrue(seen.toString(), seen.contains("/up true") && seen.contains("/up2 false"));
        assertTrue(seen.toString(), seen.contains("/dl true") && seen.contains("/dl2 false"));
    }
}
