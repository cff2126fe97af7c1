/*
 * Lets the user pick POI categories and, when a tomtom source is enabled, POI files, then reports
 * the choice through public fields. run builds the form once from AppSettings: first the
 * categories allowed by categoryFilter, then the ov2 and csv files in the TTPOI folder, with
 * earlier choices preselected. On OK each checked row is sorted into category ids or unmatched
 * names before the scenario advances. Back returns with result 1, and two commands check or clear
 * every row.
 */
package com.evsator.screens;

import app.init.ScreenFactory;

import ui.toolkit.CommandHandler;
import ui.toolkit.DismissListener;
import ui.toolkit.UiChoiceGroup;
import ui.toolkit.UiCommand;
import ui.toolkit.UiDisplay;
import ui.toolkit.UiForm;
import ui.toolkit.UiItem;

import com.evsator.draw.Log;
import com.evsator.draw.Util;
import com.evsator.translation.Translation;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Display;

public final class TomTomPoiScreen
    implements DismissListener, CommandHandler, Screen, Runnable
{

    private final UiCommand okCommand;
    private final UiCommand backCommand;
    private UiForm menuList;
    private UiChoiceGroup poiList;
    private final UiCommand selectAllCommand;
    private final UiCommand clearAllCommand;
    private UiDisplay displayHolder;
    private ScreenManager navigator;
    /**
     * categoryFilter is set before run and is tested both against category types and against
     * source indices.
     */
    public String categoryFilter;
    public String selectedNames;
    public String unmatchedNames;
    private boolean tomtomFound;
    /**
     * mode 1 uses choice type 1 and preselects only the first row; any other mode uses type 2 and
     * preselects the categories in AppSettings.selectedCategories.
     */
    public int mode;
    public int selectedIndex;
    public String lastName;

    public final boolean isReady()
    {
        return true;
    }

    public final void start2(Display display, ScreenManager navigator)
    {
        this.navigator = navigator;
        displayHolder = ScreenFactory.getFactory().createDisplay(display);
    }

    public final void hide()
    {
    }

    public final void run()
    {
        UiDisplay displayHolder2 = displayHolder;
        displayHolder = displayHolder2;
        if (menuList == null)
        {
            menuList = ScreenFactory.getFactory().createForm(Translation.get(133));
            menuList.addCommand(okCommand);
            menuList.addCommand(backCommand);
            menuList.setCommandHandler(this);
            menuList.setDismissListener(this);
            menuList.addCommand(selectAllCommand);
            menuList.addCommand(clearAllCommand);
            try
            {
                if (mode == 1)
                {
                    poiList = ScreenFactory.getFactory().createChoiceGroup("", 1);
                } else
                {
                    poiList = ScreenFactory.getFactory().createChoiceGroup("", 2);
                }
                // i counts the rows listed, so the first row is preselected only when at least one
                // exists.
                int i = 0;
                // Index 0 is skipped in both the category and source tables. A category is listed
                // only when it has a name and its type id is in categoryFilter.
                for (int j = 1; j < AppSettings.categoryCount; j++)
                {
                    if (AppSettings.categoryNames[j] == null || !Util.hasId(categoryFilter, AppSettings.categoryTypes[j]))
                    {
                        continue;
                    }
                    int k = poiList.append(AppSettings.categoryNames[j], null);
                    i++;
                    if (mode == 0 && Util.hasId(AppSettings.selectedCategories, j))
                    {
                        poiList.setSelected(k, true);
                    }
                }

                tomtomFound = false;
                // Files are listed only if some source of type tomtom has its index in
                // categoryFilter; one match is enough.
                for (int l = 1; l < AppSettings.sourceCount; l++)
                {
                    if (AppSettings.sourceTypes[l] == null || !AppSettings.sourceTypes[l].equals("tomtom") || !Util.hasId(categoryFilter, l))
                    {
                        continue;
                    }
                    tomtomFound = true;
                    break;
                }

                if (tomtomFound)
                {
                    FileConnection connection = null;
                    // Any failure while listing is dropped, so the category rows still appear; the
                    // finally block closes the connection either way.
                    try
                    {
                        // The folder is TTPOI under storagePath, the same folder PoiSearcher opens
                        // its files from.
                        connection = (FileConnection)Connector.open((new StringBuffer()).append("file:").append(AppSettings.storagePath).append("TTPOI").toString());
                        for (Enumeration enumeration = connection.list(); enumeration.hasMoreElements();)
                        {
                            String s = (String)enumeration.nextElement();
                            int k1 = 0;
                            // Only names ending in ov2 or csv become rows.
                            if (s.endsWith("ov2") || s.endsWith("csv"))
                            {
                                k1 = poiList.append(s, null);
                                i++;
                            }
                            int i2 = 0;
                            // A file is preselected when its name is one of the tokens in
                            // selectedPoiFiles.
                            for (String s1 = Util.getToken(AppSettings.selectedPoiFiles, i2); s1 != null; s1 = Util.getToken(AppSettings.selectedPoiFiles, i2))
                            {
                                s1 = Util.getToken(AppSettings.selectedPoiFiles, i2);
                                if (s1 != null && s1.equals(s))
                                {
                                    poiList.setSelected(k1, true);
                                    break;
                                }
                                i2++;
                            }

                        }

                    }
                    catch (Exception exception) { }
                    finally
                    {
                        if (connection != null)
                        {
                            try
                            {
                                connection.close();
                            }
                            catch (Exception closeError) { }
                        }
                    }
                    if (AppSettings.logEnabled)
                    {
                        Log.write("TomTom selected but no TomTom directory found");
                    }
                }
                if (mode == 1 && i > 0)
                {
                    poiList.setSelected(0, true);
                }
                menuList.appendChoiceGroup(poiList);
            }
            catch (Exception error)
            {
                // On a wider failure the error is printed and the form is still shown, possibly
                // without the list.
                System.out.println((new StringBuffer()).append("Exception : ").append(error.getMessage()).toString());
                error.printStackTrace();
            }
        }
        displayHolder.show(menuList);
    }

    public final void onDismiss(UiItem i)
    {
    }

    public final void onCommand(UiCommand command)
    {
        if (command.isSame(okCommand))
        {
            // unmatchedNames and selectedNames are rebuilt on every OK.
            unmatchedNames = "";
            selectedNames = "";
            lastName = null;
            for (short index = 0; index < poiList.size(); index++)
            {
                if (!poiList.isSelected(index))
                {
                    continue;
                }
                short category;
                // A checked row whose text is a category name adds that category's index to
                // selectedNames. Any other row, such as a file name, is appended to unmatchedNames
                // with a trailing semicolon and kept as lastName. Checking the category at index 3
                // and the file a.ov2 gives id 3 in selectedNames, a.ov2; in unmatchedNames and
                // a.ov2 as lastName.
                if ((category = Util.indexOf(AppSettings.categoryNames, poiList.getString(index))) >= 0)
                {
                    selectedNames = Util.addId(selectedNames, category);
                    // selectedIndex holds the last category checked and is not reset beforehand,
                    // so it keeps its earlier value when no category row is checked.
                    selectedIndex = category;
                    continue;
                }
                unmatchedNames = (new StringBuffer(String.valueOf(unmatchedNames))).append(poiList.getString(index)).append(";").toString();
                lastName = poiList.getString(index);
            }

            // Result 0 stands for OK and result 1 for Back.
            menuList.setResult(0);
            navigator.advanceScenario();
        } else
        if (command.isSame(backCommand))
        {
            menuList.setResult(1);
            navigator.goBack();
        } else
        {
            // These two commands only change the check marks; nothing is reported until OK.
            if (command.isSame(selectAllCommand))
            {
                for (int i = 0; i < poiList.size(); i++)
                {
                    poiList.setSelected(i, true);
                }

                return;
            }
            if (command.isSame(clearAllCommand))
            {
                for (int j = 0; j < poiList.size(); j++)
                {
                    poiList.setSelected(j, false);
                }

                return;
            }
        }
    }

    public TomTomPoiScreen()
    {
        okCommand = ScreenFactory.getFactory().createCommand(Translation.get(0), 4, 1);
        backCommand = ScreenFactory.getFactory().createCommand(Translation.get(48), 3, 2);
        poiList = null;
        selectAllCommand = ScreenFactory.getFactory().createCommand(Translation.get(130), 3, 2);
        clearAllCommand = ScreenFactory.getFactory().createCommand(Translation.get(131), 3, 2);
        categoryFilter = "";
        selectedNames = "";
        unmatchedNames = "";
        tomtomFound = false;
        mode = 0;
        // selectedIndex stays -1 until an OK with a category row checked.
        selectedIndex = -1;
        lastName = null;
    }
}
