package app.init;

import com.evsator.draw.Log;
import com.evsator.screens.AppSettings;

public final class InitTask implements Runnable {

    /**
     * The argument is not kept. The work goes entirely through ScreenFactory's static state.
     */
    public InitTask(ScreenFactory screenFactoryIn) {
    }

    public final void run() {
        if (AppSettings.debug) {
            Log.write("in the initialisation thread now");
        }

        ScreenFactory.initFactoryThread();
    }
}
