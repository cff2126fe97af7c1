/*
 * Lists the waypoints parsed from the file at filePath in an exclusive choice list and, on Select,
 * stores the chosen Waypoint in selectedWaypoint and advances the controller's state machine.
 * filePath must be set and show called before run; the first run builds the form and the rows, and
 * later runs only redisplay them. Rows match the waypoints array one to one, so a row index is
 * also a waypoint index.
 */
package com.evsator.ui;

import com.evsator.cache.Waypoint;
import com.evsator.translation.Translation;
import com.evsator.collections.Log;
import com.evsator.collections.TraceLogger;
import com.evsator.collections.TrafficUtils;

import java.io.InputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public final class WaypointSelectScreen implements Runnable, Screen, CommandListener, ItemStateListener {
	private static final Command selectCommand = new Command(Translation.get(140), Command.OK, 0);

	private Form form = null;
	private ChoiceGroup waypointList = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
	private static final Command backCommand = new Command(Translation.get(1), Command.CANCEL, 2);
	private static final Command sortCommand = new Command(Translation.get(139), Command.ITEM, 2);
	private Display display = null;
	private AppController navigator = null;
	public String filePath;
	private Waypoint[] waypoints = null;
	public Waypoint selectedWaypoint = null;

	public WaypointSelectScreen() {
		new Waypoint();
	}

	public void show(Display display, AppController controller) {


		navigator = controller;
		this.display = display;

	}

	public void dispose() {
	}

	public void run() {
		activate(this.display);

	}

	private void activate(Display display) {
		System.out.println("Entering activate select waypoint");

		if (form == null) {
			this.display = display;
			form = new Form(Translation.get(141));

			form.addCommand(selectCommand);
			form.addCommand(backCommand);
			form.setCommandListener(this);

			form.setItemStateListener(this);

			loadWaypoints();

			form.append(waypointList);
		}
		this.display.setCurrent(form);
	}


	private void loadWaypoints() {
		// Trace files are closed before the stream is opened when the path ends in /wpt.gpx or
		// /wpt.kml.
		if(filePath.endsWith("/wpt.gpx") || filePath.endsWith("/wpt.kml")) {
			TraceLogger.closeTraceFiles();
		}
		InputStream stream = TrafficUtils.openStream(filePath);
		try {
			this.waypoints = Waypoint.parse(stream, true, null);

			if (waypoints != null) {
				for (int i = 0; i < waypoints.length; i++) {
					// A null label still gets an empty row, which keeps row n matched to
					// waypoints[n].
					if (waypoints[i].label != null)
						waypointList.append(Translation.doCharMap(waypoints[i].label), null);
					else
						waypointList.append("", null);
				}
			}
		} catch (Exception e) {
			// If parse throws, waypoints keeps its earlier value and no rows are added.
			if (AppConfig.debugLogging) {
				Log.debug("Exception while loading waypoints : " + e.getMessage());
			}
		} finally {
			try {
				// Close errors are ignored so that they do not replace the result of loading.
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == selectCommand) {
			int index = waypointList.getSelectedIndex();
			// With no waypoints or no selection, Select does nothing and the screen stays open.
			if (waypoints == null || index < 0) {
				return;
			}
			selectedWaypoint = waypoints[index];
			navigator.advanceStateMachine();
		} else if (c == backCommand) {
			navigator.goBack();

		}
	}

	public void itemStateChanged(Item i) {
	}
}
