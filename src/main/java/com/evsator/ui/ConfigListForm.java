package com.evsator.ui;

import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import com.evsator.translation.Translation;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * A managed form to allow the selection of a bluetooth device address or an advanced
 * configuration option.
 */
public final class ConfigListForm implements Screen, CommandListener {

	/**
	 * Command to use the selected device, as select does but without keep-alive.
	 */
	private static final Command okCommand = new Command(
	Translation.get(0), Command.SCREEN, 2);

	/**
	 * A command to select a source location.
	 */
	private static final Command selectCommand = new Command(Translation.get(97),
		Command.SCREEN, 2);

	/**
	 * A command to indicate that no initialization is required on the device.
	 */
	private static final Command noInitCommand = new Command(Translation.get(98),
		Command.SCREEN, 2);

	/**
	 * A command to cancel the selection.
	 */
	private static final Command cancelCommand = new Command(Translation.get(1),
		Command.SCREEN, 2);

	/**
	 * The list of bluetooth devices to choose from.
	 */
	private List list;

	/**
	 * A form to indicate the progress.
	 */
	private Form form;

	/**
	 * A string item for the progress text.
	 */
	private StringItem statusItem;

	/**
	 * The progress gauge is indicated with a simple bar.
	 */
	private Gauge progressGauge;

	/**
	 * True while loading is still in progress.
	 */
	private boolean loading;

	/**
	 * A display on which to draw the form.
	 */
	private Display display;

	/**
	 * A context controller to allow the form to return to the parent screen.
	 */
	private AppController controller;

	/**
	 * The list was created here yet.
	 */
	private boolean ready;

	/**
	 * Create an entry with given address and name. This array of entries is used
	 * to store the values of the addresses plus the names of the devices available
	 * to be sued in order to create a cleaner more readable list. <name, address>
	 */
	String entries[][]; // Store the names and addresses of available devices.

	/**
	 * A local storage available to temp variables. Stores the temporary status
	 * used for loading and other progress indicators.
	 */
	String statusText;

	/**
	 * Create the configuration list form with empty entries.
	 */
	public ConfigListForm() {
		super();

		entries = null;
		statusText = null;

		loading = false;

		ready = false;
	}

	/**
	 * Show the list of configuration options on a form.
	 * @param disp A display on which to draw the form.
	 * @param appCont A context controller to allow the form to return to the
	 * parent screen.
	 */
	public final void show(final Display disp, final AppController appCont) {
		controller = appCont;
		display = disp;
	}


	/**
	 * Show the progress form and start loading the configuration list.
	 */
	public final void run() {
		form = new Form(Translation.get(100));

		progressGauge = new Gauge(Translation.get(101), false, 100, 0);
		statusItem = new StringItem(" ", " ");
		form.append(progressGauge);
		form.append(statusItem);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);

		display.setCurrent(form);

		// loading is set before the tasks start, so isLoading() reports true from their first
		// check.
		loading = true;

		Thread t = new Thread(new ProgressTask2(this));
		t.start();

		Thread t2 = new Thread(new ProgressTask(this, this));
		t2.start();
		// Until this flag is true, and again after dispose(), showConfigList() does nothing.
		ready = true;
	}

	/**
	 * Destroy the form.
	 */
	public final void dispose() {
		ready = false;
	}

	/**
	 * Run the commands for this screen.
	 * @param command Command selected by the user.
	 * @param displayable Displayable object to which this command relates.
	 */
	public final void commandAction(final Command command,
		final Displayable displayable) {
		if ((command == okCommand) || (command == selectCommand)
			|| (command == noInitCommand)) {
			// Store the correct bluetooth device address for this gps / connection.
			String tmpPair[] = entries[list.getSelectedIndex()];
			AppConfig.btName = tmpPair[0];
			AppConfig.btAddress = tmpPair[1];
			AppConfig.gpsType = 0;
			// Keep-alive is only set here, never cleared.
			if (command == selectCommand) AppConfig.btKa = true;
			// Store the no initialization flag just to keep the same source.
			if (command == (noInitCommand)) {
				// Flag 17 is cleared for no-init and set for both OK and select.
				AppConfig.binaryConfig = TrafficUtils.updateFlag(AppConfig.binaryConfig, (short) 17, false);
				if (AppConfig.debugLogging) Log.debug("No init selected");
			} else {
				AppConfig.binaryConfig = TrafficUtils.updateFlag(AppConfig.binaryConfig, (short) 17, true);
				if (AppConfig.debugLogging) Log.debug("Init to be performed");
			}
			if (AppConfig.debugLogging) Log.debug("Binary flag settings : " + AppConfig.binaryConfig);

			// Always save the string config for storage after this point.
			AppConfig.saveConfig();
			controller.advanceStateMachine();
		} else {
			if (command == cancelCommand) {
				controller.goBack();
			}
		}
	}

	/**
	 * Give the progress task access to the gauge in order to update it's value.
	 */
	static Gauge getProgressGauge(final ConfigListForm that) {
		return that.progressGauge;
	}

	/**
	 * Return true is we are still working on the loading of devices.
	 */
 	static boolean isLoading(final ConfigListForm that) {
 		return that.loading;
 	}

 	/**
 	 * Show the list of configurations available to pick from, or the status
 	 * text if one was set.
 	 * @param that Configuration form and list instance.
 	 */
	static void showConfigList(final ConfigListForm that) {
		if (that.ready) {
			// The gauge is forced to full whether loading succeeded or not.
			that.loading = false;
			that.progressGauge.setValue(100);
			// A status text takes the place of the list. The progress form stays current with only
			// cancel available.
			if (that.statusText != null) {
				that.statusItem.setText(that.statusText);
				return;
			}
			// Set up the list with all the devices.
			that.list = new List(Translation.get(102), Choice.EXCLUSIVE);
			that.list.addCommand(okCommand);
			that.list.addCommand(selectCommand);
			that.list.addCommand(noInitCommand);
			that.list.addCommand(cancelCommand);
			that.list.setCommandListener(that);
			// entries must be non-null here, because no status text was set.
			for (int i = 0; i < that.entries.length; i++) {
				String tmpPair[] = that.entries[i];
				// Each row reads "name (address)" from the pair {name, address}.
				String tmpStr = tmpPair[0] + " (" + tmpPair[1] + ")";
				that.list.append(tmpStr, null);
			}
			that.display.setCurrent(that.list);
		}
	}
}
