package com.evsator.ui;

import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import com.evsator.translation.Translation;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form for editing the connection URL and its polling flag.
 *
 */
public final class ConnectionForm implements Screen, Runnable, CommandListener {

	/**
	 * Commands for this screen
	 */
	private static final Command	okCommand		= new Command(Translation.get(0), Command.OK,	2);	
	private static final Command	backCommand		= new Command(Translation.get(1), Command.CANCEL,	2);
	private static final Command rightCommand = new Command(Translation.get(225), Command.ITEM, 2);
	private static final Command leftCommand = new Command(Translation.get(224), Command.ITEM, 2);
	private static final Command hrmCommand = new Command("Set HRM", Command.ITEM, 2);
				
	
	/**
	 * The screen for editing the form
	 */
	private Form form;
	private TextField urlField;
	private ChoiceGroup flagGroup = new ChoiceGroup(Translation.get(111), ChoiceGroup.MULTIPLE);
	
	/**
	 * The subsystem to manage the transitions of screens
	 */
	private Display display;
	
	/**
	 * Screen navigation history
	 */
	private AppController navigator;
	
	/**
	 * Empty constructor
	 */
	public ConnectionForm() {
		
	}
	
	/* (non-Javadoc)
	 * @see com.evsator.ui.Screen#dispose()
	 */
	public final void dispose() {
	}


	/* (non-Javadoc)
	 * @see com.evsator.ui.Screen#show(javax.microedition.lcdui.Display, com.evsator.ui.AppController)
	 */
	public final void show(Display display, AppController navigator) {
		form = new Form(Translation.get(112));
		form.addCommand(okCommand);
		form.addCommand(backCommand);	
		form.addCommand(rightCommand);
		form.addCommand(leftCommand);
		form.addCommand(hrmCommand);
		urlField = null;
		
		// The stored address is used as the initial text only when btName is non-null and empty.
		// Confirming this form sets btName to "", so after one save the next show()
		// starts from the saved address.
		if(AppConfig.btName != null && AppConfig.btName.equals("")) {
			urlField = new TextField(Translation.get(113), AppConfig.btAddress, 60, TextField.ANY);
		}
		if(urlField == null)
			urlField = new TextField(Translation.get(113), "", 60, TextField.ANY);
		flagGroup.append(Translation.get(31), null);
		// The checkbox shows bit 17 of binaryConfig, and OK writes it back.
		flagGroup.setSelectedIndex(0, TrafficUtils.isFlagSet(AppConfig.binaryConfig, 17));
		
		form.append(urlField);
		form.append(Translation.get(114));
		form.append("comm:AT5;baudrate=9600");
		form.append("socket://127.0.0.1:20175");
		form.append(flagGroup);
		form.setCommandListener(this);	
		this.navigator = navigator;
		this.display = display;
		
		// Route type 4 replaces any prefilled text with the serial preset. This check runs after
		// the field is created, so the preset wins.
		if(navigator.gpsTypeSelected == 4) {
			urlField.setString("comm:AT5;baudrate=9600");
		}
	}

	/**
	 * (non-Javadoc)
	 * Makes the form the current screen.
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		display.setCurrent(form);
	}

	/**
	 * (non-Javadoc)
	 * Fills in a preset URL, or stores the entered settings.
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(Command command, Displayable d) {
		
		// The preset commands only change the field text. Nothing is saved until OK is chosen.
		if(command == rightCommand) {
			urlField.setString("socket://127.0.0.1:20175");
		}
		if(command == leftCommand) {
			urlField.setString("comm:AT5;baudrate=9600");
		}
		if (command == hrmCommand) {
			// An empty field clears the HRM address to null instead of storing empty text.
			if (urlField.getString().length() < 1) AppConfig.hrmAddress = null;
			else
			AppConfig.hrmAddress = urlField.getString();
			if (AppConfig.debugLogging)
				Log.debug("HRM address : " + AppConfig.hrmAddress);
			AppConfig.saveConfig();
			navigator.advanceStateMachine();
		}
		
		if (command == okCommand) {
			AppConfig.binaryConfig = TrafficUtils.updateFlag(AppConfig.binaryConfig, (short) 17, flagGroup.isSelected(0));
			
			AppConfig.btAddress = urlField.getString();
			
			// The scheme check ignores case. An address with neither scheme gets "comm:"
			// prepended, so "AT5;baudrate=9600" becomes "comm:AT5;baudrate=9600".
			if (!AppConfig.btAddress.toLowerCase().startsWith("comm:") && !AppConfig.btAddress.toLowerCase().startsWith("socket://")) {
				AppConfig.btAddress = "comm:" + AppConfig.btAddress;
			}
			else {
				// A scheme typed in another case is rewritten in lower case and the rest is kept.
				// For example, "COMM:AT5" becomes "comm:AT5", and 5 is the length of "comm:".
				if (AppConfig.btAddress.toLowerCase().startsWith("comm:") && !AppConfig.btAddress.startsWith("comm:")) {
					AppConfig.btAddress = "comm:" + AppConfig.btAddress.substring(5);
				}

				if (AppConfig.btAddress.toLowerCase().startsWith("socket") && !AppConfig.btAddress.startsWith("socket")) {
					AppConfig.btAddress = "socket" + AppConfig.btAddress.substring(6);
				}
			}
			
			AppConfig.btName = "";
			AppConfig.gpsType = navigator.gpsTypeSelected;
			// The settings are saved before the state machine moves on to the next screen.
			AppConfig.saveConfig();
			navigator.advanceStateMachine();
		} else if (command == backCommand) {
			navigator.goBack();
		}
	}
	
	
}
