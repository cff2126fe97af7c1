package com.evsator.ui;

import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import com.evsator.translation.Translation;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Class to allow the changing of certain advanced configuration parameters
 * on this mobile device's version of the software.
 */
public final class AdvancedConfigForm implements Screen, Runnable, CommandListener {
	private static final Command saveCommand = new Command(Translation.get(0),
			Command.OK, 2);

	/**
	 * When escaped.
	 */
	private static final Command backCommand = new Command(Translation.get(1),
			Command.CANCEL, 2);

	/**
	 * Choice of the detail map file.
	 */
	private ChoiceGroup detailMapChoice = new ChoiceGroup(Translation.get(21),
			ChoiceGroup.POPUP, TrafficUtils.listFiles(AppConfig.getLogAtlasUrl(),
					0, AppConfig.detailMap,
					null), null);

	/**
	 * Choice of the zoomed out map file.
	 */
	private ChoiceGroup zoomOutMapChoice = new ChoiceGroup(Translation.get(22),
			ChoiceGroup.POPUP, TrafficUtils.listFiles(AppConfig.getLogAtlasUrl(),
					0, AppConfig.zoomOutMap,
					null), null);

	/**
	 * Choice of the sub map path.
	 */
	private ChoiceGroup subMapChoice = new ChoiceGroup(Translation.get(23),
			ChoiceGroup.POPUP, TrafficUtils.listFiles("file:"
					+ AppConfig.mapRoot + "s", 1,
					AppConfig.subMap, ""), null);
	
	/**
	 * Choice of the character map file.
	 */
 	private ChoiceGroup characterMapChoice = new ChoiceGroup(Translation.get(240),
 			ChoiceGroup.POPUP, TrafficUtils.listFiles("file:"
 					+ AppConfig.logRoot + "Config/", 3,
 					AppConfig.characterMap, ""), null);
	/**
	 * Display object for drawing the progress bar and getting user input.
	 */
	private Display display;

	/**
	 * Application controller linked to this menu screen.
	 */
	private AppController controller;

	/**
	 * A user interface form for all the questions associated with this location.
	 * The information is pretty much static all the fields are defined at
	 * creation time.
	 */
	private Form form;

	/**
	 * Build the form with all the choices.
	 */
	public void show(final Display disp, final AppController appCont) {
		form = new Form(Translation.get(30));
		form.addCommand(saveCommand);
		form.addCommand(backCommand);

		// Each show() selects the first entry of every choice.
		zoomOutMapChoice.setSelectedIndex(0, true);
		form.append(zoomOutMapChoice);

		detailMapChoice.setSelectedIndex(0, true);
		form.append(detailMapChoice);

		subMapChoice.setSelectedIndex(0, true);
		form.append(subMapChoice);

		// Character images file
		characterMapChoice.setSelectedIndex(0, true);
		form.append(characterMapChoice);
		form.setCommandListener(this);

		controller = appCont;
		display = disp;
	}

	/**
	 * Do nothing here ...
	 */
	public void dispose() {
	}

	/**
	 * Run thread for the screen.
	 */
	public void run() {
		// This only displays the form, so show() must already have run to build it.
		display.setCurrent(form);
	}

	/**
	 * M ove to the next screen or update the advanced config screen when a
	 * button is pressed.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == saveCommand) {
			// Used for prompts to update the advanced configuration options
			// on the mobile device.
			try {
				if (AppConfig.debugLogging) Log.debug("Starting save advanced config values");
				if (AppConfig.debugLogging) Log.debug("initial config value : >" + AppConfig.binaryConfig + "<");
				if (AppConfig.debugLogging) Log.debug("First selected index :");
				AppConfig.zoomOutMap = zoomOutMapChoice.getString(zoomOutMapChoice
						.getSelectedIndex());
				AppConfig.detailMap = detailMapChoice.getString(detailMapChoice
						.getSelectedIndex());
				AppConfig.subMap = subMapChoice.getString(subMapChoice
						.getSelectedIndex());
				AppConfig.characterMap = characterMapChoice.getString(characterMapChoice
						.getSelectedIndex());
				// An empty character map name is stored as null.
				if (AppConfig.characterMap.length() < 1) {
					AppConfig.characterMap = null;
				}
				if (AppConfig.debugLogging) Log.debug("All values set for advanced config");
			} catch (Exception ex) {
				// After a failure, values set before it are kept. The save, reload and advance
				// below still run.
				Log.debug("Exception saving advanced config : "	+ ex.getMessage());
			}
			AppConfig.saveConfig();
			if (AppConfig.debugLogging) Log.debug("Advanced config saved");
			// Resources are reloaded from the new values before moving to the next screen.
			controller.reloadResources();
			controller.advanceStateMachine();
		} else {
			if (command == backCommand) {
				controller.goBack();
			}
		}
	}
}
