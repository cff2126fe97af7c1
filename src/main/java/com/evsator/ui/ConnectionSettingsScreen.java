/*
 * Builds a form with a port field, two multiple-choice groups, a timeout field and a status field,
 * and runs a PoiDownloader on a new thread when Connect is chosen. show must come before run,
 * since run displays the form that show creates and commandAction uses the navigator that show
 * stores. Connect and Disconnect replace each other on the form, so one of them is offered at a
 * time.
 */
package com.evsator.ui;

import com.evsator.cache.GeoPoint2;
import com.evsator.translation.Translation;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class ConnectionSettingsScreen implements Runnable, Screen, CommandListener {
	public GeoPoint2 target = null;
	public String label = null;
	private static final Command connectCommand = new Command(Translation.get(47), Command.OK, 2);
	private static final Command cancelCommand = new Command(Translation.get(48), Command.CANCEL, 2);
	private static final Command disconnectCommand = new Command(Translation.get(1), Command.CANCEL, 2);
	private Form form = null;
	/**
	 * A maximum size of 2 caps entry at two characters.
	 */
	protected TextField portField = new TextField(Translation.get(49), "4", 2, TextField.NUMERIC);
	private ChoiceGroup modeChoice = new ChoiceGroup(Translation.get(50), ChoiceGroup.MULTIPLE);
	private ChoiceGroup protocolChoice = new ChoiceGroup(Translation.get(51), ChoiceGroup.MULTIPLE);
	protected TextField timeoutField = new TextField(Translation.get(52), "" + 15, 2, TextField.NUMERIC);
	protected TextField statusField = new TextField(Translation.get(53), "idle", 256, TextField.ANY);
	int sentCount = 0;
	int receivedCount = 0;
	private Display display;
	private AppController navigator;
	PoiDownloader worker = new PoiDownloader(this);

	public void show(Display display, AppController controller) {
		form = new Form(Translation.get(54));

		form.addCommand(connectCommand);
		form.addCommand(cancelCommand);

		form.append(portField);

		// The groups are built with the instance, not in show, so each call to show appends one
		// more entry to each of them.
		modeChoice.append(Translation.get(31), null);

		protocolChoice.append(Translation.get(31), null);

		form.append(modeChoice);
		form.append(protocolChoice);
		form.append(timeoutField);
		form.append(statusField);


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
		// Connect is swapped for Disconnect before the thread starts, and the shared worker is
		// handed this screen again, so each Connect starts a new Thread over the same
		// PoiDownloader object.
		if (c == connectCommand) {
			form.removeCommand(connectCommand);
			form.addCommand(disconnectCommand);
			worker.ui = this;
			new Thread(worker).start();
		} else if (c == cancelCommand) {
			navigator.goBack();
		} else if (c == disconnectCommand) {
			// Disconnect sets the worker's running flag and restores Connect without waiting for
			// the thread.
			worker.running = true;
			form.removeCommand(disconnectCommand);
			form.addCommand(connectCommand);
			statusField.setString(Translation.get(55));
		}
	}

	static ChoiceGroup getModeChoice(ConnectionSettingsScreen screen) {
		return screen.modeChoice;
	}

	static ChoiceGroup getProtocolChoice(ConnectionSettingsScreen screen) {
		return screen.protocolChoice;
	}
}
