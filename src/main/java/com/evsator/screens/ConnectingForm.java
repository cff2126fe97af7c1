/*
 * Builds a form with retry and timeout fields, two option choice groups and a status field, and
 * runs a background DownloadTask on a new thread when the start command is chosen. start2 must run
 * before run or onAction, since it creates the form, stores the navigator and wraps the display
 * that those methods use. While the task runs, the start command is swapped for a cancel command.
 * Cancelling sets the task's cancelled flag, swaps the commands back and writes a status message.
 * The task gets this form as its host, and the static accessors give package code the two private
 * choice groups.
 */
package com.evsator.screens;

import com.evsator.translation.Translation;
import com.evsator.map.MapPoint;
import ui.widget.ActionListener;
import ui.widget.UiChoiceGroup;
import ui.widget.UiCommand;
import ui.widget.UiDisplay;
import ui.widget.UiForm;
import ui.widget.UiTextField;
import app.init.ScreenFactory;

import javax.microedition.lcdui.Display;

/**
 * A form that starts a background task, lets the user cancel it
 * and shows its status
 */
public final class ConnectingForm implements ActionListener, Screen, Runnable {
	public MapPoint device = null;

	public String address = null;

	private final UiCommand startCommand = ScreenFactory
			.getFactory().createCommand(
					Translation.get(47),
					4, 2);

	private final UiCommand backCommand = ScreenFactory
			.getFactory().createCommand(
					Translation.get(48),
					3, 2);

	private final UiCommand cancelCommand = ScreenFactory
			.getFactory().createCommand(
					Translation.get(1),
					3, 2);

	private UiForm form;

	protected UiTextField retryField = ScreenFactory
			.getFactory().createTextField(
					Translation.get(49),
					"4",
					2, 2);

	private UiChoiceGroup firstOption = ScreenFactory
			.getFactory().createChoiceGroup(
					Translation.get(50),
					2);

	private UiChoiceGroup secondOption = ScreenFactory
	.getFactory().createChoiceGroup(
			Translation.get(51),
			2);

	protected UiTextField timeoutField = ScreenFactory
			.getFactory().createTextField(
					Translation.get(52),
					"15",
					2, 2);

	/**
	 * The resulting status of the operation
	 */
	protected UiTextField statusField = ScreenFactory
			.getFactory().createTextField(
					Translation.get(53),
					"idle",
					256, 0);

	int retryCount = 0;

	int elapsedSeconds = 0;

	/**
	 * Background task run by the start command
	 */
	DownloadTask poller = new DownloadTask(this);

	private UiDisplay screenHandle;
	private ScreenManager navigator;

	public final boolean isReady() {
		return true;
	}

	public final void start2(Display display, ScreenManager navigator) {
		form = ScreenFactory.getFactory()
				.createForm(
						Translation
								.get(54));
		form.addCommand(startCommand);
		form.addCommand(backCommand);
		form.append(retryField);
		// Each choice group gets a single entry with the same translated label before both are
		// appended after the retry field.
		firstOption.append(Translation.get(31),
				null);
		secondOption.append(Translation.get(31),
				null);
		form.append(firstOption);
		form.append(secondOption);
		form.append(timeoutField);
		form.append(statusField);
		// Registering this object as listener is what routes the three commands to onAction.
		form.setListener(this);
		this.navigator = navigator;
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
		// Starting swaps the commands so only cancel and back are offered. host is set again
		// before every start, and each press launches a fresh thread over the same task object.
		if (event.matches(startCommand)) {
			form.removeCommand(startCommand);
			form.addCommand(cancelCommand);
			poller.host = this;
			new Thread(poller).start();
			return;
		}
		if (event.matches(backCommand)) {
			navigator.goBack();
			return;
		}
		if (event.matches(cancelCommand)) {
			// Cancelling only raises the flag on the shared task; no thread is interrupted or
			// joined here, and the status text changes at once.
			poller.cancelled = true;
			form.removeCommand(cancelCommand);
			form.addCommand(startCommand);
			statusField.setString(Translation.get(55));
			return;
		}
	}

	/**
	 * Package-level static access to a private field of the given form.
	 */
	static UiChoiceGroup getFirstOption(ConnectingForm connectingForm) {
		return connectingForm.firstOption;
	}

	static UiChoiceGroup getSecondOption(ConnectingForm connectingForm) {
		return connectingForm.secondOption;
	}

}
