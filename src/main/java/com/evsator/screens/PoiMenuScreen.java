/*
 * Shows and edits the managed POI list kept in AppSettings.pois and poiCount. start2() must be
 * called first to store the navigator and create the displayer, and run() then builds the menu
 * once and shows it. addPoi() and the delete command change the stored entries, save them, reset
 * navigator state and rebuild the list from settings. The other commands hand root or back
 * navigation, destination choice, POI selection and export to the navigator and Downloader.
 */
package com.evsator.screens;

import com.evsator.draw.Downloader;
import com.evsator.draw.Log;
import com.evsator.translation.Translation;

import javax.microedition.lcdui.Display;

import ui.toolkit.ChoiceList;
import ui.toolkit.Command;
import ui.toolkit.CommandListener;
import ui.toolkit.Displayer;
import ui.toolkit.ItemEvent;
import ui.toolkit.ItemStateListener;
import ui.toolkit.Menu;
import app.init.ScreenFactory;

public final class PoiMenuScreen implements CommandListener, ItemStateListener, Screen, Runnable {
    private final Command okCommand;
    private final Command backCommand;
    private final Command closeCommand;
    private Menu menu;
    private final Command settingsCommand;
    private ScreenManager navigator;
    private final Command deleteCommand;
    private final Command selectCommand;
    private ChoiceList poiList;
    /**
     * Number of rows appended by the most recent rebuildList().
     */
    private int itemCount;
    private final Command exportCommand;
    private Displayer displayer;
    
    public PoiMenuScreen() {
        this.okCommand = ScreenFactory.getFactory().createCommand(Translation.get(0), 4, 1);
        this.backCommand = ScreenFactory.getFactory().createCommand(Translation.get(1), 3, 2);
        this.closeCommand = ScreenFactory.getFactory().createCommand(Translation.get(48), 4, 2);
        this.menu = null;
        this.settingsCommand = ScreenFactory.getFactory().createCommand(Translation.get(236), 8, 2);
        this.deleteCommand = ScreenFactory.getFactory().createCommand(Translation.get(116), 8, 2);
        this.selectCommand = ScreenFactory.getFactory().createCommand(Translation.get(237), 8, 2);
        this.poiList = ScreenFactory.getFactory().createChoiceList("", 1);
        this.exportCommand = ScreenFactory.getFactory().createCommand(Translation.get(47), 8, 2);
        this.itemCount = 0;
    }
    
    public final boolean isReady() {
        return true;
    }
    
    public final void start2(final Display display, final ScreenManager navigator) {
        this.navigator = navigator;
        this.displayer = ScreenFactory.getFactory().createDisplayer(display);
    }
    
    public final void hide() {
    }
    
    public final void run() {
        final Displayer displayer = this.displayer;
        this.displayer = displayer;
        // The menu and its list are built only on the first run; later calls reshow the same menu,
        // whose rows rebuildList() keeps current.
        if (this.menu == null) {
            this.menu = ScreenFactory.getFactory().createMenu(Translation.get(273));
            this.menu.addCommand(this.okCommand);
            this.menu.addCommand(this.closeCommand);
            this.menu.setItemStateListener(this);
            this.menu.setCommandListener(this);
            this.menu.addCommand(this.settingsCommand);
            this.menu.addCommand(this.deleteCommand);
            this.menu.addCommand(this.selectCommand);
            this.menu.addCommand(this.exportCommand);
            this.rebuildList();
            this.menu.append(this.poiList);
        }
        this.displayer.show(this.menu);
    }
    
    /**
     * One call can add up to two entries: a non-negative typeIndex stores that type's name from
     * poiNames, and a non-null name stores the text itself. Each add grows poiCount first and then
     * writes into the new last slot, poiCount - 1.
     */
    public final void addPoi(final int typeIndex, final String name) {
        if (typeIndex >= 0) {
            AppSettings.setPoiCount(AppSettings.poiCount + 1);
            AppSettings.pois[AppSettings.poiCount - 1] = AppSettings.poiNames[typeIndex];
        }
        if (name != null) {
            AppSettings.setPoiCount(AppSettings.poiCount + 1);
            AppSettings.pois[AppSettings.poiCount - 1] = name;
        }
        AppSettings.save();
        this.navigator.resetState();
        this.rebuildList();
    }
    
    /**
     * Deletes every row from the end so the remaining indexes stay valid, then appends one row per
     * stored entry below poiCount.
     */
    private void rebuildList() {
        for (int i = this.poiList.size() - 1; i >= 0; --i) {
            this.poiList.delete(i);
        }
        this.itemCount = 0;
        try {
            for (int j = 0; j < AppSettings.poiCount; ++j) {
                // Entries are either an index into the POI type names or a free-text name
                boolean notNumber = false;
                try {
                    final int index;
                    // A numeric entry shows poiNames at that index, and a negative number adds no
                    // row. The catch also takes an out-of-range index, so with 5 names the entry
                    // "12" is shown as its raw text, like any non-numeric entry.
                    if ((index = Integer.parseInt(AppSettings.pois[j])) >= 0) {
                        this.poiList.append(AppSettings.poiNames[index], null);
                        ++this.itemCount;
                    }
                }
                catch (Exception ex) {
                    notNumber = true;
                }
                if (notNumber) {
                    this.poiList.append(AppSettings.pois[j], null);
                    ++this.itemCount;
                }
            }
        }
        catch (Exception ex2) {
            if (AppSettings.logEnabled) {
                Log.debug("Exception making managed poi list");
                Log.debug(ex2.getMessage());
            }
        }
    }
    
    public final void onStateChanged(final ItemEvent itemEvent) {
    }
    
    /**
     * The checks are separate ifs, so each matching command runs its action. Delete removes by the
     * selected row's displayed text, then saves and rebuilds the same way addPoi() does.
     */
    public final void onCommand(final Command command) {
        if (command.matches(this.okCommand)) {
            this.navigator.resetToRootScreen();
        }
        if (command.matches(this.closeCommand)) {
            this.navigator.goBack();
        }
        if (command.matches(this.selectCommand)) {
            this.navigator.setDestinationName(this.poiList.getSelectedText());
        }
        if (command.matches(this.deleteCommand)) {
            AppSettings.removePoi(this.poiList.getSelectedText());
            AppSettings.save();
            this.navigator.resetState();
            this.rebuildList();
        }
        if (command.matches(this.settingsCommand)) {
            this.navigator.startPoiSelection();
        }
        if (command.matches(this.backCommand)) {
            this.navigator.goBack();
        }
        // Export calls Downloader once for every slot of the pois array, by the array's full
        // length rather than poiCount.
        if (command.matches(this.exportCommand) && AppSettings.pois != null) {
            for (int i = 0; i < AppSettings.pois.length; ++i) {
                Downloader.exportPoi(i, this.navigator);
            }
        }
    }
}
