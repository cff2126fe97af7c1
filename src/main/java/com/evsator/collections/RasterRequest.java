package com.evsator.collections;

import javax.microedition.lcdui.Image;

/**
 * Loads the tiles of one atlas zoom level from its tar archive (see TileSource) on a thread of
 * its own and hands each to the drawer: state 0 with the image, or 1 when there is none.
 */
public final class RasterRequest implements Runnable {

	private final String zoomRoot;
	private final String name;
	private final ImageDrawer drawer;
	private int[] xs;
	private int[] ys;
	private int width;

	public RasterRequest(String zoomRoot, String name, ImageDrawer drawer) {
		this.zoomRoot = zoomRoot;
		this.name = name;
		this.drawer = drawer;
	}

	/** Slots with a negative x or y are skipped. */
	public void start(int[] xs, int[] ys, int width) {
		this.xs = xs;
		this.ys = ys;
		this.width = width;
		new Thread(this).start();
	}

	public void run() {
		for (int i = 0; i < xs.length; i++) {
			if (xs[i] < 0 || ys[i] < 0) continue;
			Image image = null;
			try {
				image = TileSource.load(zoomRoot, name, xs[i], ys[i], width);
			}
			catch (Exception e) {
				Log.debug("Tile " + xs[i] + "," + ys[i] + " of " + name + ": " + e.getMessage());
			}
			drawer.draw(i, image, image != null ? 0 : 1);
		}
	}
}
