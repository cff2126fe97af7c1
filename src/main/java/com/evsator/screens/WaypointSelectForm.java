/*
 * Lets the user pick one waypoint from the file at filePath. run() builds the form once and loads
 * the file's waypoints into a choice list whose rows line up one-to-one with the parsed array.
 * Select stores that waypoint in selectedWaypoint and advances the scenario, and Cancel goes back.
 * Loading the wpt.gpx or wpt.kml file first flushes Downloader's waypoints.
 */
package com.evsator.screens;

import com.evsator.map.LabeledPoint;
import com.evsator.draw.Downloader;
import com.evsator.draw.Log;
import com.evsator.draw.Util;
import com.evsator.translation.Translation;

import java.io.InputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public final class WaypointSelectForm implements Screen, Runnable, CommandListener, ItemStateListener {
    private static final Command cancelCommand;
    private Form form;
    private ChoiceGroup waypointChoice;
    private static final Command selectCommand;
    /**
     * Must be set before the first run(), which reads it through loadWaypoints().
     */
    public String filePath;
    private LabeledPoint[] waypoints;
    /**
     * Set by the select command for later reading by whoever advances from this screen.
     */
    public LabeledPoint selectedWaypoint;
    private Display display;
    private ScreenManager navigator;

    static {
        new Command(Translation.get(139), 8, 2);
        selectCommand = new Command(Translation.get(140), 4, 0);
        cancelCommand = new Command(Translation.get(1), 3, 2);
    }

    public WaypointSelectForm() {
        this.form = null;
        this.waypointChoice = new ChoiceGroup("", 1);
        new LabeledPoint();
        this.waypoints = null;
        this.selectedWaypoint = null;
    }

    @Override
    public final boolean isReady() {
        return false;
    }

    @Override
    public final void start2(final Display calledDisplay, final ScreenManager navigator) {
        this.navigator = navigator;
        this.display = calledDisplay;
    }

    @Override
    public final void hide() {
    }

    @Override
    public final void run() {
        final Display display = this.display;
        System.out.println("Entering activate select waypoint");
        // The file is read only when the form is first built; a later change of filePath is not
        // reloaded.
        if (this.form == null) {
            this.display = display;
            this.form = new Form(Translation.get(141));
            this.form.addCommand(WaypointSelectForm.selectCommand);
            this.form.addCommand(WaypointSelectForm.cancelCommand);
            this.form.setCommandListener(this);
            this.form.setItemStateListener(this);
            this.loadWaypoints();
            this.form.append(this.waypointChoice);
        }
        this.display.setCurrent(this.form);
    }

    private void loadWaypoints() {
        // Matched only by file name at the end of the path, for either extension.
        if (this.filePath.endsWith("/wpt.gpx") || this.filePath.endsWith("/wpt.kml")) {
            Downloader.flushWaypoints();
        }
        final InputStream stream = Util.openStream(this.filePath);
        try {
            this.waypoints = LabeledPoint.parseAll(stream, true, null);
            if (this.waypoints != null) {
                for (int i = 0; i < this.waypoints.length; ++i) {
                    // A null name still gets an empty row, so each choice index equals the
                    // position in waypoints.
                    if (this.waypoints[i].name != null) {
                        this.waypointChoice.append(Translation.doCharMap(this.waypoints[i].name), null);
                    }
                    else {
                        this.waypointChoice.append("", null);
                    }
                }
            }
        }
        catch (Exception ex) {
            if (AppSettings.logEnabled) {
                Log.debug(new StringBuffer().append("Exception while loading waypoints : ").append(ex.getMessage()).toString());
            }
        }
        finally {
            // If openStream returned null, close() throws here and is ignored.
            try {
                stream.close();
            }
            catch (Exception ex) {}
        }
    }

    @Override
    public final void itemStateChanged(final Item item) {
    }

    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == WaypointSelectForm.selectCommand) {
            final int index = this.waypointChoice.getSelectedIndex();
            // Nothing happens when parsing failed or no row is selected; index is -1 for an empty
            // list.
            if (this.waypoints == null || index < 0) {
                return;
            }
            this.selectedWaypoint = this.waypoints[index];
            this.navigator.advanceScenario();
        }
        else if (command == WaypointSelectForm.cancelCommand) {
            this.navigator.goBack();
        }
    }
}
