/*
 * Shows a screen and then runs it, in that order, logging each step when AppConfig.debugLogging is
 * on. The caller must fill display, navigator and screen first, because the constructor ignores
 * its argument and leaves screen null. Any exception ends the sequence and is only logged.
 */
package com.evsator.screens;

import com.evsator.collections.Log;
import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;
import com.evsator.ui.Screen;

import javax.microedition.lcdui.Display;

final class SerialInitTask implements Runnable {
    Display display;
    AppController navigator;
    Screen screen;

    public final void run() {
        try {
            if (AppConfig.debugLogging) {
                Log.debug("Performing init and initial show in lwuit thread");
            }
            this.screen.show(this.display, this.navigator);
            if (AppConfig.debugLogging) {
                Log.debug("init done");
            }
            this.screen.run();
            if (AppConfig.debugLogging) {
                Log.debug("run done");
            }
        }
        catch (Exception e) {
            if (AppConfig.debugLogging) {
                Log.debug("Exception in serial init : " + e.getMessage());
            }
        }
    }

    SerialInitTask(final AppController owner) {
        this.screen = null;
    }
}
