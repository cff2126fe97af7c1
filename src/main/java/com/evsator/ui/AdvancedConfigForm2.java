/*
 * Edits the settings kept in the static AppConfig fields. The constructor and field initialisers
 * build empty one-checkbox groups and read the file lists and text values. show fills each group
 * from the matching bit of AppConfig.binaryConfig and lays the form out in a fixed order. run
 * makes the form current. commandAction copies every control back into AppConfig on save. It then
 * always saves, reloads resources and advances the owner's state machine, even if copying stopped
 * partway.
 */
package com.evsator.ui;

import com.evsator.translation.Translation;
import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import app.init.ScreenFactory;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Settings form that edits single bits of AppConfig.binaryConfig through one-checkbox groups, plus
 * capture types, skin, menu, config file, language, rotate mode and city cache size. Save writes everything
 * back and persists it, back leaves AppConfig untouched, and cancel exits the application.
 */
public final class AdvancedConfigForm2 implements Screen, Runnable, CommandListener
{ 
	private ChoiceGroup bitGroup0;
	private ChoiceGroup bitGroup1;
	private ChoiceGroup rotateModeGroup;
	private Display display;
	private AppController owner;
	
	/**
	 * These labels are looked up once, when the class is first initialised, so a language change
	 * made in this form does not relabel the commands.
	 */
	private static final Command saveCommand= new Command(Translation.get(0), Command.OK, 2);
	private static final Command backCommand= new Command(Translation.get(1), Command.CANCEL, 2);
	private static final Command cancelCommand= new Command( Translation.get(241), Command.CANCEL, 2);
	private Form form;
	
	private ChoiceGroup bitGroup2;
	private ChoiceGroup bitGroup3;
	private ChoiceGroup bitGroup4;
	private ChoiceGroup bitGroup5;
	private ChoiceGroup bitGroup6;
	private ChoiceGroup bitGroup7;
	private ChoiceGroup bitGroup8;
	private ChoiceGroup bitGroup9;
	private ChoiceGroup bitGroup10;
	private ChoiceGroup bitGroup12;
	private ChoiceGroup bitGroup13;
	private ChoiceGroup bitGroup14;
	private ChoiceGroup bitGroup16;
	private ChoiceGroup bitGroup20;
	private ChoiceGroup bitGroup21;
	private ChoiceGroup bitGroup19;
	private ChoiceGroup bitGroup23;
	private ChoiceGroup bitGroup25;
	private ChoiceGroup bitGroup26;
	private ChoiceGroup bitGroup30;
	/**
	 * Unlike the groups created in the constructor, this group and the next are built by field
	 * initialisers, which run before the constructor body. They are filled in show like the rest.
	 */
	private ChoiceGroup bitGroup43 = new ChoiceGroup("SVG", ChoiceGroup.MULTIPLE);
	private ChoiceGroup bitGroup44 = new ChoiceGroup(Translation.get(300), ChoiceGroup.MULTIPLE);

	/**
	 * The initial text is read from AppConfig when the form is constructed, not when it is shown.
	 * These fields accept up to 80 characters of any kind.
	 */
	private TextField imageCaptureField = new TextField(Translation.get(20), AppConfig.imageCaptureType, 80, TextField.ANY);
	private TextField audioCaptureField = new TextField(Translation.get(221), AppConfig.audioCaptureType, 80, TextField.ANY);
	private TextField videoCaptureField = new TextField(Translation.get(222), AppConfig.videoCaptureType, 80, TextField.ANY);
	/**
	 * A maximum size of 1 with the NUMERIC constraint limits the entry to a single character, so
	 * the cache size can range only over one digit.
	 */
	private TextField cityCacheSizeField = new TextField(Translation.get(250), ""+AppConfig.cityCacheSize, 1, TextField.NUMERIC);
    
	private ChoiceGroup languageGroup;
	private ChoiceGroup skinGroup;
	private ChoiceGroup menuGroup;
	/**
	 * The Config directory under logRoot is listed once, at construction, so files added later do
	 * not appear until a new form is built. The current resourceName is passed to listFiles along
	 * with the path.
	 */
	private ChoiceGroup configGroup = new ChoiceGroup(Translation.get(292), ChoiceGroup.POPUP,
			 TrafficUtils.listFiles("file:"+AppConfig.logRoot+"Config", 6,AppConfig.resourceName,""),null);
	
	
	/**
	 * Every checkbox group starts empty. Its single item is appended in show, so isSelected(0) can
	 * only be read after show has run.
	 */
	public AdvancedConfigForm2() 
	{
	     bitGroup30=new ChoiceGroup(Translation.get(265),ChoiceGroup.MULTIPLE);
		 bitGroup0 = new ChoiceGroup(Translation.get(2), ChoiceGroup.MULTIPLE);
		 bitGroup10 = new ChoiceGroup(Translation.get(3), ChoiceGroup.MULTIPLE);
		 bitGroup1 = new ChoiceGroup(Translation.get(4), ChoiceGroup.MULTIPLE);
		 bitGroup2 = new ChoiceGroup(Translation.get(5), ChoiceGroup.MULTIPLE);
	  	 bitGroup3 = new ChoiceGroup(Translation.get(6), ChoiceGroup.MULTIPLE);
		 bitGroup4 = new ChoiceGroup(Translation.get(7), ChoiceGroup.MULTIPLE);
		 bitGroup5 = new ChoiceGroup(Translation.get(8), ChoiceGroup.MULTIPLE);
		 bitGroup6 = new ChoiceGroup(Translation.get(9), ChoiceGroup.MULTIPLE);
		 bitGroup7 = new ChoiceGroup(Translation.get(10), ChoiceGroup.MULTIPLE);
		 bitGroup8 = new ChoiceGroup(Translation.get(11), ChoiceGroup.MULTIPLE);
		 bitGroup9 = new ChoiceGroup(Translation.get(12), ChoiceGroup.MULTIPLE);
		 bitGroup12 = new ChoiceGroup(Translation.get(14), ChoiceGroup.MULTIPLE);
		 bitGroup13 = new ChoiceGroup(Translation.get(15), ChoiceGroup.MULTIPLE);
		 bitGroup16=new ChoiceGroup(Translation.get(17),ChoiceGroup.MULTIPLE);
		 bitGroup14 = new ChoiceGroup(Translation.get(16), ChoiceGroup.MULTIPLE);
		 bitGroup20 = new ChoiceGroup(Translation.get(18), ChoiceGroup.MULTIPLE);
		 bitGroup21 = new ChoiceGroup(Translation.get(27), ChoiceGroup.MULTIPLE);
		 bitGroup19 = new ChoiceGroup(Translation.get(28), ChoiceGroup.MULTIPLE);
		 bitGroup23 = new ChoiceGroup(Translation.get(19), ChoiceGroup.MULTIPLE);
		 bitGroup25 = new ChoiceGroup(Translation.get(29), ChoiceGroup.MULTIPLE); 
		 bitGroup26 = new ChoiceGroup(Translation.get(223), ChoiceGroup.MULTIPLE);
		
		 languageGroup = new ChoiceGroup(Translation.get(202), ChoiceGroup.POPUP,Translation.getAvailableList(),null);
		 // The Skins and Menus lists are read from directories under logRoot at construction time,
		 // with the current subSkin or subMenu passed along.
		 skinGroup = new ChoiceGroup(Translation.get(25), ChoiceGroup.POPUP,
				 TrafficUtils.listFiles("file:"+AppConfig.logRoot+"Skins", 1,AppConfig.subSkin,""),null);
		 menuGroup = new ChoiceGroup(Translation.get(26), ChoiceGroup.POPUP,
				 TrafficUtils.listFiles("file:"+AppConfig.logRoot+"Menus",1,AppConfig.subMenu,""),null);
		
		 // EXCLUSIVE makes this a radio list, so exactly one rotate mode is selected once show has
		 // filled it.
		 rotateModeGroup=new ChoiceGroup(Translation.get(249),ChoiceGroup.EXCLUSIVE);
	}
	
	/**
	 * A new Form is created on every call, but the groups and fields stored in this object are
	 * reused.
	 */
	public final void show(Display display,AppController owner)
	{
	   form=new Form(Translation.get(30));
	   form.addCommand(saveCommand);
	   form.addCommand(backCommand);
	   form.addCommand(cancelCommand);
	   // Each popup selects its first entry, whatever listFiles or getAvailableList placed there,
	   // rather than searching for the stored value.
	   languageGroup.setSelectedIndex(0,true);
	   form.append(languageGroup);
	   
	   skinGroup.setSelectedIndex(0,true);
	   form.append(skinGroup);
	   
	   menuGroup.setSelectedIndex(0,true);
	   form.append(menuGroup);
	   
	   configGroup.setSelectedIndex(0,true);
	   form.append(configGroup);
	   
	   // Each bit group gets exactly one item, and its checked state mirrors one bit. For example,
	   // if bit 0 is set, item 0 starts checked, and save writes isSelected(0) back to that same
	   // bit.
	   bitGroup0.append(Translation.get(31), null);
	   bitGroup0.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,0));
	   form.append(bitGroup0);
	   
	   bitGroup10.append(Translation.get(31), null);
	   bitGroup10.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,10));
	   form.append(bitGroup10);
	   
		bitGroup1.append(Translation.get(31), null);
		bitGroup1.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,1));
		form.append(bitGroup1);
	   
	   bitGroup2.append(Translation.get(31), null);
	   bitGroup2.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,2));
	   form.append(bitGroup2);
	   
	   bitGroup3.append(Translation.get(31), null);
	   bitGroup3.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,3));
	   form.append(bitGroup3);
	   
	   bitGroup4.append(Translation.get(31), null);
	   bitGroup4.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,4));
	   form.append(bitGroup4);
	   
	   bitGroup5.append(Translation.get(31), null);
	   bitGroup5.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,5));
	   form.append(bitGroup5);
	   
	   bitGroup6.append(Translation.get(31), null);
	   bitGroup6.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,6));
	   form.append(bitGroup6);
	   
	   bitGroup7.append(Translation.get(31), null);
	   bitGroup7.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,7));
	   form.append(bitGroup7);
	   
	   bitGroup8.append(Translation.get(31), null);
	   bitGroup8.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,8));
	   form.append(bitGroup8);
	   
	   bitGroup9.append(Translation.get(31), null);
	   bitGroup9.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,9));
	   form.append(bitGroup9);
	   
	   bitGroup12.append(Translation.get(31), null);
	   bitGroup12.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,12));
	   form.append(bitGroup12);
	   
	   bitGroup13.append(Translation.get(31), null);
	   bitGroup13.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,13));
	   form.append(bitGroup13);
	   
	   // This group's checkbox label is the literal "Yes" instead of Translation.get(31).
	   bitGroup16.append("Yes", null);
	   bitGroup16.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,16));
	   form.append(bitGroup16);
	   
	   bitGroup14.append(Translation.get(31), null);
	   bitGroup14.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,14));
	   form.append(bitGroup14);
	   
	   bitGroup20.append(Translation.get(31), null);
	   bitGroup20.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,20));
	   form.append(bitGroup20);
	   
	   bitGroup21.append(Translation.get(31), null);
	   bitGroup21.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,21));
	   form.append(bitGroup21);
	   
	   bitGroup19.append(Translation.get(31), null);
	   bitGroup19.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,19));
	   form.append(bitGroup19);
	   
	   bitGroup23.append(Translation.get(31), null);
	   bitGroup23.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,23));
	   form.append(bitGroup23);
	   
	   bitGroup25.append(Translation.get(31), null);
	   bitGroup25.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,25));
	   form.append(bitGroup25);
	   
	   bitGroup26.append(Translation.get(31), null);
	   bitGroup26.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,26));
	   form.append(bitGroup26);
	   
	   bitGroup30.append(Translation.get(31), null);
	   bitGroup30.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,30));
	   form.append(bitGroup30);
	   
	   bitGroup43.append(Translation.get(31), null);
	   bitGroup43.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,43));
	   form.append(bitGroup43);
	   
	   bitGroup44.append(Translation.get(31), null);
	   bitGroup44.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig,44));
	   form.append(bitGroup44);
	   
	   // The radio entries are the short names from rotateModesSimple, in array order.
	   for (int i=0;i<AppConfig.rotateModesSimple.length;i++)
	   {
		   rotateModeGroup.append(AppConfig.rotateModesSimple[i],null);
	   }
	   // AppConfig.rotateMode indexes rotateModes, so its name is looked up in rotateModesSimple
	   // to find the radio position. This relies on that name appearing in rotateModesSimple,
	   // since setSelectedIndex rejects an index of -1.
	   rotateModeGroup.setSelectedIndex(TrafficUtils.indexOf(AppConfig.rotateModesSimple, AppConfig.rotateModes[AppConfig.rotateMode]), true);
	   form.append(rotateModeGroup);
	   
	    
	   form.append(imageCaptureField);
	   form.append(audioCaptureField);
	   form.append(videoCaptureField);
	   form.append(cityCacheSizeField);
	   // owner and display are stored here and used later by run and commandAction, so show must
	   // come before either.
	   form.setCommandListener(this);
	   this.owner=owner;
	   this.display=display;
	}
	
	
	public final void dispose()
	{
	}
	
	/**
	 * Requires show to have set display and form.
	 */
	public final void run()
	{
	   this.display.setCurrent(form);
	}

	/**
	 * Cancel is checked on its own. Save and back form one if/else chain, so one press never runs
	 * both of them.
	 */
	public final void commandAction(Command c, Displayable d)
	{
		if (c== cancelCommand)
        {
        	owner.exitApplication();
        }
        if (c==saveCommand)
        { 
	    
        	// If any step below throws, the remaining assignments are skipped, but values assigned
        	// before the failure stay in AppConfig.
        	try 
        	{        		
	           // This block runs only with debug logging on. It may replace binaryConfig with a
	           // fixed default, and it writes bit 0 early. The unconditional writes below set bit
	           // 0 again with the same checkbox state.
	           if (AppConfig.debugLogging)
	           {
		           Log.debug("Starting save advanced config values");
		           Log.debug("initial config value : >"+AppConfig.binaryConfig+"<");
		           Log.debug("First selected index :");
		           Log.debug("is : "+bitGroup0.isSelected(0));
	           
		           // A stored value longer than 8 characters, or one starting with "null", is
		           // replaced with the fixed default string.
		           if (AppConfig.binaryConfig.length()>8)
		           {
		        	   AppConfig.binaryConfig="00803FF";
		        	   Log.debug("Config reset to default");
		           }
		           if (AppConfig.binaryConfig.startsWith("null"))
		           {
		        	   AppConfig.binaryConfig="00803FF";
		        	   Log.debug("Config reset to default");
		           }
	        	   Log.debug("Config value after set : ");
		           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)0,bitGroup0.isSelected(0));
	        	   Log.debug("is : "+AppConfig.binaryConfig);
	           }
	           
	           // updateFlag returns a new string that is assigned back each time, so every call
	           // works on the previous call's result. Each bit number matches its group's suffix.
	           // Bits such as 11, 15 and 17 are never passed to updateFlag by this form.
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)0,bitGroup0.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)10,bitGroup10.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)1,bitGroup1.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)2,bitGroup2.isSelected(0));
	           
	           if (AppConfig.debugLogging)
		       {
		           Log.debug("4 done so far all good");
		       }
	           
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)3,bitGroup3.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)4,bitGroup4.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)5,bitGroup5.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)6,bitGroup6.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)7,bitGroup7.isSelected(0));
	           
	           if (AppConfig.debugLogging)
		       {
		           Log.debug("Half way saving");
		       }
	           
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)8,bitGroup8.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)9,bitGroup9.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)12,bitGroup12.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)13,bitGroup13.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)14,bitGroup14.isSelected(0));
	           
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)16,bitGroup16.isSelected(0));

	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)20,bitGroup20.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)21,bitGroup21.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)19,bitGroup19.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)23,bitGroup23.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)25,bitGroup25.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)26,bitGroup26.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)30,bitGroup30.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)43,bitGroup43.isSelected(0));
	           AppConfig.binaryConfig=TrafficUtils.updateFlag(AppConfig.binaryConfig,(short)44,bitGroup44.isSelected(0));

	           
	           // The capture strings are copied exactly as typed, and an empty field stores an
	           // empty string.
	           AppConfig.imageCaptureType=imageCaptureField.getString();
	           AppConfig.audioCaptureType=audioCaptureField.getString();
	           AppConfig.videoCaptureType=videoCaptureField.getString();
	           
	           // A popup with no entries gives index -1. getString then throws, and the catch
	           // below skips every later assignment, including the language and config file.
	           AppConfig.subSkin=skinGroup.getString(skinGroup.getSelectedIndex());
	           AppConfig.subMenu=menuGroup.getString(menuGroup.getSelectedIndex());
	           AppConfig.spokenLanguage=languageGroup.getString(languageGroup.getSelectedIndex());
	           // The old name is kept so the change check below can compare it with the new
	           // selection.
	           String oldConfig=AppConfig.resourceName;
	           AppConfig.resourceName=configGroup.getString(configGroup.getSelectedIndex());
	           // Choosing a different config file reinitialises the ScreenFactory.
	           if (!oldConfig.equals(AppConfig.resourceName)) ScreenFactory.initFactory();
	           // This maps the radio choice back to an index in rotateModes. For example, if the
	           // selected short name is the third entry of rotateModes, rotateMode becomes 2. A
	           // name missing from rotateModes gives -1, which the next line turns into 0.
	           AppConfig.rotateMode=TrafficUtils.indexOf(AppConfig.rotateModes,AppConfig.rotateModesSimple[rotateModeGroup.getSelectedIndex()]);
	           if (AppConfig.rotateMode==-1) { AppConfig.rotateMode=0;}
	           // An empty cache size field makes parseInt throw a NumberFormatException, which the
	           // catch below logs.
	           AppConfig.trimLastCities(Integer.parseInt(cityCacheSizeField.getString()));
	           
	           if (AppConfig.debugLogging)
		       {
		           Log.debug("All values set for advanced config");
		       }
			} 
        	catch (Exception e2) 
			{
        		// This is logged whether or not debug logging is on, and it records only the
        		// exception message.
        		Log.debug("Exception saving advanced config : "+e2.getMessage());
			}
       
	        // This sits outside the try block, so saving, reloading and advancing happen even when
	        // copying failed.
	        AppConfig.saveConfig();
	        if (AppConfig.debugLogging)
		        {
		           Log.debug("Advanced config saved");
		    }
	        owner.reloadResources();
	        
		    owner.advanceStateMachine();
        }
        
        else if (c== backCommand)
        { 
		    // Going back writes nothing, so any edits on the form are discarded.
		    owner.goBack();
        }
	      
	}    
	

}
