/*
 * Base canvas that paints its subclass content and softkeys either straight to the screen or into
 * an offscreen image, which is then drawn rotated according to AppConfig.rotateMode. For quarter
 * turns, width and height are reported swapped. Pointer coordinates are mapped into the rotated
 * frame before they reach the softkey bar or the subclass, and directional game actions are
 * remapped to match. Subclasses supply paintContent, onKey and the three pointer hooks, and show
 * must precede run so the display is known.
 */
package com.evsator.ui;

import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class RotatableCanvas extends Canvas implements Screen
{
    private SoftkeyManager commandBar;
    private Display display;
    protected AppController controller;
    /**
     * Transform used by the last paint; 5 and 6 are the Sprite quarter-turn transforms, which swap
     * width and height, and 3 is the half turn.
     */
    private int rotation;
    /**
     * Physical size cached by paint; -1 marks it as stale.
     */
    private int height;
    private int width;
    /**
     * Full-screen flag at the last measurement, compared in paint to spot a toggle.
     */
    private boolean sizeValid;

    public final int getWidth() {
        // Reports the rotated surface, so on a 240x320 screen with a quarter turn this returns
        // 320; rotation changes only in paint, so before the first paint the physical size is
        // reported.
        if (this.rotation == 5 || this.rotation == 6) {
            return super.getHeight();
        }
        return super.getWidth();
    }

    public final int getHeight() {
        if (this.rotation == 5 || this.rotation == 6) {
            return super.getWidth();
        }
        return super.getHeight();
    }

    public RotatableCanvas() {
        super();
        this.commandBar = new SoftkeyManager(this);
        this.rotation = 0;
        this.height = -1;
        this.width = -1;
        this.sizeValid = AppConfig.showFullScreen;
    }

    public void show(final Display display, final AppController controller) {
        this.display = display;
        this.controller = controller;
        this.applyFullScreen();
    }

    public void dispose() {
    }

    public final void applyFullScreen() {
        try {
            // Any Throwable is caught and at most logged, so a failure here never stops show or
            // run.
            TrafficUtils.setFullScreen(this);
        }
        catch (Throwable t) {
            if (AppConfig.debugLogging) {
                Log.debug("Throwable setting full screen : " + t.getMessage());
            }
        }
    }

    public void run() {
        this.applyFullScreen();
        this.display.setCurrent(this);
    }

    public final void addMenuItem(final TouchArea touchArea) {
        // Softkeys are keyed by a running counter, so each new item takes the next index; the
        // command is also added to the canvas itself.
        this.commandBar.softkeyList.put(this.commandBar.softkeyCount++, touchArea);
        this.addCommand(touchArea.command);
    }

    public void setCommandListener(final CommandListener commandListener) {
        super.setCommandListener(commandListener);
        // The softkey bar keeps the same listener as the canvas.
        this.commandBar.listener = commandListener;
    }

    protected abstract void onKey(final int p0);

    protected final void keyPressed(final int n) {
        this.onKey(n);
    }

    protected final void keyReleased(final int n) {
    }

    public abstract void onPointerPressed(final int p0, final int p1);

    public final void pointerPressed(final int n, final int n2) {
        final int[] translatePoint = translatePoint(n, n2);
        final int n3 = translatePoint[0];
        final int n4 = translatePoint[1];
        if (AppConfig.debugLogging) {
            Log.debug("Pointer pressed at " + n + " " + n2);
            Log.debug("translated to " + n3 + " " + n4);
        }
        // A press on a softkey is consumed by the bar, and only presses elsewhere reach the
        // subclass.
        if (!this.commandBar.pressSoftkeyAt(n3, n4)) {
            this.onPointerPressed(n3, n4);
        }
    }

    public abstract void onPointerReleased(final int p0, final int p1);

    public final void pointerReleased(final int n, final int n2) {
        final int[] translatePoint = this.translatePoint(n, n2);
        final int n3 = translatePoint[0];
        final int n4 = translatePoint[1];
        if (AppConfig.debugLogging) {
            Log.debug("Pointer released at " + n + " " + n2);
            Log.debug("translated to " + n3 + " " + n4);
        }
        if (!this.commandBar.releaseSoftkey(n3, n4)) {
            this.onPointerReleased(n3, n4);
        }
    }

    public abstract void onPointerDragged(final int p0, final int p1);

    public final void pointerDragged(final int n, final int n2) {
        final int[] translatePoint = this.translatePoint(n, n2);
        final int n3 = translatePoint[0];
        final int n4 = translatePoint[1];
        if (AppConfig.debugLogging) {
            Log.debug("Pointer dragged at " + n + " " + n2);
            Log.debug("translated to " + n3 + " " + n4);
        }
        // Drags are withheld from the subclass while a softkey is held down.
        if (!this.commandBar.hasPressedKey()) {
            this.onPointerDragged(n3, n4);
        }
    }

    public abstract void paintContent(final Graphics p0);

    public final void paint(final Graphics graphics) {
        TrafficUtils.setFullScreen(this);
        // A change of the full-screen flag since the last paint drops the cached size, so it is
        // measured again below.
        if (this.sizeValid != AppConfig.showFullScreen) {
            this.height = -1;
        }
        this.sizeValid = AppConfig.showFullScreen;
        if (this.height == -1) {
            this.height = super.getHeight();
            this.width = super.getWidth();
        }
        if (AppConfig.debugLogging) {
            Log.debug("Entering fw paint");
        }
        this.rotation = AppConfig.rotateMode;
        if (this.rotation == 8) {
            // Mode 8 takes its transform from the sensor heading instead of the configuration.
            this.rotation = TrafficUtils.getSensorHeading();
        }
        if (this.rotation != 0) {
            Image image;
            // The image has the rotated surface's shape, so for 5 and 6 a 240x320 screen gets a
            // 320x240 image.
            if (this.rotation != 5 && this.rotation != 6) {
                image = Image.createImage(super.getWidth(), super.getHeight());
            }
            else {
                image = Image.createImage(super.getHeight(), super.getWidth());
            }
            final Graphics graphics2 = image.getGraphics();
            if (AppConfig.debugLogging) {
                Log.debug("rotation mode : " + this.rotation);
                Log.debug("Created image, graph hw: " + image.getHeight() + " " + image.getWidth() + " " + graphics2.getClipHeight() + " " + graphics2.getClipWidth());
            }
            // Content and softkeys draw in rotated coordinates, then the whole image is
            // transformed in one step; a full-screen image is created on every rotated paint.
            this.paintContent(graphics2);
            this.commandBar.paintSoftkeys(graphics2, this);
            // The clip uses the physical size cached above.
            graphics.setClip(0, 0, this.width, this.height);
            if (AppConfig.debugLogging) {
                Log.debug("Drawing to screen");
                Log.debug("Image hw : " + image.getHeight() + " " + image.getWidth());
                Log.debug("Grahics hw : " + graphics.getClipHeight() + " " + graphics.getClipWidth());
            }
            // The transform turns the image back onto the physical screen, anchored at the origin.
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), this.rotation, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else {
            this.paintContent(graphics);
            this.commandBar.paintSoftkeys(graphics, this);
        }
    }

    // Remaps directional game actions to follow the display rotation
    public final int getGameAction(final int gameAction) {
        // Game actions 1, 6, 2 and 5 are MIDP's UP, DOWN, LEFT and RIGHT. Mode 5 turns UP into
        // LEFT, LEFT into DOWN, DOWN into RIGHT and RIGHT into UP; mode 6 is its reverse; mode 3
        // swaps each with its opposite. Other actions pass through, and because only the
        // configured mode is checked, mode 8 is never remapped.
        final int gameAction2 = super.getGameAction(gameAction);
        if (AppConfig.rotateMode == 5) {
            switch (gameAction2) {
                case 1: {
                    return 2;
                }
                case 6: {
                    return 5;
                }
                case 2: {
                    return 6;
                }
                case 5: {
                    return 1;
                }
            }
        }
        if (AppConfig.rotateMode == 6) {
            switch (gameAction2) {
                case 1: {
                    return 5;
                }
                case 2: {
                    return 1;
                }
                case 6: {
                    return 2;
                }
                case 5: {
                    return 6;
                }
            }
        }
        if (AppConfig.rotateMode == 3) {
            switch (gameAction2) {
                case 1: {
                    return 6;
                }
                case 6: {
                    return 1;
                }
                case 2: {
                    return 5;
                }
                case 5: {
                    return 2;
                }
            }
        }
        return gameAction2;
    }

    // Maps screen coordinates onto the rotated drawing surface
    private int[] translatePoint(final int n, final int n2) {
        // Uses getWidth and getHeight, which are already swapped for quarter turns. For mode 5 on
        // a 240x320 screen after a paint, getWidth is 320, so a touch at (10, 50) maps to (50,
        // 310); mode 8 and the other modes leave the point unchanged.
        final int[] array = { n, n2 };
        if (AppConfig.rotateMode == 5) {
            array[0] = n2;
            array[1] = this.getWidth() - n;
        }
        if (AppConfig.rotateMode == 3) {
            array[0] = this.getWidth() - n;
            array[1] = this.getHeight() - n2;
        }
        if (AppConfig.rotateMode == 6) {
            array[0] = this.getHeight() - n2;
            array[1] = n;
        }
        return array;
    }
}
