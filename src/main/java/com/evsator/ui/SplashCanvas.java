/*
 * Splash canvas on which init must be called with the MIDlet before show or paint, since both rely
 * on the display and the MIDlet that it stores. Each paint clears to white, centres a bundled
 * image, writes the MIDlet-Version property below it and draws a fixed link text along the
 * bottom-left edge.
 */
package com.evsator.ui;

import com.evsator.collections.TrafficUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SplashCanvas extends Canvas {

	private Display display = null;
	private MIDlet midlet = null;


	public SplashCanvas() {
		display = null;
		midlet = null;
	}

	public void init(MIDlet midlet) {
		

		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);

	}

	public void show() {
		display.setCurrent(this);
	}

	public void paint(Graphics g) {

		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());

		try {

			// Any failure, such as the image not loading, is swallowed, leaving the white
			// background and whatever was drawn before it.
			Image img = TrafficUtils.loadImage("/Images/wt76.png");
			g.drawImage(img, g.getClipWidth() / 2, g.getClipHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);


			// Write version number
			String strVersion = midlet.getAppProperty("MIDlet-Version");
			// Without a MIDlet-Version property an empty string is drawn; otherwise the value is
			// drawn with a leading v.
			if (strVersion == null) {
				strVersion = "";
			} else {
				strVersion = "v" + strVersion;
			}
			g.setColor(0x000000);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
			// The text's top edge is half the image height below the centre, which is the image's
			// bottom edge.
			g.drawString(strVersion, g.getClipWidth() / 2, g.getClipHeight() / 2 + img.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
			
			
			String link = "http://app-home.example";
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_LARGE));
			g.drawString(link,0,g.getClipHeight(), Graphics.LEFT | Graphics.BOTTOM);
		} catch (Exception e) {
		}
	}

}
