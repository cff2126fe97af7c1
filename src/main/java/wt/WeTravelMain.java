/*
 * Runs the MIDlet lifecycle for the navigation app. startApp shows a splash screen and loads the
 * config. On first run it shows a RootSelector instead of starting initialisation; otherwise
 * startInit builds a NavApp and runs it on its own thread. onNavigationReset swaps the location
 * provider by AppConfig.gpsType, and two static fields keep the providers it started. destroyApp
 * deactivates the NavApp and waits for its thread.
 */
package wt;

import com.evsator.ui.AppConfig;
import com.evsator.ui.RootSelector;
import com.evsator.ui.SplashCanvas;
import com.evsator.ui.AppController;
import com.evsator.collections.Log;
import com.evsator.map.NavApp;

import device.gps.provider.SerialProvider;
import device.gps.provider.InternalProvider;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * This class starts and setup the system up
 */
  public class WeTravelMain extends MIDlet {
  private Thread initThread;
  private NavApp initTask;

  //one provider for Bluetooth and COM, one for the internal GPS

   public final synchronized void onProviderInstalled() {
    primaryProvider = null;
    internalProvider = null;
  }
  /**
   * Synchronized with onProviderInstalled, so provider fields are not cleared while a reset closes
   * or replaces them; a gpsType outside 0 to 4 or -1 starts no provider.
   */
  public final synchronized void onNavigationReset(final AppController upperApp, final NavApp n) {

    if (AppConfig.debugLogging) Log.debug("Closing existing provider");
    if (n.locationProvider != null)
      n.locationProvider.stop();

    try {
      Thread.sleep(150);
    } catch (Exception ee) {
    }//wait for it to realy close
    // Closing comes after the NavApp's own provider is stopped and the pause.
    if (primaryProvider != null)
      primaryProvider.close();
    if (internalProvider != null)
      internalProvider.close();

    primaryProvider = null;
    internalProvider = null;


    if (AppConfig.gpsType == 0) {
       if (AppConfig.debugLogging) Log.debug("set Provider BT");
      upperApp.activeIndex = 0;
      primaryProvider = new SerialProvider(n, upperApp);
      new Thread(primaryProvider).start();
    } else
    if (AppConfig.gpsType == 1) {
       if (AppConfig.debugLogging) Log.debug("set provider internal");
      upperApp.activeIndex = 0;
      internalProvider = new InternalProvider(n, upperApp);
      new Thread(internalProvider).start();
    } else if (AppConfig.gpsType == 2||AppConfig.gpsType==-1)//mock provider
    {
       if (AppConfig.debugLogging) Log.debug("Reapplying mock as provider");
      n.setLocationProvider(n.mockProvider);
    }

    // A separate if, but 3 and 4 match no earlier branch, so at most one provider is set.
    if (AppConfig.gpsType==3||AppConfig.gpsType==4) {
       if (AppConfig.debugLogging) Log.debug("set provider com");
      upperApp.activeIndex = 0;
      primaryProvider = new SerialProvider(n, upperApp);
      new Thread(primaryProvider).start();
    }
  }
  /**
   * Static, so the next reset can close the provider that this one started.
   */
  private static SerialProvider primaryProvider = null;

  private static InternalProvider internalProvider = null;

  private void startInit() {
   initTask = new NavApp(this);
          System.out.println("About to start init");
          // start2 runs on the calling thread before initThread is started.
          initTask.start2(this);
          initThread = new Thread(initTask);
          initThread.start();
  }

  public final void continueStartup() {
      AppConfig.loadConfig();
      startInit();
  }

  /**
   * Start up the app, showing the welcome screen on first run
   */
  public void startApp() {
      System.out.println("Starting  app");
    // A non-null initThread means startup already ran, so a repeat startApp does nothing.
    if (initThread == null) {
    final SplashCanvas s = new SplashCanvas();
      s.init(this);
      s.show();
      try {
       AppConfig.loadConfig();
     } catch (Exception e) {
     }
      // Saving "Default" makes this branch run only once; it never calls startInit.
      if (AppConfig.spokenLanguage.equals("New")) {
        AppConfig.spokenLanguage = "Default";
        AppConfig.saveConfig();
        final RootSelector startScreen = new RootSelector();
        startScreen.show(Display.getDisplay(this),this);
        Display.getDisplay(this).callSerially(startScreen);

      } else
          startInit();
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(final boolean unconditional) {
      if (initTask != null)
        initTask.deactivate();
     // join blocks until the init thread ends; an interrupt just ends the wait.
     try {
       if (initThread != null)
         initThread.join();
      } catch (InterruptedException e) {
      }
  }
}
