/*
 * Shows four on/off options as single-entry checkbox groups and writes them back to AppConfig.
 * show rebuilds the Form and sets each box from its flag, and run then makes that Form current, so
 * show must run first. Save copies the four boxes to their flags, saves the configuration and
 * advances the controller; Cancel goes back without writing anything.
 */
package com.evsator.ui;

import com.evsator.translation.Translation;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class OptionsForm implements Screen, Runnable,
		CommandListener {
	/**
	 * In MIDP, command type 4 is OK and 3 is CANCEL.
	 */
	private static final Command saveCommand = new Command(Translation
			.get(0), 4, 2);
	private static final Command cancelCommand = new Command(Translation
			.get(1), 3, 2);
	/**
	 * Type 2 is MULTIPLE, so each group's single entry acts as a checkbox. The flags they drive do
	 * not follow the field names: unitChoice holds tracesEnabled, modeChoice debugLogging,
	 * soundChoice recordingEnabled and routeChoice offlineMode.
	 */
	private ChoiceGroup unitChoice = new ChoiceGroup(Translation
			.get(42), 2);
	private ChoiceGroup modeChoice = new ChoiceGroup(Translation
			.get(43), 2);
	private ChoiceGroup soundChoice = new ChoiceGroup(Translation
			.get(44), 2);
	private ChoiceGroup routeChoice = new ChoiceGroup(Translation
			.get(45), 2);
	private Display display;
	private AppController controller;
	private Form form;

	/**
	 * Builds a new Form on every call but reuses the same ChoiceGroup fields, releasing them from
	 * the previous Form and clearing them before appending their entry again.
	 */
	public final void show(Display display, AppController controller) {
		if (this.form != null) {
			// An Item can belong to only one Form at a time, so the old Form must drop the groups
			// before the new one appends them.
			this.form.deleteAll();
		}
		this.form = new Form(Translation.get(46));
		this.form.addCommand(saveCommand);
		this.form.addCommand(cancelCommand);
		// Clearing first keeps each group at one entry, so index 0 is its only box.
		this.unitChoice.deleteAll();
		this.unitChoice.append(Translation.get(31),
				null);
		this.form.append(this.unitChoice);
		this.modeChoice.deleteAll();
		this.modeChoice.append(Translation.get(31),
				null);
		this.form.append(this.modeChoice);
		this.soundChoice.deleteAll();
		this.soundChoice.append(Translation.get(31),
				null);
		this.form.append(this.soundChoice);
		this.routeChoice.deleteAll();
		this.routeChoice.append(Translation.get(31),
				null);
		this.form.append(this.routeChoice);
		// Set after the entries exist, so each box shows the current flag value on every show.
		this.unitChoice.setSelectedIndex(0, AppConfig.tracesEnabled);
		this.modeChoice.setSelectedIndex(0, AppConfig.debugLogging);
		this.soundChoice.setSelectedIndex(0, AppConfig.recordingEnabled);
		this.routeChoice.setSelectedIndex(0, AppConfig.offlineMode);
		this.form.setCommandListener(this);
		this.controller = controller;
		this.display = display;
	}

	public final void dispose() {}

	public final void run() {
		// Shows the Form built by the latest show; the flags are not reread here.
		Display display = this.display;
		OptionsForm optionsForm = this;
		optionsForm.display = display;
		optionsForm.display.setCurrent(optionsForm.form);
	}

	public final void commandAction(Command actionTriggered, Displayable source) {
		if (actionTriggered == saveCommand) {
			AppConfig.debugLogging = this.modeChoice.isSelected(0);
			AppConfig.tracesEnabled = this.unitChoice.isSelected(0);
			AppConfig.recordingEnabled = this.soundChoice.isSelected(0);
			AppConfig.offlineMode = this.routeChoice.isSelected(0);
			// The flags are saved before the controller moves on.
			AppConfig.saveConfig();
			controller.advanceStateMachine();
		} else if (actionTriggered == cancelCommand) {
			controller.goBack();
		}
	}
}
