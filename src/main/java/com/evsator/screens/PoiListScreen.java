/*
 * Lists places near selectedPoi, nearest first, and hands the chosen one to the ScreenManager.
 * refreshResults resets the shared PoiSearcher, sets its filters and cap, requests data with the
 * searcher as listener, then scans the files named in addressFilter. It fills the choice group
 * from the searcher's sorted list. showSelectedPoi maps the selected row back to its list record
 * and stores it as navigator.currentPlan. selectedPoi must be set before run, since the first
 * search is built around it.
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
import ui.toolkit.UiTextField;

import com.evsator.draw.PoiRequest;
import com.evsator.draw.Util;
import com.evsator.map.DataMessage;
import com.evsator.map.MapPoint;
import com.evsator.map.PlaceRecord;
import com.evsator.translation.Translation;

import javax.microedition.lcdui.Display;

public final class PoiListScreen
    implements DismissListener, CommandHandler, Screen, Runnable
{

    private final UiCommand backCommand;
    private final UiCommand selectCommand;
    private final UiCommand okCommand;
    private final UiCommand cancelCommand;
    private final UiCommand mapCommand;
    private UiForm menuList;
    private UiChoiceGroup poiChoice;
    private UiTextField searchField;
    private UiDisplay displayHolder;
    private ScreenManager navigator;
    /**
     * nameFilter is copied into the searcher on every refresh as the set of record keys it
     * accepts, tested with Util.hasId; addressFilter is read by the searcher as its list of POI
     * file names.
     */
    public String nameFilter;
    public String addressFilter;
    public MapPoint selectedPoi;
    PoiSearcher searcher;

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
        System.out.println("Entering activate selectPOI");
        // The form is built once and later calls only show it again. The first search runs with a
        // cap of 15 and no name prefix, before the search field and choice group are added.
        if (menuList == null)
        {
            displayHolder = displayHolder2;
            menuList = ScreenFactory.getFactory().createForm(Translation.get(128));
            menuList.addCommand(backCommand);
            menuList.addCommand(okCommand);
            menuList.addCommand(cancelCommand);
            menuList.addCommand(mapCommand);
            menuList.setCommandHandler(this);
            menuList.setDismissListener(this);
            refreshResults(15, null);
            menuList.addCommand(selectCommand);
            searchField = ScreenFactory.getFactory().createTextField(Translation.get(129), "", 20, 0);
            menuList.appendTextField(searchField);
            menuList.appendChoiceGroup(poiChoice);
        }
        displayHolder.show(menuList);
    }

    private void refreshResults(int i, String s)
    {
        // reset must come first: it clears the list, count and nameFilter, and the fields set
        // after it would otherwise be wiped.
        searcher.reset();
        poiChoice.deleteAll();
        // The request covers the area returned by selectedPoi.diagonalNeighbors(10000), replacing
        // the empty map made by reset.
        searcher.request = selectedPoi.diagonalNeighbors(10000);
        searcher.nameFilter = nameFilter;
        searcher.origin = selectedPoi;
        searcher.maxCount = i;
        searcher.prefix = s;
        (new PoiRequest()).load(new DataMessage(), AppSettings.getMapDir(), searcher.request, 0, 1, searcher);
        // Records delivered for the request reach the searcher through onResponse. searchFiles
        // adds matches from the named files to the same ranked list, so both sources share one
        // cap.
        searcher.searchFiles();
        // Rows are appended in list order, so row n always matches the nth record, which
        // showSelectedPoi depends on.
        for (PlaceRecord placerecord = searcher.firstEntry; placerecord != null; placerecord = placerecord.next)
        {
            UiChoiceGroup choices = poiChoice;
            String s1 = "";
            if (placerecord.nameA != null)
            {
                s1 = (new StringBuffer(String.valueOf(s1))).append(placerecord.nameA).toString();
            }
            // A record with no name falls back to the category name at index endTime, if that
            // index is in range and named. For example, the name Cafe with rank 250 shows as Cafe
            // 250 m.
            if (s1.length() == 0 && placerecord.endTime < AppSettings.categoryNames.length && AppSettings.categoryNames[placerecord.endTime] != null)
            {
                s1 = (new StringBuffer(String.valueOf(s1))).append(AppSettings.categoryNames[placerecord.endTime]).toString();
            }
            choices.append(Translation.doCharMap((new StringBuffer(String.valueOf(s1))).append(" ").append(placerecord.rank).append(" m").toString()), null);
        }

    }

    public final void onDismiss(UiItem i)
    {
    }

    public final void moveSelection(boolean flag)
    {
        // true moves down one row and false moves up one; at either end nothing changes. Each move
        // also republishes the selected record.
        int i = poiChoice.getSelectedIndex();
        if (flag)
        {
            if (i < poiChoice.size() - 1)
            {
                i++;
                poiChoice.setSelected(i, true);
                showSelectedPoi();
            }
        } else
        if (i > 0)
        {
            i--;
            poiChoice.setSelected(i, true);
            showSelectedPoi();
        }
    }

    private void showSelectedPoi()
    {
        // Walks from the head as many steps as the selected index. An index of zero or less leaves
        // the head itself, which is null when the list is empty.
        int i = poiChoice.getSelectedIndex();
        PlaceRecord placerecord = searcher.firstEntry;
        for (int j = 0; j < i; j++)
        {
            placerecord = placerecord.next;
        }

        navigator.currentPlan = placerecord;
    }

    public final void onCommand(UiCommand command)
    {
        if (command.isSame(okCommand))
        {
            showSelectedPoi();
            navigator.advanceScenario();
        } else
        if (command.isSame(cancelCommand))
        {
            menuList.setResult(1);
            navigator.goBack();
        } else
        if (command.isSame(backCommand))
        {
            menuList.setResult(0);
            showSelectedPoi();
            navigator.showHelp();
        } else
        if (command.isSame(mapCommand))
        {
            // The map command acts only when id 24 is set in AppSettings.flags, the flag that
            // option2 in SettingsScreen controls.
            if (Util.hasId(AppSettings.flags, 24))
            {
                menuList.setResult(0);
                navigator.showWaypointDetails(selectedPoi, nameFilter);
            }
        } else
        if (command.isSame(selectCommand))
        {
            // A search from the field raises the cap to 45 and filters by name prefix.
            refreshResults(45, searchField.getText());
        }
    }

    public PoiListScreen()
    {
        backCommand = ScreenFactory.getFactory().createCommand(Translation.get(124), 8, 2);
        selectCommand = ScreenFactory.getFactory().createCommand(Translation.get(125), 8, 2);
        okCommand = ScreenFactory.getFactory().createCommand(Translation.get(126), 4, 0);
        cancelCommand = ScreenFactory.getFactory().createCommand(Translation.get(48), 3, 2);
        mapCommand = ScreenFactory.getFactory().createCommand(Translation.get(127), 8, 2);
        menuList = null;
        poiChoice = ScreenFactory.getFactory().createChoiceGroup("", 1);
        nameFilter = "";
        addressFilter = "";
        // The searcher keeps this screen so it can read addressFilter.
        searcher = new PoiSearcher(this);
    }
}
