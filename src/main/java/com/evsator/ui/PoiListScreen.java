/*
 * Shows the POIs stored in AppConfig as an exclusive choice list and edits them through commands.
 * refreshList rebuilds the rows from AppConfig.poiNames, where each entry is either a number
 * indexing poiTypeNames or free text, and records in listToPoi which stored index each row came
 * from. Adding or deleting changes AppConfig, saves the config, resets the controller's trackers
 * and rebuilds the rows. show must be called before run, which builds the form once and afterwards
 * only redisplays it.
 */
package com.evsator.ui;

import com.evsator.translation.Translation;
import com.evsator.collections.Log;
import com.evsator.collections.TraceLogger;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

public final class PoiListScreen implements Screen, CommandListener, ItemStateListener, Runnable {

	private static final Command closeCommand = new Command(Translation.get(1), Command.CANCEL, 2);
	private static final Command okCommand = new Command(Translation.get(0), Command.OK, 1);
	private static final Command exitCommand = new Command(Translation.get(48), Command.OK, 2);
	private Form form = null;
	private static final StringItem statusItem = new StringItem(Translation.get(274), "");
	private static final Command editCommand = new Command(Translation.get(236), Command.ITEM, 2);
	private static final Command deleteCommand = new Command(Translation.get(116), Command.ITEM, 2);
	private static final Command selectCommand = new Command(Translation.get(237), Command.ITEM, 2);
	private ChoiceGroup poiList = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
	private static final Command downloadAllCommand = new Command(Translation.get(47), Command.ITEM, 2);
	private Display display = null;
	private AppController navigator = null;
	private int count = 0;
	/**
	 * Row n shows stored entry listToPoi[n], for n below count; entries stored as a negative
	 * number get no row, so trailing slots can stay 0.
	 */
	private int[] listToPoi = new int[0];

	public void show(Display display, AppController controller) {

		navigator = controller;
		this.display = display;

	}

	public void dispose() {
	}

	public void run() {
		if (form == null) {

			form = new Form(Translation.get(273));
			form.addCommand(okCommand);
			form.addCommand(exitCommand);
			form.setCommandListener(this);
			form.setItemStateListener(this);

			form.addCommand(editCommand);
			form.addCommand(deleteCommand);
			form.addCommand(selectCommand);
			form.addCommand(downloadAllCommand);
			refreshList();
			form.append(poiList);

		}
		this.display.setCurrent(form);
	}

	/**
	 * Each append resizes to poiCount + 1 and writes slot poiCount - 1, so it expects the resize
	 * to raise poiCount by one. A type index stores that type's name text rather than its number,
	 * so refreshList shows it as text unless the name parses as a number. A non-null label appends
	 * a second entry, so one call adds zero, one or two POIs.
	 */
	public void addPoi(int typeNdx, String label) {
		if (typeNdx >= 0) {
			AppConfig.resizePoiArrays(AppConfig.poiCount + 1);
			AppConfig.poiNames[AppConfig.poiCount - 1] = AppConfig.poiTypeNames[typeNdx];
		}
		if(label != null)
		{
			AppConfig.resizePoiArrays(AppConfig.poiCount + 1);
			AppConfig.poiNames[AppConfig.poiCount - 1] = label;
		}
		AppConfig.saveConfig();
		navigator.resetTrackers();
		refreshList();
	}

	private void refreshList() {
		// Rows are deleted from the end so the indices of the remaining rows do not shift during
		// the loop.
		for (int i = poiList.size() - 1; i >= 0; i--) {
			poiList.delete(i);
		}
		count = 0;
		try {
			// Sized to poiCount, since each stored entry yields at most one row.
			listToPoi = new int[AppConfig.poiCount];
			for (int i = 0; i < AppConfig.poiCount; i++) {
				boolean showAsText = false;
				int typeNdx = -1;
				try {
					// Examples: "3" shows poiTypeNames[3], "-1" shows nothing, and "Cafe" or an
					// out-of-range number fails here and shows its own text. showAsText is set when
					// parsing or lookup fails.
					typeNdx = Integer.parseInt(AppConfig.poiNames[i]);
					
					if (typeNdx >= 0) {
						poiList.append(AppConfig.poiTypeNames[typeNdx], null);
						listToPoi[count] = i;
						count++;
					}
				} catch(Exception e)
				{
					showAsText = true;
				}
				
				if(showAsText)
				{
					poiList.append(AppConfig.poiNames[i], null);
					listToPoi[count] = i;
					count++;
				}
			}
		} catch (Exception e) {
			// A failure outside the inner parse, such as in the fallback append, ends the rebuild
			// and keeps the rows added so far.
			if (AppConfig.debugLogging) {
				Log.debug("Exception making managed poi list");
				Log.debug(e.getMessage());
			}
		}
	}

	public void itemStateChanged(Item i) {
	}

	/**
	 * A position of -1, meaning no selection, is returned as is instead of indexing listToPoi.
	 */
	private int selectedPoi() {
		int pos = poiList.getSelectedIndex();
		return pos < 0 ? pos : listToPoi[pos];
	}

	public void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			navigator.popToRootScreen();
		}
		if (c == exitCommand) {
			navigator.goBack();
		}
		if (c == selectCommand) {
			// The list position is mapped to its stored POI index.
			navigator.showPoiDetails(selectedPoi());
		}
		// Delete passes the stored index, or -1 with no selection, to removePoi, and then rebuilds
		// the rows so that listToPoi matches again.
		if (c == deleteCommand) {
			AppConfig.removePoi(selectedPoi());
			AppConfig.saveConfig();
			navigator.resetTrackers();
			refreshList();
		}
		if (c == editCommand) {
			navigator.showRouteSummary();
		}

		if (c == closeCommand) {
			navigator.goBack();
		}
		// Download covers every stored entry, including those without a row, and passes the stored
		// index.
		if (c == downloadAllCommand) {
			if (AppConfig.poiNames != null) {
				for (int i = 0; i < AppConfig.poiNames.length; i++) {
					TraceLogger.downloadPoi( i, navigator);
				}
			}
		}
	}
}
