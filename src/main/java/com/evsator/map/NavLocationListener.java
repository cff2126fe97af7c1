/*
 * Turns provider callbacks into map updates. Status text and GPS status go straight to the
 * controller and to NavApp, and each location fix becomes a DrawTask run on a new thread. The
 * callback does not return until that run signals. If the run hit an out-of-memory error, the
 * flush flag is cleared, the segment cache is emptied, and the same task is started once more
 * without waiting.
 */
package com.evsator.map;

import com.evsator.ui.AppConfig;
import com.evsator.collections.Log;
import com.evsator.gps.GeoPoint;
import com.evsator.gps.GpsFix;
import com.evsator.gps.GpsListener;

import lib.fixedpoint.math.NumberFormat;

final class NavLocationListener implements GpsListener {

    private NavApp owner = null;
    private NavApp navApp   = null;


    NavLocationListener (NavApp owner, NavApp navApp) {
        this.owner = owner;
        this.navApp = navApp;
    }

    public final void onStatus (String status) {
        navApp.appController.setSatelliteText (status);
    }

    public final void onLocationUpdate (GpsFix fix) {
        if (AppConfig.tracesEnabled) Log.debug("Location update received");
        navApp.appController.applySessionInfo (fix);
        GeoPoint coords = fix.getCoordinates();
        if (AppConfig.tracesEnabled) Log.debug("Qualifed coordinates retrieved");
        // A course that cannot be converted leaves the heading at 0.
        int heading = 0;
        try {
            heading = (int) NumberFormat.toLong (fix.getCourse());
        }
        catch (Exception e) {
            if (AppConfig.debugLogging) Log.debug("Exception converting heading to in : " + e.getMessage());
        }
        DrawTask task = new DrawTask (owner, navApp, coords, fix.getSpeed(), fix.getTimestamp(), heading);

        if (AppConfig.tracesEnabled) Log.debug("taking lock");
        // Holding the task's monitor across start() and wait() keeps this callback blocked until
        // DrawTask calls notify.
        synchronized (task) {
            if (AppConfig.tracesEnabled) Log.debug("Trying to start draw thread");
            new Thread (task).start();
            try {
                task.wait();
                if (AppConfig.tracesEnabled) Log.debug("Draw thread completed");
            }
            catch (Exception e) {
                if (AppConfig.tracesEnabled) Log.debug("Exception waiting for drawthread completion");
            }
        }
        // After an out-of-memory error, the segment cache is flushed and the same task is run
        // once more. This run is not waited on.
        if (NavApp.isMapFlushed (navApp)) {
            if (AppConfig.tracesEnabled) Log.debug("Draw thread went out of memory");
            NavApp.setMapFlushed (navApp, false);
            navApp.appController.segmentCache.clear();
            System.out.println ("Map flushed !");
            new Thread (task).start();
            if (AppConfig.tracesEnabled) Log.debug("Map flushed, drawthread restarted");
        }
    }

    public final void onGpsStatus (int status) {
        NavApp.setGpsStatus (navApp, status);
    }
}
