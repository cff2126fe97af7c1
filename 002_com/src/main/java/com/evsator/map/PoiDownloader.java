package com.evsator.map;

import com.evsator.screens.AppSettings;
import com.evsator.screens.ScreenManager;
import com.evsator.draw.Downloader;
import com.evsator.collections.Log;

public final class PoiDownloader 
implements Runnable {
protected PoiDownloader(PoiLoader l2) {
        loader = l2;
    }

    /**
     * Downloads each source whose period has passed since its last download. Any success clears
     * the loader's node so its next call reloads.
     */
    public final void run() {
        boolean error = false;
        int downloads = 0;
        try
        {
            if (AppSettings.debugEnabled)
                Log.debug("Starting dyn poi downloader");
            if (AppSettings.downloadPeriods == null)
                return;
            for(int j = 0; j < AppSettings.downloadPeriods.length; j++) {
                // Periods are in minutes
                if (AppSettings.downloadPeriods[j] > 0 && AppSettings.downloadPeriods[j] * 60000 + AppSettings.lastDownloadTimes[j] < System.currentTimeMillis()) {
                    int k;
                    if ((k = Downloader.download(j, ScreenManager.getInstance())) != 0)
                        error = true;
                    else
                        downloads++;
                }
            }

            if (downloads > 0)
               loader.currentNode = null;
        }
        catch (Exception exception)
        {
            if (AppSettings.debugEnabled)
                Log.debug((new StringBuffer("Exception downloading pois :")).append(exception.getMessage()).toString());
            error = true;
        }
        // After an error the next attempt waits 60000 ms; otherwise the next POI load may start
        // the downloader again.
        if (error)
            loader.nextUpdate = System.currentTimeMillis() + 60000L;
        else
            loader.nextUpdate = System.currentTimeMillis();
    }

    private PoiLoader loader;
}
