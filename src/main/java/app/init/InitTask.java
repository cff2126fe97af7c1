/*
 * Runnable that logs when debug logging is on, then builds the screen factory through
 * ScreenFactory.initFactoryThread.
 */
package app.init;

import com.evsator.collections.Log;
import com.evsator.ui.AppConfig;

public final class InitTask implements Runnable {

    public InitTask(ScreenFactory screenFactoryIn) {
    }

    public final void run() {
        if (AppConfig.debugLogging) {
            Log.debug("in the initialisation thread now");
        }

        ScreenFactory.initFactoryThread();
    }
}
