/*
 * Works out which raster tiles of a file-system atlas cover a map centre, and names their image
 * files. Each zoom level has its own folder, atlasRoot/atlasName-ZZ/atlasName-ZZ-001/, with a map
 * description (.wtmap in binary or .map as text), an optional .wtin marker, and a "set" folder of
 * tile images. loadMapInfo reads and caches each level's corners and pixel size. nearestLevel uses
 * that cache to pick a zoom that contains the point, and loadTiles uses it to lay out a 3×3 block
 * of 256-pixel tiles in the shared TileCache. getTileUrl then builds each tile's path from the
 * file prefix that resolveFileName finds once and caches.
 */
package com.evsator.tiles;

import com.evsator.collections.Log;
import com.evsator.collections.ByteStream;
import com.evsator.collections.TrafficUtils;
import com.evsator.ui.AppConfig;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class Atlas{

	/**
	 * Zoom levels run from 0 to maxZoom, so each per-level array below has maxZoom + 1 slots,
	 * indexed by zoom.
	 */
	private static int maxZoom = 20;
	private GeoPoint[] minCorners = new GeoPoint[maxZoom + 1];
	private GeoPoint[] maxCorners = new GeoPoint[maxZoom + 1];
	/**
	 * Map size in pixels per zoom. A width of Integer.MAX_VALUE marks a level whose description is
	 * missing or unreadable, so loadMapInfo does not try to open it again.
	 */
	public int[] mapWidths = new int[maxZoom + 1];
	private int[] mapHeights = new int[maxZoom + 1];

	public String atlasRoot=null;
	public String atlasName=null;
        /**
         * Cleared by loadTiles when the current tiles still cover the centre at the same zoom.
         */
        public boolean dirty;
	/**
	 * The tile layout last built by loadTiles; nearestLevel falls back to its zoom.
	 */
	public TileCache tileState;
	/** Road drawing zoom (pixels per 64 grid units) that matches the tiles last laid out; -1 none yet. */
	public int scale = -1;
	int viewHeight;
	int viewWidth;
	protected int tileSize=256;
	/**
	 * -1 until nearestLevel first finds a level; then 1 when that level has a .wtin file and 0
	 * when it does not.
	 */
	int atlasType = -1;
	/**
	 * Tile file prefix found by resolveFileName. It is kept for every zoom until loadTiles clears
	 * it for a new layout.
	 */
	private String baseName = null;

	public Atlas(String atlasRoot,String atlasName,int viewHeight,int viewWidth){
		this.viewHeight = viewHeight;
		this.viewWidth = viewWidth;
    	this.atlasName = atlasName;
    	this.atlasRoot = atlasRoot;
		atlasType = -1;

		baseName = null;
    }

	public void setViewSize(int viewHeight,int viewWidth){
		this.viewHeight = viewHeight;
		this.viewWidth = viewWidth;
	}

	/**
	 * Folder of one zoom level, ending in "/", with the zoom written as TrafficUtils.padTwoDigits
	 * gives it.
	 */
	public String getZoomRoot(int zoom){
		return atlasRoot + "/" + atlasName + "-" + TrafficUtils.padTwoDigits(zoom) + "/"
				+ atlasName + "-" + TrafficUtils.padTwoDigits(zoom) + "-001/";
	}

	/**
	 * Finds the prefix that tile names in the "set" folder put before "_x_y.ext". It tries the
	 * known patterns first and falls back to listing the folder.
	 */
	private String resolveFileName(int zoom) {

		if (baseName != null) {
			return baseName;
		}

		String folder = null;
		int firstIndexOfSecond = -1;
		String ret = null;
		folder = atlasRoot + "/" + atlasName + "-" + TrafficUtils.padTwoDigits(zoom) + "/"
				+ atlasName + "-" + TrafficUtils.padTwoDigits(zoom) + "-001/" + "set";
		if (AppConfig.debugLogging) {
			Log.debug("Looking for files in : " + folder );
		}
		try {
			// Probe order: t_0_0.jpg, t_0_0.png, then the level-named file as .png and .jpg. The
			// first file that exists decides the prefix.
			Connection c = (FileConnection) Connector
					.open(folder + "/t_0_0.jpg");
			if (((FileConnection) c).exists()) {
				baseName = "t";
				c.close();
				return baseName;
			}
			c.close();

			c = (FileConnection) Connector.open(folder + "/t_0_0.png");
			if (((FileConnection) c).exists()) {
				baseName = "t";
				c.close();
				return baseName;
			}
			c.close();

			c = (FileConnection) Connector.open(folder + "/" + atlasName + "-"
					+ TrafficUtils.padTwoDigits(zoom) + "-001_0_0.png");
			if (((FileConnection) c).exists()) {
				baseName = atlasName + "-" + TrafficUtils.padTwoDigits(zoom) + "-001";
				c.close();
				return baseName;
			}
			c.close();

			c = (FileConnection) Connector.open(folder + "/" + atlasName + "-"
					+ TrafficUtils.padTwoDigits(zoom) + "-001_0_0.jpg");
			if (((FileConnection) c).exists()) {
				baseName = atlasName + "-" + TrafficUtils.padTwoDigits(zoom) + "-001";
				c.close();
				return baseName;
			}
			c.close();

			// No probe matched, so the folder's own file names are examined.
			Connection fc = (FileConnection) Connector.open(folder);
			if (AppConfig.debugLogging) {
				Log.debug("Opend path: " + ((FileConnection) fc).getPath());
			}
			Enumeration files = ((FileConnection) fc).list();
			while (files.hasMoreElements()) {

				ret = (String) files.nextElement();

				if (AppConfig.debugLogging) {
					Log.debug("Analysing filename " + ret );
				}

				firstIndexOfSecond = -1;
				int count = 0; // Счетчик вхождений
				// Scans from the end for the second underscore. For "city-05-001_3_7.png", the '_'
				// before 7 is the first hit and the '_' before 3 is the second, so the prefix
				// becomes "city-05-001".
				for (int index = ret.length() - 1; index >= 0; index--) {
					if (ret.charAt(index) == '_') {
						if (++count == 2) {
							firstIndexOfSecond = index;
							break;
						}
					}
				}
				// Stops at the first name with two underscores that is longer than 8 characters.
				// If no name qualifies, ret keeps the last name listed, but firstIndexOfSecond
				// stays -1 from its last reset.
				if (firstIndexOfSecond >= 0 && ret.length() > 8) {
					break;
				}

			}
			if (AppConfig.debugLogging) {
				Log.debug("end of loop");
			}
			fc.close();

		} catch (Exception e) {
			if (AppConfig.debugLogging) {
				Log.debug("Exception trying to find filename : " + e.getMessage() );
			}
		}

		// Without a usable name, or after an exception, the prefix falls back to "t".
		if (firstIndexOfSecond > 0) {
			baseName = ret.substring(0, firstIndexOfSecond);
			if (AppConfig.debugLogging) {
				Log.debug("Setting filename to : " + baseName);
			}
		} else {
			baseName = "t";
			if (AppConfig.debugLogging) {
				Log.debug("Setting filename to : " + baseName);
			}
		}

		return baseName;
	}

	/**
	 * Path of one tile image: .png for layerType 0 and .jpg for any other value, with tx and ty
	 * written in decimal after the prefix.
	 */
	public String getTileUrl(int zoom,int tx, int ty, int layerType){
		if (AppConfig.debugLogging) {
			Log.debug("zoom,tx,ty,ltype : " + zoom + " " + tx + " " + ty + " "
					+ layerType);
			Log.debug("atlasroot: " + atlasRoot);
			Log.debug("atlasname : " + atlasName);
		}
		if(layerType==0)
			return atlasRoot + "/" + atlasName + "-" + TrafficUtils.padTwoDigits(zoom) + "/"
					+ atlasName + "-" + TrafficUtils.padTwoDigits(zoom) + "-001/" + "set/" + resolveFileName(zoom)
					+ "_" + Integer.toString(tx) + "_" + Integer.toString(ty) + ".png";
		else
			return atlasRoot + "/" + atlasName + "-" + TrafficUtils.padTwoDigits(zoom) + "/"
					+ atlasName + "-" + TrafficUtils.padTwoDigits(zoom) + "-001/" + "set/" + resolveFileName(zoom)
					+ "_" + Integer.toString(tx) + "_" + Integer.toString(ty) + ".jpg";
	}

	/**
	 * Lays out the tiles around mcCenter at this zoom in a new TileCache, unless the given one
	 * still serves.
	 */
	public void loadTiles(GeoPoint mcCenter,int zoom,TileCache existingTiles){
		tileState = existingTiles;
		// Same zoom and a centre inside the last centre tile's extent: the existing layout is kept
		// as it is.
		if (zoom == tileState.zoom
				&& GeoBounds.contains(tileState.extentMin,
						tileState.extentMax, mcCenter)) {
			dirty = false;
			return;
		}

		tileState = new TileCache(this);

		// Cleared so the new layout probes the tile names again.
		baseName = null;

		// If the centre lies outside this level's map, the fresh TileCache is left without
		// extents, and its zoom is not set.
		if(!loadMapInfo(mcCenter, zoom)){
			return ;
		}

		try{
			if (AppConfig.debugLogging) {
				Log.debug("Start raster tile name creation");
			}
            GeoPoint centerScreenPoint = mcCenter;     		/// center

         	int zoomLevel = zoom;

             double offset_zoom_lon = minCorners[zoomLevel].getLon();
             double zoom_lon_range = (
            		 maxCorners[zoomLevel].getLon() - minCorners[zoomLevel].getLon());
             double offset_zoom_lat = minCorners[zoomLevel].getY();
             double zoom_lat_range = (
            		 maxCorners[zoomLevel].getY() - minCorners[zoomLevel].getY());
             // grid y units are 180 degrees over 2^26
             scale = (int) (64.0 * 180.0 / (1 << 26) * mapHeights[zoomLevel] / Math.abs(zoom_lat_range));

             // Position of the centre as a fraction of the map's span: 0 at the min corner and 1
             // at the max corner.
             double coord_rel_x =
            		 (centerScreenPoint.getLon() - offset_zoom_lon)/ zoom_lon_range;
             double coord_rel_y =
            		 (centerScreenPoint.getY() - offset_zoom_lat)/ zoom_lat_range;

             double rel_pixel_x = coord_rel_x *  mapWidths[zoomLevel];
             double rel_pixel_y = coord_rel_y *  mapHeights[zoomLevel];

             // Pixel origin of the 256-pixel tile holding the centre. For example, rel_pixel_x 700
             // gives floor(700 / 256) = 2, so the start is 512 and the stop is 768.
             double tile_start_x = Math.floor(rel_pixel_x / 256.0) * 256.0;
             double tile_start_y = Math.floor(rel_pixel_y / 256.0) * 256.0;

             int tileStartPixelX = (int)tile_start_x;
             int tileStartPixelY = (int)tile_start_y;
             int tileStopPixelX = (int)(tile_start_x + 256.0);
             int tileStopPixelY = (int)(tile_start_y + 256.0);

             // Converts the tile's pixel edges back to map coordinates, as pixel × span / map size
             // added to the min corner.
             double tileMinLonPos = offset_zoom_lon + (double)
            		 (tileStartPixelX) * Math.abs(maxCorners[zoomLevel].getLon()
            				 - minCorners[zoomLevel].getLon())
            				 /  mapWidths[zoomLevel];
             double tileMinLatPos = offset_zoom_lat + (double)
            		 (tileStartPixelY) * (maxCorners[zoomLevel].getY()
            				 - minCorners[zoomLevel].getY())
            				 /  mapHeights[zoomLevel];
             double tileMaxLonPos = offset_zoom_lon + (double)
            		 (tileStopPixelX) * (maxCorners[zoomLevel].getLon()
            				 - minCorners[zoomLevel].getLon())
            				 /  mapWidths[zoomLevel];
             double tileMaxLatPos = offset_zoom_lat + (double)
            		 (tileStopPixelY) * (maxCorners[zoomLevel].getY()
            				 - minCorners[zoomLevel].getY())
            				 /  mapHeights[zoomLevel];

             // The centre tile's extent. A later loadTiles call keeps this layout while the centre
             // stays inside it.
             tileState.extentMin = new GeoPoint(0.0,0.0,(byte) 0);
             tileState.extentMin.setLon(tileMinLonPos);
             tileState.extentMin.setY(tileMinLatPos);
             tileState.extentMax = new GeoPoint(0.0,0.0,(byte) 0);
             tileState.extentMax.setLon(tileMaxLonPos);
             tileState.extentMax.setY(tileMaxLatPos);

             // The dirty area reaches one tile beyond the centre tile on each side (start − 256 to
             // start + 512), so it covers the whole 3×3 block.
             double extentMinLonPos = offset_zoom_lon + (tile_start_x - 256.0) * Math.abs(maxCorners[zoomLevel].getLon() - minCorners[zoomLevel].getLon()) /  mapWidths[zoomLevel];
             double extentMinLatPos = offset_zoom_lat + (tile_start_y - 256.0) * (maxCorners[zoomLevel].getY() - minCorners[zoomLevel].getY()) /  mapHeights[zoomLevel];
             double extentMaxLonPos = offset_zoom_lon + (tile_start_x + 512.0) * (maxCorners[zoomLevel].getLon()- minCorners[zoomLevel].getLon()) /  mapWidths[zoomLevel];
             double extentMaxLatPos = offset_zoom_lat + (tile_start_y + 512.0) * (maxCorners[zoomLevel].getY() - minCorners[zoomLevel].getY()) /  mapHeights[zoomLevel];

             tileState.dirtyMin = new GeoPoint(0.0,0.0,(byte) 0);
             tileState.dirtyMin.setLon(extentMinLonPos);
             tileState.dirtyMin.setY(extentMinLatPos);

             tileState.dirtyMax.setLon(extentMaxLonPos);
             tileState.dirtyMax.setY(extentMaxLatPos);

             // One image slot for each of the nine tiles, filled elsewhere.
             tileState.tileImages = new Image[9];
               if (AppConfig.debugLogging) {
					Log.debug("Dummy map created");
				}

            // Offsets −256, 0 and 256 in each direction. Slot = (col / 256 + 1) × 3 + (row / 256 +
            // 1), so the centre tile is slot 4 and column −256, row 256 is slot 2.
            for(int tileColNo=-tileSize;tileColNo<=tileSize;tileColNo+= tileSize){
            	for (int tileRowNo = -tileSize;tileRowNo <= tileSize;tileRowNo += tileSize) {
							int t_pos_x = (int) (tile_start_x + tileColNo);
							int t_pos_y = (int) (tile_start_y + tileRowNo);

							// A tile outside the map's pixel area gets −1 for both coordinates.
							if (t_pos_x < 0
									|| t_pos_y < 0
									|| t_pos_x >= mapWidths[zoomLevel]
									|| t_pos_y >= mapHeights[zoomLevel]) {
								tileState.tileXs[(tileColNo / tileSize + 1) * 3
										+ (tileRowNo / tileSize + 1)] = -1;
								tileState.tileYs[(tileColNo / tileSize + 1) * 3
										+ (tileRowNo / tileSize + 1)] = -1;
								continue;
							}

							tileState.tileXs[(tileColNo / tileSize + 1) * 3
									+ (tileRowNo / tileSize + 1)] = t_pos_x;
							tileState.tileYs[(tileColNo / tileSize + 1) * 3
									+ (tileRowNo / tileSize + 1)] = t_pos_y;
						}
            }
			if (AppConfig.debugLogging) {
						Log.debug("Raster names resolved");
			}

		}catch(Exception e){
			if (AppConfig.debugLogging) {
				System.out.println("Exception creating tile names :" + e.getMessage() );
			}
		}

		// Images of a previous layout at the same zoom are handed to the new one via reuseTiles.
		if(existingTiles!=null&&existingTiles.zoom==zoom){
			tileState.reuseTiles(existingTiles);
		}
		// Set after the catch, so the zoom is recorded even when the layout step threw.
		tileState.zoom = zoom;
    }

	/**
	 * Finds the first zoom level, counting up from startZoom (or down when decr
	 * is set), whose map contains mcCenter. When none does, the zoom of the
	 * current tiles is returned if positive, otherwise -1.
	 */
	public int nearestLevel(int startZoom, boolean decr, GeoPoint mcCenter) {
		// Walks the zoom levels from startZoom, adding z_incr each step, until z_end, just past
		// the last level in that direction.
		int z_end = maxZoom + 1;
		int z_incr = 1;
		int z_level = startZoom;

		if (decr) {
			z_end = -1;
			z_incr = -1;
		}

		while (z_level != z_end) {
			try{
			if (loadMapInfo(mcCenter,z_level)){
			    // The atlas type is checked only once, on the first level found.
			    if (atlasType == -1) {
					try {
						if (AppConfig.debugLogging) {
							Log.debug("Checking atlas type");
						}
						Connection myConn = (FileConnection) Connector
								.open(atlasRoot + "/" + atlasName + "-"
										+ TrafficUtils.padTwoDigits(z_level) + "/" + atlasName
										+ "-" + TrafficUtils.padTwoDigits(z_level) + "-001/"
										+ atlasName + "-" + TrafficUtils.padTwoDigits(z_level)
										+ "-001.wtin");
						if (((FileConnection) myConn).exists()) {
							atlasType = 1;
						}else{
							atlasType = 0;
						}
						if (AppConfig.debugLogging) {
							Log.debug("Map type : " + atlasType);
						}
						myConn.close();
					} catch (Exception e) {
						if (AppConfig.debugLogging) {
							Log.debug("Exception determining atlast type : " + e.getMessage());
						}
					}
				}
					return z_level;
				}
			}catch(Exception e){}
			z_level = z_level + z_incr;
		}

	    // When the loop ends, z_level equals z_end, so it is −1 or maxZoom + 1, and exactly one of
	    // the two checks below applies.
	    if (tileState == null) {
			return -1;
		} else {
			if(z_level==-1){
				if(tileState.zoom>0){
					return tileState.zoom;
				}
			}
			if (z_level == maxZoom + 1) {
				if(tileState.zoom>0){
					return tileState.zoom;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns the next line longer than 20 characters that begins with "Point", or null at the end
	 * of the stream.
	 */
	private static String readPointLine(ByteStream ris) throws IOException {
		StringBuffer data = new StringBuffer();
		char[] readBuff = new char[200];
		boolean done = false;
		while (!done) {
			int nrCharsRead = 0;
			int readBuffOffset = 0;

			while (nrCharsRead != -1) {

				nrCharsRead = ris.read();
				char c = (char) nrCharsRead;

				if (nrCharsRead == -1) {
					break;
				}

				if (c == '\n') {
					break;
				}
				// '\r' also ends a line. With "\r\n", the following empty line is dropped by the
				// length check.
				if (c == '\r') {
					break;
				}

				readBuff[readBuffOffset] = c;
				readBuffOffset++;
			}

			if (nrCharsRead == -1) {
				done = true;
			} else {
				if (readBuffOffset > 20) {
					if (readBuff[0] == 'P' && readBuff[1] == 'o'
							&& readBuff[2] == 'i' && readBuff[3] == 'n'
							&& readBuff[4] == 't') {
						return new String(readBuff, 0, readBuffOffset);
					}
				}
			}
		}
		return null;
	}

	/**
     * Loads in a map file and resolves corner coordinates and the number of pixels,
     * then reports whether the given point lies inside the map.
     */
    private boolean loadMapInfo(GeoPoint mcCenter,int level){
		// Read at most once per level: corners already set or a failure mark both skip the file.
		if ((minCorners[level] == null && mapWidths[level]!=Integer.MAX_VALUE)) {
			FileConnection myConn = null;
			try {
				myConn = (FileConnection) Connector.open(atlasRoot + "/"
						+ atlasName + "-" + TrafficUtils.padTwoDigits(level) + "/" + atlasName
						+ "-" + TrafficUtils.padTwoDigits(level) + "-001/" + atlasName + "-"
						+ TrafficUtils.padTwoDigits(level) + "-001.wtmap");
			} catch (Exception e) {
			}
			if (myConn != null && myConn.exists()) {

				ByteStream ris = null;
				try {
					ris = new ByteStream(
							myConn.openInputStream());
					DataInputStream dis = new DataInputStream(ris);

					// .wtmap layout: two ints, min lat/lon, max lat/lon as doubles, three more
					// doubles, then the tile counts across and down.
					dis.readInt();
					dis.readInt();
					double minCornerLat = dis.readDouble();
					double minCornerLon = dis.readDouble();
					double maxCornerLat = dis.readDouble();
					double maxCornerLon = dis.readDouble();
					dis.readDouble();
					dis.readDouble();
					dis.readDouble();
					int tilesX = dis.readInt();
					int tilesY = dis.readInt();
					minCorners[level] = new GeoPoint(minCornerLat, minCornerLon, (byte) 0);
					maxCorners[level] = new GeoPoint(maxCornerLat, maxCornerLon, (byte) 0);
					// Tile count × 256 gives pixels, so 12 tiles make 3072.
					mapWidths[level] = (tilesX << 8);
					mapHeights[level] = (tilesY << 8);

					if (AppConfig.debugLogging) {
						Log.debug("Map properties for zoom : " + level);
						Log.debug("Lat/lon 1 : " + (minCornerLat) + " "
								+ (minCornerLon));
						Log.debug("Lat/lon 2 : " + (maxCornerLat) + " "
								+ (maxCornerLon));
					}
					dis.close();
					ris.close();
					myConn.close();
				} catch (Exception e) {
					// Only a level whose corners were never set is marked as failed.
					if (minCorners[level] == null) {
						mapWidths[level] = Integer.MAX_VALUE;
					}
					try {
						if (ris != null) {
							ris.close();
						}
					} catch (Exception e2) {
					}
					try {
						myConn.close();
					} catch (Exception e2) {
					}
				}
			} else {
				try {
					if (myConn != null) {
						try {
							myConn.close();
						} catch (IOException e) {
						}
					}

					// No .wtmap, so the text .map file of the same level is tried.
					myConn = (FileConnection) Connector.open(atlasRoot + "/"
							+ atlasName + "-" + TrafficUtils.padTwoDigits(level) + "/" + atlasName
							+ "-" + TrafficUtils.padTwoDigits(level) + "-001/" + atlasName + "-"
							+ TrafficUtils.padTwoDigits(level) + "-001.map");

					if (!myConn.exists()) {
						mapWidths[level] = Integer.MAX_VALUE;
						myConn.close();
					} else {

						ByteStream ris = new ByteStream(
								myConn.openInputStream());

						int pointCount = 0;

						String line = null;
						// Point01 gives the min corner. Point04 gives the max corner and the pixel
						// size, and it ends the loop.
						while ((line = readPointLine(ris)) != null && pointCount == 0) {
							if (line.startsWith("Point01")) {
								minCorners[level] = parsePoint(line);
							} else if (line.startsWith("Point04")) {
								maxCorners[level] = parsePoint(line);
								int[] curSize = getSize(line);
								mapWidths[level] = curSize[0];
								mapHeights[level] = curSize[1];
								pointCount = 1;
							}
						}

						ris.close();
						myConn.close();
					}
				} catch (Exception e) {
					if (AppConfig.debugLogging) {
						Log.debug("File not found or error parsing: " + myConn.getURL());
					}
					mapWidths[level] = Integer.MAX_VALUE;
				}
			}
		}

		boolean ret = GeoBounds.contains(minCorners[level], maxCorners[level], mcCenter);
		if (AppConfig.debugLogging) {
			Log.debug("Check coordinate in map for zoom " + level + " and point(lon/lat) "
				+ mcCenter.getLon() + " " + mcCenter.getLat() + " : " + ret);
		}

		return ret;
	}

	/**
	 * Reads the two integers after "xy,". Each must be followed by a comma, so "xy,1024,768,"
	 * gives {1024, 768}.
	 */
	private static int[] getSize(String line) {
		int index_of_xy = line.indexOf("xy,", 0);
		int index_of_v0 = index_of_xy + 3;
		int index_of_splitter_v0v1  = line.indexOf(",", index_of_v0);
		String v0 = line.substring(index_of_v0,index_of_splitter_v0v1);
		int x = Integer.parseInt(v0);

		int index_of_v1 = index_of_splitter_v0v1 + 1;
		int index_of_splitter_v1v2  = line.indexOf(",", index_of_v1);
		String v1 = line.substring(index_of_v1,index_of_splitter_v1v2);
		int y = Integer.parseInt(v1);
		int[] ret = new int[2];
		ret[0] = x;
		ret[1] = y;
		return ret;
	}

	/**
	 * Reads degrees, minutes and hemisphere for latitude, then for longitude, after "deg,". For
	 * "deg,52,30.0,N,13,15.0,E," it gives 52.5 and 13.25, negated for S or W.
	 */
	private static GeoPoint parsePoint(String line) {
		int index_of_deg = line.indexOf("deg,", 0);
		int index_of_v0 = index_of_deg + 4;
		int index_of_splitter_v0v1  = line.indexOf(",", index_of_v0);
		String v0 = line.substring(index_of_v0,index_of_splitter_v0v1);

		int index_of_v1 = index_of_splitter_v0v1 + 1;
		int index_of_splitter_v1v2  = line.indexOf(",", index_of_v1);
		String v1 = line.substring(index_of_v1,index_of_splitter_v1v2);

		double latitude = 0;
		latitude = Double.parseDouble(v0);
		latitude = latitude + Double.parseDouble(v1) / 60;

		char northSouth = line.charAt(index_of_splitter_v1v2 + 1);
		if (northSouth == 'S') {
			latitude = -latitude;
		}

		// Skips past the hemisphere letter's field to the longitude degrees.
		int index_of_v2 = line.indexOf(",", index_of_splitter_v1v2 + 1) + 1;
		int index_of_splitter_v2v3  = line.indexOf(",", index_of_v2);
		String v2 = line.substring(index_of_v2,index_of_splitter_v2v3);

		int index_of_v3 = index_of_splitter_v2v3 + 1;
		int index_of_splitter_v3v4  = line.indexOf(",", index_of_v3);
		String v3 = line.substring(index_of_v3,index_of_splitter_v3v4);

		double longitude = 0;
		longitude = Double.parseDouble(v2);

		longitude = longitude + Double.parseDouble(v3) / 60;

		char eastWest = line.charAt(index_of_splitter_v3v4 + 1);
		if (eastWest == 'W') {
			longitude = -longitude;
		}
		return new GeoPoint(latitude, longitude, (byte) 0);
	}
}
