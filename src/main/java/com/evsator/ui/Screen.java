/*
 * A screen receives its Display and AppController through show, is started through Runnable.run,
 * and is torn down through dispose.
 */
package com.evsator.ui;

import javax.microedition.lcdui.Display;

public interface Screen extends Runnable
{
	public void show(Display display, AppController owner);
	public void dispose();
}
