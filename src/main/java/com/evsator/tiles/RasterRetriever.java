package com.evsator.tiles;

import com.evsator.ui.AppConfig;
import com.evsator.collections.ImageDrawer;
import com.evsator.collections.Log;
import com.evsator.collections.RasterRequest;
import com.evsator.collections.TrafficUtils;
import com.evsator.map.NavApp;

import javax.microedition.lcdui.Image;

/**
 * Background worker that fills the nine tile slots of its TileCache. It is also the ImageDrawer
 * that atlas requests report back to.
 */
final class RasterRetriever implements ImageDrawer, Runnable {
	private TileCache owner;

	public final void run() {
		do {
			retrieveLoop();
		} while (owner.retrieverDone() >= 0);

		NavApp listener;
		if ((listener = owner.getListener()) != null) {
			owner.listener.repaintCanvas();
		}
	}

	/**
	 * Any state other than 0 stores the No Data image as state 1, so the slot no longer reads as
	 * queued.
	 */
	public final void draw(int tileIndex, Image image, int state) {
		if (state == 0) {
			owner.setTile(tileIndex, image, state);
		} else {
			Image image1 = TileCache.getNoDataImage();
			owner.setTile(tileIndex, image1, 1);
		}
	}

	private void retrieveLoop() {
		boolean atlasMode = false;
		try {
			if (owner.mode == 0) {
				RasterRetriever retriever = this;
				if (AppConfig.debugLogging) {
					Log.debug("Starting retrieve loop type 0");
				}

				int tile;
				while ((tile = retriever.owner.nextPendingTile()) >= 0) {
					// mode is read again for every tile because getTile can change it while this
					// loop runs.
					if (retriever.owner.mode == 1) {
						retriever.owner.loadTileFromAtlas(tile);
					} else {
						retriever.owner.loadClassicTile(tile);
					}

					// Slot 4 is always served first by nextPendingTile, so the screen repaints as
					// soon as it arrives.
					if (tile == 4) {
						retriever.owner.listener.repaintCanvas();
					}
				}

				return;
			} else {
				RasterRetriever retriever = this;
				atlasMode = true;
				if (AppConfig.debugLogging) {
					Log.debug("wtar loader sequence init");
					Log.debug("Current zoom : " + retriever.owner.zoom);
					Log.debug("Atlasroot : " + retriever.owner.atlas.atlasRoot + " naam : "
							+ retriever.owner.atlas.atlasName);
					Log.debug("wtar : " + retriever.owner.atlas.getZoomRoot(retriever.owner.zoom));
				}

				int[] xs = new int[9];
				int[] ys = new int[9];

				int i;
				int state;

				// only tiles still queued are requested, the rest are marked with -1
				for (i = 0; i < 9; ++i) {
					if ((state = retriever.owner.getTileState(i)) == 2) {
						xs[i] = retriever.owner.tileXs[i];
						ys[i] = retriever.owner.tileYs[i];
					} else {
						// -1 tells the request to skip slots that are not queued.
						xs[i] = -1;
						ys[i] = -1;
					}
				}

				RasterRequest request;
				(request = new RasterRequest(retriever.owner.atlas.getZoomRoot(retriever.owner.zoom),
						String.valueOf(retriever.owner.atlas.atlasName) + "-"
								+ TrafficUtils.padTwoDigits(retriever.owner.zoom), retriever)).start(xs, ys,
										retriever.owner.atlas.mapWidths[retriever.owner.zoom]);
				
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
