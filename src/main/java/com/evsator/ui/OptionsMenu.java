/*
 * Shows a titled form holding a single-choice list of five translated entries. The picked index is
 * written into the controller before its state machine advances, and the back command calls goBack
 * instead. show only stores the display and controller, while run builds the form on first use and
 * then reuses it, so show must come before run. A choice commits in two ways: through the OK
 * command, or at once when any entry but the first is touched.
 */
package com.evsator.ui;

import com.evsator.translation.Translation;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Form with one exclusive list of five GPS types. The chosen index goes to
 * controller.gpsTypeSelected, then the controller's state machine advances.
 */
public final class OptionsMenu implements Screen, Runnable, CommandListener, ItemStateListener {
    private static final Command backCommand;
    private static final Command okCommand;
    private Display display;
    private ChoiceGroup choiceGroup;
    private AppController controller;
    private Form form;

    public OptionsMenu() {
        super();
        // Type 1 is Choice.EXCLUSIVE, so exactly one entry is selected at any time.
        this.choiceGroup = new ChoiceGroup("", 1);
    }

    public final void show(Display display, AppController appController) {
        this.controller = appController;
        this.display = display;
    }

    public final void dispose() {
    }

    public final void run() {
        this.startForm();
    }

    public final void itemStateChanged(Item item) {
        // Index 0 is left out, so touching the first entry only highlights it and waits for OK,
        // while any other entry commits immediately.
        if (item == this.choiceGroup && this.choiceGroup.getSelectedIndex() > 0) {
            this.controller.gpsTypeSelected = this.choiceGroup.getSelectedIndex();
            this.controller.advanceStateMachine();
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // Each case copies the index unchanged, and the five cases cover every index the
            // five-entry list can hold.
            switch (this.choiceGroup.getSelectedIndex()) {
                case 0: {
                    this.controller.gpsTypeSelected = 0;
                    break;
                }
                case 1: {
                    this.controller.gpsTypeSelected = 1;
                    break;
                }
                case 2: {
                    this.controller.gpsTypeSelected = 2;
                    break;
                }
                case 3: {
                    this.controller.gpsTypeSelected = 3;
                    break;
                }
                case 4: {
                    this.controller.gpsTypeSelected = 4;
                    break;
                }
            }
            this.controller.advanceStateMachine();
        } else if (command == backCommand) {
            this.controller.goBack();
        }
    }

    private void startForm() {
        // The form is built only once; later runs show the same form again with its last selection
        // still set.
        if (this.form == null) {
            this.form = new Form(Translation.get(118));
            this.form.addCommand(OptionsMenu.okCommand);
            this.form.addCommand(OptionsMenu.backCommand);
            this.form.setCommandListener(this);
            this.form.setItemStateListener(this);
            this.choiceGroup.append(Translation.get(119), null);
            this.choiceGroup.append(Translation.get(120), null);
            this.choiceGroup.append(Translation.get(121), null);
            this.choiceGroup.append(Translation.get(122), null);
            this.choiceGroup.append(Translation.get(123), null);
            this.form.append(this.choiceGroup);
            // Preselects the configured type and falls back to the first entry when the stored
            // value lies outside 0..4, for example -1 or 7.
            if (AppConfig.gpsType < 0 || AppConfig.gpsType >= 5) {
                this.choiceGroup.setSelectedIndex(0, true);
            } else {
                this.choiceGroup.setSelectedIndex(AppConfig.gpsType, true);
            }
        }
        this.display.setCurrent(this.form);
    }

    static {
        // Types 4 and 3 are MIDP's OK and CANCEL; priorities 1 and 2 put OK ahead of back.
        okCommand = new Command(Translation.get(0), 4, 1);
        backCommand = new Command(Translation.get(1), 3, 2);
    }
}
