package com.evsator.tiles;

import com.evsator.collections.PositionConverter;
import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import com.evsator.cache.GeoPoint2;
import com.evsator.map.NavApp;
import com.evsator.ui.AppConfig;

import decimal.DoubleParser;

import mathlib.functions.MathUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * a RasterMap is a TileCache combined with a zoom level and a center
 * 
 */
public final class ZoomLayer {
		
	/**
	 * A negative zoom disables panning and centering.
	 */
	public int zoom = 16;				//current zoom level
	public GeoPoint center;				//Map center

	public TileCache tileLayer;			//the current tile (result of draw)
	
	
	/**
	 * Only indices 0..19 are filled by initScales.
	 */
	private double[] latScales = new double[21]; //derived values (per zoom) for lat range
	private double[] lonScales = new double[21]; //derived values (per zoom) for lon range
	public Atlas atlas = null;
	
	private int panStep = 15; // navigation step in pixels
	
	/**
	 * reset the current tile
	 */
	public final void clear() {
		tileLayer.clearTiles();	
	}

	/**
	 * reset the current tile and pause the tile cache
	 */
	public final void lock() {
		tileLayer.clearTiles();
		tileLayer.pause();
	}
	
	
	/**
	 * Rastermap object constructor (initializes before first use)
	 */
	public ZoomLayer(final String root,final String name,final int width,final int height) {
			//install the lat/lon range matrix
		initScales();
			// create a (not yet initialized tile cache) 
			atlas = new Atlas(root,name,height,width);
			tileLayer = new TileCache(atlas);
			//start with an arbitrary center in Gent
			center = new GeoPoint(51.059467,3.743167,(byte) 0);
	}

	public boolean isAvailable(){
		if(atlas.atlasName==null)
			return false;
		if(atlas.atlasName.length()<1)
			return false;
		if(atlas.atlasRoot==null)
			return false;
		return true;
	}
	/**
	 * centers the raster map on the given point
	 */
	public final void setCenter(final GeoPoint2 w) {
		center = PositionConverter.convert(w);
	}

	
	/**
	 * draw the map - aka install a new tile to draw if neccessary
	 */
	public final void paint(final Graphics graphics,NavApp navApp) {

		try {
			if(AppConfig.debugLogging){
				Log.debug("Starting raster draw");
			}
	        GeoPoint topLeft = cornerAt(true); 
	        GeoPoint bottomRight = cornerAt(false);
	        // Height comes first, matching setViewSize's parameter order.
	        atlas.setViewSize(graphics.getClipHeight(),graphics.getClipWidth());
	        try{
	        	atlas.loadTiles(center,zoom,tileLayer);
	        }catch(Exception e){
	        	if(AppConfig.debugLogging){
	        		Log.debug("Exception loading tile, resuming");
	        	}
	        }
	    	// This is taken even if loadTiles threw, and zoom follows the cache's zoom.
	    	tileLayer = atlas.tileState;
	    	zoom = tileLayer.zoom;
	    	if(AppConfig.debugLogging){
	    		Log.debug("Raster layer loaded");   
	    	}
			// dirtyMin..dirtyMax spans 768 pixels, or three tiles. The grid is offset so the
			// center lands mid-view. With view width 240 and the center halfway across, bg_x = 120
			// - 384 = -264.
			int bg_x = (int)(atlas.viewWidth / 2 -  
			           (768.0 * 
			            (center.getX() - tileLayer.dirtyMin.getX())
			            / (tileLayer.dirtyMax.getX() - tileLayer.dirtyMin.getX())
			           ));
			int bg_y = (int)(atlas.viewHeight / 2 -  
			           (768.0 * 
			            (center.getY() - tileLayer.dirtyMin.getY())
			            / (tileLayer.dirtyMax.getY() - tileLayer.dirtyMin.getY())
			           ));
			Image cur_tile = null; 
			for(int col=0;col<3;col++){
				for(int row=0;row<3;row++){
					cur_tile = null; 
					int x = bg_x + col* atlas.tileSize;
					int y = bg_y + row* atlas.tileSize;
					// Tiles wholly outside the view are skipped without calling getTile.
					if( x + atlas.tileSize <= 0 
					 || y + atlas.tileSize <= 0
					 || x >= atlas.viewWidth
					 || y >= atlas.viewHeight){
					 	continue;
					}else{
						// col*3+row is the same slot layout loadTiles fills.
						cur_tile = tileLayer.getTile((col *3)+row
		                ,navApp				
		                ,atlas.atlasType);
					}
					if(cur_tile!=null){
						TrafficUtils.drawImageSafe(
		                    graphics
		                  , cur_tile
		                  , x
		                  , y
		                  , 0);
					}
				}
			}
					
			// Loading starts only after every visible slot has been requested.
			tileLayer.requestRetrieverIfNeeded();
		}catch(Exception e){
			if(AppConfig.debugLogging){
				Log.debug("Exception drawing raster map, resuming" );
			}
		}
	}

	/**
	 * Approximates and installs the Lon/Lat matrix
	 */
	private void initScales() {
		// hyperbolic tangent of pi, built from exp
		double ratio = (MathUtil.exp(2 * Math.PI) - 1) / (MathUtil.exp(2 * Math.PI) + 1);
		DoubleParser db = new DoubleParser(Double.toString(ratio));
		db.asin();
		double e = Double.longBitsToDouble(db.toLongBits())
			* 180.0
			/ Math.PI;
		e = e * 2;
		// each zoom level halves the covered range
		for(int i=0;i <20; i++) {
			// The divisor is 2^(i-2), so zoom 2 covers the full span and zoom 3 covers half of it.
			latScales[i] = TrigFunctions.fromDegrees(e) / MathUtil.pow(2.0,i - 2);
			lonScales[i] = TrigFunctions.fromDegrees(180.0) / MathUtil.pow(2.0,i - 2);
		}
	}
	
	/**
	 * get lat/lon for a corner position (Upper left if topLeft is true, otherwise Bottom right)
	 * tile size assumed to be 256
	 */
	private GeoPoint cornerAt(final boolean topLeft) {
		GeoPoint ret;
		int tileSize = 256;
		if (topLeft) {
			// Each pixel is scale/256, so the corner is one tile (256 pixels) from the center. At
			// zoom 2, X is center minus the converted 180 degrees.
			ret = new GeoPoint(
			        (-tileSize + center.getX() * tileSize / lonScales[zoom]) * lonScales[zoom] / tileSize,
			        (tileSize + center.getY() * tileSize / latScales[zoom]) * latScales[zoom] / tileSize);
		} else {
			ret = new GeoPoint(
			        (tileSize + center.getX() * tileSize / lonScales[zoom]) * lonScales[zoom] / tileSize,
			        (-tileSize + center.getY() * tileSize / latScales[zoom]) * latScales[zoom] / tileSize);
		}

	return ret;
	}
	
	/**
	 * Navigation methods
	 * -------------------
	 * Shifts the center by half the given width and height in pixels
	 */
	
	public final void panBy(final int w,final int h) {
		if (zoom < 0)
			return;
		// h/2 and w/2 are integer divisions, so an odd size loses half a pixel.
		center.setY((h / 2 + center.getY() * 256f / latScales[zoom]) * latScales[zoom] / 256f);
		center.setX((w / 2 + center.getX() * 256f / lonScales[zoom]) * lonScales[zoom] / 256f);
		return;
	}
    
    //panStep pixels lower
	public final void panUp() {
		if (zoom < 0)
			return;
		// Moves panStep (15) pixels, each worth latScales[zoom]/256.
		center.setY((panStep + center.getY() * 256f / latScales[zoom]) * latScales[zoom] / 256f);
		return;
	}
    
    //panStep pixels upper
	public final void panDown() {
		if (zoom < 0)
			return;
		center.setY((-panStep + center.getY() * 256f / latScales[zoom]) * latScales[zoom] / 256f);
		return;
	}
    
    //panStep pixels left
	public final void panRight() {
		if (zoom < 0)
			return;
		center.setX((panStep + center.getX() * 256f / lonScales[zoom]) * lonScales[zoom] / 256f);
		return;
	}
    
    //panStep pixels right
	public final void panLeft() {
		if (zoom < 0)
			return;
		center.setX((-panStep + center.getX() * 256f / lonScales[zoom]) * lonScales[zoom] / 256f);
		return;
	}
}
