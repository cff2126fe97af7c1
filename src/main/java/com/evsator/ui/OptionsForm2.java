/*
 * Edits the settings of one POI source, chosen by selectedIndex, which indexes a set of parallel
 * arrays in AppConfig. run fills a form from those arrays at that index, adds two popups built
 * from files in the Media folder under the log root, and makes the form current. commandAction
 * writes every field back to the same index and saves the config; OK then resets the controller's
 * trackers and goes back, while save keeps the form open and starts a POI download. show only
 * stores the display and controller, so it must be called before run.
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
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class OptionsForm2 implements Screen, Runnable, CommandListener, ItemStateListener {
    private AppController owner;
    private Display display;
    private Form form;

    private TextField nameField;
    private TextField passwordField;
    private TextField urlField;
    private TextField queryField;
    private TextField zoomField;
    private TextField radiusField;
    private ChoiceGroup mediaChoice;
    private ChoiceGroup styleChoice;

    private static final Command okCommand = new Command(Translation.get(0), Command.OK, 1);
    private static final Command backCommand = new Command(Translation.get(1), Command.CANCEL, 2);
    private static final Command saveCommand = new Command(Translation.get(47), Command.ITEM, 2);

    /**
     * Index into each AppConfig poi array this form reads and writes. Set it before run; an index
     * the arrays do not have makes the form building throw, and run then goes back.
     */
    public int selectedIndex = 0;

    public final void show(Display disp, AppController c) {
        owner = c;
        display = disp;
    }

    public final void dispose() { }

    public final void run() {
        // show is called with the values it stored earlier, so this relies on an earlier show call
        // with the real display and controller.
        show(display, owner);

        // A failure while building the form is printed, and the screen is left without showing
        // the form.
        try {
            // Create form
            form = new Form(Translation.get(133));
            form.addCommand(okCommand);
            form.addCommand(backCommand);
    
            // Create fields
            nameField = new TextField(Translation.get(38), AppConfig.poiUserNames[selectedIndex], 40, TextField.ANY);
            passwordField = new TextField(Translation.get(39), "", 40, TextField.ANY);
            // The POI name is shown read-only, yet it is still written back on OK and save.
            queryField = new TextField(Translation.get(83), AppConfig.poiNames[selectedIndex], 30, TextField.UNEDITABLE);
            // zoomField holds the warning distance, up to 3 digits, and radiusField the frequency,
            // up to 5; a NUMERIC field can still be left empty, which commandAction rejects.
            zoomField = new TextField(Translation.get(232), Integer.toString(AppConfig.poiWarningDistances[selectedIndex]), 3, TextField.NUMERIC);
            radiusField = new TextField(Translation.get(235), Integer.toString(AppConfig.poiFrequencies[selectedIndex]), 5, TextField.NUMERIC);
            urlField = new TextField(Translation.get(89), AppConfig.poiUrls[selectedIndex], 50, TextField.ANY);
            // listFiles receives the Media folder, the number 4 or 5 and the stored sound or image
            // for this index; its returned strings become the popup entries, with no images.
            mediaChoice = new ChoiceGroup(Translation.get(233), ChoiceGroup.POPUP,
                TrafficUtils.listFiles("file:" + AppConfig.logRoot + "Media/", 4, AppConfig.poiWarningSounds[selectedIndex], ""), null);      
            styleChoice = new ChoiceGroup(Translation.get(199), ChoiceGroup.POPUP,
                TrafficUtils.listFiles("file:" + AppConfig.logRoot + "Media/", 5, AppConfig.poiWarningImages[selectedIndex], ""), null);      
    
            // Add items to the form
            form.append(queryField);
            form.append(zoomField);
            form.append(mediaChoice);
            form.append(styleChoice);
            form.append(urlField);
            form.append(radiusField);
    
            form.append(nameField);
            form.append(passwordField);
            form.setCommandListener(this);
            form.setItemStateListener(this);
    
            // Add save command
            form.addCommand(saveCommand);
        } catch (Exception e) { System.out.println("Exception : " + e.getMessage()); e.printStackTrace(); owner.goBack(); return; };
        // Show form
        display.setCurrent(form);
    }
    public final void itemStateChanged(Item item) {
    }

    /**
     * okCommand and saveCommand both store every field. Only okCommand then resets trackers
     * and leaves, and only saveCommand starts a download. backCommand leaves without storing
     * anything.
     */
    public final void commandAction(Command c, Displayable d) {
        // Store the entered values
        if (c == okCommand || c == saveCommand) {
            // The numeric fields are read first. If one is empty nothing is stored and the form
            // stays open.
            int frequency, distance;
            try {
                frequency = Integer.parseInt(radiusField.getString());
                distance = Integer.parseInt(zoomField.getString());
            } catch (NumberFormatException e) {
                return;
            }
            // Nothing is written until both numbers have parsed, so an empty numeric field leaves
            // every array entry for this index as it was.
            AppConfig.poiUserNames[selectedIndex] = nameField.getString();
            AppConfig.poiNames[selectedIndex] = queryField.getString();
            AppConfig.poiFrequencies[selectedIndex] = frequency;
            AppConfig.poiWarningDistances[selectedIndex] = distance;
            AppConfig.poiUrls[selectedIndex] = urlField.getString();
            // The text of the selected entry is stored, not its position in the popup.
            AppConfig.poiWarningSounds[selectedIndex] = mediaChoice.getString(mediaChoice.getSelectedIndex());
            AppConfig.poiWarningImages[selectedIndex] = styleChoice.getString(styleChoice.getSelectedIndex());

            // An empty password keeps the stored one, so a password can be replaced from this form
            // but never cleared.
            if(passwordField.getString() != null && passwordField.getString().length() > 0)
                AppConfig.poiPasswords[selectedIndex] = passwordField.getString();

            // Both OK and save persist the config before the controller resets its trackers or a
            // download starts.
            AppConfig.saveConfig();

            if(c == okCommand) {
                owner.resetTrackers();
                owner.goBack();
            }
        }

        if (c == backCommand) {
            owner.goBack();
        }

        // Runs after the store and save above for the same index; unlike OK, the form stays
        // current.
        if (c == saveCommand) {
            TraceLogger.downloadPoi(selectedIndex, owner);
        }
    }
}
