/*
 * Shows a form of four check boxes tied to AppConfig flags and runs a timed benchmark when asked.
 * show builds the form, sets each box from its flag and registers this screen as listener. run
 * then makes that form current, so show must come first. OK copies the boxes back into AppConfig,
 * saves and advances the controller, and Back goes back. Test times tile loading, route
 * calculation, point projection and file open and read, then logs each time against a fixed
 * weight.
 */
package com.evsator.screens;

import app.init.ScreenFactory;

import ui.api.ICommandListener;
import ui.api.IChoiceGroup;
import ui.api.ICommand;
import ui.api.IDisplay;
import ui.api.IForm;

import com.evsator.collections.Log;
import com.evsator.collections.ByteStream;
import com.evsator.collections.TrafficUtils;
import com.evsator.cache.GeoPoint;
import com.evsator.cache.GeoPoint2;
import com.evsator.guidance.PolylineNode;
import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;
import com.evsator.ui.Screen;
import com.evsator.translation.Translation;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;

public final class PerformanceTestScreen
    implements ICommandListener, Screen, Runnable
{

    private final ICommand okCommand;
    private final ICommand backCommand;
    private final ICommand testCommand;
    private IForm menuList;
    private IChoiceGroup mapOption;
    private IChoiceGroup routeOption;
    private IChoiceGroup tileOption;
    private IChoiceGroup debugOption;
    private IDisplay displayHolder;
    private AppController navigator;

    public final boolean isReady()
    {
        return true;
    }

    /**
     * Besides building the form, this stores the navigator and display wrapper that onCommand and
     * run rely on; the four choice groups it fills were made in the constructor.
     */
    public final void show(Display display, AppController navigator)
    {
        menuList = ScreenFactory.getFactory().createForm(Translation.get(46));
        menuList.addCommand2(okCommand);
        menuList.addCommand2(backCommand);
        menuList.addCommand2(testCommand);
        mapOption.appendItem(Translation.get(31), null);
        menuList.appendItem(mapOption);
        routeOption.appendItem(Translation.get(31), null);
        menuList.appendItem(routeOption);
        tileOption.appendItem(Translation.get(31), null);
        menuList.appendItem(tileOption);
        debugOption.appendItem(Translation.get(31), null);
        menuList.appendItem(debugOption);
        // The box-to-flag pairing here is the same one onCommand writes back: mapOption to
        // tracesEnabled, tileOption to recordingEnabled and debugOption to offlineMode. Changing
        // one side alone would swap settings.
        mapOption.setItemSelected(0, AppConfig.tracesEnabled);
        routeOption.setItemSelected(0, AppConfig.debugLogging);
        tileOption.setItemSelected(0, AppConfig.recordingEnabled);
        debugOption.setItemSelected(0, AppConfig.offlineMode);
        menuList.setCommandListener2(this);
        this.navigator = navigator;
        displayHolder = ScreenFactory.getFactory().getDisplay(display);
    }

    public final void dispose()
    {
    }

    public final void run()
    {
        // Uses the display wrapper and form that show stored; calling run before show would find
        // both null.
        displayHolder.setCurrentScreen(menuList);
    }

    public final void onCommand(ICommand command)
    {
        if (command.isSameCommand(okCommand))
        {
            // routeOption drives debugLogging, the flag that gates most Log.debug calls across the
            // code.
            AppConfig.debugLogging = routeOption.isItemSelected(0);
            AppConfig.tracesEnabled = mapOption.isItemSelected(0);
            AppConfig.recordingEnabled = tileOption.isItemSelected(0);
            AppConfig.offlineMode = debugOption.isItemSelected(0);
            // The flags are persisted before the controller moves on.
            AppConfig.saveConfig();
            navigator.advanceStateMachine();
            return;
        }
        if (command.isSameCommand(backCommand))
        {
            navigator.goBack();
            return;
        }
        if (command.isSameCommand(testCommand))
        {
            GeoPoint2 mappoint;
            long times[];
            int weights[];
            String labels[];
            long l;
            // This test point must stay in step with the coordinates passed to GeoPoint.setCenter
            // below.
            mappoint = new GeoPoint2(34250043L, 52586658L, (byte)0);
            // times and weights are indexed by test number, and labels names each slot. Only slots
            // 1, 2, 3, 4 and 8 carry a nonzero weight, so those are the only results the report
            // can print.
            times = new long[10];
            weights = new int[10];
            weights[1] = 746;
            weights[2] = 1774;
            weights[3] = 1907;
            weights[4] = 660;
            weights[8] = 2054;
            labels = (new String[] {
                "", "file open", "read", "tile", "project", "triangle", "line", "image", "calc", ""
            });
            try
            {
                // Each timing slot first holds the start time and is then overwritten with the
                // elapsed milliseconds; a start of 5000 and an end of 5750 leave 750.
                times[3] = System.currentTimeMillis();
                for (int i = 0; i < 10; i++)
                {
                    // Every one of the ten passes clears the segment cache before loading around
                    // the test point, so each pass starts from a cleared cache.
                    AppController.instance.segmentCache.clear();
                    AppController.instance.segmentCache.loadAround(mappoint, true);
                }

                times[3] = System.currentTimeMillis() - times[3];
                l = 2298481530267810L;
                long l1 = 2298319663681378L;
                // Cleared again before the route test, so it starts from the same empty cache
                // state as each tile pass.
                AppController.instance.segmentCache.clear();
                // the route search reports to the controller that asked, as RouteTask.start3
                // sets it
                com.evsator.guidance.RouteTask.guidance = AppController.instance;
                times[8] = System.currentTimeMillis();
                for (int j = 0; j < 10; j++)
                {
                    // Ten calculations between the two fixed values l and l1 make up times[8].
                    PolylineNode.calculate(l, l1, -2);
                }

                times[8] = System.currentTimeMillis() - times[8];
                // These static GeoPoint calls run before times[4] is started, so their cost stays
                // out of the projection timing; compass then takes the grid coordinates of the
                // test point.
                GeoPoint.setView(0, 0);
                GeoPoint.setCenter(34250043, 52586658, 7L);
                GeoPoint.setCenter(0, 0, 1);
                GeoPoint compass = new GeoPoint(0, 0);
                compass.x = mappoint.gridX;
                compass.y = mappoint.gridY;
                times[4] = System.currentTimeMillis();
                // One million project calls on the same point; the counter is a long.
                for (long l2 = 0L; l2 < 1000000L; l2++)
                {
                    compass.project();
                }

                times[4] = System.currentTimeMillis() - times[4];
                // Both file tests use the same file, Tiles0 under the map path: one opens and
                // closes it 100 times, the other reads it fully 50 times.
                String s = AppConfig.getMapPath() + "/Tiles0";
                times[1] = System.currentTimeMillis();
                for (int k = 0; k < 100; k++)
                {
                    TrafficUtils.openStream(s).close();
                }

                times[1] = System.currentTimeMillis() - times[1];
                byte buffer[] = new byte[1024];
                times[2] = System.currentTimeMillis();
                for (int i1 = 0; i1 < 50; i1++)
                {
                    InputStream stream;
                    ByteStream resourcestream2;
                    resourcestream2 = new ByteStream(new DataInputStream(stream = TrafficUtils.openStream(s)));
                    // Reads 1024-byte chunks until available reports nothing left; the data is
                    // discarded and only the time counts.
                    for (; resourcestream2.available() > 0; resourcestream2.read(buffer)) { }
                    stream.close();
                }

                times[2] = System.currentTimeMillis() - times[2];
            }
            catch (Exception exception)
            {
                Log.debug("Exception e" + exception.getMessage());
                // On any failure the timings are replaced with zeros, and since the report skips
                // slots whose time is not positive, only the map path line gets logged.
                times = new long[times.length];
            }
            // debugLogging is forced on so the report is logged whatever the user chose, then
            // restored to its earlier value.
            boolean flag = AppConfig.debugLogging;
            AppConfig.debugLogging = true;
            Log.debug("Performance map :" + AppConfig.getMapPath());
            for (int j1 = 0; j1 < 10; j1++)
            {
                // The positive-time check also keeps the division below from dividing by zero.
                // Relative is weight times 100 over elapsed milliseconds: for test 3 with weight
                // 1907, a run of 3814 ms prints 50% and one of 1907 ms prints 100%.
                if (weights[j1] > 0 && times[j1] > 0L)
                {
                    Log.debug("Test " + j1 + " " + labels[j1] + " result : " + times[j1] + " relative " + weights[j1] * 100 / times[j1] + "%");
                }
            }

            AppConfig.debugLogging = flag;
            return;
        }
    }

    public PerformanceTestScreen()
    {
        // The groups must exist before show, which fills them, is called.
        okCommand = ScreenFactory.getFactory().createCommand(Translation.get(0), 4, 2);
        backCommand = ScreenFactory.getFactory().createCommand(Translation.get(1), 3, 2);
        testCommand = ScreenFactory.getFactory().createCommand("Test", 8, 2);
        mapOption = ScreenFactory.getFactory().createChoiceGroup(Translation.get(42), 2);
        routeOption = ScreenFactory.getFactory().createChoiceGroup(Translation.get(43), 2);
        tileOption = ScreenFactory.getFactory().createChoiceGroup(Translation.get(44), 2);
        debugOption = ScreenFactory.getFactory().createChoiceGroup(Translation.get(45), 2);
    }
}
