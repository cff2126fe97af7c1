/*
 * show builds the Form only on its first call and records the display and controller only then, so
 * later calls change nothing; run makes that Form current. Save writes every field and the four
 * flags to AppConfig, saves and advances the controller. Store writes only the account and the two
 * interval fields, saves, and starts an upload while staying on this form. More opens the start
 * screen and Cancel goes back; neither writes anything.
 */
package com.evsator.ui;

import com.evsator.collections.TraceLogger;
import com.evsator.collections.TrafficUtils;
import com.evsator.translation.Translation;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Edits the account, interval and flag settings. Four checkboxes map to bits 24, 28, 29 and 40
 * of binaryConfig. Upload now sends the pending traces at once.
 */
public final class SettingsForm implements Screen, Runnable,
		CommandListener {
	/**
	 * In MIDP, command type 4 is OK, 3 is CANCEL and 8 is ITEM.
	 */
	private static final Command saveCommand = new Command(Translation
			.get(0), 4, 2);
	private static final Command cancelCommand = new Command(Translation
			.get(1), 3, 2);
	private static final Command storeCommand = new Command(Translation
			.get(33), 8, 2);
	private static final Command moreCommand = new Command(Translation
			.get(34), 8, 2);
	private static final Command uploadCommand = new Command(Translation
			.get(277), 8, 3);
	/**
	 * Type 2 is MULTIPLE; each group gets one entry in show and works as a checkbox.
	 */
	private ChoiceGroup optionChoice = new ChoiceGroup(Translation
			.get(262), 2);
	private ChoiceGroup routeChoice = new ChoiceGroup(Translation
			.get(36), 2);
	private TextField speedField;
	private TextField radiusField;
	private ChoiceGroup extraChoice;
	private ChoiceGroup segmentChoice = new ChoiceGroup(Translation
			.get(275), 2);
	private Form form = null;
	private TextField nameField;
	private TextField passwordField;
	private TextField timeField;
	private TextField distanceField;
	private Display display;
	private AppController controller;

	public final void show(Display display, AppController controller) {
		if (this.form == null) {
			this.form = new Form(Translation.get(37));
			this.form.addCommand(saveCommand);
			this.form.addCommand(cancelCommand);
			this.form.addCommand(uploadCommand);
			// Checked once when the Form is built, so a later change to bits 0 or 10 does not add
			// or remove More.
			if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 0)
					|| TrafficUtils.isFlagSet(AppConfig.binaryConfig, 10))
				this.form.addCommand(moreCommand);
			this.form.addCommand(storeCommand);
			// Constraint 0 is ANY and 2 is NUMERIC; the numeric fields below allow 3 or 4
			// characters.
			this.nameField = new TextField(Translation.get(38),
					AppConfig.uid, 40, 0);
			// Starts empty; an empty entry on save keeps the stored password.
			this.passwordField = new TextField(Translation.get(39),
					"", 40, 0);
			// submitInterval is held in seconds and shown in whole minutes: 300 shows as 5, while
			// 90 shows as 1 and is saved back as 60.
			this.timeField = new TextField(Translation.get(40),
					Integer.toString(AppConfig.submitInterval / 60), 3, 2);
			this.distanceField = new TextField(Translation
					.get(41), Integer.toString(AppConfig.sampleInterval), 3, 2);
			this.speedField = new TextField(Translation.get(228),
					Integer.toString(AppConfig.fastAngle), 3, 2);
			this.radiusField = new TextField(Translation
					.get(229), Integer
					.toString(AppConfig.suspensionDistance), 4, 2);
			this.optionChoice.append(Translation.get(31),
					null);
			// Each box starts from its current bit in binaryConfig.
			this.optionChoice.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,
					29));
			this.extraChoice = new ChoiceGroup(Translation
					.get(230), 2);
			this.extraChoice.append(Translation.get(31),
					null);
			this.extraChoice.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,
					28));
			this.form.append(this.nameField);
			this.form.append(this.passwordField);
			this.form.append(this.timeField);
			this.form.append(this.distanceField);
			this.form.append(this.optionChoice);
			this.routeChoice.append(Translation.get(31),
					null);
			this.routeChoice.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,
					24));
			this.form.append(this.routeChoice);
			this.segmentChoice.append(Translation.get(31), null);
			this.segmentChoice.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,
					40));
			this.form.append(this.segmentChoice);
			this.form.append(this.speedField);
			this.form.append(this.radiusField);
			this.form.append(this.extraChoice);
			this.form.setCommandListener(this);
			// Set only on the first call, inside the build branch.
			this.controller = controller;
			this.display = display;
		}
	}

	public final void dispose() {}

	/**
	 * Returns current when the text is not an integer: "" keeps current and "12" gives 12.
	 */
	private static int parseOr(String text, int current) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return current;
		}
	}

	public final void run() {
		display.setCurrent(form);
	}

	public final void commandAction(Command actionTriggered, Displayable source) {
		// Starts the upload only; the form stays open.
		if (actionTriggered == uploadCommand) {
			TraceLogger.uploadPending();
		} else if (actionTriggered == saveCommand) {
			AppConfig.uid = this.nameField.getString();
			if (this.passwordField.getString().length() > 0)
				AppConfig.password = this.passwordField.getString();
			// Minutes are stored times 60. An empty or invalid numeric field keeps the current
			// value.
			AppConfig.submitInterval = 60 * parseOr(this.timeField
					.getString(), AppConfig.submitInterval / 60);
			AppConfig.sampleInterval = parseOr(this.distanceField
					.getString(), AppConfig.sampleInterval);
			// Each updateFlag call returns binaryConfig with one bit set from its box, and the
			// result is assigned back before the next call.
			AppConfig.binaryConfig = TrafficUtils.updateFlag(AppConfig.binaryConfig, (short) 24,
					this.routeChoice.isSelected(0));
			AppConfig.binaryConfig = TrafficUtils.updateFlag(AppConfig.binaryConfig, (short) 28,
					this.extraChoice.isSelected(0));
			AppConfig.binaryConfig = TrafficUtils.updateFlag(AppConfig.binaryConfig, (short) 29,
					this.optionChoice.isSelected(0));
			AppConfig.fastAngle = parseOr(this.speedField
					.getString(), AppConfig.fastAngle);
			AppConfig.suspensionDistance = parseOr(this.radiusField
					.getString(), AppConfig.suspensionDistance);
			AppConfig.binaryConfig = TrafficUtils.updateFlag(AppConfig.binaryConfig, (short) 40,
					this.segmentChoice.isSelected(0));
			// All values are in AppConfig before saveConfig persists them, and the controller
			// moves on only afterwards.
			AppConfig.saveConfig();
			controller.advanceStateMachine();
		} else if (actionTriggered == cancelCommand) {
			controller.goBack();
		} else if (actionTriggered == storeCommand) {
			// Unlike Save, leaves the flags, fastAngle and suspensionDistance as they are, and
			// keeps the form open.
			AppConfig.uid = this.nameField.getString();
			if (this.passwordField.getString().length() > 0)
				AppConfig.password = this.passwordField.getString();
			AppConfig.submitInterval = 60 * parseOr(this.timeField
					.getString(), AppConfig.submitInterval / 60);
			AppConfig.sampleInterval = parseOr(this.distanceField
					.getString(), AppConfig.sampleInterval);
			AppConfig.saveConfig();
			// The upload starts after the new account and intervals are saved.
			TraceLogger.uploadPending();
		} else if (actionTriggered == moreCommand)
			controller.showStartScreen();
	}
}
