/*
 * Runs one location fix on its own thread. It first passes the fix to NavApp.onLocationUpdate,
 * then sends it to the map update through NavApp.forwardLocation. The thread that created the task
 * waits on the task's monitor, and each exit path here clears the owner's busy flag and calls
 * notify under that monitor.
 */
package com.evsator.map;

import com.evsator.ui.AppConfig;
import com.evsator.collections.Log;
import com.evsator.gps.GeoPoint;

final class DrawTask implements Runnable {
    private NavApp navApp;
    private GeoPoint location;
    private long speed;
    private long time;
    private int heading;

    private NavApp owner;

    DrawTask (NavApp owner, NavApp navApp, GeoPoint location, long speed, long time, int heading) {
        this.owner = owner;
        this.navApp = navApp;
        this.speed = speed;
        this.location = location;
        this.time = time;
        this.heading = heading;
    }

    public final void run () {
        // A fix at latitude and longitude zero counts as having no coordinates, so the task ends
        // early but still wakes the waiting thread.
        if (location.getLatitude() == 0 && location.getLongitude() == 0) {
            if (AppConfig.tracesEnabled) Log.debug("Received location update with null coordinates");
            synchronized (this) {
                NavApp.clearBusy (owner, false);
                notify();
            }
            return;
        }
        if (AppConfig.tracesEnabled) Log.debug("draw thread run");
        // time is the fix's GPS time. The sentinel -1<<31 (used by replays) skips onLocationUpdate.
        if (time != -1<<31) {
            navApp.onLocationUpdate (location, speed, time, heading);
        }
        synchronized (this) {
            try {
                // The map update runs only when the drawing flag is clear and
                // appController.startPendingPlugin() returns false.
                if (! navApp.isDrawing() && ! owner.appController.startPendingPlugin()) {
                    NavApp.forwardLocation (navApp, location, speed);
                }
            }

            catch (OutOfMemoryError e) {
                // The map is marked flushed so the listener can empty the segment cache and retry.
                if (AppConfig.tracesEnabled) Log.debug("Out of memory in drawing, flusing all !");
                NavApp.releaseDraw (navApp);
                NavApp.setMapFlushed (navApp, true);
            }

            finally {
                // Runs even when the map update throws, so busy is released and the waiter is
                // woken on that path too.
                NavApp.clearBusy (owner, false);
                notify();
            }
        }
    }
}
