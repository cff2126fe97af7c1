/*
 * Timer task that repaints the stored StatsCanvas each time it fires; the constructor keeps only
 * its second argument.
 */
package com.evsator.screens;

import java.util.TimerTask;

final class RepaintTask extends TimerTask {
    private StatsCanvas canvas;

    public final void run() {
        this.canvas.repaint();
    }

    public RepaintTask(final StatsCanvas statsCanvas, final StatsCanvas canvas) {
        this.canvas = canvas;
    }
}
