/*
 * Runs on a background thread that drains the owner cache's queued slots (state 2) and stores each
 * result back into the cache. In classic mode it loads one slot at a time through the owner. In
 * atlas mode it sends the coordinates of all queued slots in one request, and the results come
 * back through draw. After each pass, run asks the owner under its lock whether slots are still
 * queued, so a slot queued meanwhile is either picked up here or starts a fresh retriever.
 */
package com.evsator.tiles;

import com.evsator.ui.AppConfig;
import com.evsator.collections.ImageDrawer;
import com.evsator.collections.Log;
import com.evsator.collections.RasterRequest;
import com.evsator.collections.TrafficUtils;

import javax.microedition.lcdui.Image;

final class RasterRetriever implements ImageDrawer, Runnable {
	private TileCache owner;

	public final void run() {
		do {
			retrieveLoop();
		} while (owner.retrieverDone() >= 0);

		if (owner.getListener() != null) {
			owner.listener.repaintCanvas();
		}
	}

	/**
	 * Result callback for the atlas request: state 0 keeps the given image, and any other state
	 * stores the No Data image as state 1, so the slot leaves the queued state either way.
	 */
	public final void draw(int tileIndex, Image image, int state) {
		if (state == 0) {
			owner.setTile(tileIndex, image, state);
		} else {
			owner.setTile(tileIndex, TileCache.getNoDataImage(), 1);
		}
	}

	private void retrieveLoop() {
		boolean atlasMode = false;
		try {
			if (owner.mode == 0) {
				if (AppConfig.debugLogging) {
					Log.debug("Starting retrieve loop type 0");
				}

				int tile;
				while ((tile = owner.nextPendingTile()) >= 0) {
					// mode is read again for each tile because getTile can change it while this
					// loop runs.
					if (owner.mode == 1) {
						owner.loadTileFromAtlas(tile);
					} else {
						owner.loadClassicTile(tile);
					}

					// Slot 4 is served first by nextPendingTile, so the screen is repainted as
					// soon as it arrives rather than only when run finishes.
					if (tile == 4) {
						owner.listener.repaintCanvas();
					}
				}

				return;
			} else {
				atlasMode = true;
				if (AppConfig.debugLogging) {
					Log.debug("wtar loader sequence init");
					Log.debug("Current zoom : " + owner.zoom);
					Log.debug("Atlasroot : " + owner.atlas.atlasRoot + " naam : "
							+ owner.atlas.atlasName);
					Log.debug("wtar : " + owner.atlas.getZoomRoot(owner.zoom));
				}

				// Example: if only slots 1 and 4 are queued, both arrays hold -1 at every index
				// except 1 and 4.
				int[] xs = new int[9];
				int[] ys = new int[9];

				// only tiles still queued are requested, the rest are marked with -1
				for (int i = 0; i < 9; ++i) {
					if (owner.getTileState(i) == 2) {
						xs[i] = owner.tileXs[i];
						ys[i] = owner.tileYs[i];
					} else {
						xs[i] = -1;
						ys[i] = -1;
					}
				}

				new RasterRequest(owner.atlas.getZoomRoot(owner.zoom),
						owner.atlas.atlasName + "-"
								+ TrafficUtils.padTwoDigits(owner.zoom), this).start(xs, ys,
										owner.atlas.mapWidths[owner.zoom]);
				
			}
		} catch (Exception e) {
			// Failures are logged; in atlas mode the still queued slots get the No Data image.
			// run still asks retrieverDone whether tiles are pending.
			if (AppConfig.debugLogging) {
				Log.debug("Exception in raster loader thread " + e.getMessage());
			}
			if (atlasMode) {
				markQueuedAsNoData();
			}
		} catch (Throwable e) {
			if (AppConfig.debugLogging) {
				Log.debug("Throwable in raster loader thread " + e.getMessage());
			}
			if (atlasMode) {
				markQueuedAsNoData();
			}
		} finally {
			if (AppConfig.debugLogging) {
				Log.debug("Raster retriever final");
			}

		}
	}

	private void markQueuedAsNoData() {
		for (int i = 0; i < 9; ++i) {
			if (owner.getTileState(i) == 2) {
				draw(i, null, 1);
			}
		}
	}

	private RasterRetriever(TileCache owner, byte unused) {
		this.owner = owner;
	}

	RasterRetriever(TileCache owner) {
		this(owner, (byte) 0);
	}

}
