package wt.api;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Demo1 relies on init being called first to store the Display and WtCommon that run then uses to
 * build and show its form.
 */
public interface WtScreen extends Runnable {
	/**
	 * Get a list of the fields required in the stored data for processing.
	 */
	String [] getTrackFields();

	/**
	 * Get the name for rendering into the menu.
	 */
	String getMenuName();

	/**
	 * Get an icon for menu display, this can be null to indicate there is no icon.
	 */
	Image getIcon();

	/**
	 * Called as the first call onto the plugin
	 */
	void init(Display theDisplay, WtCommon theCommon);
}
