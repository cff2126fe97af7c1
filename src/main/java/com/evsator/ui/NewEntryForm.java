package com.evsator.ui;

import com.evsator.collections.TraceLogger;
import com.evsator.translation.Translation;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form for entering a name, a description and a code
 * that are passed on to the trace export.
 *
 */
public final class NewEntryForm implements Screen, Runnable, CommandListener {

	/**
	 * Commands for this screen
	 */
	private static final Command	okCommand		= new Command(Translation.get(0), Command.OK,	2);
	private static final Command	backCommand		= new Command(Translation.get(1), Command.CANCEL,	2);
	
	/**
	 * The screen for editing the form
	 */
	private Form form;
	private TextField nameField;
	private TextField descriptionField;
	private TextField keywordsField;
	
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
	public NewEntryForm() {
		super();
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
		// Every show() builds a new form and new fields, so text entered earlier is not kept.
		form = new Form(Translation.get(203));
		form.addCommand(okCommand);
		form.addCommand(backCommand);	
		// The maximum sizes are 40, 512 and 10 characters. A TextField refuses input beyond its
		// size.
		nameField = new TextField(Translation.get(205), "", 40, TextField.ANY);
		descriptionField = new TextField(Translation.get(206), "", 512, TextField.ANY);
		keywordsField = new TextField(Translation.get(207), "", 10, TextField.ANY);
		
		form.append(nameField);
		form.append(descriptionField);
		form.append(keywordsField);
		form.setCommandListener(this);	
		this.navigator = navigator;
		this.display = display;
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
	 * Exports the tracks with the entered details, or goes back.
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public final void commandAction(Command command, Displayable d) {	
		if (command == okCommand) {
			// The strings are passed exactly as entered, and any of them may be empty. Both OK and
			// back return to the previous screen.
			TraceLogger.exportTracks(nameField.getString(), descriptionField.getString(), keywordsField.getString());
			navigator.goBack();
		} else if (command == backCommand) {
			navigator.goBack();
		}
	}
}
