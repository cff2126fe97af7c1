/*
 * A rectangular skin element that can draw a bevelled fill box, an image and a skinlet, then hands
 * painting on to its parent node, so linked elements paint as a chain. Position and size are each
 * either pixels or a percentage of the current clip area, chosen per value by sizeFlags. The clip
 * size is held in static fields that every paint call overwrites, so hitTest and the size getters
 * use whatever clip the most recent paint of any element saw. Until some element has painted,
 * hitTest reports no hit.
 */
package com.evsator.label;

import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wt.api.WtSkinlet;

public final class SkinElement implements SkinNode {

	private SkinNode parent;
	public Image image = null;
	public WtSkinlet skinlet = null;
	public short xValue;
	public short yValue;
	public short widthValue;
	public short heightValue;
	/**
	 * Graphics anchor bits; getLeft and getTop treat a missing horizontal or vertical bit as
	 * centring on that axis.
	 */
	public int anchor = 0;
	
	// bits set when a value is in pixels instead of percent: 1 = x, 2 = y, 4 = height, 8 = width
	private int sizeFlags = 0;
	
	/**
	 * Shared by all instances and set only in paint; -1 means no paint has happened yet.
	 */
	private static int clipHeight = -1;
	private static int clipWidth = -1;		
	public String name = null;
	public short order = -1;
	public String file = null;
	/**
	 * The file name last produced by the template, kept so paint can tell whether the image must
	 * be reloaded.
	 */
	private String resolvedFile = null;
	public int fillColor1 = 0;
	public int fillColor2 = 0;
	/**
	 * The default -1 skips the fill box in paint; any parsed filltype, including 0, makes it draw.
	 */
	public short fillType = -1;
	public short bevelType = 0;
	public short transparency;
	
	public final short getOrder() {
		return order;
	}

	public final void setXInPixels(boolean value) {
		// Only sets the bit; passing false leaves an earlier setting in place.
		if(value == true)
			sizeFlags |= 1;
	}
	
	public final void setYInPixels(boolean value) {
		if(value == true)
			sizeFlags |= 2;
	}
	
	public final void setWidthInPixels(boolean value) {
		if(value == true)
			sizeFlags |= 8;
	}

	public final void setHeightInPixels(boolean value) {
		if(value == true)
			sizeFlags |= 4;
	}
	
	/**
	 * Turns the anchor point into a left edge, for example a centred anchor with baseX 100 and
	 * width 40 gives 80.
	 */
	private int getLeft() {

		int baseX = getBaseX();
		if ((anchor & Graphics.LEFT) > 0) return baseX;
		if ((anchor & Graphics.RIGHT) > 0) return baseX - getWidth();
		return baseX - (getWidth() / 2);
	}

	private int getTop() {
		int baseY = getBaseY();
		if ((anchor & Graphics.TOP) > 0) return baseY;
		if ((anchor & Graphics.BOTTOM) > 0) return baseY - getHeight();
		return baseY - (getHeight() / 2);
	}

	/**
	 * Percent values are scaled by the shared clip width with integer division, for example 50 on
	 * a 240-pixel clip gives 120.
	 */
	private int getBaseX() {
		if((sizeFlags & 1) > 0)
			return xValue;
		else
			return ((xValue * clipWidth) / 100);
	}

	private int getBaseY() {
		if((sizeFlags & 2) > 0)
			return yValue;
		else
			return ((yValue * clipHeight) / 100);
	}

	/**
	 * A loaded image's own height takes precedence over heightValue, whether that is in pixels or
	 * percent.
	 */
	private int getHeight() {
		if(image != null) {
			return image.getHeight();
		}
		if((sizeFlags & 4) > 0)
			return heightValue;
		else
			return ((heightValue * clipHeight) / 100);
	}

	private int getWidth() {
		if(image != null) {
			return image.getWidth();
		}
		if((sizeFlags & 8) > 0)
			return widthValue;
		else
			return ((widthValue * clipWidth) / 100);
	}
	
	public final SkinNode getParent() {
		return parent;
	}

	public final void setParent(SkinNode value) {
		parent = value;
	}

	public final WtSkinlet getSkinlet() {
		return skinlet;
	}

	public final String getName() {
		return name;
	}

	public final boolean hitTest(int x, int y) {
		
		// Bounds are half-open: the right and bottom edges do not count as hits.
		if (clipHeight == -1) return false;
		if ((x >= getLeft()) && (x < (getLeft() + getWidth())) && (y >= getTop()) && (y < (getTop() + getHeight()))) {
			return true;
		}
		return false;
	}

	public final void paint(Graphics g, AppController screenMgr, SkinNode selected) {
		try {
			// The clip is read first because every size and position below is derived from it.
			clipHeight = g.getClipHeight();
			clipWidth = g.getClipWidth();
			if(fillType >= 0) {
				int height = getHeight();
				int width = getWidth();
				int left = 0;
				if ((anchor & Graphics.LEFT) > 0) left = getBaseX();
				else if ((anchor & Graphics.RIGHT) > 0) left = getBaseX() - width;
				else left = getBaseX() - (width / 2);

				int top = 0;
				if ((anchor & Graphics.TOP) > 0) top = getBaseY();
				else if ((anchor & Graphics.BOTTOM) > 0) top = getBaseY() - height;
				else top = getBaseY() - (height / 2);
				TrafficUtils.drawBevelBox(g, left+(width/2)-1, top-1, width+4, height+2, fillColor1, fillColor2, bevelType, transparency, fillType);
			}
			if(file != null) {
				// The template is resolved on every paint; a failed load leaves image null, and
				// the next paint tries again.
				if(resolvedFile != LabelRenderer.formatTemplate(file, AppController.instance)) {
					image = null;
					InputStream res = null;
					try {
						resolvedFile = LabelRenderer.formatTemplate(file, AppController.instance);
						res = TrafficUtils.openStream(AppConfig.getSkinsPath() + "/" + resolvedFile);
						image = Image.createImage(res);
					} catch (Exception e) {
						// eat it
					} finally {
						if (res != null) {
							try {
								res.close();
							} catch (Exception e) {
								// eat it
							}
						}
					}
				}
			}
			if(image != null) {
				TrafficUtils.drawImageSafe(g, image, getBaseX(), getBaseY(), anchor);
			}
			if(skinlet != null && skinlet.isVisible()) {
				try {
					// The skinlet is clipped to a box that starts at the base point, not at the
					// anchored corner; both paths reset the clip to start at the origin with the
					// saved size.
					g.setClip(getBaseX(), getBaseY(), getWidth(), getHeight());
					skinlet.paint(g);
					g.setClip(0, 0, clipWidth, clipHeight);
				} catch (Exception e) {
					g.setClip(0, 0, clipWidth, clipHeight);
					if (AppConfig.debugLogging) {
						Log.debug("Exception painting skinlet : " + e.getMessage());
					}
				}
			}
			// The selected element gets two red outlines, one and two pixels outside its box.
			if (selected == this) {
				if(image != null) {
					g.setColor(0xff0000);
					g.drawRect(getLeft() - 1, getTop() - 1, image.getWidth() + 2, image.getHeight() + 2);
					g.drawRect(getLeft() - 2, getTop() - 2, image.getWidth() + 3, image.getHeight() + 3);
				} else if(skinlet != null) {
					g.setColor(0xff0000);
					g.drawRect(getLeft() - 1, getTop() - 1, getWidth() + 2, getHeight() + 2);
					g.drawRect(getLeft() - 2, getTop() - 2, getWidth() + 3, getHeight() + 3);
				}
			}
		} catch (Exception e) {
			if (AppConfig.debugLogging) {
				Log.debug("Exception rendering image/skinlet " + e.getMessage());
			}
		}
		// This sits outside the try, so the parent still paints when this element throws.
		if (parent != null) {
			parent.paint(g, screenMgr, selected);
		}
	}
}
