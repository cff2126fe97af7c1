/*
 * Edits the application's advanced settings on one form and writes them back to AppSettings.
 * start2 builds the form, fills each yes/no choice from one flag index in AppSettings.optionFlags
 * and each list or text field from the matching AppSettings value, and stores the navigator and
 * display. run then shows that form, so start2 has to be called first. onCommand handles three
 * commands: save writes every widget back into AppSettings, persists it and hands control to the
 * navigator; cancel goes back; back returns to the menu.
 */
package com.evsator.screens;

import com.evsator.draw.Log;
import com.evsator.draw.Util;
import com.evsator.translation.Translation;
import ui.widgets.AppChoiceGroup;
import ui.widgets.AppCommand;
import ui.widgets.AppDisplay;
import ui.widgets.AppForm;
import ui.widgets.AppTextField;
import ui.widgets.CommandHandler;
import app.init.ScreenFactory;

import javax.microedition.lcdui.Display;

/**
 * Form for editing the advanced configuration values.
 */
public final class AdvancedConfigScreen implements CommandHandler, Screen, Runnable 
{
    
    /**
     * onCommand tells the three commands apart with matches(); cancel and back are built with the
     * same type and priority arguments and differ only in their labels.
     */
    private final AppCommand saveCommand = ScreenFactory.getFactory().createCommand(Translation.get(0), 4, 2);
    private final AppCommand cancelCommand = ScreenFactory.getFactory().createCommand(Translation.get(1), 3, 2);
    private final AppCommand backCommand = ScreenFactory.getFactory().createCommand(Translation.get(241), 3, 2);
    
    /**
     * Each choice group below gets a single entry in start2 and works as an on/off switch. The
     * entry's selection state is read from and written to one fixed index of
     * AppSettings.optionFlags, and that index must be the same in start2 and in onCommand.
     */
    private AppChoiceGroup colorChoice = ScreenFactory.getFactory().createChoiceGroup(Translation.get(2), 2);
    private AppChoiceGroup sizeChoice = ScreenFactory.getFactory().createChoiceGroup(Translation.get(3), 2);
    private AppChoiceGroup zoomChoice = ScreenFactory.getFactory().createChoiceGroup(Translation.get(4), 2);
    private AppChoiceGroup soundChoice = ScreenFactory.getFactory().createChoiceGroup(Translation.get(5), 2);	
    private AppChoiceGroup alertChoice = ScreenFactory.getFactory().createChoiceGroup(Translation.get(6), 2);	
    private AppChoiceGroup greetingChoice = ScreenFactory.getFactory().createChoiceGroup(Translation.get(14), 2);	
    private AppChoiceGroup languageChoice = ScreenFactory.getFactory().createChoiceGroup(Translation.get(16), 2);
    private AppChoiceGroup voiceChoice = ScreenFactory.getFactory().createChoiceGroup(Translation.get(17), 2);
    private AppChoiceGroup timeChoice = ScreenFactory.getFactory().createChoiceGroup(Translation.get(19), 2);
    private AppChoiceGroup unitChoice = ScreenFactory.getFactory().createChoiceGroup(Translation.get(223), 2);
    private AppChoiceGroup speedChoice = ScreenFactory.getFactory().createChoiceGroup(Translation.get(265), 2);
    
    /**
     * These text fields are filled in field initialisers, so they show the AppSettings values
     * current when this screen object is created, not when start2 runs.
     */
    private AppTextField widthField = ScreenFactory.getFactory().createTextField(Translation.get(20), AppSettings.widthValue, 80, 0);
    private AppTextField heightField = ScreenFactory.getFactory().createTextField(Translation.get(221), AppSettings.heightValue, 80, 0);
    private AppTextField depthField = ScreenFactory.getFactory().createTextField(Translation.get(222), AppSettings.depthValue, 80, 0);
    /**
     * The version is shown as text with a maximum size of 1. On save it goes through
     * Integer.parseInt, so a non-numeric entry throws, and onCommand catches that.
     */
    private AppTextField versionField = ScreenFactory.getFactory().createTextField(Translation.get(250), AppSettings.version + "", 1, 2);
    
    /**
     * These four lists get their entries at construction; skin, menu and config are listed from
     * folders under AppSettings.basePath. start2 selects the first entry of each, and on save the
     * selected entry's text is written back as the language, skin, menu or config name.
     */
    private AppChoiceGroup languageList = ScreenFactory.getFactory().createChoiceGroupWithItems(Translation.get(202), 4,
        Translation.getAvailableList(), null);
    private AppChoiceGroup skinList = ScreenFactory.getFactory().createChoiceGroupWithItems(Translation.get(25), 4,
        Util.listFiles("file:" + AppSettings.basePath + "Skins", 1, AppSettings.skinName,
            ""), null);
    private AppChoiceGroup menuList = ScreenFactory.getFactory().createChoiceGroupWithItems(Translation.get(26), 4,
          Util.listFiles("file:" + AppSettings.basePath + "Menus", 1, AppSettings.menuName,
                  ""), null);
    private AppChoiceGroup configList = ScreenFactory.getFactory().createChoiceGroupWithItems(Translation.get(292), 4,
              Util.listFiles("file:" + AppSettings.basePath + "Config", 6, AppSettings.configName,
                 ""), null);
    private AppChoiceGroup layoutChoice = ScreenFactory.getFactory().createChoiceGroup(
            Translation.get(28), 2);
    /**
     * Theme entries are added in start2 from AppSettings.themeNames, so a list index is also an
     * index into themeNames.
     */
    private AppChoiceGroup themeList = ScreenFactory.getFactory().createChoiceGroup(Translation.get(249), 1);

    private AppDisplay display;
    
    private ScreenManager navigator;

    private AppForm form;

    /**
     * The SVG and font switches use flag indexes 43 and 44 and are read in start2 and written on
     * save like the other switches.
     */
    private AppChoiceGroup svgChoice= ScreenFactory.getFactory().createChoiceGroup("SVG", 2);

    private AppChoiceGroup fontChoice= ScreenFactory.getFactory().createChoiceGroup(Translation.get(300), 2);
    
    public final boolean isReady()
    {
        return true;
    }

    /**
     * Builds the whole form. run() shows this.form through this.display, and both are assigned
     * only here, so this must run first; the order of the append calls sets the order of the items
     * on the form.
     */
    public void start2(Display formeDisplay, ScreenManager navigator) 
    {      
        this.form = ScreenFactory.getFactory().createForm(Translation.get(30));
        this.form.addCommand(this.saveCommand);
        this.form.addCommand(this.cancelCommand);
        this.form.addCommand(this.backCommand); 
        
        // Selects the first entry of each language and file list; the user's current names are not
        // looked up here.
        languageList.setSelectedIndex(0, true);
        this.form.append(languageList);
        skinList.setSelectedIndex(0, true);
        this.form.append(skinList);
        menuList.setSelectedIndex(0, true);
        this.form.append(menuList);
        configList.setSelectedIndex(0, true);
        this.form.append(configList);

        // Example: if flag 0 of optionFlags is set, Util.getFlag returns true and the single entry
        // of colorChoice starts selected; saving with it unticked clears flag 0.
        colorChoice.append(Translation.get(31),null);
        colorChoice.setSelectedIndex(0, Util.getFlag(AppSettings.optionFlags,0));
        this.form.append(colorChoice);
        
        sizeChoice.append(Translation.get(31),null);
        sizeChoice.setSelectedIndex(0, Util.getFlag(AppSettings.optionFlags,10));
        this.form.append(sizeChoice);

        zoomChoice.append(Translation.get(31),null);
        zoomChoice.setSelectedIndex(0, Util.getFlag(AppSettings.optionFlags,1));
        this.form.append(zoomChoice);

        soundChoice.append(Translation.get(31),null);
        soundChoice.setSelectedIndex(0, Util.getFlag(AppSettings.optionFlags,2));
        this.form.append(soundChoice);
	        
        alertChoice.append(Translation.get(31),null);
        alertChoice.setSelectedIndex(0, Util.getFlag(AppSettings.optionFlags,3));
        this.form.append(alertChoice);
        
        greetingChoice.append(Translation.get(31),null);
        greetingChoice.setSelectedIndex(0, Util.getFlag(AppSettings.optionFlags,12));
        this.form.append(greetingChoice);
        
        voiceChoice.append(Translation.get(31),null);
        voiceChoice.setSelectedIndex(0, Util.getFlag(AppSettings.optionFlags,16));
        this.form.append(voiceChoice);

        languageChoice.append(Translation.get(31),null);
        languageChoice.setSelectedIndex(0, Util.getFlag(AppSettings.optionFlags,14));
        this.form.append(languageChoice);

        layoutChoice.append(Translation.get(31),null);
        layoutChoice.setSelectedIndex(0, Util.getFlag(AppSettings.optionFlags,19));
        this.form.append(layoutChoice);

        timeChoice.append(Translation.get(31),null);
        timeChoice.setSelectedIndex(0, Util.getFlag(AppSettings.optionFlags,23));
        this.form.append(timeChoice);

        unitChoice.append(Translation.get(31),null);
        unitChoice.setSelectedIndex(0, Util.getFlag(AppSettings.optionFlags,26));
        this.form.append(unitChoice);

        speedChoice.append(Translation.get(31),null);
        speedChoice.setSelectedIndex(0, Util.getFlag(AppSettings.optionFlags,30));
        this.form.append(speedChoice);
        
        svgChoice.append(Translation.get(31),null);
        svgChoice.setSelectedIndex(0, Util.getFlag(AppSettings.optionFlags,43));
        this.form.append(svgChoice);

        fontChoice.append(Translation.get(31),null);
        fontChoice.setSelectedIndex(0, Util.getFlag(AppSettings.optionFlags,44));
        this.form.append(fontChoice);

        
        for (int i=0;i<AppSettings.themeNames.length;i++)
        {
           themeList.append(AppSettings.themeNames[i],null);
        }
        // Preselects the theme by taking the id at the current themeIndex and finding its position
        // in themeNames. onCommand does the reverse lookup, from the selected name back to an
        // index in themeIds.
        themeList.setSelectedIndex(Util.indexOf(AppSettings.themeNames, AppSettings.themeIds[AppSettings.themeIndex]), true);
        this.form.append(themeList);

        
        this.form.append(this.widthField);
        this.form.append(this.heightField);
        this.form.append(this.depthField);
        this.form.append(this.versionField);
        
        // The form reports its commands to this object, so onCommand receives save, cancel and
        // back.
        this.form.setCommandListener(this);
        
        this.navigator = navigator;
        display = ScreenFactory.getFactory().createDisplay(formeDisplay);
    }
       
    /**
     * Nothing to release here: the form stays built, and run() can show it again.
     */
    public void hide() 
    {
    }
    
    public void run() 
    {
        this.display.setCurrent(this.form);
    }

    
    /**
     * Back is checked in its own if statement, so after returnToMenu the save and cancel checks
     * still run against the same command.
     */
    public void onCommand(AppCommand cmd)
    {
        if (cmd.matches(this.backCommand)) 
        {
            this.navigator.returnToMenu(); 
        }
	   if (cmd.matches(this.saveCommand)) 
	    {
		   try
		   {
			   // Only when debug is on, the flags string is logged and replaced with a fixed
			   // string if it is longer than 8 characters or starts with "null", and flag 0 is set
			   // once before the normal pass.
			   if (AppSettings.debug)
			   {
				   Log.write("Starting save advanced config values");
				   Log.write("initial config value : >"+AppSettings.optionFlags+"<");
				   Log.write("First selected index :");
				   Log.write("is : " + colorChoice.isSelected(0));
				   if (AppSettings.optionFlags.length()>8)		   
				   {
					   AppSettings.optionFlags="00803FF";
					   Log.write("Config reset to default");
				   }
				   if (AppSettings.optionFlags.startsWith("null"))		   
				   {
					   AppSettings.optionFlags="00803FF";
					   Log.write("Config reset to default");
				   }
				   Log.write("Config value after set : ");
				   AppSettings.optionFlags=Util.setFlag(AppSettings.optionFlags,(short)0,colorChoice.isSelected(0));
				   Log.write("is : " + AppSettings.optionFlags);
			   }
			   // Each setFlag returns a new string that is assigned back, so each call must see
			   // the result of the one before. The flag indexes match those read in start2.
			   AppSettings.optionFlags=Util.setFlag(AppSettings.optionFlags,(short)0,colorChoice.isSelected(0));
			   AppSettings.optionFlags=Util.setFlag(AppSettings.optionFlags,(short)10,sizeChoice.isSelected(0));
			   AppSettings.optionFlags=Util.setFlag(AppSettings.optionFlags,(short)1,zoomChoice.isSelected(0));
			   AppSettings.optionFlags=Util.setFlag(AppSettings.optionFlags,(short)2,soundChoice.isSelected(0));
			   if (AppSettings.debug)Log.write("4 done so far all good");
			   AppSettings.optionFlags=Util.setFlag(AppSettings.optionFlags,(short)3,alertChoice.isSelected(0));
			   AppSettings.optionFlags=Util.setFlag(AppSettings.optionFlags,(short)12,greetingChoice.isSelected(0));
			   AppSettings.optionFlags=Util.setFlag(AppSettings.optionFlags,(short)14,languageChoice.isSelected(0));
			   AppSettings.optionFlags=Util.setFlag(AppSettings.optionFlags,(short)16,voiceChoice.isSelected(0));
			   AppSettings.optionFlags=Util.setFlag(AppSettings.optionFlags,(short)19,layoutChoice.isSelected(0));
			   AppSettings.optionFlags=Util.setFlag(AppSettings.optionFlags,(short)23,timeChoice.isSelected(0));
			   AppSettings.optionFlags=Util.setFlag(AppSettings.optionFlags,(short)26,unitChoice.isSelected(0));
			   AppSettings.optionFlags=Util.setFlag(AppSettings.optionFlags,(short)30,speedChoice.isSelected(0));
			   
			   AppSettings.optionFlags=Util.setFlag(AppSettings.optionFlags,(short)43,svgChoice.isSelected(0));
			   AppSettings.optionFlags=Util.setFlag(AppSettings.optionFlags,(short)44,fontChoice.isSelected(0));

			   // The text fields are copied exactly as typed, with no number check; only the
			   // version field is parsed.
			   AppSettings.widthValue=this.widthField.getString();
			   AppSettings.heightValue=this.heightField.getString();
			   AppSettings.depthValue=this.depthField.getString();
			   AppSettings.skinName=skinList.getString(skinList.getSelectedIndex());
			   AppSettings.menuName=menuList.getString(menuList.getSelectedIndex());
			   AppSettings.languageName=languageList.getString(languageList.getSelectedIndex());
			   // Switching to a different config file reinitialises ScreenFactory; keeping the
			   // same name leaves the factory as it is.
			   String oldConfig=AppSettings.configName;
			   AppSettings.configName=configList.getString(configList.getSelectedIndex());
			   if (oldConfig.equals(AppSettings.configName)==false) { ScreenFactory.initFactory();
			   }else
			   {
				   if (AppSettings.debug)
					   Log.write("No theme changes detected");
				   
			   }
			   
			   // Maps the selected theme name back to its position in themeIds; a result of -1
			   // falls back to the first theme, index 0.
			   AppSettings.themeIndex=Util.indexOf(AppSettings.themeIds,AppSettings.themeNames[themeList.getSelectedIndex()]);
			   if (AppSettings.themeIndex==-1) { AppSettings.themeIndex=0;
			   }
			   // This is parsed last, so a bad version entry throws only after every other value
			   // is written, and those values are still saved below.
			   AppSettings.setVersion(Integer.parseInt(versionField.getString()));
			   if (AppSettings.debug) Log.write("All values set for advanced config");
		   }catch (Exception e)
		   {
			   // Any exception is logged and the remaining assignments in the try block are
			   // skipped, but the save and the navigator calls below still run.
			   Log.write("Exception saving advanced config : " + e.getMessage());
		   }
		   // Persists the settings first, then lets the navigator apply them and move on in its
		   // scenario.
		   AppSettings.save();
		   if (AppSettings.debug)Log.write("Advanced config saved");
		   this.navigator.applySettings();
		   this.navigator.advanceScenario();
		}else if (cmd.matches(this.cancelCommand)) 
		{
			this.navigator.goBack();
		}
    }
}
