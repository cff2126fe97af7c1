/*
 * Lists the named POI groups from AppConfig for selection and returns the choice as a flag string
 * in selectedGroups. In mode 0 the list allows several choices and offers select-all and
 * clear-all. It also starts with every group ticked that has a visible POI type. In mode 1 it
 * allows one choice and starts on the first group. The form is built on the first run only, so
 * mode and showExtra must be set before then; OK writes the flags and advances the controller's
 * state machine.
 */
package com.evsator.ui;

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

/**
 * Lets the user pick POI groups: several at once in mode 0, a single one in mode 1 (POI search).
 */
public final class GroupSelectScreen implements Screen, Runnable, CommandListener,
ItemStateListener
{
  private final static Command okCommand = new Command(Translation.get(0),Command.OK,1);
  private final static Command cancelCommand = new Command(Translation.get(1),Command.CANCEL,2);
  private final static Command selectAllCommand = new Command(Translation.get(130),Command.CANCEL,2);
  private final static Command clearAllCommand = new Command(Translation.get(131),Command.CANCEL,2);
  private final static Command navigateCommand = new Command(Translation.get(273),Command.CANCEL,2);
  private Form form;
  private ChoiceGroup groupList = new ChoiceGroup("",ChoiceGroup.MULTIPLE);
  private Display display;
  private AppController navigator;
  // The result - the flags signifying which groups were selected, as hex
  public String selectedGroups = "";
  // Set to 1 for POI searching, 0 for selecting the visible groups
  public int mode = 0;
  
  /**
   * Adds the navigate command in mode 0, and is read only when the form is first built.
   */
  boolean showExtra = false;
  
  public void show(Display display, AppController navigator) {
    this.navigator = navigator;
    this.display = display;
  }
  
  public void dispose() {
  }
  
  public void run() {
    // If searching for a POI, this is a single-choice list box, and the list is not filled with the selected groups
    if (mode == 1 && form == null)
      groupList = new ChoiceGroup("",ChoiceGroup.EXCLUSIVE);
    if (form == null) {
      form = new Form(Translation.get(132));
      form.addCommand(okCommand);
      form.addCommand(cancelCommand);
      if (mode == 0) {
        form.addCommand(selectAllCommand);
        form.addCommand(clearAllCommand);
        if (showExtra)
          form.addCommand(navigateCommand);
      }
      form.setCommandListener(this);
      form.setItemStateListener(this);
      try {
        int count = 0;
        // Starts at 1, so group 0 is never listed, and null names are skipped.
        for (int i=1;i<AppConfig.maxGroups;i++) {
          if (AppConfig.groupNames[i] != null) {
            count++;
            int idx = groupList.append(AppConfig.groupNames[i],null); 
            if (mode == 0) {
              boolean isVisible = false;
              // If at least one POI type in the group is visible, select the group.
              for (int j=0;j<AppConfig.poiTypeCount;j++) {
                // poiTypeGroups gives each POI type's group, and a type's visibility is its bit in
                // visiblePoiTypes.
                if (AppConfig.poiTypeGroups[j] == i && TrafficUtils.isFlagSet(AppConfig.visiblePoiTypes,j)) {
                  isVisible = true;
                  break;
                }
              }
              // One group name also counts as visible when a matching list in AppConfig holds more
              // than one character.
              if (AppConfig.groupNames[i].equals("tomtom") && AppConfig.tomtomList != null && AppConfig.tomtomList.length() > 1)
                isVisible = true;
              if (isVisible)
                groupList.setSelectedIndex(idx,true);
            }
          }
        }
        if (mode == 1 && count > 0)
          groupList.setSelectedIndex(0,true);
        // An exception while filling is only printed and leaves the list off the form.
        form.append(groupList);
      } catch (Exception ex) {System.out.println("Exception : " + ex.getMessage());}
    }
    display.setCurrent(form);
  }

  public void itemStateChanged(Item arg0)
  {
  }

  public void commandAction(Command cmd, Displayable arg1)
  {
    int count = 0;
    // The navigate command falls through the remaining checks, none of which match it.
    if (cmd == navigateCommand)
      navigator.enterAdvancedPoi();
    if (cmd == okCommand) {
      for (short i=0;i<groupList.size();i++) {
        // The flag position is the name's index in AppConfig.groupNames, found by its text. It is
        // not the list position, which differs because index 0 and null names are skipped.
        short entryIndex = TrafficUtils.findIndex(AppConfig.groupNames,groupList.getString(i));
        // Flags start from the current selectedGroups, so each OK updates the earlier string one
        // listed group at a time.
        selectedGroups = TrafficUtils.updateFlag(selectedGroups,entryIndex,groupList.isSelected(i));
        if (groupList.isSelected(i))
          count++;
      }
      System.out.println("Seleced Groups (hex) : " + selectedGroups);
      // With no group selected, the result becomes "0"
      if (count == 0)
        selectedGroups = "0";
      navigator.advanceStateMachine();
    } else if (cmd == cancelCommand) {
      navigator.goBack();
    } else if (cmd == selectAllCommand) {
      for (int i=0;i<groupList.size();i++)
        groupList.setSelectedIndex(i,true);
    } else if (cmd == clearAllCommand) {
      for (int i=0;i<groupList.size();i++)
        groupList.setSelectedIndex(i,false);
    }
  }



}
