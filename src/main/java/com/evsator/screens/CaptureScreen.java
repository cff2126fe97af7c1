/*
 * Shows a live camera viewfinder through the MMAPI Player and VideoControl, with a compass overlay
 * drawn by RouteRenderer and an optional info panel for the selected point of interest. Key
 * presses and taps only update fields (scroll offset, view range, a one-step scroll delta, pointer
 * position). paintContent hands those fields to drawCompass and then resets the one-shot ones.
 * Commands start a background snapshot task, stop or restart the capture and switch viewMode. Info
 * lookups run on a CaptureStarter thread gated by the state field. Static helpers expose and clear
 * the player, control, snapshot and loading image for other code in this package.
 */
package com.evsator.screens;

import com.evsator.draw.Log;
import com.evsator.draw.RouteRenderer;
import com.evsator.draw.Util;
import com.evsator.map.PlaceRecord;
import com.evsator.map.PoiRecord;
import com.evsator.translation.Translation;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Camera capture screen with a viewfinder, snapshots and an info panel.
 */

public final class CaptureScreen extends BaseScreen implements CommandListener{

	public final boolean isFullScreen() {
		return false;
	}

	/**
	 * UP and DOWN change AppSettings.viewRange while paused; otherwise they set a one-frame
	 * scrollDelta that the next paint consumes and resets to 0. LEFT and RIGHT rotate by 5
	 * degrees: the first press seeds the offset from the current heading, so heading 90 and RIGHT
	 * gives 95, which is then passed through Util.normalizeAngle.
	 */
	protected final void handleKeyAction(int keyCode) {
		switch (getGameAction(keyCode)) {

			case Canvas.UP:
				if (paused)
					AppSettings.viewRange++;
				else
					scrollDelta = -1;
				repaint();
				break;

			case Canvas.DOWN:
				if (paused)
					AppSettings.viewRange--;
				else
					scrollDelta = 1;
				repaint();
				break;

			case Canvas.RIGHT:
				if (scrollOffset == -1)
					scrollOffset = app.heading + 5;
				else
					scrollOffset += 5;
				scrollOffset = Util.normalizeAngle(scrollOffset);
				repaint();
				break;

			case Canvas.LEFT:
				if (scrollOffset == -1)
					scrollOffset = app.heading - 5;
				else
					scrollOffset -= 5;
				scrollOffset = Util.normalizeAngle(scrollOffset);
				repaint();
				break;

			// Toggles the panel and falls through into default, which only breaks.
			case Canvas.FIRE:
				if (infoVisible)
					infoVisible = false;
				else
					infoVisible = true;

			default:
				break;
		}
	}

	private Player player;

	private VideoControl videoControl;
	private Image snapshot = null;

	private Image loadingImage = null;


	private final Command backCommand = new Command(Translation.get(0), Command.OK, 1);

	private final Command loadCommand = new Command(Translation.get(263), Command.ITEM, 1);
	private final Command retryCommand = new Command(Translation.get(264), Command.ITEM, 1);

	private final Command pauseCommand = new Command(Translation.get(266), Command.ITEM, 1);
	private final Command resumeCommand = new Command(Translation.get(267), Command.ITEM, 1);

	private final Command stopCommand = new Command(Translation.get(268), Command.ITEM, 1);
	private final Command restartCommand = new Command(Translation.get(269), Command.ITEM, 1);

	private final Command nextCommand = new Command(Translation.get(270), Command.ITEM, 1);

	/**
	 * -1 means the compass follows app.heading; any other value is a fixed direction chosen with
	 * LEFT or RIGHT.
	 */
	private int scrollOffset = -1;

	/**
	 * Static, so it holds the result of the most recent startCapture from any instance.
	 */
	private static boolean snapshotSupported = false;
	private int previewY;
	private boolean paused = false;


	/**
	 * Passed to drawCompass; 1 is the initial mode, and stop, restart and next switch it to 0, 1
	 * and 2.
	 */
	private int viewMode=1;

	private PoiRecord selection = null;


	/**
	 * -1 means no tap is pending; a tap is handed to drawCompass once and then cleared.
	 */
	private int pointerX = -1;
	private int pointerY = -1;
	private int scrollDelta = 0;


	PlaceRecord result = null;
	/**
	 * Lookup state read by loadInfo, which itself only sets 1 (lookup started) and 0 (reset when
	 * the target changes while in state 3).
	 */
	int state = 0;
	PoiRecord target = null;


	private boolean infoVisible=false;
	private Image infoImage = null;

	private Timer timer = null;


	/**
	 * A cached result is returned only for the same target in state 2. In state 1 the call returns
	 * null without starting a thread, so at most one lookup runs at a time. Any other case clears
	 * the result and image, records the new target and starts a CaptureStarter thread; the caller
	 * sees null until a later paint.
	 */
	private synchronized PlaceRecord loadInfo(PoiRecord ident)
	{

		if (ident.isSameAs(target))  {

			if (state==2)
				return result;


		}  else {

			if (state==3)
				state=0;

		}

		if (state==0 || state==2 || state==3) {
			result=null;
			target = ident;
			infoImage = null;

			state=1;
			CaptureStarter thread = new CaptureStarter(this);
			new Thread(thread).start();
		}

		return null;

	}



	/**
	 * Without a non-empty video.snapshot.encodings property it returns with player left null, and
	 * the static flag stays false, so paint draws no viewfinder area.
	 */
	private void startCapture() {
		// Check platform properties for snapshot support
		String encodings = System.getProperty("video.snapshot.encodings");
		snapshotSupported = encodings != null && encodings.length() > 0;

		if (!snapshotSupported)
			return;

         	try {

				// Retrieve the Player which handles capturing from the camera
				player = Manager.createPlayer("capture://video");
				player.realize();

			// Show the viewfinder
				int displayWidth = 0;
				// Splits the usable height between 10-pixel margins: height 320 gives 10 + 300 / 2
				// = 160, so the video occupies y 10 to 160.
				previewY = 10 + ((getHeight()-20)) / 2;

				videoControl = (VideoControl) player.getControl(
							"VideoControl");

				if (videoControl !=null ) {

					// Device flag 30 selects display mode 257; if initialising that mode throws,
					// the code falls back to direct video.
					if (Util.hasFlag(AppSettings.deviceFlags, 30)) {

						// Overlay mode, falling back to direct video

						try {

							videoControl.initDisplayMode(257,	this);

						} catch  (Exception ie) {
							if (AppSettings.debug) Log.error("Exception initializing overlay");
								videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,	this);
						}

					} else {

						videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,	this);
					}

					//Position the video display

                   videoControl.setDisplayLocation(0, 10);




					videoControl.setDisplaySize(getWidth(),previewY-10);

					videoControl.setVisible(true);

				}




				player.start();
             	return;

            } catch (Exception e) {

                Log.error("Error initializing capture : " + e.getMessage());

            }

	}


	/**
	 * The button sits at three quarters of the width plus 5, so width 240 gives x 185. All four
	 * mode commands are added up front, and capture starts last, once the commands and listener
	 * are in place.
	 */
	public CaptureScreen() {

		int buttonX = getWidth() * 3 / 4 + 5;

		addItem(new ButtonItem(40, buttonX,60, buttonX + 10, "", backCommand,  Integer.MIN_VALUE));

		addCommand(loadCommand);
		addCommand(pauseCommand);
		addCommand(stopCommand);
		addCommand(nextCommand);


		setCommandListener(this);

		startCapture();
	};


	/**
	 * The player is stopped, hidden, deallocated and closed, in that order. If any step throws,
	 * the player is still closed and the fields are cleared. The snapshot is cleared either way.
	 */
	private void stopCapture() {


		if (player!=null) {

			try {
				player.stop();
				videoControl.setVisible(false);
				player.deallocate();

			} catch (Exception e) {
				//ignore
			}
			player.close();
			player=null;
			videoControl=null;


		}

		snapshot = null;
	};



	/**
	 * The checks are separate ifs, not else-ifs, and each compares against a distinct command.
	 * Back cancels the timer so no scheduled task outlives the screen.
	 */
	public final void commandAction(Command c, Displayable d) {

		if (c == backCommand) {
			stopCapture();
			if (timer != null)
				timer.cancel();
			super.app.goBack();
		}


		// The load command removes itself so a second snapshot task cannot start while one runs;
		// the loading image stays until it is cleared through clearLoadingImage.
		if (c == loadCommand) {

			removeCommand(loadCommand);

			loadingImage = Util.loadImage("Loading");
			VideoSnapshotTask trial = new VideoSnapshotTask(this);

			trial.targetWidth = getWidth();
			new Thread(trial).start();

		}

		if (c==retryCommand) {

			removeCommand(retryCommand);
			addCommand(loadCommand);

			snapshot = null;
			startCapture();
			repaint();
		}

		// The paused guards keep a repeated command from swapping the pause and resume commands
		// twice.
		if (c == pauseCommand && !paused) {

			removeCommand(pauseCommand);
			addCommand(resumeCommand);


			paused=true;
		}

		if (c == resumeCommand && paused) {

			removeCommand(resumeCommand);
			addCommand(pauseCommand);


			paused=false;
		}



		// updateCommands runs before viewMode changes, so it re-adds the command of the mode being
		// left: stop in mode 1 adds restart, then sets mode 0; restart then adds stop and sets
		// mode 1.
		if (c == stopCommand) {
			stopCapture();
			removeCommand(stopCommand);
			updateCommands();

			viewMode=0;

		}

		if (c == restartCommand) {

			stopCapture();
			snapshot = null;

			startCapture();
			removeCommand(restartCommand);


			updateCommands();

			viewMode=1;
		}


		if (c == nextCommand) {


			removeCommand(nextCommand);

			updateCommands();
			viewMode = 2;
		}



	}






	/**
	 * Adds the one command matching the current viewMode; callers invoke it before changing the
	 * mode.
	 */
	private void updateCommands() {

		if (viewMode==0)
			addCommand(stopCommand);

		if (viewMode==1)
			addCommand(restartCommand);

		if (viewMode==2)
			addCommand(nextCommand);


	}

	public final void onPointerPressed(int x, int y) {
		pointerX=x;
		pointerY=y;
		repaint();
	}

	public final void onPointerReleased(int x, int y) {

	}



	/**
	 * Runs on every repaint: it clears the clip to white, refreshes the location view, draws any
	 * snapshot and loading image, then the compass. Finally it draws the info panel when enabled.
	 */
	public final void paintContent(Graphics g) {

		g.setColor(0xffffff);
		g.fillRect(g.getClipX(), g.getClipY(),
				   g.getClipWidth(), g.getClipHeight());


		int offset = scrollOffset == -1 ? app.heading
									   : scrollOffset;

		app.locationView.update(app.location);

		// A local copy, so collapsing the viewfinder area to 10 affects only this frame and not
		// the field set by startCapture.
		int previewY = this.previewY;

		if (!snapshotSupported || snapshot != null || Util.hasFlag(AppSettings.deviceFlags,
				30))
			// No viewfinder area while a snapshot is shown or in overlay mode
			previewY= 10;


		//Snapshot set up/down
		if (snapshot != null) Util.drawImage(g, snapshot, 0, 10, Graphics.TOP
						 | Graphics.LEFT);

		if (loadingImage!=null)
			Util.drawImage(g, loadingImage,getWidth()/2,20,Graphics.TOP|Graphics.HCENTER);


		// drawCompass returns the current selection, which feeds loadInfo and is passed back in on
		// the next frame.
		selection = RouteRenderer.drawCompass(g, app.locationView, app.location, offset, AppSettings.viewRange, app.heading,
									   previewY, viewMode, selection, scrollDelta, pointerX,
									   pointerY);

		// Reset after use so a tap or scroll step acts on exactly one frame.
		pointerX=-1;
		pointerY=-1;
		scrollDelta=0;

		if (infoVisible) {
			PlaceRecord rec = null;
			if (selection!=null)
			{
				rec = loadInfo(selection);

			}

			if (rec!=null) {

				// 64 and 8 are the MIDP constants for the proportional face and small size.
				Font f = Font.getFont(64,Font.STYLE_ITALIC,8);

				g.setFont(f);
				int backgroundColor = 0x395493;
				int borderColor = 0x63A2DE;

				int infoWidth =  getWidth()-6;
				// Height 320 gives a 145-pixel panel.
				int infoHeight = getHeight()/2-15;
				int x = 3;
				int posy = getInfoY()+3;




				Util.drawPanel(g,x+infoWidth/2,posy,infoWidth,infoHeight,backgroundColor,borderColor,1,64,2);


				int cursor = getInfoY()+5;

				// The image is cached until loadInfo starts a new lookup and clears it; if no
				// resource exists it stays null and is looked up again on each paint.
				if (infoImage==null) {


					if (rec.nameE!=null && rec.nameE.length() > 0) {
						try {
							String key=Util.toResourcePath(rec.nameE);

							if (Util.resourceExists(key)) {

							    byte[] data = Util.readResource(key);
								infoImage = Image.createImage(data);

							}

						} catch (Exception e) {
							System.out.println("Exception" + e.getMessage());
							// no image
						}

					}
				}


				g.setColor(0xffffff);

				if (rec.nameA!=null) {
					g.drawString(rec.nameA,8,cursor,Graphics.TOP|Graphics.LEFT);
					cursor+=f.getHeight()+2;
				}

				if (rec.nameD!=null) {
					g.drawString(rec.nameD,8,cursor,Graphics.TOP|Graphics.LEFT);
					cursor+=f.getHeight()+2;
				}

				// rec.endTime must be a valid index into AppSettings.timeLabels, or this throws.
				String timeString = AppSettings.timeLabels[rec.endTime];

				g.drawString(timeString, 8, cursor, Graphics.TOP | Graphics.LEFT);
				cursor+=f.getHeight()+2;

				if (rec.nameD!=null && rec.nameD.length() > 0)
				{
					g.drawString(rec.nameD,8,cursor,Graphics.TOP|Graphics.LEFT);
					cursor+=f.getHeight()+2;


				}

				if (infoImage!=null) {

					Util.drawImage(g, infoImage, 5, cursor,Graphics.TOP|Graphics.LEFT );

					cursor+=infoImage.getHeight();


				};
				}

			}

			// Cancelling before scheduling keeps at most one timer alive from this screen; each
			// paint schedules a single RepaintTask2 run 2000 ms later.
			if (timer != null)
				timer.cancel();

			timer = new Timer();
			timer.schedule(new RepaintTask2(this), 2000);



	}

	/**
	 * With height 320 and an active player it returns 160. Otherwise it returns 0 when compass
	 * labels reached below y 160, and 160 if they did not.
	 */
	private int getInfoY() {
		if (player!=null)
			// lower half while the viewfinder is active
			return getHeight()/2;

		if (RouteRenderer.lastLabelBottom > getHeight()/2)
			// labels reach into the lower half, use the top
			return 0;
		else
			return  getHeight()/2;

	}

	static VideoControl getVideoControl(CaptureScreen screen) {
		return screen.videoControl;
	}

	static Player getPlayer(CaptureScreen screen) {
		return screen.player;
	}

	/**
	 * The second argument is ignored; the field is always set to null.
	 */
	static void clearPlayer(CaptureScreen screen, Player player) {
		screen.player = null;
	}

	static void clearVideoControl(CaptureScreen screen, VideoControl control) {
		screen.videoControl = null;
	}

	static void setSnapshot(CaptureScreen screen, Image snapshot) {
		screen.snapshot = snapshot;
	}

	static void clearLoadingImage(CaptureScreen screen, Image image) {
		screen.loadingImage = null;
	}

	static Command getRetryCommand(CaptureScreen screen) {
		return screen.retryCommand;
	}


}
