/*
 * Shows a road map around a movable camera point and lets the user pan and zoom with keys, pointer
 * drags or three touch areas at the top left. Each paint draws a bevelled frame and a button bar
 * along the bottom, clips to the map area, loads the area and road segments around the camera into
 * the controller's segment cache, and then walks every cache bucket to draw each segment at the
 * current zoom. setCamera must be called before a paint can draw the map, because the camera is
 * used without a null check inside the try block. The zoom level is shared by commands, keys and
 * painting.
 */
package com.evsator.ui;

import com.evsator.cache.CacheEntry;
import com.evsator.cache.GeoPoint;
import com.evsator.cache.GeoPoint2;
import com.evsator.cache.RoadSegment;
import com.evsator.cache.SegmentCache;
import com.evsator.collections.MapRenderer;
import com.evsator.collections.TrafficUtils;
import com.evsator.translation.Translation;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas for panning and zooming the map,
 * by keys or by touch.
 *
 */
public final class MapCanvas2 extends RotatableCanvas implements CommandListener {
	
	private GeoPoint2 camera;
	
	private final Command		backCommand;
	/**
	 * Changed by one step per zoom command or GAME_B/GAME_D key, then passed to GeoPoint.setZoom,
	 * the cache refresh and the segment drawing on the next paint.
	 */
	private int zoomLevel = 14;
	private final Command zoomInCommand;
	private final Command zoomOutCommand;
	/**
	 * The button bar height is rowHeight times gridRows, so 22 * 3 = 66 pixels at the bottom of
	 * the screen.
	 */
	private static int		rowHeight	= 22;
	private static int 		gridRows	= 3;
	private CacheEntry cursor = null;

	public MapCanvas2() {
		camera = null;
		backCommand = new Command(Translation.get(48), Command.SCREEN,  1);
		zoomInCommand = new Command(Translation.get(71), Command.SCREEN,  1);
		zoomOutCommand = new Command(Translation.get(72), Command.SCREEN,  1);
		
		addMenuItem(new TouchArea(5, 5, 15, 15, "", backCommand, Integer.MIN_VALUE));
		// The zoom areas carry the key codes of GAME_B and GAME_D, the same game actions that
		// onKey uses to zoom out and in.
		addMenuItem(new TouchArea(40, 5, 60, 15, "", zoomOutCommand, getKeyCode(Canvas.GAME_B)));
		addMenuItem(new TouchArea(70, 5, 90, 15, "", zoomInCommand, getKeyCode(Canvas.GAME_D)));
		this.setCommandListener(this);
	}
	
	 public final void commandAction(Command c, Displayable d) { 
	 	

		// The commands are tested with separate ifs rather than else-if, but each command object
		// matches only one branch.
		if(c == backCommand) {
			controller.goBack();
	 	}
		if(c == zoomInCommand) {
			zoomLevel ++;
			repaint();
	 	}
		if(c == zoomOutCommand) {
			zoomLevel --;
			repaint();
	 	}
		 
	 }  
	
	public final void setCamera(GeoPoint2 camera) {
		this.camera = camera;
	}

	/**
	 * Draws the button bar, the frame, the road segments around
	 * the camera and the cursor.
	 */
	public final void paintContent(Graphics g) {
		
		
		g.setColor(0x000040);		
		g.setStrokeStyle(Graphics.SOLID);		    	       	    	
		// On a 320 pixel high screen the bar starts at y = 320 - 66 = 254; the rectangle height
		// runs past the bottom edge and is cut off there.
		g.fillRect(0, getHeight() - (rowHeight * gridRows), getWidth(), getHeight());
		
		g.setColor(0x8080B0);
		
		// Draws gridRows + 1 separators, four here, each as a light, middle and dark one-pixel
		// line to give a bevelled look.
		for (int i = 0; i <= gridRows; i++) {
			g.setColor(0xB0B0E0);
  			g.drawLine(0, getHeight() - (rowHeight * gridRows) +  i * rowHeight , getWidth(), getHeight() - (rowHeight * gridRows) + i * rowHeight);
  			g.setColor(0x8080B0);
  			g.drawLine(0, getHeight() - (rowHeight * gridRows) +  i * rowHeight + 1 , getWidth(), getHeight() - (rowHeight * gridRows) + i * rowHeight + 1 );
  			g.setColor(0x303060);
  			g.drawLine(0, getHeight() - (rowHeight * gridRows) +  i * rowHeight + 2 , getWidth(), getHeight() - (rowHeight * gridRows) + i * rowHeight + 2 );
  		} 
  		
  		g.setColor(0xB0B0E0);
  		g.drawLine(0, 0 , getWidth(), 0);
  		g.setColor(0x8080B0);
  		g.drawLine(0, 1 , getWidth(), 1);
  		g.setColor(0x303060);
  		g.drawLine(0, 2 , getWidth(), 2);
  		
  		//Left line
  		g.setColor(0xB0B0E0);
  		g.drawLine(0, 0, 0, getHeight());
  		
  		//Right
  		
  		g.drawLine(getWidth() - 3, 0 , getWidth() - 3 , getHeight()); 
  		
  	
  		
  		//Center sep
  		g.drawLine(getWidth() / 2 - 2 , getHeight() - (rowHeight * gridRows) + 4 , getWidth() / 2 - 2 , getHeight() - rowHeight);  		
  		
  		g.drawLine(getWidth() / 2 - 2 , getHeight() - (rowHeight * gridRows) + 4 , getWidth() / 2 - 2 , getHeight() - rowHeight);
  		// Integer division happens before the multiply, so a 240 pixel wide screen puts this
  		// separator at 240 / 4 * 3 - 2 = 178.
  		g.drawLine(getWidth() /4 * 3 - 2 , getHeight() - (rowHeight * gridRows) + 4  , getWidth() /4 * 3 - 2 , getHeight() - rowHeight);
  		
  		
  		g.setColor(0x8080B0);
  		g.drawLine(1, 0 , 1 , getHeight());
  		//Right line
  		
  		g.drawLine(getWidth() - 2, 0 , getWidth() - 2 , getHeight()); 
  		
  		 		
  		//Center sep
  		g.drawLine(getWidth() / 2 - 1, getHeight() - (rowHeight * gridRows) + 4 , getWidth() / 2 - 1 , getHeight() - rowHeight);
  		
  		g.drawLine(getWidth() / 4 * 3 - 1 , getHeight() - (rowHeight * gridRows) + 4 , getWidth() / 4 * 3 - 1 , getHeight() - rowHeight);
  		
  		g.setColor(0x303060);
  		g.drawLine(2, 0 , 2 , getHeight());
  		//Right line
  		
  		g.drawLine(getWidth() - 1, 0 , getWidth() - 1 , getHeight()); 
  		  		
  		//Center sep
  		g.drawLine(getWidth() /2, getHeight() - (rowHeight * gridRows) + 4  , getWidth() / 2 , getHeight() - rowHeight);
  		
  		g.drawLine(getWidth() / 4 * 3 , getHeight() - (rowHeight * gridRows) + 4 , getWidth() / 4 * 3 , getHeight() - rowHeight);
  		
  		
  		TrafficUtils.setFullScreen(this);
        // Resets the clip to the whole canvas after switching to full screen, before the map area
        // narrows it again.
        g.setClip(0, 0, getWidth(), getHeight());
        
        
        try {
        		
        		
		        g.setClip(3, 3, getWidth() - 6, getHeight() - rowHeight * gridRows);
		        // Bounds are relative to the screen centre. For a 240 by 320 screen, x runs from
		        // -117 to 117 and y from -91 to 157, with the origin at (120, 160).
		        MapRenderer.setViewport(-getWidth()/2 + 3, -getHeight()/2 + rowHeight * gridRows + 3, getWidth()/2 - 3, getHeight()/2 - 3, getWidth()/2, getHeight()/2);
		        
		        g.setColor(0x8080B0);	        
		        g.fillRect(0, 0, getWidth(), getHeight() - rowHeight * gridRows);
		        
		        GeoPoint2 loadedCenter = this.camera;
		        	        
		        GeoPoint.loadArea(this.camera.gridX, this.camera.gridY, 100L);
		        this.camera.normalize();        
	
		        GeoPoint.setZoom(zoomLevel);   
		        GeoPoint.setCenter(0,0,this.zoomLevel);
		        
		        // The cache is first filled around the camera and then refreshed for the current
		        // zoom, so segments are loaded before the buckets are walked.
		        this.controller.segmentCache.loadAround(this.camera, true);
		        this.controller.segmentCache.refresh(loadedCenter, this.zoomLevel, true);
		        
		        // Each bucket holds a chain of CacheEntry objects linked by next, and each entry
		        // holds a chain of RoadSegment objects also linked by next; the cursor field is
		        // reused as the outer iterator.
		        for (int b = 0; b < SegmentCache.bucketCount; b++) {
		        	
		        	this.cursor = this.controller.segmentCache.buckets[b];	        	
	        	
		        	while(this.cursor != null) {
		        		if(cursor.wayId == 7216802) {
		        			System.out.println("painting tuinwijk");
		        		}
		        		RoadSegment segment = this.cursor.firstSegment;
		        		while(segment != null) {
		        			MapRenderer.drawSegmentLod(this, g, segment, this.zoomLevel);
							segment = segment.next;
						}	    
		        		cursor = cursor.next;
	        		}
		        } 
		        
		        g.setStrokeStyle(Graphics.SOLID);
		        if(this.camera.getLevel() != loadedCenter.getLevel()) {
			        GeoPoint plusPoi = new GeoPoint(this.camera.gridX, this.camera.gridY); 
			        plusPoi.project();
			        g.setColor(0x00FF00);
			        g.drawLine((int)plusPoi.x + getWidth() / 2 - 10, (int)-plusPoi.y + getHeight() / 2, (int)plusPoi.x + getWidth() / 2 + 10, (int)-plusPoi.y + getHeight() / 2);	        
			        g.drawLine((int)plusPoi.x + getWidth() / 2, (int)-plusPoi.y + getHeight() / 2 + 10, (int)plusPoi.x + getWidth() / 2, (int)-plusPoi.y + getHeight() / 2 - 10);
		        }
		        
		        // Draws a blue cross inside a circle of radius 10 at the screen centre.
		        g.setColor(0x0000FF);    
		        g.drawLine(getWidth()/2 + 5, getHeight() / 2 - 5, getWidth()/2 - 5, getHeight() / 2 + 5);
		        g.drawLine(getWidth()/2 - 5, getHeight() / 2 - 5, getWidth()/2 + 5, getHeight() / 2 + 5);
		        g.drawArc(getWidth()/2 - 10, getHeight() / 2 - 10, 20, 20, 0, 360);

        } catch (Exception e) {
        	System.out.println("Exception during draw");
        	System.out.println(e.getMessage());
        }
       
    }	
	

	private int	lastX;
	private int	lastY;

	public final void onPointerPressed(int x, int y) {
		this.lastX = x;
		this.lastY = y;
	}

	public final void onPointerDragged(int x, int y) {
		// The pixel delta is scaled by scale / 50 with integer division, and X is negated. With a
		// scale of 100, a 25 pixel drag to the right gives moveX(-50).
		this.camera.moveX(-((GeoPoint.getScale() * (x - this.lastX)) / 50));
		this.camera.moveY((GeoPoint.getScale() * (y - this.lastY)) / 50);
		// The last point is updated on every drag, so each delta covers only the movement since
		// the previous event.
		this.lastX = x;
		this.lastY = y;
		this.repaint();
	}

	public final void onPointerReleased(int x, int y) {	
		
	}

	protected final void onKey(int keyCode) {
		int action = getGameAction(keyCode);
		switch (action) {		
		case Canvas.LEFT:
			// Each arrow key moves the camera by one full scale unit. UP adds to Y and DOWN
			// subtracts from it.
			this.camera.moveX(-GeoPoint.getScale());
			this.repaint();
		break;
		case Canvas.RIGHT:
			this.camera.moveX(GeoPoint.getScale());
			this.repaint();	        		
		break;
		case Canvas.UP:	
			this.camera.moveY(GeoPoint.getScale());
			this.repaint();
		break;
		case Canvas.DOWN:	
			this.camera.moveY(-GeoPoint.getScale());
			this.repaint();
		break;
		case Canvas.FIRE:		
		
		break;
		case Canvas.GAME_B:	
			this.zoomLevel--;
			this.repaint();
		break;
		case Canvas.GAME_C:

		break;
		case Canvas.GAME_D:		
			this.zoomLevel++;
			this.repaint();
		break;
		}
	}
}
