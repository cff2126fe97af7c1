/*
 * Screen contract: start2 hands over the display and navigator, and run, inherited from Runnable,
 * shows the screen.
 */
package com.evsator.screens;

import javax.microedition.lcdui.Display;

public interface Screen extends Runnable {

	public void start2(Display formeDisplay, ScreenManager navigator);
	
	public void hide();

	public boolean isReady();
	
	
}
