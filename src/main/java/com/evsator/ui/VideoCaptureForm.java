/*
 * Runs a camera preview canvas that can switch to audio recording and back. The constructor lays
 * out three touch areas below the preview and starts the preview through startCapture.
 * commandAction then closes the preview player before it opens an audio recorder, and reopens the
 * preview once recording stops or fails. The player, videoControl and recordControl fields hold
 * whichever capture is live, and the back command clears all three before the controller moves on.
 */
package com.evsator.ui;

import com.evsator.cache.GeoPoint2;
import com.evsator.collections.Log;
import com.evsator.collections.TraceLogger;
import com.evsator.collections.TrafficUtils;
import com.evsator.translation.Translation;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.CapturePlayer;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

public final class VideoCaptureForm extends RotatableCanvas implements CommandListener {
	/**
	 * @uml.property  name="point"
	 * @uml.associationEnd  
	 */
	GeoPoint2 target = null;

	/**
	 * Command context sensitive command to return to the parent screen.
	 */
	private final Command backCommand = new Command(Translation.get(0),
			Command.OK, 1);

	/**
	 * Command to save a snapshot of the video.
	 */
	private final Command startTaskCommand = new Command(Translation.get(32),
			Command.ITEM, 1);

	/**
	 * Command to start recording audio
	 */
	private final Command startRecordCommand = new Command(Translation.get(209),
			Command.ITEM, 1);

	/**
	 * Command to stop recording audio
	 */
	private final Command stopRecordCommand = new Command(Translation.get(210),
			Command.ITEM, 1);

	/**
	 * @uml.property  name="player"
	 * @uml.associationEnd  
	 */
	private Player player;

	/**
	 * @uml.property  name="videoControl"
	 * @uml.associationEnd  
	 */
	private VideoControl videoControl;

	/**
	 * Passed with traceName and the recording's file name to TraceLogger.logWaypoint, so an empty
	 * string is logged when nothing is set.
	 */
	String traceKind = "";
	
	String traceName = "";

	/**
	 * @uml.property  name="recordControl"
	 * @uml.associationEnd  
	 */
	private RecordControl recordControl = null;


	/**
	 * Exceptions are only logged, so after a failure the player may be left unrealized or
	 * unstarted and videoControl may stay null.
	 */
	private void startCapture() {
		try {
			// Create the Player object.

			player = javax.microedition.media.CapturePlayer
					.createPlayer("capture://video");
			// The player is realized before getControl is called, so that the VideoControl can be
			// fetched.
			player.realize();
			// Grab the video control and set it to the current display.
			videoControl = (VideoControl) player
					.getControl("VideoControl");

			if (videoControl != null) {
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
						this);
				// Leaves a 4-pixel margin on each side and keeps a 4:3 shape: a 240-pixel-wide
				// canvas gives a 232 by 174 preview.
				videoControl.setDisplayLocation(4, 4);
				videoControl.setDisplaySize(this.getWidth() - 8, (this
						.getWidth() - 8)
						* 3 / 4);
				videoControl.setVisible(true);
			}
			player.start();
		} catch (Exception ex) {
			Log.debug("Error initializing capture : " + ex.getMessage());
		}
	}


	/**
	 * Constructor of the screen.
	 * 
	 */
	public VideoCaptureForm() {
		super();
		// The touch-area row follows the preview's 3/4 height, so a width of 240 gives a top of
		// 185. Each area's key code is Integer.MIN_VALUE, so a release only posts the command and
		// does not call keyPressed.
		int top = this.getWidth() * 3 / 4 + 5;
		this.addMenuItem(new TouchArea(40, (top), 60, (top +10), "",
				backCommand, Integer.MIN_VALUE));
		this.addMenuItem(new TouchArea(70, (top), 90, (top +10), "",
				startTaskCommand, Integer.MIN_VALUE));
		this.addMenuItem(new TouchArea(100, (top), 120, (top +10), "",
				startRecordCommand, Integer.MIN_VALUE));
		this.setCommandListener(this);
		// Starts the preview as soon as the form is built.
		this.startCapture();
	}


	/**
	 * Handle commands events for this form.
	 * 
	 * @param command
	 *            the command that was activated.
	 * @param displayable
	 *            the Displayable object on which the command was activated.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if ((command == startRecordCommand)) {
			// Records whether the stop area has already replaced the start area, so the catch
			// block puts the start area back only in that case.
			boolean buttonSwapped = false;
			try {
				// The preview player is stopped and closed before the same field is reused for the
				// audio recorder.
				player.stop();
				player.close();
				if (AppConfig.debugLogging) Log.debug("Video capture closed");
				player = null;
				videoControl = null;
				
				int top = this.getWidth() * 3 / 4 + 5;
				this.removeCommand(startRecordCommand);
				this.addMenuItem(new TouchArea(100, (top), 120, (top +10), "",
						stopRecordCommand, Integer.MIN_VALUE));
				buttonSwapped = true;
				// The file is named from a timestamp and is placed under logRoot in CurrentTraces.
				String fileName = "WTaud" + TrafficUtils.getTimestamp(1) + ".wav";
				String filePath = "file:" + AppConfig.logRoot + "CurrentTraces/" + fileName;
				if (AppConfig.debugLogging) {
					Log.debug("Creating sound recorder with : " + AppConfig.audioCaptureType);
					Log.debug("Recording to : " + filePath);
				}
				player = CapturePlayer.createPlayer(AppConfig.audioCaptureType);
				if (AppConfig.debugLogging) Log.debug("Sound recorder created");
				player.realize();
				if (AppConfig.debugLogging) Log.debug("Sound recorder realized");
				
				// The player is realized first, so that the RecordControl can be fetched.
				recordControl = (RecordControl) player.getControl("RecordControl");
				if (AppConfig.debugLogging) Log.debug("Sound control");
				
				recordControl.setRecordLocation(filePath);
				if (AppConfig.debugLogging) Log.debug("location");
				recordControl.startRecord();
				player.start();
				// The waypoint names the file only once recording has started.
				TraceLogger.logWaypoint(target, (short) 1, traceName, traceKind, fileName);
				Translation.get(220);
			} catch (Exception ex) {
				Log.debug("Exception starting audio recording : "
						+ ex.getMessage());
				// Any partly built recorder is closed, the start area is put back and the preview
				// is restarted, which leaves the screen in its idle state.
				if (player != null) {
					player.close();
					player = null;
				}
				recordControl = null;
				if (buttonSwapped) {
					int top = this.getWidth() * 3 / 4 + 5;
					this.removeCommand(stopRecordCommand);
					this.addMenuItem(new TouchArea(100, (top), 120, (top +10), "",
							startRecordCommand, Integer.MIN_VALUE));
				}
				this.startCapture();
			}				
		}
		if ((command == stopRecordCommand)) {
			try {
				int top = this.getWidth() * 3 / 4 + 5;
				this.removeCommand(stopRecordCommand);
				this.addMenuItem(new TouchArea(100, (top), 120, (top +10), "",
						startRecordCommand, Integer.MIN_VALUE));
				Translation.get(216);
				// After the player stops, stopRecord and then commit finish the file before the
				// player is closed and the preview is restarted.
				player.stop();
				recordControl.stopRecord();
				recordControl.commit();
				player.close();
				player = null;
				recordControl = null;
				this.startCapture();
			} catch (Exception ex) {
				Translation.get(216);
				if (AppConfig.debugLogging) Log.debug("Exception stopping audio recording : "
						+ ex.getMessage());
				if (player != null) {
					player.close();
					player = null;
				}
				recordControl = null;
				this.startCapture();
			}
		}
		if (command == (backCommand)) {
			try {
				// The inner finally closes the player and clears all three fields even if stopping
				// throws. The outer catch only logs, so advanceStateMachine is reached either way.
				try {
					player.stop();
					if (recordControl != null) {
						recordControl.stopRecord();
						recordControl.commit();
					}
					if (videoControl != null) videoControl.setVisible(false);
				} finally {
					if (player != null) player.close();
					player = null;
					videoControl = null;
					recordControl = null;
				}
			} catch (Exception ex) {
				if (AppConfig.debugLogging) Log.debug("Exception closing capture : "
						+ ex.getMessage());
			}
			controller.advanceStateMachine();
		}
		if (command == (startTaskCommand)) {
			/*
			 * Save the snapshot on a separate thread.
			 */
			SnapshotSaver saver = new SnapshotSaver(this);
			// The snapshot is saved on its own thread so that commandAction returns without
			// waiting for it.
			Thread imaginator = new Thread(saver);
			imaginator.start();
		
	}
	}

	/**
	 * @param g
	 */
	public void paintContent(Graphics g) {
		// Fills the clip area white; the preview is shown by the video control in direct video
		// mode.
		g.setColor(0xffffff);
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g
				.getClipHeight());
	}

	protected void onKey(int code) {
		
	}

	public void onPointerDragged(int arg0, int arg1) {
		
	}

	public void onPointerPressed(int arg0, int arg1) {
		
	}

	public void onPointerReleased(int arg0, int arg1) {
		
	}

	/**
	 * Access to the video control of the given form.
	 */
	static VideoControl videoControlOf(final VideoCaptureForm form) {
		// Returns null while audio is recording, after back, or when the capture player gave no
		// video control.
		return form.videoControl;
	}
}
