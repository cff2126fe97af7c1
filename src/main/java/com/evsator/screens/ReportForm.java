/*
 * Builds a report form whose content depends on mode, which the caller must set before start2
 * runs, together with device, address, profile and selectedIndex. Mode 1 shows address and value
 * fields plus an extra command. Modes 3 and 4 put a choice group of entry types before those
 * fields. Mode 0 shows the profile caption, a rating field and the value field. OK sends the
 * entries through the Downloader call matching the mode and advances the navigator's scenario.
 * Cancel goes back, and the extra command hands the address and value to navigator.showReport.
 */
package com.evsator.screens;

import com.evsator.translation.Translation;
import com.evsator.map.MapPoint;
import com.evsator.map.PlaceRecord;
import com.evsator.draw.Downloader;
import ui.widget.ActionListener;
import ui.widget.UiChoiceGroup;
import ui.widget.UiCommand;
import ui.widget.UiDisplay;
import ui.widget.UiForm;
import ui.widget.UiTextField;
import app.init.ScreenFactory;

import javax.microedition.lcdui.Display;

/**
 * A form for entering a report and sending it
 */
public final class ReportForm implements ActionListener, Screen, Runnable {
	private final UiCommand okCommand = ScreenFactory.getFactory()
			.createCommand(Translation.get(0), 4, 2); 

	private final UiCommand cancelCommand = ScreenFactory.getFactory()
			.createCommand(Translation.get(1), 3, 2); 

	private final UiCommand extraCommand = ScreenFactory.getFactory().createCommand(
			Translation.get(92), 8, 2); 

	private UiForm form;

	private UiTextField addressField;

	private UiTextField valueField;

	private UiTextField optionField;

	private UiChoiceGroup choiceGroup = ScreenFactory.getFactory().createChoiceGroup(
			Translation.get(82),
			4);

	public MapPoint device = null;

	/**
	 * Suggested value for the address field
	 */
	public String address = null;

	/**
	 * In mode 0, the place the report refers to
	 */
	public PlaceRecord profile;

	/**
	 * Mode 1: address and value, with an extra command
	 * Mode 0: rating and value
	 * Mode 3: one of two entry types, address and value
	 * Mode 4: one of nine entry types, address and value
	 */
	public int mode = 0;

	/**
	 * If positive, the translation index of the entry
	 * to preselect in the choice group
	 */
	public int selectedIndex = -1;

	private UiDisplay screenHandle;
	private ScreenManager navigator;

	public final boolean isReady() {
		return true;
	}

	public final void start2(Display display, ScreenManager _navigator) {
		form = ScreenFactory.getFactory().createForm(
				Translation.get(93));
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		// The extra command exists only in mode 1, so onAction's extra branch can fire only there.
		if (mode == 1) {
			form.addCommand(extraCommand);
		}
		// Address and value fields are created in every mode but appended only by the mode blocks
		// below. Mode 0 leaves the address field off the form, and any other unlisted mode appends
		// neither.
		addressField = ScreenFactory.getFactory().createTextField(
				Translation.get(94), "",
				40, 0);
		if (address != null) {
			addressField.setString(address);
		}
		valueField = ScreenFactory.getFactory().createTextField(
				Translation.get(95), "",
				512, 0);
		if (mode == 1) {
			form.append(addressField);
			form.append(valueField);
		}
		if (mode == 3) {
			choiceGroup.append(Translation.get(260), null);
			choiceGroup.append(Translation.get(261), null);
			// The first entry is selected by default so a type is always chosen when OK reads the
			// selection.
			choiceGroup.setSelected(0, true);
			form.append(choiceGroup);
			form.append(addressField);
			form.append(valueField);
		}
		if (mode == 4) {
			choiceGroup.append(Translation.get(257),
					null);
			choiceGroup.append(Translation.get(253),
					null);
			choiceGroup.append(Translation.get(254),
					null);
			choiceGroup.append(Translation.get(255),
					null);
			choiceGroup.append(Translation.get(256),
					null);
			choiceGroup.append(Translation.get(258),
					null);
			choiceGroup.append(Translation.get(251),
					null);
			choiceGroup.append(Translation.get(252),
					null);
			choiceGroup.append(
					Translation.get(272), null);
			choiceGroup.setSelected(0, true);
			form.append(choiceGroup);
			form.append(addressField);
			form.append(valueField);
		}
		// selectedIndex is matched by translated text, e.g. 253 selects the entry showing
		// Translation.get(253), second in mode 4; zero or negative keeps the default.
		if (selectedIndex > 0) {
			for (int n = 0; n < choiceGroup.size(); ++n) {
				if (choiceGroup.getString(n).equals(
						Translation.get(selectedIndex))) {
					choiceGroup.setSelected(n, true);
				}
			}
		}
		if (mode == 0) {
			// The rating field starts with text 4 and is then set to 5, so 5 is what appears.
			optionField = ScreenFactory.getFactory().createTextField(
					Translation.get(96),
					Integer.toString(4), 1, 2);
			optionField.setString("5");
			// The caption is shown only when a profile exists and its caption is non-empty.
			if (profile != null && profile.caption != null
					&& profile.caption.length() > 0) {
				form.append(ScreenFactory.getFactory().createStringItem(null,
						profile.caption));
			}
			form.append(optionField);
			form.append(valueField);
		}
		form.setListener(this);
		navigator = _navigator;
		screenHandle = ScreenFactory.getFactory()
				.createDisplay(display);
	}

	public final void hide() {
		// nothing so far
	}

	public final void run() {
		screenHandle.setCurrent(form);
	}

	public final void onAction(final UiCommand event) {
		if (event.matches(okCommand)) {
			if (mode == 1) {
				Downloader.send(device, (short) 1, addressField.getString(),
						valueField.getString(), null);
			}
			if (mode == 3 || mode == 4) {
				// The displayed label of the selected entry is mapped back to a short code through
				// AppSettings.parseCode with codeTable, so the code follows the translated text.
				String typeName = choiceGroup.getString(choiceGroup.getSelectedIndex());
				short typeCode = AppSettings.parseCode(
						typeName, AppSettings.codeTable);
				Downloader.sendTyped(device, addressField.getString(),
						valueField.getString(), typeCode);
			}
			if (mode == 0) {
				// Mode 0 sends the profile's tag with the rating and value texts.
				Downloader.sendRating(profile.tag, optionField
						.getString(), valueField.getString());
			}
			// Every mode, including one with no send branch, advances the scenario after OK.
			navigator.advanceScenario();
			return;
		}
		if (event.matches(cancelCommand)) {
			navigator.goBack();
			return;
		}
		if (event.matches(extraCommand)) {
			navigator.showReport(addressField.getString(), valueField.getString());
			return;
		}
	}

}
