/*
 * Connects incoming position fixes to the map screen and to turn-by-turn guidance. A fix reaches
 * updateLocation through forwardFix. There it is matched to a road segment, the routing state in
 * navigation is advanced, upcoming actions are announced, and the map canvas is repainted.
 * handleFix separately records the track and derives the heading in navigation.tiltAngle from
 * successive points. Two flags, updateLocked and busy, are tested and set only inside synchronized
 * methods, so overlapping fixes are dropped or made to wait. start2 must run before run,
 * installProvider or any location update, because those dereference display and navigation. The
 * static accessors near the end give other classes in the package read and write access to private
 * fields.
 */
package com.evsator.navigation;

import com.nokia.mid.ui.DeviceControl;
import com.evsator.config.AppConfig;
import com.evsator.config.NavListener;
import com.evsator.config.NavigationApp;
import com.evsator.common.AppInit;
import com.evsator.common.FileStore;
import com.evsator.common.Log;
import com.evsator.common.MapTile;
import com.evsator.common.PositionFix;
import com.evsator.common.Tracker;
import com.evsator.location.GpsReading;
import com.evsator.location.LocationListener;
import com.evsator.location.RouteStore;
import com.evsator.location.SimulatedProvider;
import com.evsator.map.MapLock;
import com.evsator.geo.GeoPoint;
import com.evsator.geo.RouteSegment;
import com.evsator.geo.SegmentFinder;
import com.evsator.routing.ActionTracker;
import com.evsator.routing.RouteAction;
import com.evsator.routing.RouteNode;

import lib.util.time.Clock;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import wt.WeTravelMain;

/**
 * Acts as the navigation listener, and as a Runnable whose run method shows the map canvas.
 */
public final class NavApp implements NavListener, Runnable {
	public boolean active = false;
	/**
	 * Set true by run and false by hideWindow or pauseWindow. While false, updateLocation skips
	 * every fix and setGpsStatus ignores status changes.
	 */
	private boolean windowVisible = false;
	/**
	 * Starts true and is read through isMapEnabled.
	 */
	private boolean canUpdate = true;

	private WeTravelMain mainApp;

	/**
	 * Holds the provider installed by installProvider; if that method is given null, this is
	 * mockProvider.
	 */
	public LocationListener locationProvider;
	private LocationHandler providerListener;
	public SimulatedProvider mockProvider;

	private RouteStore routeData;

	/**
	 * Replaced on every accepted fix by updateLocation, either from the fix coordinates or from a
	 * pending nextPoint.
	 */
	GeoPoint currentPoint;
	/**
	 * A point queued by setPendingPoint. The next updateLocation uses it instead of the fix
	 * coordinates and then clears it.
	 */
	public GeoPoint nextPoint;

	private MapCanvas mapCanvas;
	private Display display;
	public String currentStreet;
	/**
	 * A second guard beside updateLocked. It is taken by tryBusy and cleared at the end of
	 * updateLocation or through releaseBusy.
	 */
	private boolean busy;

	/**
	 * Result code of the last update: -1 by default, -10 or 0 when the tracker is in state 4, 110
	 * after a route computation, or the tracker progress while it is in state 1.
	 */
	int actionCode;
	int lastIndex;
	NavigationApp navigation;
	int lastSegmentId;
	int lastTurnId;

	public long lastUpdateTime;
	public long timeMillis;

	/**
	 * Draw lock. tryLockUpdate or waitForLock take it; setLocked(false) releases it after each
	 * update, or clearLock does from outside.
	 */
	private boolean updateLocked;

	static int noValue;
	static int defaultZoom;
	static int maxZoom;
	private GeoPoint lastPoint;
	/**
	 * Static, so the last fix and its time are shared across instances. startUpdateThread hands
	 * both to a new UpdateThread.
	 */
	private static GpsReading lastFix;
	private static long lastFixTime;
	/**
	 * Start of the 7500 ms window during which regular fixes are ignored after a manual one.
	 * Long.MIN_VALUE plus 7500 is still far below any clock reading, so no window applies before
	 * the first manual fix.
	 */
	private long manualUpdateStart;
	/**
	 * ARGB pixels of bullets.png in row-major order, width times height entries.
	 */
	private int[] bulletPixels;
	private int bulletHeight;
	private int bulletWidth;
	/**
	 * Sized in start2 as bulletWidth / bulletStep * bulletHeight. For example, a 64 by 16 image
	 * with step 4 gives 16 * 16 = 256 entries.
	 */
	int[] scaledPixels;
	private static int bulletStep;
	private static int cachedValue;
	private static int savedState;
	private static int previousMode;
	private static int currentMode;
	private Image flagImage;
	/**
	 * Four tile slots. The slot position is kept in cacheIndex and accessed through getSegments
	 * and setCacheIndex.
	 */
	private MapTile[] segmentCache;
	private int cacheIndex;
	private boolean recalcPending;
	private MapLock primaryLock;
	private MapLock secondaryLock;
	/**
	 * Reset to -1 by every non-manual fix. A value of 0 or more turns off segment matching, and a
	 * value above 0 also skips settings, node refresh and level loading.
	 */
	public short currentIndex;
	/**
	 * Saved into savedZoom when the secondary map lock is taken and restored when it is released.
	 * Above 11 it also overrides the load level in updateLocation.
	 */
	public short zoomLevel;
	public short maxZoomLevel;
	private short savedZoom;
	private StreetNamer streetNamer;
	boolean manualUpdate;
	public short defaultScale;

	/**
	 * Dereferences mapCanvas without a check, so call it only after run has created the canvas.
	 */
	public final void repaintMap() {
		((Canvas) mapCanvas).repaint();
	}

	/**
	 * Locking takes the primary lock, then saves the zoom and takes the secondary lock. Releasing
	 * unlocks each lock's cache and restores the saved zoom, in the same primary-then-secondary
	 * order.
	 */
	public final void setMapLocked(boolean locked) {
		if (locked) {

			if (AppConfig.flagB) {
				Log.debug("Locking maps");
			}
			if (primaryLock != null) {
				primaryLock.lock();
			}
			if (secondaryLock != null) {
				// The zoom is saved before the secondary lock is taken, so that release can
				// restore it.
				this.savedZoom = this.zoomLevel;
				secondaryLock.lock();
				return;
			}
		} else {

			if (AppConfig.flagB) {
				Log.debug("Releasing map locks");
			}
			if (primaryLock != null) {
				MapLock lock;
				(lock = primaryLock).cache.unlock();
			}

			if (secondaryLock != null) {
				MapLock lock;
				(lock = secondaryLock).cache.unlock();
				// If the secondary lock was never taken through this method, savedZoom still holds
				// its initial -1 and zoomLevel becomes -1.
				this.zoomLevel = this.savedZoom;
			}
		}

	}

	/**
	 * Drops both lock references without unlocking them. It returns the zoom fields to the
	 * constructor defaults and sets the shared atlas selection in AppConfig to -1.
	 */
	public final void resetMapState() {
		this.primaryLock = null;
		this.secondaryLock = null;
		this.maxZoomLevel = 21;
		this.zoomLevel = -1;
		this.currentIndex = -1;
		AppConfig.atlasState = -1;
		AppConfig.selectedIndex = -1;
	}

	private synchronized void setLocked(boolean locked) {
		updateLocked = locked;
	}

	private synchronized boolean isLocked() {
		return updateLocked;
	}

	/**
	 * Clearing lastPoint makes handleFix restart its heading baseline from the next fix. The point
	 * itself is consumed by the next updateLocation.
	 */
	public final void setPendingPoint(GeoPoint point) {
		lastPoint = null;
		nextPoint = point;
		mapCanvas.showPoint(point);
	}

	public final GeoPoint getLastPoint() {
		return lastPoint;
	}

	/**
	 * An atomic test-and-set under the instance monitor. It returns true only to the caller that
	 * changed the flag from false.
	 */
	private synchronized boolean tryLockUpdate() {
		if (!updateLocked) {
			updateLocked = true;
			return  true;
		}
		else {
			return  false;
		}
	}

	/**
	 * Polls every 100 ms and gives up after 101 completed sleeps, about 10.1 seconds. An
	 * interrupted sleep skips the increment, so interruptions do not count toward the limit.
	 */
	private boolean waitForLock() {
		int attempts = 0;

		while (!tryLockUpdate()) {
			try {
				Thread.sleep(100L);
				++attempts;
				if (attempts > 100) {
					return false;
				}
			} catch (Exception ex) {
				;
			}
		}

		return true;
	}

	/**
	 * The caller holds the task's monitor from before the thread starts until wait releases it. A
	 * notify sent by the task under that monitor therefore cannot arrive before the wait begins.
	 * An exception from wait is swallowed and the method returns.
	 */
	public final void startUpdateThread() {
		UpdateThread task = new UpdateThread(this, this, lastFix,
				lastFixTime, -2147483648L);
		UpdateThread threadRef = task;
		synchronized (task) {
			(new Thread(threadRef)).start();

			try {
				threadRef.wait();
			} catch (Exception ex) {
				;
			}
		}
	}

	/**
	 * Records each fix in Tracker and maintains navigation.tiltAngle from the bearing between
	 * lastPoint and the new point. The first usable fix only seeds lastPoint.
	 */
	public final synchronized void handleFix(GpsReading reading, long time, long recordTime) {
		if (reading == null) {
			return;
		}
		else {
			GeoPoint point;
			point = new GeoPoint(reading.getX(), reading.getY());

			// Advances the shared start time whenever this fix's time is the later of the two, as
			// judged by Clock.latest.
			if (time == Clock.latest(AppConfig.startTime, time)) {
				AppConfig.startTime = time;
			}

			lastFix = reading;
			lastFixTime = time;

			// Fixes with source 2 are still stored as lastFix, but are not tracked unless gpsType
			// is also 2.
			if (reading.source == 2 && AppConfig.gpsType != 2) {
				return;
			}
			else {
				Tracker.record(point, (int)Clock.toUnits(reading.getSpeed()), recordTime);
				if (lastPoint == null) {
					lastPoint = point;
					return;
				}
				else {
					// A move of more than 15 sets the heading to the new bearing. Shorter moves
					// keep the heading and may also keep the old anchor point.
					if (lastPoint.distanceTo(point) > 15) {
						navigation.tiltAngle = lastPoint.bearingTo(point);
					} else {
						// If tiltAngle is 90 and the bearing is 120, the normalized difference of
						// -30 is tested against 10 to 350. When it falls inside that range, the
						// method returns and lastPoint stays as the older anchor.
						short bearing = lastPoint.bearingTo(point);
						int diff;
						// ignore small heading changes while barely moving
						if ((diff =  FileStore.normalizeAngle(navigation.tiltAngle - bearing)) >= 10 && diff <= 350) {
							return;
						}
					}
				}
				lastPoint = point;
			}
		}
	}

	/**
	 * Resets currentStreet to an empty string and reloads the bullet pixels and their size. Unlike
	 * start2, it does not resize scaledPixels. On any failure the earlier arrays are kept.
	 */
	public final void loadBulletImage(Display display, NavigationApp navigationApp) {
	    this.currentStreet = "";

	    try {
	         Image image;
	         int height = (image = FileStore.loadImage("/Images/bullets.png")).getHeight();
	         this.bulletPixels = new int[height * image.getWidth()];
	         image.getRGB(this.bulletPixels, 0, image.getWidth(), 0, 0, image.getWidth(), height);
	         this.bulletHeight = image.getHeight();
	         this.bulletWidth = image.getWidth();
	    } catch (Exception ex) {
	            ;
		 }
	}

	public final void hideWindow() {
		windowVisible = false;
	}

	public final void refreshMap() {
		if (mapCanvas != null) {
			((Canvas) mapCanvas).repaint();
		}
	}
	/**
	 * Sets every field to its default. The AppInit instance is created and discarded, so only its
	 * constructor's effects remain. mainApp is stored last and is later used by installProvider
	 * and resetRoute.
	 */
	public NavApp(WeTravelMain mainApp) {
		this.active = false;
		this.windowVisible = false;
		this.canUpdate = true;
		new AppInit();
		this.mockProvider = new SimulatedProvider();
		this.routeData = null;
		this.currentPoint = null;
		this.nextPoint = null;
		this.mapCanvas = null;
		this.display = null;
		this.currentStreet = null;
		this.busy = false;
		this.actionCode = -1;
		this.lastIndex = -1;
		this.lastSegmentId = -1;
		this.lastTurnId = -1;
		this.timeMillis = Clock.fromMillis(0L);
		this.updateLocked = false;
		this.lastPoint = null;
		this.manualUpdateStart = Long.MIN_VALUE;
		this.flagImage = null;
		this.segmentCache = new MapTile[4];
		this.cacheIndex = 0;
		this.recalcPending = false;
		this.primaryLock = null;
		this.secondaryLock = null;
		this.currentIndex = -1;
		this.zoomLevel = -1;
		this.maxZoomLevel = 21;
		this.savedZoom = -1;
		this.streetNamer = new StreetNamer(this);
		this.manualUpdate = false;
		this.defaultScale = 14;
		System.out.println("in navapp constructor");
		this.mainApp = mainApp;
	}

	/**
	 * Same defaults as the public constructor, but mainApp stays null and nothing is printed.
	 */
	private NavApp() {
		this.active = false;
		this.windowVisible = false;
		this.canUpdate = true;
		new AppInit();
		this.mockProvider = new SimulatedProvider();
		this.routeData = null;
		this.currentPoint = null;
		this.nextPoint = null;
		this.mapCanvas = null;
		this.display = null;
		this.currentStreet = null;
		this.busy = false;
		this.actionCode = -1;
		this.lastIndex = -1;
		this.lastSegmentId = -1;
		this.lastTurnId = -1;
		this.timeMillis = Clock.fromMillis(0L);
		this.updateLocked = false;
		this.lastPoint = null;
		this.manualUpdateStart = Long.MIN_VALUE;
		this.flagImage = null;
		this.segmentCache = new MapTile[4];
		this.cacheIndex = 0;
		this.recalcPending = false;
		this.primaryLock = null;
		this.secondaryLock = null;
		this.currentIndex = -1;
		this.zoomLevel = -1;
		this.maxZoomLevel = 21;
		this.savedZoom = -1;
		this.streetNamer = new StreetNamer(this);
		this.manualUpdate = false;
		this.defaultScale = 14;
	}

	public final synchronized boolean isBusy() {
		return this.busy;
	}

	/**
	 * A test-and-set like tryLockUpdate, but on the busy flag.
	 */
	private synchronized boolean tryBusy() {
		if (!this.busy) {
			this.busy = true;
			return  true;
		}
		else {
			return false;
		}
	}

	private synchronized void clearBusy() {
		this.busy = false;
	}

	/**
	 * Creates the navigation object and wires the mock provider to a fresh LocationHandler, so
	 * location input flows before any real provider is installed. It also loads the finish flag
	 * and bullet images. A failed load leaves that image's fields null or zero.
	 */
	public final void start2(MIDlet midlet) {
		this.display = Display.getDisplay(midlet);
		this.navigation = new NavigationApp(this);
		this.navigation.midlet = midlet;
		this.providerListener = new LocationHandler(this, this);
		this.mockProvider.setLocationListener(this.providerListener, -1, -1, -1);
		this.navigation.display = this.display;
		this.currentStreet = "";

		try {
			flagImage = FileStore.loadImage("/Images/Chequered_flag.png");
		} catch (Exception ex) {
		    ;
		}


		 try {
	         Image image;
	         int height = (image = FileStore.loadImage("/Images/bullets.png")).getHeight();
	         this.bulletPixels = new int[height * image.getWidth()];
	         image.getRGB(this.bulletPixels, 0, image.getWidth(), 0, 0, image.getWidth(), height);
	         this.bulletHeight = image.getHeight();
	         this.bulletWidth = image.getWidth();
	         // Integer division drops the remainder, so a 42-pixel-wide image with step 4 yields
	         // 10 columns.
	         this.scaledPixels = new int[this.bulletWidth / bulletStep * this.bulletHeight];
	      } catch (Exception ex) {
	         ;
	      }

	}

	/**
	 * The canvas is created lazily on the first call and reused afterwards. Marking the window
	 * visible lets updateLocation start processing fixes.
	 */
	public final void run() {
		if (mapCanvas == null) {
	         mapCanvas = new MapCanvas(this, this);
	      }

	      this.windowVisible = true;
	      this.display.setCurrent(mapCanvas);
	   }

	public final synchronized void setLocationProvider(LocationListener listener) {
	      this.installProvider(listener);
	      ((Canvas)mapCanvas).repaint();
	   }

	/**
	 * A null provider falls back to mockProvider and sets pendingId to 1. In both cases a new
	 * LocationHandler is attached and mainApp is told to clear its providers.
	 */
	private synchronized void installProvider(LocationListener provider) {
		if (AppConfig.flagA) {
	         Log.debug("New location provider created, installing handler");
	      }

	      if (provider != null) {
	         this.locationProvider = provider;
	      } else {
	         this.locationProvider = this.mockProvider;
	         if (AppConfig.flagA) {
	            Log.debug("Mock provider fixed, given provider was null");
	         }

	         this.navigation.pendingId = 1;
	      }

	      this.providerListener = new LocationHandler(this, this);
	      this.locationProvider.setLocationListener(this.providerListener, -1, -1, -1);
	      this.mainApp.clearProviders();
	   }

	/**
	 * Clears lastPoint and the matched segment, road and direction, so the next fix rematches from
	 * scratch. The navigation object is then passed back to mainApp.setProvider.
	 */
	public final synchronized void resetRoute() {
		NavApp app = this;
		this.lastPoint = null;
		app.navigation.routeView = null;
		app.navigation.mapModel = null;
		app.navigation.routeMode = 0;
		app.currentStreet = "";
		this.mainApp.setProvider(this.navigation, this);
	}

	public final void pauseWindow() {
		windowVisible = false;
	}

	/**
	 * Acts only when backlightMode is 0 and backlightOn is set. With bit 19 of binaryConfig clear,
	 * light 0 is set to level 100 on every update. With it set, this happens only while
	 * stepCounter is between 1 and 999.
	 */
	private void updateBacklight() {
		if (this.navigation.backlightMode == 0 && AppConfig.backlightOn) {
	         if (!FileStore.isBitSet(AppConfig.binaryConfig, 19)) {
	            DeviceControl.setLights(0, 100);
	         } else if (this.navigation.stepCounter > 0 && this.navigation.stepCounter < 1000) {
	            DeviceControl.setLights(0, 100);
	         }
	      }

	   }

	/**
	 * Processes one fix: gates it on visibility, lock and busy state; matches it to a road
	 * segment; advances the tracker; and announces the next route action by distance. It ends by
	 * releasing the lock and repainting.
	 */
	private void updateLocation(GpsReading reading, long time) {
		// Nonzero means this fix should be matched to a road segment. Manual fixes and a set
		// currentIndex clear it.
		int matchSegment = 1;
		boolean useRoute = false;
		this.navigation.zoomLevel = (int) Clock.toUnits(reading.getSpeed());
		this.manualUpdate = false;
		// A manual fix opens the 7500 ms window and does not advance timeMillis.
		if (reading.source == 2 && AppConfig.gpsType != 2) {
			if (AppConfig.flagA) {
				Log.debug("Detected manual update");
			}

			this.manualUpdateStart = System.currentTimeMillis();
			if (AppConfig.flagA) {
				Log.debug((new StringBuffer("Detected manual update, start time ")).append(this.manualUpdateStart).toString());
			}

			matchSegment = 0;
			this.manualUpdate = true;
		} else {
			this.timeMillis = time;
		}

		// regular fixes are ignored for a while after a manual update
		if (reading.source != 2 && System.currentTimeMillis() < this.manualUpdateStart + 7500L) {
			// For example, after a manual fix at 1000 ms, a GPS fix at 5000 ms returns here, while
			// one at 9000 ms is processed.
			return;
		}

		if (reading.source != 2) {
			this.currentIndex = -1;
		}

		if (this.currentIndex >= 0) {
			matchSegment = 0;
		}

		if (AppConfig.flagA) {
			Log.debug("Entering main location update");
		}

		// Checked before any lock is taken, so a skipped frame leaves both flags untouched.
		if (!this.windowVisible) {
			if (AppConfig.flagA) {
				Log.debug("Window not visible - skipping frame");
			}

			return;
		}

		// A pending point waits up to about 10 seconds for the lock so it is not lost. A regular
		// fix is simply dropped while the previous draw still holds it.
		if (this.nextPoint != null) {
			if (!this.waitForLock()) {
				return;
			}
		} else if (!this.tryLockUpdate()) {
			if (AppConfig.flagB) {
				Log.debug("Previous draw still active - skiping coordiante");
			}

			return;
		}

		try {
			this.updateBacklight();
			// The lock taken just above must be released here, or every later fix would be
			// refused.
			if (!this.tryBusy()) {
				this.setLocked(false);
				return;
			}

			this.lastUpdateTime = time;
			long x = reading.getX();
			long y = reading.getY();
			if (this.nextPoint == null) {
				this.currentPoint = new GeoPoint(x, y);
			} else {
				this.currentPoint = this.nextPoint;
				this.nextPoint = null;
			}

			this.navigation.mapCenter = this.currentPoint;
			// A zoomLevel above 16 forces load level 16, and a zoomLevel from 12 to 16 forces 6.
			// Otherwise the level comes from FileStore.zoomFor.
			int level = FileStore.zoomFor(FileStore.speedLevel(this.lastUpdateTime));
			if (this.zoomLevel > 16) {
				level = 16;
			} else if (this.zoomLevel > 11) {
				level = 6;
			}

			if (this.currentIndex > 0) {
				useRoute = true;
			}

			if (!useRoute) {
				this.navigation.settings.update(this.currentPoint);
			}

			// Stays true unless a segment is matched and neither of its end tiles is the current
			// point's tile. The value is passed to nodeSet.refresh.
			boolean noRoute = true;
			if (this.navigation.routeView != null
					&& this.navigation.routeView.start.tileKey() != this.currentPoint.tileKey()
					&& this.navigation.routeView.end.tileKey() != this.currentPoint.tileKey()) {
				noRoute = false;
			}

			if (!useRoute) {
				this.navigation.nodeSet.refresh(this.currentPoint, noRoute);
				if (this.navigation.routeView != null) {
					this.navigation.nodeSet.select(this.currentPoint, this.navigation.routeView.road.id, -1);
				} else {
					this.navigation.nodeSet.select(this.currentPoint, -1, -1);
				}
			}

			if (!useRoute) {
				this.navigation.nodeSet.loadLevel(this.currentPoint, level, false);
			}

			// With no current segment, the search covers the node set within 300. Otherwise,
			// segments adjacent to the current one are tried at 30, then 100, and the node set
			// search is the fallback.
			if (matchSegment != 0) {
				RouteSegment segment;
				if (this.navigation.routeView == null) {
					segment = this.navigation.nodeSet.findSegment(this.currentPoint,
							this.navigation.tiltAngle, AppConfig.zoomEnabled[AppConfig.navigationType], 300);
					this.navigation.startKey = Long.MIN_VALUE;
				} else {
					// try the neighbours of the current segment first, then a wider area
					PositionFix nearFix = this.navigation.routeView.getAdjacent(30L, true);
					if ((segment = SegmentFinder.match(this.currentPoint, nearFix,
							this.navigation.tiltAngle, AppConfig.zoomEnabled[AppConfig.navigationType])) == null) {
						PositionFix wideFix = this.navigation.routeView.getAdjacent(100L, false);
						segment = SegmentFinder.match(this.currentPoint, wideFix,
								this.navigation.tiltAngle, AppConfig.zoomEnabled[AppConfig.navigationType]);
					}

					// A candidate is rejected when distance plus heading penalty exceeds 80. For
					// example, 50 plus 40 gives 90, so the wider node set search below runs
					// instead.
					if (segment != null && segment.distanceTo(this.currentPoint)
							+ segment.headingPenalty(this.navigation.tiltAngle, AppConfig.zoomEnabled[AppConfig.navigationType])
							> 80L) {
						segment = null;
					}
				}

				if (segment == null) {
					segment = this.navigation.nodeSet.findSegment(this.currentPoint,
							this.navigation.tiltAngle, AppConfig.zoomEnabled[AppConfig.navigationType], 300);
				}

				// The start key is reset for every fix that reaches matching, whether or not a
				// segment was found.
				this.navigation.startKey = Long.MIN_VALUE;
				this.navigation.routeView = segment;
				if (segment == null) {
					System.out.println("No current segment !!");
					this.navigation.startKey = Long.MIN_VALUE;
				} else {
					if (this.navigation.mapModel == null) {
						this.navigation.mapModel = this.navigation.routeView.road;
					} else if (this.navigation.mapModel.id != this.navigation.routeView.road.id) {
						this.navigation.mapModel = this.navigation.routeView.road;
						this.navigation.routeMode = this.navigation.routeView.directionFor(this.navigation.tiltAngle);
						this.navigation.startKey = Long.MIN_VALUE;
					}

					// Uses the road's own street name if present; otherwise StreetNamer is asked
					// by road id.
					if (this.navigation.mapModel.getStreet() != null) {
						this.currentStreet = this.navigation.mapModel.getStreet().getName();
					} else {
						this.currentStreet = this.streetNamer.nameFor(this.navigation.mapModel.id);
					}

					if (this.navigation.startPoint == null) {
						this.navigation.startPoint = new GeoPoint(this.currentPoint);
					} else {
						int direction;
						// Only a non-negative direction moves startPoint and sets routeMode.
						// Otherwise, the earlier start point is kept.
						if ((direction = this.navigation.routeView.directionFor(this.navigation.tiltAngle)) >= 0) {
							this.navigation.startPoint = new GeoPoint(this.currentPoint);
							this.navigation.routeMode = direction;
						}
					}
				}
			} else {
				// Without matching, no segment is current, so the routing block below cannot run
				// for this fix.
				this.navigation.routeView = null;
			}

			ActionTracker tracker;
			int trackerState = (tracker = ActionTracker.getInstance()).getState();
			this.actionCode = -1;
			// In state 4, staying on the road given by startIndex sets the end point to the
			// segment end chosen by routeMode. Leaving that road resets the tracker to 0 and the
			// code to 0. With no segment, the code stays -10.
			if (trackerState == 4) {
				this.actionCode = -10;
				if (this.navigation.routeView != null && this.navigation.routeView.road != null) {
					if (this.navigation.startIndex != Integer.MIN_VALUE
							&& this.navigation.routeView.road.id == this.navigation.startIndex) {
						if (this.navigation.routeView != null) {
							if (this.navigation.routeMode == 1) {
								this.navigation.endPoint = this.navigation.routeView.start;
							} else {
								this.navigation.endPoint = this.navigation.routeView.end;
							}

							this.navigation.endIndex = this.navigation.routeView.road.id;
							this.navigation.routeProfile = this.navigation.routeMode;
						}
					} else {
						tracker.setState(0);
						this.actionCode = 0;
					}
				}
			}

			// The tracker state is read again after computeRoute, so the routing block below runs
			// on this same fix only if the computation has already returned the tracker to 0.
			if (trackerState == 2) {
				this.navigation.nodeSet.refresh(this.currentPoint, true);
				this.navigation.computeRoute();
				trackerState = tracker.getState();
				this.actionCode = 110;
			} else if (trackerState == 1) {
				this.actionCode = tracker.getProgress();
			}

			if (this.navigation.routingActive && trackerState == 0 && this.navigation.routeView != null) {
				RouteNode node = null;
				if (this.navigation.routeView != null) {
					node = this.navigation.routeView.routeNode;
				}

				this.navigation.lastSegment = node;
				// No route node on the segment means the position is off the route. A
				// recalculation is started only for a regular fix, outside the manual window, and
				// when gpsType is not 2.
				if (this.navigation.lastSegment == null) {
					if (reading.source == 2 && AppConfig.gpsType != 2) {
						this.manualUpdateStart = System.currentTimeMillis();
					}

					if (reading.source != 2 && System.currentTimeMillis() < this.manualUpdateStart + 7500L) {
						return;
					}

					if (AppConfig.gpsType != 2 && reading.source != 2
							&& System.currentTimeMillis() > this.manualUpdateStart + 7500L) {
						this.navigation.recalculateRoute();
						this.actionCode = 0;
					}
				} else {
					// Distance covered is the offset to the segment's direction plus the distance
					// along it. An offset of 200 and 35 along gives 235, and the travel time
					// follows from the road's speed limit.
					int segmentOffset = 0 + this.navigation.routeView.offsetTo(this.navigation.routeView.direction);
					int distCovered = segmentOffset
							+ this.navigation.routeView.distanceAlong(this.currentPoint, this.navigation.routeView.direction);
					int timeCovered = (int) (0L + FileStore.travelTime((long) distCovered,
							(int) this.navigation.routeView.road.speedLimit));
					// driving against the route direction
					if (this.navigation.routeMode != this.navigation.routeView.direction) {
						// Cleared after playing, so a later fix against the direction plays
						// nothing until routeApplied is true again.
						if (this.navigation.routeApplied) {
							RouteAction.playSound("UTurn.wav");
							RouteAction.playSound("TryUTurn.wav");
						}

						this.navigation.routeApplied = false;
					}

					RouteAction segmentAction = null;
					if (this.navigation.routeView.routeNode != null) {
						segmentAction = this.navigation.routeView.routeNode.actionFor(this.navigation.searchGraph);
					}

					RouteAction xAction;
					if (segmentAction != null) {
						xAction = segmentAction.upcoming();
					} else {
						xAction = null;
					}

					RouteAction yAction = null;
					if (this.navigation.activeRoute != null) {
						yAction = this.navigation.activeRoute.actionFor(this.navigation.searchGraph);
					}

					if (yAction == null) {
						System.out.println("No action found for destination - ok ?");
					}

					if (xAction != null && this.navigation.activeRoute != null && this.navigation.lastSegment != null) {
						// With distCovered 235, activeRoute.distance 5000 and lastSegment.distance
						// 1200, this gives 4035. stepCounter below is computed the same way from
						// xAction.distance.
						this.navigation.timeStampA = distCovered + this.navigation.activeRoute.distance
								- this.navigation.lastSegment.distance;
						if (yAction != null) {
							this.navigation.timeStampB = timeCovered + yAction.time
									- this.navigation.lastSegment.actionFor(this.navigation.searchGraph).time;
						} else {
							this.navigation.timeStampB = 0L;
						}

						this.navigation.stepCounter = distCovered + xAction.distance - this.navigation.lastSegment.distance;
						// The near check comes first. Type 10 is resolved only if the far
						// announcement did not already resolve it. A following action that is also
						// within near distance is announced with it, and type 9 resets the route.
						if (this.navigation.stepCounter < FileStore.nearDistance(FileStore.speedLevel(time))
								&& !xAction.announcedNear) {
							if (xAction.type == 10 && !xAction.announcedFar) {
								xAction.resolve(this.navigation.nodeSet);
							}

							xAction.announce();
							RouteAction myAction;
							if ((myAction = xAction.following()) != null && xAction.type != 10
									&& myAction.distance - xAction.distance < FileStore.nearDistance(FileStore.speedLevel(time))) {
								myAction.announceFollowing();
							}

							if (xAction.type == 9) {
								this.navigation.resetRoute();
							}
						} else if (this.navigation.stepCounter < FileStore.farDistance(FileStore.speedLevel(time))
								&& !xAction.announcedFar) {
							if (xAction.type == 10) {
								xAction.resolve(this.navigation.nodeSet);
							}

							xAction.announceEarly();
						}
					} else {
						System.out.println("NavApp location update : no node with action found on current segment - apply problem ?");
						System.out.println("or after failed calculation ?");
						if (AppConfig.flagB) {
							Log.debug("no action found on current route while routing active - skipping destination recalc params");
						}
					}
				}
			}

			// The lock is released before the repaint, so the canvas and the next fix can take it.
			this.setLocked(false);
			((Canvas) this.mapCanvas).repaint();
			Thread.yield();
		} catch (Exception ex) {
			System.out.println((new StringBuffer("Exception in location update handling : ")).append(ex.getMessage()).toString());
			ex.printStackTrace();
			this.clearBusy();
			this.setLocked(false);
		}

		Thread.yield();
		// busy is cleared on both the normal and the exception path.
		this.clearBusy();
		if (AppConfig.flagA) {
			Log.debug("End of main update routine");
		}
	}

	static MapTile[] getSegments(NavApp navApp) {
		return navApp.segmentCache;
	}

	static RouteStore getRouteData(NavApp navApp) {
		return navApp.routeData;
	}

	static boolean isMapEnabled(NavApp navApp) {
		return navApp.canUpdate;
	}

	static void setSavedState(int value) {
		savedState = value;
	}

	static int getSavedState() {
		return savedState;
	}

	static void setCachedValue(int value) {
		cachedValue = value;
	}

	static int getCachedValue() {
		return cachedValue;
	}

	static void setPreviousMode(int value) {
		previousMode = value;
	}

	static void setCurrentMode(int value) {
		currentMode = value;
	}

	/**
	 * Lets package classes read the draw lock through the synchronized getter.
	 */
	static boolean checkLocked(NavApp navApp) {
		return navApp.isLocked();
	}

	static void setRouteData(NavApp navApp, RouteStore store) {
		navApp.routeData = store;
	}

	static MapLock getSecondaryLock(NavApp navApp) {
		return navApp.secondaryLock;
	}

	static MapLock getPrimaryLock(NavApp navApp) {
		return navApp.primaryLock;
	}

	static void setPrimaryLock(NavApp navApp, MapLock lock) {
		navApp.primaryLock = lock;
	}

	static void setSecondaryLock(NavApp navApp, MapLock lock) {
		navApp.secondaryLock = lock;
	}

	/**
	 * Lets package classes take the draw lock with the same test-and-set used for fixes.
	 */
	static boolean acquireLock(NavApp navApp) {
		return navApp.tryLockUpdate();
	}

	static void setCacheIndex(NavApp navApp, int value) {
		navApp.cacheIndex = value;
	}

	static int getCacheIndex(NavApp navApp) {
		return navApp.cacheIndex;
	}

	static StreetNamer getStreetNamer(NavApp navApp) {
		return navApp.streetNamer;
	}

	static Image getFlagImage(NavApp navApp) {
		return navApp.flagImage;
	}

	static int[] getBulletPixels(NavApp navApp) {
		return navApp.bulletPixels;
	}

	static int getBulletWidth(NavApp navApp) {
		return navApp.bulletWidth;
	}

	static int getBulletHeight(NavApp navApp) {
		return navApp.bulletHeight;
	}

	static int getBulletStep() {
		return bulletStep;
	}

	static int getPreviousMode() {
		return previousMode;
	}

	static int getCurrentMode() {
		return currentMode;
	}

	/**
	 * Releases the draw lock through the synchronized setter.
	 */
	static void clearLock(NavApp navApp, boolean locked) {
		navApp.setLocked(false);
	}

	static void setManualStart(NavApp navApp, long value) {
		navApp.manualUpdateStart = value;
	}

	static boolean isRecalcPending(NavApp navApp) {
		return navApp.recalcPending;
	}

	static void setRecalcPending(NavApp navApp, boolean value) {
		navApp.recalcPending = value;
	}

	/**
	 * Applies only while the window is visible. Codes 1 to 3 are copied into pendingId, and any
	 * other code leaves it unchanged before the repaint.
	 */
	static void setGpsStatus(NavApp navApp, int status) {
		int code = status;
		NavApp app = navApp;
		if (navApp.windowVisible) {
			if (AppConfig.flagA) {
				Log.debug((new StringBuffer("Main GPS Status update to ")).append(
						code).toString());
			}

			if (code == 1) {
				app.navigation.pendingId = 1;
			}

			if (code == 2) {
				app.navigation.pendingId = 2;
			}

			if (code == 3) {
				app.navigation.pendingId = 3;
			}

			((Canvas) app.mapCanvas).repaint();
		}

	}

	/**
	 * Entry point through which package classes deliver a fix to updateLocation.
	 */
	static void forwardFix(NavApp navApp, GpsReading reading, long time) {
		navApp.updateLocation(reading, time);
	}

	static void releaseBusy(NavApp navApp) {
		navApp.clearBusy();
	}

	static {
		// bulletStep divides the bullet image width when scaledPixels is sized. The mode and state
		// values start at -1.
		noValue = -1;
		defaultZoom = 3;
		maxZoom = 5;
		bulletStep = 4;
		cachedValue = 0;
		savedState = -1;
		previousMode = -1;
		currentMode = -1;
	}
}
