package com.evsator.ui;

import java.util.TimerTask;

/**
 * One-shot timer task that asks the canvas for a repaint.
 */
final class RepaintTask extends TimerTask {

	private MapCanvas canvas;

	public RepaintTask(MapCanvas owner, MapCanvas canvas) {
		this.canvas = canvas;
	}

	public void run()
	{
		canvas.repaint();
	}
}
