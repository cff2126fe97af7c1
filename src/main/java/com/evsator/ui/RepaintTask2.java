/*
 * Repaints the canvas on each timer tick and cancels itself after the first exception, so the
 * timer stops running it.
 */
package com.evsator.ui;

import java.util.TimerTask;

final class RepaintTask2 extends TimerTask
{

    RepaintTask2(VideoCanvas videocanvas)
    {
        canvas = videocanvas;
    }

    public void run()
    {
        try
        {
            canvas.repaint();
        }
        catch(Exception exception)
        {
            cancel();
        }
    }

    private VideoCanvas canvas;
}
