/*
 * Takes one snapshot from the capture screen's live video, decodes it and then stops and releases
 * the player and video control. It stores the image scaled to targetWidth, drops the loading
 * image, adds the retry command and repaints. targetWidth must be set by the caller before run().
 * Any failure is logged, and the steps already done are not undone.
 */
package com.evsator.screens;

import com.evsator.draw.Log;
import com.evsator.draw.Util;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

final class VideoSnapshotTask implements Runnable {
    int targetWidth;
    private CaptureScreen canvas;

    public final void run() {
        try {
            byte[] array;
            if (AppSettings.captureString != null) {
                if (AppSettings.captureString.length() > 0) {
                    array = CaptureScreen.getVideoControl(this.canvas).getSnapshot(AppSettings.captureString);
                }
                else {
                    array = CaptureScreen.getVideoControl(this.canvas).getSnapshot(null);
                }
            }
            else {
                array = CaptureScreen.getVideoControl(this.canvas).getSnapshot(null);
            }
            // A null snapshot throws here and ends up in the catch below, before the player is
            // touched.
            final Image image = Image.createImage(array, 0, array.length);
            // Teardown comes after decoding, so the capture happens while video is still live.
            CaptureScreen.getPlayer(this.canvas).stop();
            CaptureScreen.getVideoControl(this.canvas).setVisible(false);
            CaptureScreen.clearPlayer(this.canvas, (Player)null);
            CaptureScreen.clearVideoControl(this.canvas, (VideoControl)null);
            CaptureScreen.setSnapshot(this.canvas, Util.scaleImage(image, this.targetWidth));
            CaptureScreen.clearLoadingImage(this.canvas, null);
            ((Displayable)this.canvas).addCommand(CaptureScreen.getRetryCommand(this.canvas));
            ((Canvas)this.canvas).repaint();
        }
        catch (Exception ex) {
            Log.error(new StringBuffer().append("Get snapshot failed, exception : ").append(ex.getMessage()).toString());
        }
    }

    VideoSnapshotTask(final CaptureScreen canvas) {
        this.canvas = canvas;
    }
}
