package com.evsator.screens;

import app.init.ScreenFactory;

import ui.toolkit.CommandHandler;
import ui.toolkit.UiChoiceGroup;
import ui.toolkit.UiCommand;
import ui.toolkit.UiDisplay;
import ui.toolkit.UiForm;

import com.evsator.collections.Log;
import com.evsator.draw.ResourceStream2;
import com.evsator.draw.Util;
import com.evsator.map.Compass;
import com.evsator.map.MapPoint;
import com.evsator.routing.RouteNode;
import com.evsator.translation.Translation;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;

/**
 * Toggles four logging flags and, on Test, times tile loading, routing, projection and file
 * access, then logs the results.
 */
public final class PerformanceTestScreen
    implements CommandHandler, Screen, Runnable
{

    private final UiCommand okCommand;
    private final UiCommand backCommand;
    private final UiCommand testCommand;
    private UiForm menuList;
    private UiChoiceGroup mapOption;
    private UiChoiceGroup routeOption;
    private UiChoiceGroup tileOption;
    private UiChoiceGroup debugOption;
    private UiDisplay displayHolder;
    private ScreenManager navigator;

    public final boolean isReady()
    {
        return true;
    }

    public final void start2(Display display, ScreenManager navigator)
    {
        menuList = ScreenFactory.getFactory().createForm(Translation.get(46));
        menuList.addCommand(okCommand);
        menuList.addCommand(backCommand);
        menuList.addCommand(testCommand);
        mapOption.append(Translation.get(31), null);
        menuList.appendChoiceGroup(mapOption);
        routeOption.append(Translation.get(31), null);
        menuList.appendChoiceGroup(routeOption);
        tileOption.append(Translation.get(31), null);
        menuList.appendChoiceGroup(tileOption);
        debugOption.append(Translation.get(31), null);
        menuList.appendChoiceGroup(debugOption);
        // Each group holds a single entry, so index 0 is its on/off state.
        mapOption.setSelected(0, AppSettings.mapLogging);
        routeOption.setSelected(0, AppSettings.logEnabled);
        tileOption.setSelected(0, AppSettings.tileLogging);
        debugOption.setSelected(0, AppSettings.debugLogging);
        menuList.setCommandHandler(this);
        this.navigator = navigator;
        displayHolder = ScreenFactory.getFactory().createDisplay(display);
    }

    public final void hide()
    {
    }

    public final void run()
    {
        UiDisplay displayHolder2 = displayHolder;
        displayHolder = displayHolder2;
        displayHolder.show(menuList);
    }

    public final void onCommand(UiCommand command)
    {
        if (command.isSame(okCommand))
        {
            // routeOption drives logEnabled, the flag that gates the Log.write calls across the
            // code.
            AppSettings.logEnabled = routeOption.isSelected(0);
            AppSettings.mapLogging = mapOption.isSelected(0);
            AppSettings.tileLogging = tileOption.isSelected(0);
            AppSettings.debugLogging = debugOption.isSelected(0);
            AppSettings.save();
            navigator.advanceScenario();
            return;
        }
        if (command.isSame(backCommand))
        {
            navigator.goBack();
            return;
        }
        if (command.isSame(testCommand))
        {
            MapPoint mappoint;
            long times[];
            int weights[];
            String labels[];
            long l;
            // This test point must stay in step with the coordinates passed to Compass.setView
            // below.
            mappoint = new MapPoint(34250043L, 52586658L, (byte)0);
            // Slots match labels by index. Only slots 1, 2, 3, 4 and 8 have weights, so only those
            // are reported.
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
                // Each slot first holds the start time and then is overwritten with the elapsed
                // milliseconds.
                times[3] = System.currentTimeMillis();
                for (int i = 0; i < 10; i++)
                {
                    // The index is cleared before each of the 10 loads, so every iteration starts
                    // from the same empty state.
                    ScreenManager.getInstance().nodeIndex.clear();
                    ScreenManager.getInstance().nodeIndex.loadTiles(mappoint, true);
                }

                times[3] = System.currentTimeMillis() - times[3];
                l = 2298481530267810L;
                long l1 = 2298319663681378L;
                ScreenManager.getInstance().nodeIndex.clear();
                times[8] = System.currentTimeMillis();
                for (int j = 0; j < 10; j++)
                {
                    // Routes 10 times between two fixed node ids on a freshly cleared index.
                    RouteNode.findRoute(null, l, l1, -2);
                }

                times[8] = System.currentTimeMillis() - times[8];
                Compass.setOffset(0, 0);
                Compass.setView(34250043L, 52586658L, 7L);
                Compass.setScreen(0, 0, 1);
                Compass compass = new Compass();
                compass.gridX = mappoint.gridX;
                compass.gridY = mappoint.gridY;
                times[4] = System.currentTimeMillis();
                // One million projections, so per-call cost shows up in milliseconds.
                for (long l2 = 0L; l2 < 1000000L; l2++)
                {
                    compass.project();
                }

                times[4] = System.currentTimeMillis() - times[4];
                String s = (new StringBuffer()).append(AppSettings.getMapDir()).append("/Tiles0").toString();
                Object obj = null;
                times[1] = System.currentTimeMillis();
                // 100 open/close pairs, then 50 full reads in 1024-byte chunks, both on the same
                // Tiles0 file.
                for (int k = 0; k < 100; k++)
                {
                    InputStream inputstream;
                    (inputstream = Util.openStream(s)).close();
                }

                times[1] = System.currentTimeMillis() - times[1];
                byte buffer[] = new byte[1024];
                times[2] = System.currentTimeMillis();
                for (int i1 = 0; i1 < 50; i1++)
                {
                    InputStream stream;
                    ResourceStream2 resourcestream2;
                    resourcestream2 = new ResourceStream2(new DataInputStream(stream = Util.openStream(s)));
                    for (; resourcestream2.available() > 0; resourcestream2.read(buffer)) { }
                    stream.close();
                }

                times[2] = System.currentTimeMillis() - times[2];
            }
            catch (Exception exception)
            {
                Log.debug((new StringBuffer()).append("Exception e").append(exception.getMessage()).toString());
            }
            // Logging is forced on so the results are always written. The user's setting is
            // restored afterwards.
            boolean flag = AppSettings.logEnabled;
            AppSettings.logEnabled = true;
            Log.debug((new StringBuffer()).append("Performance map :").append(AppSettings.getMapDir()).toString());
            for (int j1 = 0; j1 < 10; j1++)
            {
                if (weights[j1] > 0 && times[j1] > 0L)
                {
                    // Relative is weight * 100 / time in integer division. For example, weight
                    // 1774 over 887 ms gives 200%, so values above 100% are faster than the
                    // reference. The times > 0 check avoids dividing by zero.
                    Log.debug((new StringBuffer()).append("Test ").append(j1).append(" ").append(labels[j1]).append(" result : ").append(times[j1]).append(" relative ").append(weights[j1] * 100 / times[j1]).append("%").toString());
                }
            }

            AppSettings.logEnabled = flag;
            return;
        }
    }

    public PerformanceTestScreen()
    {
        okCommand = ScreenFactory.getFactory().createCommand(Translation.get(0), 4, 2);
        backCommand = ScreenFactory.getFactory().createCommand(Translation.get(1), 3, 2);
        testCommand = ScreenFactory.getFactory().createCommand("Test", 8, 2);
        mapOption = ScreenFactory.getFactory().createChoiceGroup(Translation.get(42), 2);
        routeOption = ScreenFactory.getFactory().createChoiceGroup(Translation.get(43), 2);
        tileOption = ScreenFactory.getFactory().createChoiceGroup(Translation.get(44), 2);
        debugOption = ScreenFactory.getFactory().createChoiceGroup(Translation.get(45), 2);
    }
}
