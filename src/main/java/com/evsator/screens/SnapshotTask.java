/*
 * Takes a camera snapshot, saves it as a timestamped JPEG under CurrentTraces in the storage root,
 * and records a waypoint at the camera's location with its caption, note and file name. It then
 * clears the caption and note and sends a signal. Capture failures fall back to default
 * parameters, and save failures are logged as errors.
 */
package com.evsator.screens;

import com.evsator.draw.Downloader;
import com.evsator.draw.Log;
import com.evsator.draw.Util;

final class SnapshotTask implements Runnable {
    private CameraScreen camera;

    public final void run() {
        byte[] array = null;
        try {
            // A non-empty captureString is passed as the snapshot parameters; null or empty asks
            // for the default.
            if (AppSettings.captureString != null) {
                if (AppSettings.captureString.length() > 0) {
                    array = CameraScreen.getVideoControl(this.camera).getSnapshot(AppSettings.captureString);
                }
                else {
                    array = CameraScreen.getVideoControl(this.camera).getSnapshot(null);
                }
            }
            else {
                array = CameraScreen.getVideoControl(this.camera).getSnapshot(null);
            }
        }
        catch (Exception obj) {
            if (AppSettings.logEnabled) {
                Log.debug(new StringBuffer().append("Exception ").append(obj.getMessage()).append(" taking snapshot with capturestring : ").append(AppSettings.captureString).toString());
            }
            // A failed capture is retried once with default parameters; if that also fails, array
            // stays null.
            try {
                array = CameraScreen.getVideoControl(this.camera).getSnapshot(null);
            }
            catch (Exception obj2) {
                if (AppSettings.logEnabled) {
                    Log.debug(new StringBuffer().append("Exception retrying capture with default params : ").append(obj2.getMessage()).toString());
                }
            }
        }
        try {
            String fileName = null;
            // With no image, fileName stays null and the waypoint is still added, just without a
            // picture.
            if (array != null) {
                fileName = new StringBuffer().append("WTimg").append(Util.timeStamp(1)).append(".jpg").toString();
                Util.writeFile(new StringBuffer().append("file:").append(AppSettings.storageRoot).append("CurrentTraces/").append(fileName).toString(), array);
            }
            Downloader.addWaypoint(this.camera.location, (short)1, this.camera.caption, this.camera.note, fileName);
            // Caption and note are cleared only after the waypoint is stored, so a failed save
            // keeps them for another try.
            this.camera.caption = "";
            this.camera.note = "";
            Util.signal(AppSettings.signalTarget, 20);
        }
        catch (Exception ex) {
            Log.error(new StringBuffer().append("Get snapshot save failed, exception : ").append(ex.getMessage()).toString());
        }
    }

    SnapshotTask(final CameraScreen camera) {
        this.camera = camera;
    }
}
