/*
 * Builds a settings form that edits AppSettings fields and flag ids and saves them back on OK or
 * Reset. start2 builds the form once and keeps the navigator and display, and run shows it. OK
 * parses the numeric fields, writes every field and four flags, saves and advances the scenario.
 * Reset writes only the text and timing fields, saves and restarts the Downloader. The map command
 * starts a download and the extra command opens the export screen.
 */
package com.evsator.screens;

import app.init.ScreenFactory;

import ui.toolkit.CommandHandler;
import ui.toolkit.UiChoiceGroup;
import ui.toolkit.UiCommand;
import ui.toolkit.UiDisplay;
import ui.toolkit.UiForm;
import ui.toolkit.UiTextField;

import com.evsator.draw.Downloader;
import com.evsator.draw.Util;
import com.evsator.translation.Translation;

import javax.microedition.lcdui.Display;

public final class SettingsScreen
    implements CommandHandler, Screen, Runnable
{

    /**
     * The commands are static, so every instance shares them, and each instance that builds its
     * form creates them again.
     */
    private static UiCommand okCommand;
    private static UiCommand mapCommand;
    private static UiCommand cancelCommand;
    private static UiCommand resetCommand;
    private static UiCommand extraCommand;
    private UiChoiceGroup option1;
    private UiChoiceGroup option2;
    private UiChoiceGroup option3;
    private UiTextField speedField;
    private UiTextField rateField;
    private UiChoiceGroup option4;
    private UiForm menuList;
    private UiTextField distanceField;
    private UiTextField nameField;
    private UiTextField minutesField;
    private UiTextField secondsField;
    private UiDisplay displayHolder;
    private ScreenManager navigator;

    public final boolean isReady()
    {
        return true;
    }

    public final void start2(Display display, ScreenManager navigator)
    {
        // Once menuList exists nothing is rebuilt. The navigator and display wrapper are set only
        // on the first call, and the fields keep the values they were first given instead of
        // reloading AppSettings.
        if (menuList == null)
        {
            okCommand = ScreenFactory.getFactory().createCommand(Translation.get(0), 4, 2);
            mapCommand = ScreenFactory.getFactory().createCommand(Translation.get(277), 8, 3);
            cancelCommand = ScreenFactory.getFactory().createCommand(Translation.get(1), 3, 2);
            resetCommand = ScreenFactory.getFactory().createCommand(Translation.get(33), 8, 2);
            extraCommand = ScreenFactory.getFactory().createCommand(Translation.get(34), 8, 2);
            option1 = ScreenFactory.getFactory().createChoiceGroup(Translation.get(262), 2);
            option2 = ScreenFactory.getFactory().createChoiceGroup(Translation.get(276), 2);
            option3 = ScreenFactory.getFactory().createChoiceGroup(Translation.get(275), 2);
            menuList = ScreenFactory.getFactory().createForm(Translation.get(37));
            menuList.addCommand(okCommand);
            menuList.addCommand(cancelCommand);
            menuList.addCommand(mapCommand);
            // The extra command is offered only when id 0 or id 10 is set in AppSettings.flags.
            if (Util.hasId(AppSettings.flags, 0) || Util.hasId(AppSettings.flags, 10))
            {
                menuList.addCommand(extraCommand);
            }
            menuList.addCommand(resetCommand);
            distanceField = ScreenFactory.getFactory().createTextField(Translation.get(38), AppSettings.distanceText, 40, 0);
            // The name field starts empty, and onCommand replaces nameText only when something was
            // typed.
            nameField = ScreenFactory.getFactory().createTextField(Translation.get(39), "", 40, 0);
            // Minutes are shown as intervalSeconds divided by 60, and saving writes minutes times
            // 60, so 150 seconds shows as 2 and is saved back as 120.
            minutesField = ScreenFactory.getFactory().createTextField(Translation.get(40), Integer.toString(AppSettings.intervalSeconds / 60), 3, 2);
            secondsField = ScreenFactory.getFactory().createTextField(Translation.get(41), Integer.toString(AppSettings.secondsValue), 3, 2);
            speedField = ScreenFactory.getFactory().createTextField(Translation.get(228), Integer.toString(AppSettings.speedValue), 3, 2);
            rateField = ScreenFactory.getFactory().createTextField(Translation.get(229), Integer.toString(AppSettings.rateValue), 4, 2);
            // Each check box is tied to one flag id: option1 to 29, option4 to 28, option2 to 24
            // and option3 to 40. onCommand writes them back under the same ids.
            option1.append(Translation.get(31), null);
            option1.setSelected(0, Util.hasId(AppSettings.flags, 29));
            option4 = ScreenFactory.getFactory().createChoiceGroup(Translation.get(230), 2);
            option4.append(Translation.get(31), null);
            option4.setSelected(0, Util.hasId(AppSettings.flags, 28));
            option3 = ScreenFactory.getFactory().createChoiceGroup(Translation.get(275), 2);
            option3.append(Translation.get(31), null);
            option3.setSelected(0, Util.hasId(AppSettings.flags, 40));
            menuList.appendTextField(distanceField);
            menuList.appendTextField(nameField);
            menuList.appendTextField(minutesField);
            menuList.appendTextField(secondsField);
            menuList.appendChoiceGroup(option1);
            menuList.appendChoiceGroup(option4);
            option2.append(Translation.get(31), null);
            option2.setSelected(0, Util.hasId(AppSettings.flags, 24));
            menuList.appendChoiceGroup(option2);
            menuList.appendChoiceGroup(option3);
            menuList.appendTextField(speedField);
            menuList.appendTextField(rateField);
            menuList.setCommandHandler(this);
            this.navigator = navigator;
            displayHolder = ScreenFactory.getFactory().createDisplay(display);
        }
    }

    public final void hide()
    {
    }

    public final void run()
    {
        UiDisplay displayHolder2 = displayHolder;
        displayHolder = displayHolder2;
        displayHolder.show(menuList);
    }

    public final void onCommand(UiCommand command)
    {
        if (command.isSame(mapCommand))
        {
            // The download starts without leaving the screen, and none of the branches below match
            // this command.
            Downloader.start(false, true);
        }
        if (command.isSame(okCommand))
        {
            int minutes;
            int seconds;
            int speed;
            int rate;
            // Integer.valueOf throws on empty or non-numeric text. When it does, nothing is
            // changed and the screen stays open.
            try
            {
                // All four values are parsed before anything is written, so a bad entry leaves
                // AppSettings untouched.
                minutes = Integer.valueOf(minutesField.getText()).intValue();
                seconds = Integer.valueOf(secondsField.getText()).intValue();
                speed = Integer.valueOf(speedField.getText()).intValue();
                rate = Integer.valueOf(rateField.getText()).intValue();
            }
            catch (NumberFormatException e)
            {
                return;
            }
            AppSettings.distanceText = distanceField.getText();
            if (nameField.getText().length() > 0)
            {
                AppSettings.nameText = nameField.getText();
            }
            // Flag 24, set from option2, also gates the map command in PoiListScreen.
            AppSettings.intervalSeconds = minutes * 60;
            AppSettings.secondsValue = seconds;
            AppSettings.flags = Util.setId(AppSettings.flags, (short)24, option2.isSelected(0));
            AppSettings.flags = Util.setId(AppSettings.flags, (short)28, option4.isSelected(0));
            AppSettings.flags = Util.setId(AppSettings.flags, (short)29, option1.isSelected(0));
            AppSettings.speedValue = speed;
            AppSettings.rateValue = rate;
            AppSettings.flags = Util.setId(AppSettings.flags, (short)40, option3.isSelected(0));
            // Values are saved before the scenario advances.
            AppSettings.save();
            navigator.advanceScenario();
            return;
        }
        if (command.isSame(cancelCommand))
        {
            navigator.goBack();
            return;
        }
        if (command.isSame(resetCommand))
        {
            // Reset parses only the two time fields; speed, rate and the check boxes are not
            // written here.
            int minutes;
            int seconds;
            try
            {
                minutes = Integer.valueOf(minutesField.getText()).intValue();
                seconds = Integer.valueOf(secondsField.getText()).intValue();
            }
            catch (NumberFormatException e)
            {
                return;
            }
            AppSettings.distanceText = distanceField.getText();
            if (nameField.getText().length() > 0)
            {
                AppSettings.nameText = nameField.getText();
            }
            AppSettings.intervalSeconds = minutes * 60;
            AppSettings.secondsValue = seconds;
            // The settings are saved before the Downloader restarts.
            AppSettings.save();
            Downloader.restart();
            return;
        }
        if (command.isSame(extraCommand))
        {
            navigator.showExport();
            return;
        }
    }

    public SettingsScreen()
    {
        // menuList starts null, and start2 takes that as the sign that the form is still to be
        // built.
        option1 = null;
        option2 = null;
        option3 = null;
        menuList = null;
    }

}
