/*
 * Timer task that calls repaint on its canvas each time it runs.
 */
package com.evsator.ui;

import com.evsator.screens.StatsCanvas;

import java.util.TimerTask;

public final class RepaintTask extends TimerTask {

	private StatsCanvas canvas;

	public RepaintTask(StatsCanvas owner, StatsCanvas canvas) {
		this.canvas = canvas;
	}

	public void run()
	{
		canvas.repaint();
	}
}
