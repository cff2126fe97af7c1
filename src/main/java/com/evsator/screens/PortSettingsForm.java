/*
 * Lets the user enter the address of a connection port, with commands that fill in a preset comm
 * or socket address and a checkbox tied to flag 17 of AppSettings.portFlags. Saving normalises the
 * address prefix and writes the address, the flag, an empty portSetting and the navigator's route
 * option into AppSettings. It then persists them and advances the navigator's scenario. When HRM
 * support is enabled, a further command stores the field's text as the HRM address instead. start2
 * must run first, because it creates the form and stores the display and navigator that run and
 * commandAction use.
 */
package com.evsator.screens;

import com.evsator.translation.Translation;
import com.evsator.draw.Log;
import com.evsator.draw.Util;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * A form for setting the connection port address
 */

public final class PortSettingsForm implements Screen, Runnable,
		CommandListener {
	/**
	 * The commands are static, so every instance shares them, and commandAction tells them apart
	 * by reference identity.
	 */
	private final static Command saveCommand = new Command(Translation
			.get(0), Command.OK, 2);

	private final static Command backCommand = new Command(Translation
			.get(1), Command.CANCEL, 2);

	private final static Command socketCommand = new Command(Translation
			.get(225), Command.ITEM, 2);

	private final static Command commCommand = new Command(Translation
			.get(224), Command.ITEM, 2);

	private final static Command hrmCommand = new Command("Set HRM", Command.ITEM, 2);

	private Form form;

	private TextField addressField;

	private ChoiceGroup optionGroup = new ChoiceGroup(Translation
			.get(111), Choice.MULTIPLE);

	private Display display;

	private ScreenManager navigator;

	public final boolean isReady() {
		return false;
	}

	public final void start2(final Display display,
			final ScreenManager navigator) {
		form = new Form(Translation.get(112));
		form.addCommand(saveCommand);
		form.addCommand(backCommand);
		form.addCommand(socketCommand);
		form.addCommand(commCommand);
		if (AppSettings.hrmSupport > 0)
			form.addCommand(hrmCommand);

		// The saved portAddress is prefilled only when portSetting is non-null and empty;
		// otherwise the field starts blank.
		addressField = null;
		if (AppSettings.portSetting != null
				&& AppSettings.portSetting.equals(""))
			addressField = new TextField(Translation.get(113),
					AppSettings.portAddress, 60, TextField.ANY);

		if (addressField == null)
			addressField = new TextField(Translation.get(113),
					"", 60, TextField.ANY);
		form.append(addressField);
		form.append(Translation.get(114));
		form.append("comm:AT5;baudrate=9600");
		form.append("socket://127.0.0.1:20175");
		optionGroup.append(Translation.get(31), null);
		optionGroup.setSelectedIndex(0, Util.isFlagSet(AppSettings.portFlags,
				17)); // set checkbox dependent on the current flags value
		form.append(optionGroup);
		form.setCommandListener(this);
		this.navigator = navigator;
		this.display = display;
		// Route option 4 overrides any prefilled address with the comm preset.
		if (this.navigator.routeOption == 4)
			addressField.setString("comm:AT5;baudrate=9600");
	}

	public final void hide() {
		// nothing so far
	}

	public final void run() {
		display.setCurrent(form);
	}

	public final void commandAction(final Command c, final Displayable d) {
		// The preset commands only change the field text; nothing is stored until save is chosen.
		if (c == socketCommand)
			addressField.setString("socket://127.0.0.1:20175");
		if (c == commCommand)
			addressField.setString("comm:AT5;baudrate=9600");
		if (c == hrmCommand) {
			// An empty field clears the HRM address to null. This branch saves and advances
			// without touching portAddress.
			if (addressField.getString().length() < 1) AppSettings.hrmAddress = null;
			else
			AppSettings.hrmAddress = addressField.getString();
			if (AppSettings.debug)
				Log.log("HRM address : " + AppSettings.hrmAddress);
			AppSettings.save();
			navigator.advanceScenario();
		}
		if (c == saveCommand) {
			AppSettings.portFlags = Util.setFlag(
					AppSettings.portFlags, (short) 17,
					optionGroup.isSelected(0)); // update flags value depending
                                                // on the current checkbox
			AppSettings.portAddress = addressField.getString();
			if (!AppSettings.portAddress.toLowerCase().startsWith("comm:")
					&& !AppSettings.portAddress.toLowerCase().startsWith(
							"socket://")) {
				AppSettings.portAddress = "comm:" + AppSettings.portAddress;
			} else {
				if (AppSettings.portAddress.toLowerCase().startsWith("comm:")
						&& !AppSettings.portAddress.startsWith("comm:"))
					AppSettings.portAddress = "comm:"
							+ AppSettings.portAddress.substring(5);
				if (AppSettings.portAddress.toLowerCase().startsWith("socket")
						&& !AppSettings.portAddress.startsWith("socket"))
					AppSettings.portAddress = "socket"
							+ AppSettings.portAddress.substring(6);
			}
			// An empty portSetting is the condition start2 checks to prefill the field from
			// portAddress next time.
			AppSettings.portSetting = "";
			AppSettings.portMode = navigator.routeOption;
			AppSettings.save();
			navigator.advanceScenario();
			return;
		}
		if (c == backCommand) {
			navigator.goBack();
			return;
		}
	}

}
