/*
 * Keeps one shared wrapper around the LCDUI Display and shows FormScreen screens on it by
 * unwrapping them to their Form.
 */
package app.ui.wrap;

import ui.api.IDisplay;
import ui.api.IScreen;

import com.evsator.collections.Log;
import com.evsator.ui.AppConfig;

import javax.microedition.lcdui.Display;

public final class DisplayWrapper implements IDisplay {

    private Display display;
    private static DisplayWrapper instance = null;

    /**
     * Creates the single instance lazily. The Display given on the first call is kept and later
     * arguments are ignored, so every caller gets the same wrapper.
     */
    public static IDisplay getInstance(Display displayIn) {
        if (AppConfig.debugLogging) {
            Log.debug("Creating screen instance");
        }

        IDisplay theDisplay = null;

        try {
            if (instance == null) {
                instance = new DisplayWrapper();
                instance.display = displayIn;
            }

            theDisplay = instance;
        } catch (Exception e) {
            if (AppConfig.debugLogging) {
                Log.debug("Exception creating display : " + e.getMessage());
            }

            theDisplay = null;
        }

        return theDisplay;
    }

    /**
     * Only a FormScreen is accepted. Any other IScreen fails the cast; that error, or one from
     * setCurrent, is caught and logged only when debug logging is on.
     */
    public final void setCurrentScreen(IScreen screenIn) {
        if (AppConfig.debugLogging) {
            Log.debug("Creating display set current");
        }

        try {
            FormScreen theScreenIn = (FormScreen) screenIn;
            display.setCurrent(theScreenIn.form);
        } catch (Exception e) {
            if (AppConfig.debugLogging) {
                Log.debug("Exception setting current : " + e.getMessage());
            }
        }
    }
}
