/*
 * Defines a screen that runs as a Runnable and receives a Display and WtCommon services through
 * init.
 */
package wt.api;

import javax.microedition.lcdui.Display;

public interface WtScreen extends Runnable {
	public void init(Display display, WtCommon wtCommon);
}
