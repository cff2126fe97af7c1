/*
 * Lets the user pick POI types, and optionally TomTom POI files, for the current region, then
 * hands the picks back to the controller. show stores the Display and AppController, and run must
 * follow it. run builds the form once, filling a single-choice or multi-choice list from
 * AppConfig, and makes it current. On OK, commandAction turns the checked entries into
 * selectedIds, extraNames, lastSelectedId and lastExtraName and calls advanceStateMachine; Cancel
 * calls goBack. The form is built only while form is null, so changing selectionMode or
 * regionPrefix after the first run does not rebuild the list.
 */
package com.evsator.ui;

import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import com.evsator.translation.Translation;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public final class MapSelectForm implements Screen, Runnable, CommandListener, ItemStateListener
{
    private static final Command okCommand = new Command(Translation.get(0), Command.OK, 1);
    private static final Command cancelCommand = new Command(Translation.get(1), Command.CANCEL, 2);
    private Form form;
    private ChoiceGroup choices = null;
    private static final Command selectAllCommand = new Command(Translation.get(130), Command.CANCEL, 2);
    private static final Command deselectAllCommand = new Command(Translation.get(131), Command.CANCEL, 2);
    private Display display;
    private AppController owner;
    /**
     * Flag string tested with TrafficUtils.isFlagSet against each POI type's group and against
     * group numbers; only entries whose group is flagged here are listed.
     */
    public String regionPrefix = "";
    /**
     * Output of OK: a flag string with one flag per checked POI type, set through
     * TrafficUtils.setFlag at that type's index in AppConfig.poiTypeNames.
     */
    public String selectedIds = "";
    /**
     * Output of OK: checked entries that are not POI type names, each followed by ";", for example
     * "a.ov2;b.csv;".
     */
    public String extraNames = "";
    private boolean hasTomTom = false;
    /**
     * 1 gives an exclusive list with the first entry preselected; any other value gives a multiple
     * list preselected from AppConfig.visiblePoiTypes.
     */
    public int selectionMode = 0;
    /**
     * Index of the last checked POI type seen by the OK loop; OK writes it only when at least one
     * POI type is checked.
     */
    public int lastSelectedId = -1;
    public String lastExtraName = null;

    public final void show(Display d, AppController app)
    {
        owner = app;
        this.display = d;
    }

    public final void dispose() {}

    public final void run()
    {
        int itemCount = 0;
        if (form == null)
        {
            form = new Form(Translation.get(133));
            form.addCommand(okCommand);
            form.addCommand(cancelCommand);
            form.setCommandListener(this);
            form.setItemStateListener(this);
            form.addCommand(selectAllCommand);
            form.addCommand(deselectAllCommand);
            try
            {
                if (selectionMode == 1)
                    choices = new ChoiceGroup("", Choice.EXCLUSIVE);
                else
                    choices = new ChoiceGroup("", Choice.MULTIPLE);
                // Starts at 1, so entry 0 of the POI type tables is never listed.
                for (int i = 1; i < AppConfig.poiTypeCount; i++)
                {
                    if ((AppConfig.poiTypeNames[i] != null) && TrafficUtils.isFlagSet(regionPrefix, AppConfig.poiTypeGroups[i]))
                    {
                        int newItem = choices.append(AppConfig.poiTypeNames[i], null);
                        itemCount++;
                        // Preselection from the visible set applies only in multiple mode;
                        // exclusive mode picks its entry after the list is filled.
                        if ((selectionMode == 0) && TrafficUtils.isFlagSet(AppConfig.visiblePoiTypes, i))
                            choices.setSelectedIndex(newItem, true);
                    }
                }
                hasTomTom = false;
                // Searches groups from 1 for one named "tomtom" that is flagged in regionPrefix;
                // the first match is enough to add files.
                for (int i = 1; i < AppConfig.maxGroups; i++)
                {
                    if ((AppConfig.groupNames[i] != null) && AppConfig.groupNames[i].equals("tomtom"))
                    {
                        if (TrafficUtils.isFlagSet(regionPrefix, i))
                        {
                            hasTomTom = true;
                            break;
                        }
                    }
                }
                if (hasTomTom)
                {
                    FileConnection dir = null;
                    String filename = null;
                    try
                    {
                        // Lists the TTPOI directory under AppConfig.logRoot; any failure to open
                        // or list it is swallowed, and the finally closes whatever was opened.
                        dir = (FileConnection)Connector.open("file:" + AppConfig.logRoot + "TTPOI");
                        Enumeration e = dir.list();
                        while (e.hasMoreElements())
                        {
                            int newItem = 0;
                            filename = (String)e.nextElement();
                            // Only names ending in ov2 or csv become entries; newItem holds the
                            // index of the appended file for the preselection below.
                            if ((filename.endsWith("ov2")) || filename.endsWith("csv"))
                            {
                                newItem = choices.append(filename, null);
                                itemCount++;
                            }
                            int i = 0;
                            // Walks the fields of AppConfig.tomtomList by position until getField
                            // returns null, selecting the file when a field equals its name.
                            while (TrafficUtils.getField(AppConfig.tomtomList,i) != null)
                            {
                                String item = TrafficUtils.getField(AppConfig.tomtomList,i);
                                if (item == null)
                                    break;
                                if (item.equals(filename))
                                {
                                    choices.setSelectedIndex(newItem, true);
                                    break;
                                }
                                i++;
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                    finally
                    {
                        try { if (dir != null) dir.close(); } catch (Exception ex) {}
                    }
                    if (AppConfig.debugLogging)
                        Log.debug("TomTom selected but no TomTom directory found");
                }
                // With an exclusive list the first entry is chosen, so OK returns one pick; an
                // empty list is left with nothing selected.
                if ((selectionMode == 1) && (itemCount > 0))
                    choices.setSelectedIndex(0, true);
                form.append(choices);
            }
            catch (Exception ex)
            {
                System.out.println("Exception : " + ex.getMessage());
                ex.printStackTrace();
            }
        }
        // Runs on every call, so later calls of run just show the form built the first time.
        display.setCurrent(form);
    }

    public final void itemStateChanged(Item item) {}

    public final void commandAction(Command c, Displayable d)
    {
        if (c == okCommand)
        {
            selectedIds = "";
            extraNames = "";
            lastExtraName = null;
            // Each checked entry is matched by its displayed text: text found in
            // AppConfig.poiTypeNames becomes a flag in selectedIds, and any other text, such as a
            // file name, goes to extraNames.
            for (short i = 0; i < choices.size(); i++)
            {
                if (choices.isSelected(i))
                {
                    short index = TrafficUtils.findIndex(AppConfig.poiTypeNames, choices.getString(i));
                    if (index >= 0)
                    {
                        // selectedIds and extraNames start empty on each OK.
                        selectedIds = TrafficUtils.setFlag(selectedIds, index);
                        lastSelectedId = index;
                    }
                    else
                    {
                        extraNames = extraNames + choices.getString(i);
                        extraNames = extraNames + ";";
                        lastExtraName = choices.getString(i);
                    }
                }
            }
            // Called only after all outputs are filled, so the controller reads a complete
            // selection.
            owner.advanceStateMachine();
        }
        else if (c == cancelCommand)
            owner.goBack();
        else if (c == selectAllCommand)
        {
            // Sets each entry in turn; select-all and deselect-all only change the list, and
            // nothing is returned until OK.
            for (int c2 = 0; c2 < choices.size(); c2++)
                choices.setSelectedIndex(c2, true);
        }
        else if (c == deselectAllCommand)
        {
            for (int c2 = 0; c2 < choices.size(); c2++)
                choices.setSelectedIndex(c2, false);
        }
    }
}
