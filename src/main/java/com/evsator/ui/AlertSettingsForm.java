/*
 * Lets the user pick a voice set and a volume for spoken prompts, try them, and save them to
 * AppConfig. show only records the display and controller, so it must come first; run then builds
 * a fresh Form around the two reused items and makes it current. OK writes the volume and voice
 * path to AppConfig, saves and advances the controller. Test applies the pending choices only for
 * one playback, and Mute and Back leave AppConfig untouched.
 */
package com.evsator.ui;

import com.evsator.collections.TrafficUtils;
import com.evsator.guidance.VoicePrompt;
import com.evsator.translation.Translation;

import java.io.InputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class AlertSettingsForm implements Screen,
		CommandListener {
	private Command backCommand = new Command(Translation.get(1),
			Command.EXIT, 3);
	private Command okCommand = new Command(Translation.get(0), Command.OK,
			1);
	private Command testCommand = new Command(Translation.get(142),
			Command.ITEM, 2);
	private Command muteCommand = new Command(Translation.get(143),
			Command.ITEM, 2);
	/**
	 * Ranges 0 to 10 and starts at 10; each step stands for ten units of AppConfig.volume.
	 */
	private Gauge volumeGauge = new Gauge(Translation.get(144),
			true, 10, 10);
	/**
	 * Entries come from TrafficUtils.listFiles over a file URL under AppConfig.voiceRoot and are
	 * read once, when this form object is created.
	 */
	private ChoiceGroup soundChoice = new ChoiceGroup(Translation
			.get(24), ChoiceGroup.POPUP, TrafficUtils.listFiles(
			"file:"
					+ AppConfig.voiceRoot
					+ "s", 1, AppConfig.subVoicePath, ""), null);
	private AppController controller;
	private Display display;

	public final void show(Display display, AppController controller) {
		this.controller = controller;
		this.display = display;
	}

	public final void run() {
		Form soundForm = new Form(Translation.get(145));
		soundForm.addCommand(testCommand);
		soundForm.addCommand(okCommand);
		soundForm.addCommand(backCommand);
		soundForm.addCommand(muteCommand);
		soundForm.setCommandListener(this);
		// Each run reselects the first entry rather than the saved voice path.
		soundChoice.setSelectedIndex(0, true);
		soundForm.append(soundChoice);
		// Integer division drops the units digit: a volume of 75 shows as 7 and is saved back as
		// 70 on OK.
		volumeGauge.setValue(AppConfig.volume/10);
		soundForm.append(volumeGauge);
		display.setCurrent(soundForm);
	}

	public final void dispose() {}

	public final void commandAction(Command actionTriggered, Displayable source) {
		if (actionTriggered == backCommand)
			controller.goBack();
		if (actionTriggered == okCommand) {
			AppConfig.volume = this.volumeGauge.getValue() * 10;
			AppConfig.subVoicePath = this.soundChoice
					.getString(this.soundChoice.getSelectedIndex());
			AppConfig.saveConfig();
			controller.advanceStateMachine();
		}
		if (actionTriggered == this.testCommand) {
			VoicePrompt voice = new VoicePrompt();
			// The globals are swapped so getVoicePath and playStream see the pending choices, then
			// restored below so that leaving with Back keeps the saved settings.
			int oldVolume = AppConfig.volume;
			String oldVoice = AppConfig.subVoicePath;
			AppConfig.subVoicePath = this.soundChoice
					.getString(this.soundChoice.getSelectedIndex());
			AppConfig.volume = this.volumeGauge.getValue() * 10;
			InputStream input = null;
			// A gauge at zero plays nothing.
			if (AppConfig.volume != 0) {
				input = TrafficUtils.openStream(AppConfig.getVoicePath()
						+ "Arrive.wav");
				voice.playStream(input, true);
				try {
					input.close();
				} catch (Exception e) {
				}
			}
			AppConfig.volume = oldVolume;
			AppConfig.subVoicePath = oldVoice;
		}
		// Only moves the gauge; the silence takes effect when OK saves it.
		if (actionTriggered == muteCommand)
			this.volumeGauge.setValue(0);
	}
}
