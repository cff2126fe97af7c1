package com.evsator.screens;

import com.evsator.collections.Log;

import javax.microedition.lcdui.Display;

final class SerialInitTask implements Runnable {
    Display display;
    ScreenManager navigator;
    Screen screen;

    public final void run() {
        try {
            if (AppSettings.logEnabled) {
                Log.debug("Performing init and initial show in lwuit thread");
            }
            this.screen.start2(this.display, this.navigator);
            if (AppSettings.logEnabled) {
                Log.debug("init done");
            }
            this.screen.run();
            if (AppSettings.logEnabled) {
                Log.debug("run done");
            }
        }
        catch (Exception obj) {
            if (AppSettings.logEnabled) {
                Log.debug(new StringBuffer().append("Exception in serial init : ").append(obj.getMessage()).toString());
            }
        }
    }

    SerialInitTask(final ScreenManager owner) {
        this.screen = null;
    }
}
