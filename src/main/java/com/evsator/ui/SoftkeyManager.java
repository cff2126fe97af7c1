package com.evsator.ui;

import com.evsator.collections.AvlIntTree;
import com.evsator.collections.Cursor;
import com.evsator.collections.Log;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps the touch areas for a canvas. A command fires only when the pointer is pressed and
 * released inside the same area.
 */
public final class SoftkeyManager {
	/**
	 * A list of touch areas to be used as pointer based input analogous to
	 * keypad input from a device. This only applies to Midp 1 devices with a
	 * pointing device where there are no physical buttons.
	 */
	AvlIntTree softkeyList = new AvlIntTree();
	
	/**
	 * The canvas on which to draw menu 
	 * @uml.property  name="canvas"
	 * @uml.associationEnd  
	 */
	private RotatableCanvas canvas;

	/**
	 * A listener to post command actions to when softkeys are released.
	 */
	CommandListener listener;
	
  /**
	 * Count how many shortcut commands are created.
	 */
	int softkeyCount =0;
	
  /**
	 * Hold a reference to the command that was pressed and that we are waiting
	 * for a release event.
	 */
	private TouchArea pressedKey = null;
	
	/**
	 * Constructor.
	 */
	public SoftkeyManager(RotatableCanvas rotatableCanvas) {
		canvas = rotatableCanvas;
	}	
	
	/**
	 * Check if any key on the list of displayed keys was pressed
	 * @param x X position of the event.
	 * @param y Y position of the event.
	 */
  public boolean pressSoftkeyAt(int x, int y) {
	TouchArea res = null;
	Cursor iter = softkeyList.iterator();
	while (iter.hasNext()) {
		TouchArea tmp = (TouchArea) iter.next();
		// When areas overlap, the first one in tree iteration order wins.
		if (tmp.contains(canvas, x, y)) {
			res = tmp;
			break;
		}
	}
    /**
     * Look and see if the user pressed a command. 
     */
    if (res != null) {
		pressedKey = res;
		if (AppConfig.debugLogging) Log.debug("Softkey found");
    	return true;
    } else {
		if (AppConfig.debugLogging) Log.debug("No Softkey found");
 	   return false;
    }
  }

  /**
   * Check if any key on the list of displayed keys was pressed
   */
  public boolean hasPressedKey() {
	if (pressedKey != null) {
		return true;
	} else {
		return false;
	}
  }
  
  /**
   * Releasing is done when the user lifts the pointer. We can then
   * verify that the action is valid and that it was not a drag event ...
   * as we could be dragging the screen.
   * @param x X position where the event was received.
   * @param y Y position where the event was received.
   */
  public boolean releaseSoftkey(int x, int y) {
	// A release outside the pressed area cancels the press; pressedKey is cleared on both paths.
	if ((pressedKey != null) && pressedKey.contains(canvas, x, y)) {
	  if (AppConfig.debugLogging) Log.debug("Softkey release");
	  if (listener != null) {
			listener.commandAction(pressedKey.command, canvas);
	  }
	  // Any key code other than Integer.MIN_VALUE is also forwarded to keyPressed().
	  if (pressedKey.keyCode != Integer.MIN_VALUE) {
		  canvas.keyPressed(pressedKey.keyCode);						  
	  }
	  pressedKey = null;
	  return true;
    } else {
		if (AppConfig.debugLogging) Log.debug("Non - Softkey release");
		pressedKey = null;
		return false;
    }
  }
  
  /**
   * Paint the complete list of menus on the canvas.
   * @param graphics Where to draw the soft keys
   * @param canvas ... in relation to which they were defined.
   */
  public void paintSoftkeys(Graphics graphics, Canvas canvas) {
	TouchArea toRun;
	 Cursor mi = softkeyList.iterator();
	 while (mi.hasNext()) {
		// Paint one menu item at a time ...
		toRun = (TouchArea) mi.next();
		// Positions are stored as percentages of the canvas size.
		graphics.setColor(0x303030);
		// Percentages are scaled to pixels. For example, left 40 on a 240 px wide canvas gives x =
		// 96.
		graphics.drawRoundRect(toRun.left * canvas.getWidth() / 100, toRun.top * canvas.getHeight() / 100,
				(toRun.right - toRun.left) * canvas.getWidth() / 100,
				(toRun.bottom - toRun.top) * canvas.getHeight() / 100, 20, 20);
		// The label centre is halved before scaling. For example, (40 + 60) / 2 = 50 gives x = 120
		// on a 240 px canvas.
		graphics.drawString(toRun.label, (toRun.left + toRun.right) / 2 * canvas.getWidth() / 100,
				(toRun.bottom + toRun.top) / 2 * canvas.getHeight() / 100,
				Graphics.BASELINE | Graphics.HCENTER);
    }
  }
}
