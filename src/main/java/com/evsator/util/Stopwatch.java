package com.evsator.util;

import com.evsator.collections.Log;

/**
 * Times one named task: stop logs the milliseconds since start.
 */
public final class Stopwatch {

    private String name;
    private long startTime;

    public Stopwatch(String name) {
        this.name = name;
    }

    public final void start() {
        startTime = System.currentTimeMillis();
    }

    public final void stop() {
        Log.debug(name + " : " + (System.currentTimeMillis() - startTime) + " ms");
    }
}
