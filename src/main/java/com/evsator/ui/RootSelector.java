/*
 * Runs the startup dialogue for choosing a storage root. In state 0 it asks whether to search. Yes
 * starts a RootScanner thread, and No continues startup at once. In state 2, No steps through
 * foundRoots, while Yes adopts the root shown in the static status item. Adopting a root sets the
 * config paths, creates working directories and saves, then moves to state 3, whose settings form
 * saves language and menu before startup continues. The static accessors give package code access
 * to the stack, the status item, the commands, the scan count and the state.
 */
package com.evsator.ui;

import com.evsator.translation.Translation;
import com.evsator.collections.TrafficUtils;

import java.util.Stack;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import wt.WeTravelMain;

public final class RootSelector implements Runnable, CommandListener
{    
    private Display display;
    
    private static final Command okCommand= new Command(Translation.get(0), Command.OK, 2);
    private static final Command yesCommand= new Command("Yes", Command.OK, 2);
    private static final Command noCommand= new Command( "No", Command.CANCEL, 2);
    private static final Command cancelCommand= new Command("Cancel", Command.CANCEL, 2);
    /**
     * Being static, this item and its text are shared by every RootSelector instance.
     */
    private static StringItem statusItem=new StringItem("Search Root ?","");
    protected Form form;
    private WeTravelMain mainApp;
    private RootScanner searchTask=null;
    private Stack foundRoots=new Stack();
    private int state=0;
    private int rootIndex=0;
    private int scanCount=0;
    private ChoiceGroup languageGroup;
    private ChoiceGroup menuGroup;
    /*
    state =0 -> initial
    state= 2-> found
    state=3 -> choosing settings
    */
    public final void show(Display display, WeTravelMain mainApp)
    {
    	form = new Form("Select Root Directory");
        form.addCommand(yesCommand);
        form.addCommand(noCommand);
        form.setCommandListener(this);
        this.mainApp=mainApp;
        this.display=display;
        form.append(statusItem);
    }
   
    public final void run() 
    {
        display.setCurrent(form);
    }
    
    /**
     * delete(0) removes the status item, because show appended it as the form's first item.
     */
    private void showSettingsForm()
    {
    	state=3;
    	form.delete(0);
    	form.removeCommand(noCommand);
    	form.removeCommand(yesCommand);
    	form.addCommand(okCommand);
		languageGroup = new ChoiceGroup(Translation.get(202), ChoiceGroup.POPUP,Translation.getAvailableList(),null);
	       
	   menuGroup = new ChoiceGroup(Translation.get(26), ChoiceGroup.POPUP,
			   TrafficUtils.listFiles("file:"+AppConfig.logRoot+"Menus",1,AppConfig.subMenu,""),null);
	   
	   // The last entry whose name equals "Default" wins. Without a match, index 0 stays selected.
	   int selectedLanguageIndex=0;
	   for (int i=0;i<languageGroup.size();i++)
	   {
		   if (languageGroup.getString(i).equals("Default"))
		   {
			  selectedLanguageIndex=i; 
		   }
	   }
	   languageGroup.setSelectedIndex(selectedLanguageIndex,true);
	   form.append(languageGroup);  
	   
	   int selectedMenuIndex=0;
	   for (int i=0;i<menuGroup.size();i++)
	   {
		   // Menus match by prefix, so any name beginning with "Default" counts, and the last
		   // match wins.
		   if (menuGroup.getString(i).startsWith("Default"))
		   {
			   selectedMenuIndex=i; 
		   }
	   }
	   menuGroup.setSelectedIndex(selectedMenuIndex,true);
	   form.append(menuGroup);		 
    }
    
    public final void commandAction(Command c, Displayable d)
    {
    	// The OK command exists only after showSettingsForm, which also sets state 3.
    	if ((c== okCommand) &&(state==3))
    	{
    		AppConfig.subMenu=menuGroup.getString(menuGroup.getSelectedIndex());
    		AppConfig.spokenLanguage=languageGroup.getString(languageGroup.getSelectedIndex());
    		AppConfig.saveConfig();
    		mainApp.continueStartup();
    	}
        if (c== noCommand)
        {
        	if (state==0)  mainApp.continueStartup();
        	if (state==2)
        	{
        	   // -4 marks that the list was run past its end, so the next No restarts at index 0.
        	   // For example, with two roots, No moves rootIndex from 0 to 1, the next No shows
        	   // "No more roots found", and the one after that shows root 0 again.
        	   if (rootIndex==-4) rootIndex=-1;	
        	   rootIndex++;
        	   if (rootIndex<=foundRoots.size()-1)
        	   {
        	      statusItem.setText((String)foundRoots.elementAt(rootIndex));
        	   }
        	   else
        	   {
        		   statusItem.setText("No more roots found");
        		   rootIndex=-4;
        	   }
        		
        	}
        }
        if (c== yesCommand)
        {
        	if (state==0)
        	{
        		form.addCommand(cancelCommand);
        		form.removeCommand(yesCommand);
        		form.removeCommand(noCommand);
        		searchTask=new RootScanner(this);	
        		new Thread(searchTask).start();
        	}
        	// The text check keeps the end-of-list message from being adopted as a root.
        	if ((state==2)&&(!statusItem.getText().startsWith("No more")))
        	{
        		// For example, the shown text "Data/" gives the root "//localhost/Data/" and the
        		// voice root "//localhost/Data/Voice".
        		String root="//localhost/"+statusItem.getText();
        		AppConfig.voiceRoot=root+"Voice";
                AppConfig.mapRoot=root+"Map";
                AppConfig.menuRoot=root;
                AppConfig.logRoot=root;
                AppConfig.refreshCityFileState();
                TrafficUtils.createDirectories(root+"CurrentTraces"+"/");
                TrafficUtils.createDirectories(root+"RecordedTraces"+"/");	
                TrafficUtils.createDirectories(root+"LogFiles"+"/");
                TrafficUtils.loadPoiConfig();
                AppConfig.saveConfig();
                showSettingsForm();
        	}
        	
        } else if (c== cancelCommand)
        {
        	if (searchTask!=null)
        	{
        		// The scanner is only flagged to stop, and startup continues without waiting for
        		// it to finish.
        		searchTask.cancelled=true;
        	}
        	searchTask=null;
        	mainApp.continueStartup();
        }
        
        
    }

    static Stack getFoundRoots(RootSelector selector)
    {
        return selector.foundRoots;
    }

    static StringItem getStatusItem()
    {
        return statusItem;
    }

    // switches to the state in which the found roots can be chosen
    static void markRootsFound(RootSelector selector, int value)
    {
        selector.state=2;
    }

    static Command getYesCommand()
    {
        return yesCommand;
    }

    static Command getNoCommand()
    {
        return noCommand;
    }

    static int getScanCount(RootSelector selector)
    {
        return selector.scanCount;
    }

    static void setScanCount(RootSelector selector, int scanCount)
    {
        selector.scanCount=scanCount;
    }
   
}
