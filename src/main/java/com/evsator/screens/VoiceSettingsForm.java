/*
 * Voice and volume settings form. run() builds a fresh form with the voice list, a volume gauge
 * and a preview image of the saved voice. Picking a voice previews its image, and Test plays a
 * sound with the chosen values; both swap AppSettings only for the moment and then restore it. OK
 * is the only command that saves, and Mute just moves the gauge to zero.
 */
package com.evsator.screens;

import com.evsator.draw.Util;
import com.evsator.routing.RouteAction;
import com.evsator.translation.Translation;

import java.io.InputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public final class VoiceSettingsForm implements Screen, CommandListener, ItemStateListener {
    private Command backCommand = new Command(Translation.get(1), 7, 3);
    private Command okCommand = new Command(Translation.get(0), 4, 1);
    private Command testCommand = new Command(Translation.get(142), 8, 2);
    private Command muteCommand = new Command(Translation.get(143), 8, 2);
    private Form form;
    private Display display;
    /**
     * Gauge runs 0 to 10, while AppSettings.volume holds ten times that value.
     */
    private Gauge volumeGauge = new Gauge(Translation.get(144), true, 10, 10);
    private ChoiceGroup voiceChoice = new ChoiceGroup(Translation.get(24), 4, Util.listFiles("file:" + AppSettings.voicePath + "s", 1, AppSettings.voiceName, ""), null);
    /**
     * Form position of the appended preview image, or -1 when none is shown.
     */
    private int imageIndex = -1;
    private ScreenManager navigator;

    /**
     * Removes the previous preview first, so at most one image is on the form. If the stream or
     * image is missing, no image is left and imageIndex stays -1; the stream is closed even when
     * decoding fails.
     */
    private void showImage(final String s) {
        try {
            if (this.imageIndex >= 0) {
                this.form.delete(this.imageIndex);
            }
            this.imageIndex = -1;
            final InputStream stream;
            if ((stream = Util.openStream(s)) == null) {
                return;
            }
            final Image image;
            try {
                image = Image.createImage(stream);
            }
            finally {
                stream.close();
            }
            if (image == null) {
                return;
            }
            this.imageIndex = this.form.append(image);
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("Exception").append(ex.getMessage()).toString());
        }
    }

    @Override
    public final void itemStateChanged(final Item item) {
        if (item == this.voiceChoice) {
            // Preview the selected voice's image, then restore the saved voice
            final String voiceName = AppSettings.voiceName;
            // getVoiceFolder() reads AppSettings.voiceName, so the selected name is set only while
            // the image path is built and the saved name is then restored.
            AppSettings.voiceName = this.voiceChoice.getString(this.voiceChoice.getSelectedIndex());
            this.voiceChoice.getString(this.voiceChoice.getSelectedIndex());
            this.showImage(AppSettings.getVoiceFolder() + "voice.png");
            AppSettings.voiceName = voiceName;
        }
    }

    @Override
    public final boolean isReady() {
        return false;
    }

    @Override
    public final void start2(final Display calledDisplay, final ScreenManager navigator) {
        this.navigator = navigator;
        this.display = calledDisplay;
    }

    @Override
    public final void run() {
        // A new form on every run, so imageIndex is reset to match it.
        this.form = new Form(Translation.get(145));
        this.imageIndex = -1;
        this.form.addCommand(this.testCommand);
        this.form.addCommand(this.okCommand);
        this.form.addCommand(this.backCommand);
        this.form.addCommand(this.muteCommand);
        this.form.setCommandListener(this);
        // The list always opens on its first entry, while the preview below shows the saved voice.
        this.voiceChoice.setSelectedIndex(0, true);
        this.form.append(this.voiceChoice);
        this.form.setItemStateListener(this);
        // Integer division: a volume of 75 shows as 7, and pressing OK without change then saves
        // 70.
        this.volumeGauge.setValue(AppSettings.volume / 10);
        this.form.append(this.volumeGauge);
        this.showImage(AppSettings.getVoiceFolder() + "voice.png");
        this.display.setCurrent(this.form);
    }

    @Override
    public final void hide() {
    }

    @Override
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.backCommand) {
            this.navigator.goBack();
        }
        if (command == this.okCommand) {
            // Only here are the gauge and selection written back and saved, before moving on in
            // the scenario.
            AppSettings.volume = this.volumeGauge.getValue() * 10;
            AppSettings.voiceName = this.voiceChoice.getString(this.voiceChoice.getSelectedIndex());
            AppSettings.save();
            this.navigator.advanceScenario();
        }
        if (command == this.testCommand) {
            // Play with the chosen voice and volume, then restore the saved settings
            final RouteAction routeAction = new RouteAction();
            final int savedVolume = AppSettings.volume;
            final String voiceName = AppSettings.voiceName;
            AppSettings.voiceName = this.voiceChoice.getString(this.voiceChoice.getSelectedIndex());
            AppSettings.volume = this.volumeGauge.getValue() * 10;
            routeAction.play();
            AppSettings.volume = savedVolume;
            AppSettings.voiceName = voiceName;
        }
        // Changes only the gauge; the muted volume takes effect when OK saves it.
        if (command == this.muteCommand) {
            this.volumeGauge.setValue(0);
        }
    }
}
