/*
 * Loads the canvas's current location on a worker thread, setting currentIndex to 2 on success or
 * 3 on any Throwable.
 */
package com.evsator.ui;

final class LoaderTask implements Runnable
{
	private VideoCanvas canvas;

	LoaderTask(VideoCanvas canvas)
	{
		this.canvas=canvas;
	}
 
	public final void run() 
	{
		try
		{
			canvas.currentStep=canvas.currentLocation.load();
			canvas.currentIndex=2;
		}
		catch (Throwable e)
		{
			canvas.currentIndex=3;
		}
	}
}
