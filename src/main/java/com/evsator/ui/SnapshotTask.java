/*
 * Takes one still from the owner's video control, then stops and detaches the player and the
 * control, stores the image scaled with width as the frame, clears the loading image, adds the
 * retake command and repaints. A failure at any step is only logged, and the owner keeps whatever
 * state it had reached.
 */
package com.evsator.ui;

import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;

import javax.microedition.lcdui.Image;

final class SnapshotTask implements Runnable {
	int width;
	private VideoCanvas owner;

	SnapshotTask(VideoCanvas p) {
		owner = p;
	}

	public void run() {
		try {
			byte[] data;
			if (AppConfig.imageCaptureType != null) {
				if (AppConfig.imageCaptureType.length() > 0) {
					data = VideoCanvas.videoControlOf(owner).getSnapshot(AppConfig.imageCaptureType);
				} else {
					data = VideoCanvas.videoControlOf(owner).getSnapshot(null);
				}
			} else {
				data = VideoCanvas.videoControlOf(owner).getSnapshot(null);
			}
			Image full = Image.createImage(data, 0, data.length);
			VideoCanvas.playerOf(owner).stop();

			VideoCanvas.videoControlOf(owner).setVisible(false);
			
			VideoCanvas.setPlayer(owner,null);
			VideoCanvas.setVideoControl(owner,null);

			VideoCanvas.setFrame(owner,TrafficUtils.scaleImage(full, width));
			VideoCanvas.setLoadingImage(owner,null);

			owner.addCommand(VideoCanvas.retakeCommandOf(owner));

			owner.repaint();
		} catch (Exception e) {
			Log.debug("Get snapshot failed, exception : " + e.getMessage());

		}
	}
}
