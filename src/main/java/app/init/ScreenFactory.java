package app.init;

import ui.api.IForm;
import ui.api.IUiFactory;

import app.ui.wrap.UiFactory;

import com.a.a.t;
import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import com.evsator.ui.AppConfig;

import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import wt.ui.lwuit.LwuitUiFactory;

/**
 * Chooses the UI factory in use: the plain form screens, or a pluggable LWUIT
 * implementation when a resource file is configured.
 */
public final class ScreenFactory {

// the midlet needed by the factory
    public static MIDlet midlet = null;
// the real screen
    public static IForm instance = null;
    /**
     * Stays null after initFactory until the factory is created, either by createFactory or from
     * InitTask when a resource name is set.
     */
    private static IUiFactory factory = null;

    /**
     * Clears the held form.
     */
    public static void resetScreen() {
        // Only drops the reference. The Form's contents are left as they are.
        if (instance != null) {
            System.out.println("Clearing form");
            instance = null;
        }
    }

    /**
     * Resets the factory. With no resource file set the plain factory is created
     * at once, otherwise the LWUIT initialisation is handed to its own thread.
     */
    public static void initFactory() {
        if (AppConfig.debugLogging) {
            Log.debug("entering factory reset");
        }

        // Cleared so the check below always passes and the factory is rebuilt. In the resource
        // case it stays null until InitTask runs it.
        factory = null;

        if (factory == null) {
            ScreenFactory theFactory = new ScreenFactory();

// no resource file set, use plain stuff
            if (AppConfig.resourceName.length() < 1) {
                factory = new UiFactory();
            } else {
// resource file set, initialise a thread to init properly
                InitTask theInitTask = new InitTask(theFactory);

                if (AppConfig.debugLogging) {
                    Log.debug("lwuit thread initialising factory instance");
                }

                t.a(midlet);
                t.a().a(theInitTask);
            }
        }
    }

    /**
     * Return the factory, creating it when it is not yet set.
     */
    public static IUiFactory getFactory() {
        // Creates the factory lazily on the calling thread when it has not been set yet.
        if (factory == null) {
            createFactory();
        }

        return factory;
    }

// returns 0 for the plain factory, 1 for the LWUIT one
    public static int getFactoryState() {
        // Mirrors the choice in createFactory. It depends only on the configured resource name,
        // not on whether a factory exists yet.
        if (AppConfig.resourceName.length() < 1) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Create the factory from the LWUIT initialisation thread.
     */
    static void initFactoryThread() {
        createFactory();
    }

    /**
     * Create a factory class for the screen, the configuration decides which
     * factory to use.
     */
    private static void createFactory() {
// no resource set, use the plain factory
        if (AppConfig.resourceName.length() < 1) {
            factory = new UiFactory();
            return;
        }

// initialise the toolkit with the midlet
        t.a(midlet);
        // Assigned before the resource loads, so a failed load still leaves the LWUIT factory in
        // place, only without the theme.
        factory = new LwuitUiFactory();

// we now need to load in the resource needed
        InputStream is = null;
        try {
            // For example, a resourceName of "blue" opens basePath followed by "Config/blue.res".
            is = TrafficUtils.openStream(AppConfig.logRoot + "Config/" + AppConfig.resourceName + ".res");
            com.a.a.g.a_2 r = com.a.a.g.a_2.a(is);
// load the theme and apply it
            com.a.a.d.a_2.a().a(r.a(r.a()[0]));

            if (AppConfig.debugLogging) {
                Log.debug("LWUIT factory created");
            }
        } catch (Exception e) {
            if (AppConfig.debugLogging) {
                Log.debug("Exception creating instance : " + e.getMessage());
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ce) {
                }
            }
        }
    }
}
