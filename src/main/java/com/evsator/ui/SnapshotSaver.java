/*
 * Takes a still from the owner's video control, stores it as a timestamped JPEG under
 * CurrentTraces, and logs a waypoint that names the file along with the owner's pending trace name
 * and kind. Those two strings are cleared after each capture. Any exception after the capture step
 * is caught at the outer level and logged.
 */
package com.evsator.ui;

import com.evsator.collections.Log;
import com.evsator.collections.TraceLogger;
import com.evsator.collections.TrafficUtils;

import javax.microedition.lcdui.Image;

final class SnapshotSaver implements Runnable {
	private VideoCaptureForm mapCanvas;

	private SnapshotSaver(VideoCaptureForm outer, byte marker) {
		this.mapCanvas = outer;
	}

	public final void run() {
		try {
			byte[] buffer = null;
			String filename = null;
			// A null or empty capture type passes null to getSnapshot, which selects the default
			// encoding. A capture type that fails is retried once with the default.
			try {
			if (AppConfig.imageCaptureType != null) {
				if (AppConfig.imageCaptureType.length() > 0) {
					buffer = VideoCaptureForm.videoControlOf(
							mapCanvas).getSnapshot(
							AppConfig.imageCaptureType);
				} else {
					buffer = VideoCaptureForm.videoControlOf(
							mapCanvas).getSnapshot(null);
				}
			} else
				buffer = VideoCaptureForm.videoControlOf(mapCanvas)
						.getSnapshot(null);
			} catch (Exception e) {
				if (AppConfig.debugLogging)
					Log.debug("Exception " + e.getMessage()
							+ " taking snapshot with capturestring : "
							+ AppConfig.imageCaptureType);
				try {
					buffer = VideoCaptureForm.videoControlOf(mapCanvas)
							.getSnapshot(null);
				} catch (Exception e2) {
					if (AppConfig.debugLogging)
						Log.debug("Exception retrying capture with default params : "
								+ e2.getMessage());
				}
			}
			// The name is WTimg, a timestamp from getTimestamp(1) and .jpg; the same name goes
			// into the waypoint so the two can be matched.
			filename = "WTimg" + TrafficUtils.getTimestamp(1)
					+ ".jpg";
			TrafficUtils.saveBuffer("file:" + AppConfig.logRoot + "CurrentTraces/"
					+ filename, buffer);
			TraceLogger.logWaypoint(mapCanvas.target, (short)1, mapCanvas.traceName,
					mapCanvas.traceKind, filename);
			// Cleared so the next snapshot does not repeat this waypoint's name and kind.
			mapCanvas.traceName = "";
			mapCanvas.traceKind = "";
			// The rest runs only when bit 20 of binaryConfig is set.
			if (!TrafficUtils.isFlagSet(AppConfig.binaryConfig,
					20))
				return;
			Image videoFrame = Image.createImage(buffer, 0,
					buffer.length);
			TrafficUtils.scaleImage(videoFrame, 64);
		} catch (Exception e) {
			Log.debug("Get snapshot failed, exception : "
					+ e.getMessage());
		}
	}

	SnapshotSaver(VideoCaptureForm outer) {
		this(outer, (byte) 0);
	}
}
