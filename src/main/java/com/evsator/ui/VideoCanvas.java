/*
 * Shows the camera's live picture or a still frame, draws a map overlay of nearby points on top of
 * it, and can show a details panel for the point the overlay marks. The constructor starts capture
 * only when the platform reports snapshot encodings. Commands take a still on a SnapshotTask
 * thread, switch among three overlay modes and toggle a fullscreen state in which up and down
 * change the view angle. paintContent passes pan, touch and scroll input to
 * MapRenderer.drawOverlay, keeps the state it returns, and schedules its own repaint two seconds
 * later. Details come through cityMatchFor, which starts a LoaderTask thread and returns a match
 * only once a lookup for a nearby location has reached state 2.
 */
package com.evsator.ui;

import com.evsator.cache.CityMatch;
import com.evsator.cache.GeoPoint3;
import com.evsator.collections.Log;
import com.evsator.collections.MapRenderer;
import com.evsator.collections.TrafficUtils;
import com.evsator.translation.Translation;

import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.CapturePlayer;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class VideoCanvas extends RotatableCanvas implements CommandListener {
    private Player player;
    private VideoControl videoControl;
    private Image frame = null;

    private Image loadingImage = null;

    private final Command backCommand = new Command(Translation.get(0), Command.OK, 1);
    private final Command captureCommand = new Command(Translation.get(263), Command.ITEM, 1);
    private final Command retakeCommand = new Command(Translation.get(264), Command.ITEM, 1);
    private final Command detailsCommand = new Command(Translation.get(266), Command.ITEM, 1);
    private final Command hideDetailsCommand = new Command(Translation.get(267), Command.ITEM, 1);
    private final Command modeOneCommand = new Command(Translation.get(268), Command.ITEM, 1);
    private final Command modeTwoCommand = new Command(Translation.get(269), Command.ITEM, 1);
    private final Command modeThreeCommand = new Command(Translation.get(270), Command.ITEM, 1);

    /**
     * Heading the overlay is drawn for; -1 means follow controller.viewHeading, and the first left
     * or right key press starts panning from that heading.
     */
    private int panOffset = -1;
    /**
     * Static, so the outcome of the latest startCapture check is shared by every instance.
     */
    private static boolean encodingsSupported = false;
    /**
     * Bottom edge of the video area; paint places the overlay here only in the case chosen in
     * paintContent.
     */
    private int overlayHeight;
    private boolean fullscreen = false;
    /**
     * Holds 0, 1 or 2, passed to drawOverlay; the menu offers the commands of the modes not
     * currently active.
     */
    private int mode = 1;

    /**
     * Result of the last drawOverlay call; it is fed into the next call and used as the location
     * whose details are looked up.
     */
    private GeoPoint3 overlayState = null;
    /**
     * Touch position and scroll step are consumed by the next paint and then reset to -1 and 0, so
     * each tap or key press affects the overlay once.
     */
    private int touchX = -1;
    private int touchY = -1;
    private int scrollDirection = 0;
    private boolean showDetails = false;
    private Image detailsImage = null;

    private static final Timer repaintTimer = new Timer();

    /**
     * Lookup state shared with the LoaderTask thread, guarded by cityMatchFor's lock: currentIndex
     * is set to 1 when a search starts, and a value of 2 with a nearby location hands out
     * currentStep.
     */
    CityMatch currentStep = null;
    int currentIndex = 0;
    GeoPoint3 currentLocation = null;

    /**
     * Returns currentStep only when currentIndex is 2 and p is near the location last searched.
     * Otherwise, unless a search is already running, it records p, clears the details image and
     * starts a LoaderTask, returning null so no panel is drawn until a later repaint. For example,
     * with index 2 and a point that has moved away, the call starts a fresh search for the new
     * point.
     */
    private synchronized CityMatch cityMatchFor(GeoPoint3 p)
    {
        if (p.isNear(currentLocation))
            switch(currentIndex)
            {
                // The correct result is available
                case 2:
                    return currentStep;
            }
        else
        {
            switch(currentIndex)
            {
                // Allow a new lookup for the new location
                case 3:

                    currentIndex = 0;
            }
        }

        // Reached with 0, with 2 after the location moved, or with 3 in either case; 1 falls
        // through, so a running search is never doubled even if the location moved.
        if(currentIndex == 0 || currentIndex == 2 || currentIndex == 3)
        {
            // Reset
            currentStep = null;
            currentLocation = p;
            detailsImage = null;
            currentIndex = 1;

            // Start a search
            LoaderTask task = new LoaderTask(this);
            new Thread(task).start();
        }

        return null;
    }

    /**
     * Capture starts only if the video.snapshot.encodings property is non-empty; the same test
     * sets encodingsSupported, which paint uses to choose the overlay offset. Errors while
     * creating or starting the player are only logged.
     */
    private void startCapture() {
        // Reset
        boolean success = false;

        // Get supported encodings
        String encodings = System.getProperty("video.snapshot.encodings");

        // Check if snapshots are supported
        if (encodings != null && encodings.length() > 0) {
           success = true;
           encodingsSupported = true;
        } else {
           encodingsSupported = false;
        }

        // Quit
        if(success == false)
            return;

        try {
            // Start up player
            player = CapturePlayer.createPlayer("capture://video");
            player.realize();

            // Calculate overlay height
            overlayHeight = 10 + (getHeight() - 20) / 2;

            // Grab the video control and set it to the current display.
            videoControl = (VideoControl) player.getControl("VideoControl");

            if(videoControl != null) {
                // Initialize video control
                if(TrafficUtils.isFlagSet(AppConfig.binaryConfig, 30)) {
                    try {
                        videoControl.initDisplayMode(257, this);
                    } catch(Exception ex) {
                        if(AppConfig.debugLogging)
                            Log.debug("Exception initializing overlay");

                        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                    }
                } else
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);

                videoControl.setDisplayLocation(0, 10);
                videoControl.setDisplaySize(getWidth(), overlayHeight - 10);
                videoControl.setVisible(true);
            }

            // Start capture
            player.start();
        } catch(Exception ex) {
            Log.debug("Error initializing capture : " + ex.getMessage());
        }
    }

    /**
     * The back command is reached only through a touch area built from top = width * 3 / 4 + 5, so
     * a 240 pixel wide canvas gives 185. Mode starts at 1, so its command is not added and only
     * the other two modes are offered.
     */
    public VideoCanvas() {
        // Add menu item
        int top = getWidth() * 3 / 4 + 5;
        addMenuItem(new TouchArea(40, top, 60, top + 10, "", backCommand, Integer.MIN_VALUE));
        addCommand(captureCommand);
        addCommand(detailsCommand);
        addCommand(modeOneCommand);
        addCommand(modeThreeCommand);

        // Capture
        setCommandListener(this);
        startCapture();
    }

    /**
     * Leaves the player alone when none exists, and always drops the still frame.
     */
    private void stopCapture() {
        // Stop player
        if(player != null) {
            try {
                player.stop();
                // If stop() throws, the player is still closed and cleared below.
                videoControl.setVisible(false);
            } catch(Exception ex) { };
            player.close();
            player = null;
            videoControl = null;
        }

        // Reset frame
        frame = null;
    }

    public final void commandAction(Command c, Displayable d) {
        // Return
        if (c == backCommand) {
            // Stop capture
            stopCapture();

            // Exit
            controller.advanceStateMachine();
        }

        // Take a still
        if(c == captureCommand) {
            // Remove capture
            removeCommand(captureCommand);

            // Display loading text
            loadingImage = TrafficUtils.textToImage("Loading");

            // Capture display
            SnapshotTask task = new SnapshotTask(this);
            // The capture command is removed first, so a second still cannot be requested while
            // this one runs; the task receives the canvas and its width.
            task.width = getWidth();

            new Thread(task).start();
        }

        // Retake puts capture back on the menu, drops the still and restarts the camera.
        if(c == retakeCommand) {
            // Remove capture
            removeCommand(retakeCommand);
            addCommand(captureCommand);

            frame = null;
            startCapture();
            repaint();
        }

        // Details only sets fullscreen and swaps in the hide command; in fullscreen, up and down
        // change AppConfig.viewAngle instead of scrolling the overlay.
        if(c == detailsCommand) {
            // Show details
            if(!fullscreen) {
                removeCommand(detailsCommand);
                addCommand(hideDetailsCommand);

                fullscreen = true;
            }
        }

        if(c == hideDetailsCommand) {
            // Hide details
            if(fullscreen) {
                // Show capture
                removeCommand(hideDetailsCommand);
                addCommand(detailsCommand);

                // Mark full screen
                fullscreen = false;
            }
        }

        // Mode 0 stops the camera without restarting it, so the overlay is drawn on white. Of the
        // other two, only the second mode restarts capture; the third leaves the camera as it is.
        if(c == modeOneCommand) {
            // Stop capture
            stopCapture();

            // Remove top-most command
            removeCommand(modeOneCommand);
            // addModeCommand runs before mode changes, so it adds back the command of the mode
            // being left.
            addModeCommand();

            // Change mode
            mode = 0;
        }

        if(c == modeTwoCommand) {
            // Reset frame
            frame = null;

            // Start capture
            stopCapture();
            startCapture();
            removeCommand(modeTwoCommand);
            addModeCommand();

            // Change mode
            mode = 1;
        }

        if(c == modeThreeCommand) {
            // Remove top-most command
            removeCommand(modeThreeCommand);
            addModeCommand();

            // Set mode
            mode = 2;
        }
    }

    /**
     * At most one test matches, because mode holds a single value; nothing is added for any other
     * value.
     */
    private void addModeCommand() {
        if(mode == 0)
            addCommand(modeOneCommand);

        if(mode == 1)
            addCommand(modeTwoCommand);

        if(mode == 2)
            addCommand(modeThreeCommand);
    }


    /**
     * Draws in this order: white background, still frame at y 10, loading text, overlay, details
     * panel. Each paint schedules another repaint on the shared static timer after 2000 ms, so the
     * view keeps refreshing while it is painted.
     */
    public final void paintContent(Graphics g) {
        // Fill background
        g.setColor(0xffffff);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

        // Pan offset
        int panOffsetTemp;

        // While panOffset is -1 the overlay follows the controller's heading, so it turns with the
        // device until the user pans.
        if(panOffset == -1)
            panOffsetTemp = controller.viewHeading;
        else
            panOffsetTemp = panOffset;

        // Determine which offset to use
        int offset;

        // The overlay starts below the video at overlayHeight only when snapshots are supported,
        // no still is shown and flag 30 is clear; otherwise it starts at y 10.
        if(encodingsSupported && frame == null && !TrafficUtils.isFlagSet(AppConfig.binaryConfig, 30))
            offset = overlayHeight;
        else
            offset = 10;

        // Draw frame
        if(frame != null) {
            g.drawImage(frame, 0, 10, Graphics.TOP | Graphics.LEFT);
        }

        if(loadingImage != null) {
            TrafficUtils.drawImageSafe(g, loadingImage, getWidth() / 2, 20, Graphics.TOP | Graphics.HCENTER);
        }

        overlayState = MapRenderer.drawOverlay(g, controller.poiLoader, controller.nearestPoint,
            panOffsetTemp, AppConfig.viewAngle, controller.viewHeading,
            offset, mode, overlayState, scrollDirection, touchX, touchY);

        // Reset touch coordinates
        touchX = -1;
        touchY = -1;
        scrollDirection = 0;

        if(showDetails) {
            CityMatch match = null;

            // Without an overlay state no lookup is started and no panel is drawn.
            if(overlayState != null)
                match = cityMatchFor(overlayState);

            if(match != null) {
                Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL);
                g.setFont(font);

                int backgroundColor = 0x395493;
                int matteColor = 0x63a2de;

                // Text starts 5 pixels below overlayOffset, 2 pixels inside the box, whose top is
                // at overlayOffset + 3.
                int y = overlayOffset() + 5;

                // Fill background
                TrafficUtils.drawBevelBox(g, 1 + 2 + (getWidth() - 6) / 2, overlayOffset()  + 3,
                    getWidth() - 6, getHeight() / 2 - 15,
                    backgroundColor, matteColor, 1, 64, 2);

                // Decode image, if necessary
                if(detailsImage == null && match.imageUrl != null && match.imageUrl.length() > 0) {
                    // The image is read only from the cache. cityMatchFor clears detailsImage for
                    // each new search, so it is decoded once per match; while the file is not
                    // cached it is tried again on later paints.
                    try {
                        if(TrafficUtils.fileExists(TrafficUtils.getCacheFilePath(match.imageUrl))) {
                            InputStream in = TrafficUtils.openStream(TrafficUtils.getCacheFilePath(match.imageUrl));
                            try {
                                detailsImage = Image.createImage(in);
                            } finally {
                                in.close();
                            }
                        }
                    } catch(Exception ex) {
                        System.out.println("Exception" + ex.getMessage()); };
                }

                g.setColor(0xffffff);

                // Draw name
                if(match.name != null) {
                    g.drawString(match.name, 8, y, Graphics.TOP | Graphics.LEFT);
                    // Each line advances y by the font height plus 2, so with a 12 pixel font the
                    // name, address and type lines sit at y, y + 14 and y + 28.
                    y += font.getHeight() + 2;
                }

                // Draw address
                if(match.address != null) {
                    g.drawString(match.address, 8, y, Graphics.TOP | Graphics.LEFT);
                    y += font.getHeight() + 2;
                }

                // Draw type info
                g.drawString(AppConfig.poiTypeNames[match.typeIndex], 8, y, Graphics.TOP | Graphics.LEFT);
                y += font.getHeight() + 2;

                // Draw address again, if not empty
                if(match.address != null && match.address.length() > 0) {
                    g.drawString(match.address, 8, y, Graphics.TOP | Graphics.LEFT);
                    y += font.getHeight() + 2;
                }

                // Draw image
                if(detailsImage != null) {
                    TrafficUtils.drawImageSafe(g, detailsImage, 5, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // Try to repaint
        repaintTimer.schedule(new RepaintTask2(this), 2000);
    }

    public final void onPointerPressed(int x, int y) { }
    public final void onPointerDragged(int x, int y) { }
    /**
     * Only a release counts as a tap; its position waits for the next paint to reach drawOverlay.
     */
    public final void onPointerReleased(int x, int y) {
        touchX = x;
        touchY = y;
    }

    /**
     * While a player exists the panel always starts at mid-height; otherwise it moves to the top
     * when the overlay's selected label reaches below the middle.
     */
    private int overlayOffset() {
        if(player != null)
            return getHeight() / 2;
        else if(MapRenderer.selectedLabelBottom > getHeight() / 2)
            return 0;
        else
            return getHeight() / 2;
    }

    /**
     * Left and right pan 5 degrees, starting from the view heading on the first press and from the
     * last pan after that: heading 358 and RIGHT gives 363 before normalizeDegrees. FIRE only
     * toggles showDetails, and the change appears with the next timed repaint.
     */
    protected final void onKey(int code) {
        int action = getGameAction(code);

        switch (action) {
            case RIGHT:
                if(panOffset == -1)
                    panOffset = controller.viewHeading + 5;
                else
                    panOffset += 5;

                panOffset = TrafficUtils.normalizeDegrees(panOffset);
                repaint();
                break;
            case LEFT:
                if(panOffset == -1)
                    panOffset = controller.viewHeading - 5;
                else
                    panOffset -= 5;

                panOffset = TrafficUtils.normalizeDegrees(panOffset);
                repaint();
                break;
            // In fullscreen, up and down change the shared view angle by one; otherwise they pass
            // a one-step scroll to the next overlay draw.
            case UP:
                if(fullscreen)
                    AppConfig.viewAngle++;
                else
                    scrollDirection = -1;

                repaint();
                break;
            case DOWN:
                if(fullscreen)
                    AppConfig.viewAngle--;
                else
                    scrollDirection = 1;

                repaint();
                break;
            case FIRE:
                if(showDetails)
                    showDetails = false;
                else
                    showDetails = true;

                break;
            default:
        }
    }

    static VideoControl videoControlOf(VideoCanvas canvas) {
        return canvas.videoControl;
    }

    static Player playerOf(VideoCanvas canvas) {
        return canvas.player;
    }

    static void setPlayer(VideoCanvas canvas, Player player) {
        canvas.player = null;
    }

    static void setVideoControl(VideoCanvas canvas, VideoControl control) {
        canvas.videoControl = null;
    }

    /**
     * A stored still is drawn at y 10 and also makes paint place the overlay at y 10.
     */
    static void setFrame(VideoCanvas canvas, Image frame) {
        canvas.frame = frame;
    }

    static void setLoadingImage(VideoCanvas canvas, Image image) {
        canvas.loadingImage = null;
    }

    static Command retakeCommandOf(VideoCanvas canvas) {
        return canvas.retakeCommand;
    }
}
