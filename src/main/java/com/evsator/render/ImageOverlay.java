/*
 * Paints one image as a link in a chain of overlays, then passes the same Graphics to the next
 * overlay. Each axis is a percentage of the current clip size unless absolute mode was switched on
 * for it.
 */
package com.evsator.render;

import com.evsator.ui.AppController;
import com.evsator.collections.TrafficUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws an image at a specific location.
 */
public final class ImageOverlay implements Overlay {

    public Image image = null;
    public int x;
    public int y;
    public int opacity = 20;
    private int flags = 0;
    private Overlay nextOverlay;
    private static int clipHeight = 0;
    private static int clipWidth = 0;

    /**
     * Flags are only ever set, so passing false leaves an earlier true in place.
     */
    public final void setAbsoluteX(boolean use) {
        if (use)
            flags |= 1;
    }

    public final void setAbsoluteY(boolean use) {
        if (use)
            flags |= 2;
    }

    public final void setNextOverlay(Overlay overlay) {
        this.nextOverlay = overlay;
    }

    public final void paint(Graphics graphics, AppController controller) {
        clipHeight = graphics.getClipHeight();
        clipWidth = graphics.getClipWidth();

        if (image != null) {
            // With x = 50 and a 240-pixel clip width, a relative image is drawn at x 120.
            TrafficUtils.drawImageSafe(graphics, image, (flags & 1) > 0 ? x : (x * clipWidth / 100), (flags & 2) > 0 ? y : (y * clipHeight / 100), opacity);

        }
        if (nextOverlay != null)
            nextOverlay.paint(graphics, controller);
    }
}
