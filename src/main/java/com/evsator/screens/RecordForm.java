/*
 * Shows a form with name, note and code text fields. OK passes their three strings to
 * Downloader.save and goes back, while cancel just goes back. start2 must run before run and
 * onAction, because it creates the fields, registers this object as the form's listener and stores
 * the navigator and display wrapper.
 */
package com.evsator.screens;

import com.evsator.translation.Translation;
import com.evsator.draw.Downloader;
import ui.widget.ActionListener;
import ui.widget.UiCommand;
import ui.widget.UiDisplay;
import ui.widget.UiForm;
import ui.widget.UiTextField;
import app.init.ScreenFactory;

import javax.microedition.lcdui.Display;

/**
 * A form with name, note and code fields that are saved on OK
 */
public final class RecordForm implements ActionListener, Screen, Runnable {
	private final UiCommand okCommand = ScreenFactory.getFactory().createCommand(
			Translation.get(0), 4,
			2);

	private final UiCommand cancelCommand = ScreenFactory.getFactory().createCommand(
			Translation.get(1), 3, 2);

	private UiForm form;

	private UiTextField nameField;

	private UiTextField noteField;

	private UiTextField codeField;

	private UiDisplay screenHandle;

	private ScreenManager navigator;

	public final boolean isReady() {
		return true;
	}

	public final void start2(Display display, ScreenManager navigator) {
		form = ScreenFactory.getFactory().createForm(
				Translation.get(203));
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);

		// The fields are recreated with empty text on every start2 call, so earlier input is not
		// carried over.
		nameField = ScreenFactory.getFactory().createTextField(
				Translation.get(205), "", 40,
				0);
		noteField = ScreenFactory.getFactory().createTextField(
				Translation.get(206), "", 512,
				0);
		codeField = ScreenFactory.getFactory().createTextField(
				Translation.get(207), "", 10,
				0);

		form.append(nameField);
		form.append(noteField);
		form.append(codeField);
		form.setListener(this);
		this.navigator = navigator;
		screenHandle = ScreenFactory.getFactory().createDisplay(
				display);
	}

	public final void hide() {
		// nothing so far
	}

	public final void run() {
		screenHandle.setCurrent(form);
	}

	public final void onAction(final UiCommand event) {
		// Both commands leave through goBack; only OK saves, and nothing here checks the fields
		// for empty text.
		if (event.matches(okCommand)) {
			Downloader.save(nameField.getString(), noteField.getString(),
					codeField.getString());
			navigator.goBack();
			return;
		}
		if (event.matches(cancelCommand)) {
			navigator.goBack();
			return;
		}
	}

}
