/*
 * Splash canvas that fills its area with a background colour and draws the bundled logo centred.
 * It adds the MIDlet version just below the logo and a fixed line of text along the bottom edge.
 * attach() must be called before show() or any paint, since both use the stored MIDlet and
 * display.
 */
package com.evsator.screens;

import com.evsator.draw.Util;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SplashCanvas extends Canvas {
    private Display display = null;
    private MIDlet midlet = null;

    public final void attach(final MIDlet midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay(this.midlet);
    }

    public final void show() {
        this.display.setCurrent(this);
    }

    public final void paint(final Graphics dest) {
        dest.setColor(16777215);
        dest.fillRect(0, 0, super.getWidth(), super.getHeight());
        // Any exception, such as a missing logo image, leaves only the filled background on
        // screen.
        try {
            final Image logo = Util.loadImage("/Images/wt76.png");
            dest.drawImage(logo, dest.getClipWidth() / 2, dest.getClipHeight() / 2, 3);
            String s = "";
            final String appProperty;
            // The version text stays empty when the MIDlet-Version property is absent.
            if ((appProperty = this.midlet.getAppProperty("MIDlet-Version")) != null) {
                s = "v" + appProperty;
            }
            dest.setColor(0);
            dest.setFont(Font.getFont(64, 2, 0));
            dest.drawString(s, dest.getClipWidth() / 2, dest.getClipHeight() / 2 + logo.getHeight() / 2, 17);
            dest.setFont(Font.getFont(64, 0, 16));
            dest.drawString("http://app-home.example", dest.getClipWidth() / 2, dest.getClipHeight(), 33);
        }
        catch (Exception ex) {}
    }
}
