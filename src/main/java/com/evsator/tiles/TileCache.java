/*
 * Holds nine tile slots, each with grid coordinates, an image and a state, and fills queued slots
 * through at most one RasterRetriever thread at a time. getTile answers drawing calls from the
 * slot states and queues empty slots; in mode 0 it starts a retriever at once, while in mode 1
 * requestRetrieverIfNeeded does. The retriever takes slots from nextPendingTile, loads them with
 * loadClassicTile or loadTileFromAtlas (or through its own draw callback), and writes them back
 * with setTile. Most slot accessors synchronize on this cache, which the retriever thread and the
 * drawing thread share.
 */
package com.evsator.tiles;

import com.evsator.ui.AppConfig;
import com.evsator.collections.ByteStream;
import com.evsator.collections.Log;
import com.evsator.collections.TileSource;
import com.evsator.collections.TrafficUtils;
import com.evsator.map.NavApp;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class TileCache {
	/**
	 * The caller must assign a nine-element array here before getTile, setTile or reuseTiles run;
	 * the constructor leaves it null.
	 */
	public Image[] tileImages;
	/**
	 * Grid coordinates of each slot, set outside this class; a negative value makes the loaders
	 * store No Data.
	 */
	int[] tileXs = new int[9];
	int[] tileYs = new int[9];
	// per tile: -1 empty, 0 loaded, 1 no data, 2 queued
	private int[] tileStates = new int[9];
	public GeoPoint extentMin = new GeoPoint(0.0D, 0.0D, (byte) 0);
	public GeoPoint extentMax = new GeoPoint(0.0D, 0.0D, (byte) 0);
	public GeoPoint dirtyMin = new GeoPoint(0.0D, 0.0D, (byte) 0);
	public GeoPoint dirtyMax = new GeoPoint(0.0D, 0.0D, (byte) 0);
	public int zoom = -1;
	Atlas atlas = null;
	// -1 not yet known, 0 primary tile url form works, 1 alternate url form works
	private int fallbackMode = -1;
	/**
	 * While set, getTile returns null for empty slots instead of queuing them; loaded and queued
	 * slots are still served.
	 */
	private boolean paused = false;
	/**
	 * Raised in startRetriever and lowered in retrieverDone under the same lock, so it stays 0 or
	 * 1.
	 */
	private int retrieverCount = 0;
	NavApp listener = null;
	private static Image loadingImage = null;
	private static Image noDataImage = null;
	/**
	 * Copied from each getTile call: 0 loads slots one by one in loadClassicTile and starts a
	 * retriever on every request; any other value uses the batched atlas request and leaves
	 * starting to requestRetrieverIfNeeded.
	 */
	int mode = 0;

	/**
	 * Built once and shared by all caches; the class lock makes concurrent first calls build a
	 * single image.
	 */
	private static synchronized Image getLoadingImage() {
		if (loadingImage == null) {
			loadingImage = TrafficUtils.textToImage("Loading");
		}

		return loadingImage;
	}

	public static synchronized Image getNoDataImage() {
		if (noDataImage == null) {
			noDataImage = TrafficUtils.textToImage("No Data");
		}

		return noDataImage;
	}

	private synchronized void setListener(NavApp listener) {
		this.listener = listener;
	}

	public final synchronized NavApp getListener() {
		return listener;
	}

	/**
	 * Example: with slots 2 and 4 queued it returns 4, then 2 once slot 4 is stored, then -1.
	 */
	public final synchronized int nextPendingTile() {
		if (this.getTileState(4) == 2) {
			return 4;
		} else {
			for (int i = 0; i < 9; i++) {
				if (tileStates[i] == 2) {
					return i;
				}
			}

			return -1;
		}
	}

	/**
	 * Always stores 2, whatever state is passed.
	 */
	private synchronized void markQueued(int tile, int state) {
		tileStates[tile] = 2;
	}

	public final synchronized int getTileState(int i) {
		return tileStates[i];
	}

	/**
	 * Returns false while a retriever is live; that retriever picks up newly queued slots through
	 * retrieverDone.
	 */
	private synchronized boolean startRetriever() {
		if (AppConfig.debugLogging) {
			Log.debug("Checking if new retriever should be started, " + retrieverCount);
		}

		if (retrieverCount == 0) {
			++retrieverCount;
			RasterRetriever retriever = new RasterRetriever(this);
			new Thread(retriever).start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Called by the retriever after each pass. A slot index means keep going; -1 means it stops,
	 * and the count is released under the same lock so the next getTile starts a new thread.
	 */
	public final synchronized int retrieverDone() {
		int tile;
		if ((tile = nextPendingTile()) >= 0) {
			return tile;
		} else {
			if (AppConfig.debugLogging) {
				Log.debug("stopping retriever : " + retrieverCount);
			}

			--retrieverCount;
			return -1;
		}
	}

	public final void pause() {
		paused = true;
	}

	public final void resume() {
		paused = false;
	}

	/**
	 * Leaves the coordinates as they are; only images and states return to empty.
	 */
	public final void clearTiles() {

		for (int i = 0; i < 9; i++) {
			if (tileImages != null) {
				tileImages[i] = null;
			}
			tileStates[i] = -1;
		}

	}

	public TileCache(Atlas atlas) {
		this.atlas = atlas;

		for (int i = 0; i < 9; i++) {
			tileStates[i] = -1;
		}

	}

	/**
	 * Needs this cache's coordinates to be set already. Each slot takes the image and state of the
	 * first slot in other with the same x and y. That slot in other is emptied so its image is not
	 * handed on twice. Slots with no match become empty, so getTile will queue them.
	 */
	public final synchronized void reuseTiles(TileCache other) {
		if (other != null) {
			for (int i = 0; i < 9; ++i) {
				int x = tileXs[i];
				int y = tileYs[i];
				int j = 0;

				int found;

				while (true) {
					if (j >= 9) {
						found = -1;
						break;
					}

					if (other.tileXs[j] == x && other.tileYs[j] == y) {
						found = j;
						break;
					}

					++j;
				}

				if (found >= 0) {
					tileImages[i] = other.tileImages[found];
					tileStates[i] = other.tileStates[found];
					other.tileImages[found] = null;
					other.tileStates[found] = -1;
				} else {
					tileImages[i] = null;
					tileStates[i] = -1;
				}
			}

		}
	}

	public final synchronized void setTile(int tile, Image image, int state) {
		tileImages[tile] = image;
		tileStates[tile] = state;
	}

	/**
	 * Example: empty slot 7, not paused, mode 0: slot 4 is queued too if it is empty, slot 7 is
	 * queued, a retriever starts if none is live, and Loading is returned. A loaded slot with a
	 * null image shows No Data.
	 */
	public final synchronized Image getTile(int tile, NavApp listener, int newMode) {
		mode = newMode;
		setListener(listener);
		int state = this.getTileState(tile);
		if (state == 0) {
			if (tileImages[tile] != null) {
				return tileImages[tile];
			} else {
				return getNoDataImage();
			}
		} else if (state == 2) {
			return getLoadingImage();
		} else if (state == 1) {
			return getNoDataImage();
		} else if (paused) {
			return null;
		} else {
			if (this.getTileState(4) == -1) {
				this.markQueued(4, 2);
			}

			this.markQueued(tile, 2);
			if (mode == 0) {
				this.startRetriever();
			}

			return getLoadingImage();
		}
	}

	/**
	 * Negative coordinates or an exception store No Data as state 1. A null image from TileSource
	 * is stored as null with state 1, which getTile also shows as No Data.
	 */
	public final void loadTileFromAtlas(int i) {
		if (AppConfig.debugLogging) {
			Log.debug("Image loader type 1 for " + i);
		}

		if (tileXs[i] >= 0 && tileYs[i] >= 0) {
			try {
				Image image = TileSource.load(
						atlas.getZoomRoot(zoom), this.atlas.atlasName + "-"
								+ TrafficUtils.padTwoDigits(zoom),
						tileXs[i], tileYs[i], atlas.mapWidths[zoom]);
				if (image != null) {
					setTile(i, image, 0);
					return;
				}

				this.setTile(i, image, 1);
				return;
			} catch (Exception e) {
				this.setTile(i, getNoDataImage(), 1);
				return;
			}
		} else {
			this.setTile(i, getNoDataImage(), 1);
		}
	}

	/**
	 * Opens the URL in the form fallbackMode names (form 1 only when it is 1, otherwise form 0)
	 * and decodes it through an 8192-byte stream. The first success fixes fallbackMode at 0. While
	 * the form is still unknown, a thrown exception or a missing stream leads to a try with form
	 * 1, whose success fixes it at 1. Once the form is known, a failure stores state 1 with no
	 * retry.
	 */
	public final void loadClassicTile(int i) {
		this.tileImages[i] = null;
		Image image = null;
		int result = 0;
		int primaryFailed = 0;
		FileConnection connection = null;
		InputStream stream = null;

		try {
			if (AppConfig.debugLogging) {
				Log.debug("start load for :" + i);
				Log.debug("Loading classic atlas for " + this.atlas.getTileUrl(this.zoom, this.tileXs[i], this.tileYs[i], 0));
			}

			if (this.tileXs[i] < 0 || this.tileYs[i] < 0) {
				result = 1;
				image = getNoDataImage();
				this.setTile(i, image, 1);
				return;
			}

			if (this.fallbackMode != 0 && this.fallbackMode != -1) {
				connection = (FileConnection) Connector.open(
						this.atlas.getTileUrl(this.zoom, this.tileXs[i], this.tileYs[i], 1));
			} else {
				connection = (FileConnection) Connector.open(
						this.atlas.getTileUrl(this.zoom, this.tileXs[i], this.tileYs[i], 0));
			}

			if (AppConfig.debugLogging) {
				if (connection != null) {
					Log.debug("Opening tile " + connection.getURL());
				} else {
					Log.debug("Could not open file !");
				}
			}

			stream = connection.openInputStream();
			if (stream != null) {
				InputStream stream1 = new ByteStream(stream, 8192);
				if (AppConfig.debugLogging) {
					Log.debug("Tile opened, creating image now");
				}
				image = Image.createImage(stream1);
				result = 0;
				stream1.close();
				if (AppConfig.debugLogging) {
					Log.debug("image created " + connection.getURL());
				}

				if (this.fallbackMode == -1) {
					this.fallbackMode = 0;
				}
				connection.close();

			} else {
				primaryFailed = 1;
			}
		} catch (Exception e) {
			Log.debug("Exception loading classic atals tile " + e.getMessage());
			primaryFailed = 1;
		} catch (Throwable e) {
			if (AppConfig.debugLogging) {
				Log.debug("Throwable in initial creation try");
			}

			// A Throwable that is not an Exception skips the retry; result stays 0 with image
			// possibly null, which getTile shows as No Data.
			primaryFailed = 0;
		} finally {
			// This also runs after the early return for negative coordinates; closeQuietly
			// swallows errors from closing a stream or connection a second time.
			closeQuietly(stream, connection);
		}

		if (primaryFailed != 0) {
			// the alternate url form is only tried while the working form is still unknown
			if (this.fallbackMode == -1) {
				try {
					connection = null;
					stream = null;
					connection = (FileConnection) Connector.open(
							this.atlas.getTileUrl(this.zoom, this.tileXs[i], this.tileYs[i], 1));
					stream = connection.openInputStream();
					if (stream != null) {
						InputStream stream1 = new ByteStream(stream, 8192);
						if (AppConfig.debugLogging) {
							Log.debug("Alternate file opened");
						}

						image = Image.createImage(stream1);
						if (AppConfig.debugLogging) {
							Log.debug("Image created");
						}

						result = 0;
						this.fallbackMode = 1;
						stream1.close();
						connection.close();
						if (AppConfig.debugLogging) {
							Log.debug("image created " + connection.getURL());
						}
					} else {
						result = 1;
					}
				} catch (Exception e) {
					if (AppConfig.debugLogging) {
						System.out.println("Exception loading tiles :" + e.getMessage());
					}

					result = 1;
				} catch (Throwable e) {
					if (AppConfig.debugLogging) {
						Log.debug("Throwable in second creation try");
					}

					result = 1;
				} finally {
					closeQuietly(stream, connection);
				}
			} else {
				result = 1;
			}
		}

		// result is only ever 0 or 1 here, so the slot always leaves the queued state and
		// nextPendingTile moves on.
		this.setTile(i, image, result);
	}

	private static void closeQuietly(InputStream stream, FileConnection connection) {
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (Exception e) {
		}
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Only mode 1 uses this; the scan stops at the first queued slot, because one is enough to
	 * start a retriever.
	 */
	public final void requestRetrieverIfNeeded() {
		if (this.mode == 1) {
			int count = 0;

			for (int t = 0; t < 9; ++t) {
				if (this.getTileState(t) == 2) {
					++count;
					break;
				}
			}

			if (count > 0) {
				this.startRetriever();
			}

		}
	}

}
