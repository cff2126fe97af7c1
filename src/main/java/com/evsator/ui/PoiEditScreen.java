/*
 * Builds a form for a new entry whose fields depend on the public type set before show: types 3
 * and 4 add a popup of message categories, type 0 adds a one-digit interval field, and types 2 to
 * 4 leave out Save As. On Save, type 1 logs a waypoint and types 3 and 4 log a message with a
 * category code looked up from the chosen label, and then every save advances the controller's
 * state machine. target, type and selectedIndex must be set before show, since show reads type and
 * selectedIndex and Save reads target and type.
 */
package com.evsator.ui;

import com.evsator.cache.GeoPoint2;
import com.evsator.translation.Translation;
import com.evsator.collections.TraceLogger;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class PoiEditScreen implements Runnable, Screen, CommandListener {

	private Form form = null;

	private static final Command saveCommand = new Command(Translation.get(91), Command.OK, 2);
	private static final Command backCommand = new Command(Translation.get(1), Command.CANCEL, 2);
	private static final Command saveAsCommand = new Command(Translation.get(92), Command.ITEM, 2);

	private Display display = null;
	private AppController navigator = null;
	private TextField nameField;
	private TextField intervalField;
	private TextField notesField;
	public GeoPoint2 target = null;
	/**
	 * For types other than 3 and 4 the popup stays empty and off the form, so the preselect loop
	 * finds nothing.
	 */
	private ChoiceGroup typeChoice = new ChoiceGroup(Translation.get(82), ChoiceGroup.POPUP);
	public int type = 0;
	/**
	 * If positive, the translation id of the category to preselect (the stamp of a Report:n
	 * menu action).
	 */
	public int selectedIndex = -1;

	public void show(Display display, AppController controller) {

		form = new Form(Translation.get(93));

		form.addCommand(saveCommand);
		form.addCommand(backCommand);

		if (type != 2 && type != 3 && type != 4) {
			form.addCommand(saveAsCommand);
		}

		nameField = new TextField(Translation.get(94), "", 40, TextField.ANY);
		notesField = new TextField(Translation.get(95), "", 512, TextField.ANY);

		if (type == 3) {
			typeChoice.append(Translation.get(260), null);
			typeChoice.append(Translation.get(261), null);
			// Index 0 is selected explicitly so that Save always has a valid selected index to
			// read back.
			typeChoice.setSelectedIndex(0, true);
			form.append(typeChoice);
		}
		if (type == 4) {
			typeChoice.append(Translation.get(257), null);
			typeChoice.append(Translation.get(253), null);
			typeChoice.append(Translation.get(254), null);
			typeChoice.append(Translation.get(255), null);
			typeChoice.append(Translation.get(256), null);
			typeChoice.append(Translation.get(258), null);
			typeChoice.append(Translation.get(251), null);
			typeChoice.append(Translation.get(252), null);
			typeChoice.setSelectedIndex(0, true);
			form.append(typeChoice);
		}
		// Entries are matched by translated text; index 0 is selected already.
		if (selectedIndex > 0) {
			for (int n = 0; n < typeChoice.size(); ++n) {
				if (typeChoice.getString(n).equals(Translation.get(selectedIndex))) {
					typeChoice.setSelectedIndex(n, true);
				}
			}
		}

		form.append(nameField);
		form.append(notesField);
		if (type == 0) {
			// A maximum size of 1 limits the interval to a single character.
			intervalField = new TextField(Translation.get(96), Integer.toString(4), 1, TextField.NUMERIC );
			form.append(intervalField);
		}

		form.setCommandListener(this);


		this.navigator = controller;
		this.display = display;

	}

	public void dispose() {
	}

	public void run() {
		display.setCurrent(form);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == saveCommand) {
			if (type == 1) {
				TraceLogger.logWaypoint(target, (short) type, nameField.getString(), notesField.getString(), null);
			}
			if (type == 3 || type == 4) {
				String msgType = typeChoice.getString(typeChoice.getSelectedIndex());
				// Reading entry 1 is within range for both types, since type 3 has two entries and
				// type 4 has eight.
				System.out.println("MSg types " + typeChoice.getString(1) + " " + typeChoice.getSelectedIndex());
				// The code is found by the displayed translated label, so each popup label must
				// match an entry in messageTypeLabelIds.
				short msgCode = AppConfig.findTranslatedIndex(msgType, AppConfig.messageTypeLabelIds);
				TraceLogger.logMessage(target, nameField.getString(), notesField.getString(), msgCode);
			}
			// This runs for every type after any logging, including types 0 and 2, which log
			// nothing here.
			navigator.advanceStateMachine();
		} else if (c == backCommand) {
			navigator.goBack();
		} else if (c == saveAsCommand) {
			// Save As hands the typed name and notes to the error report screen and logs nothing
			// itself.
			navigator.showErrorReport(nameField.getString(), notesField.getString());
		}
	}
}
