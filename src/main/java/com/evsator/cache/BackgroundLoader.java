/*
 * Downloads dynamic POI sets whose refresh period has run out, then tells the PoiLoader when to
 * reload. run compares AppConfig.poiFrequencies (minutes) with poiLastUpdates (milliseconds) and
 * downloads each due index. If any download succeeded it clears loader.origin. It sets
 * nextReloadTime to now, or one minute later when a download or the loop failed.
 */
package com.evsator.cache;

import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;
import com.evsator.collections.TraceLogger;
import com.evsator.collections.Log;

public final class BackgroundLoader 
implements Runnable {
protected BackgroundLoader(PoiLoader l2) {
        loader = l2;
    }

    public final void run() {
        boolean error = false;
        int downloads = 0;
        try
        {
            if (AppConfig.debugLogging)
                Log.debug("Starting dyn poi downloader");
            if (AppConfig.poiFrequencies == null)
                return;
            for(int j = 0; j < AppConfig.poiFrequencies.length; j++) {
                // Periods are in minutes
                if (AppConfig.poiFrequencies[j] > 0 && AppConfig.poiFrequencies[j] * 60000 + AppConfig.poiLastUpdates[j] < System.currentTimeMillis()) {
                    if (TraceLogger.downloadPoi(j, AppController.instance) != 0)
                        error = true;
                    else
                        downloads++;
                }
            }

            if (downloads > 0)
               loader.origin = null;
        }
        catch (Exception exception)
        {
            if (AppConfig.debugLogging)
                Log.debug("Exception downloading pois :" + exception.getMessage());
            error = true;
        }
        if (error)
            loader.nextReloadTime = System.currentTimeMillis() + 60000L;
        else
            loader.nextReloadTime = System.currentTimeMillis();
    }

    private PoiLoader loader;
}
