package com.evsator.collections;

import com.evsator.ui.AppConfig;

import java.io.OutputStream;

/**
 * Debug log: every line goes to System.out and, when a logging flag is on, also to
 * logRoot + "LogFiles/log.log" (the stream TraceLogger opens as type 1).
 */
public final class Log {

    private static boolean writing = false;

    public static synchronized void debug(String text) {
        System.out.println(text);
        if (writing || !(AppConfig.debugLogging || AppConfig.tracesEnabled || AppConfig.recordingEnabled || AppConfig.offlineMode)) {
            return;
        }
        writing = true;
        try {
            OutputStream os = TraceLogger.openTraceStream(1);
            if (os != null) {
                os.write((text + "\r\n").getBytes());
                os.flush();
            }
        } catch (Throwable e) {
            System.out.println("Log file : " + e.getMessage());
        }
        writing = false;
    }
}
