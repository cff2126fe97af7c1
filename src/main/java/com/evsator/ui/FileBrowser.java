package com.evsator.ui;

import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import com.evsator.training.TrainingSchedule;
import com.evsator.translation.Translation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Lets the user navigate the filesystem interactively when selecting
 * folders or when opening trace and waypoint files.
 * 
 */
public final class FileBrowser implements Screen, CommandListener {

	/**
	 * The GUI component
	 */
	private List list = null;

	/**
	 * Have the list commands been added
	 */
	private boolean commandsAdded = false;

	/**
	 * The current directory
	 */
	private String currentDir;

	/**
	 * Commands for this screen
	 */
	private Command enterCommand = new Command(Translation.get(60), Command.ITEM,
			1);
	private Command useFolderCommand = new Command(Translation.get(61),
			Command.ITEM, 2);
	private Command resetCommand = new Command(Translation.get(62), Command.ITEM,
			2);
	private Command logFolderCommand = new Command(Translation.get(63),
			Command.ITEM, 2);
	private Command openTraceCommand = new Command(Translation.get(64),
			Command.ITEM, 2);
	private Command loadWaypointCommand = new Command(Translation.get(65),
			Command.ITEM, 2);
	private Command backCommand = new Command(Translation.get(1),
			Command.EXIT, 3);

	/**
	 * The icons for graphical display
	 */
	private Image dirIcon, fileIcon;

	/**
	 * The subsystem to manage the transitions of screens
	 */
	private Display display;

	/**
	 * Screen navigation history
	 */
	private AppController navigator;

	/**
	 * Whether the bundled /City0 resource could be opened and closed.
	 */
	private boolean hasCityData = false;

	/**
	 * Tells what the user wants to do
	 * 
	 * 0 : Choose folders 1: Open a GPX/KML/LOC trace
	 */
	public int mode = 0;

	/**
	 * The path last selected for opening a trace or loading waypoints.
	 */
	public String selectedPath = null;

	/**
	 * Initialize the icons and list structures
	 */
	public FileBrowser() {

		// "/" stands for the list of filesystem roots rather than a real folder.
		this.currentDir = "/";
		InputStream mapFileStream = null;

		dirIcon = null;
		try {
			dirIcon = Image.createImage("/Images/dir.png");
		} catch (IOException io) {
		}

		fileIcon = null;
		try {
			fileIcon = Image.createImage("/Images/file.png");
		} catch (IOException io) {
		}

		// The reset command is offered only if /City0 opens and closes without error.
		mapFileStream = TrafficUtils.openStream("/City0");
		if (mapFileStream != null) {
			hasCityData = true;
			try {
				mapFileStream.close();
			} catch (Exception e) {
				hasCityData = false;
			}
		} else {
			hasCityData = false;
		}
	}

	/**
	 * Access the display subsystem
	 * 
	 * @param display
	 *            javax.microedition.lcdui.Display instance
	 */
	public final void show(Display display, AppController navigator) {
		this.navigator = navigator;
		this.display = display;
	}

	/**
	 * Shows the file list
	 */
	public final void run() {
		showList();
	}

	/**
	 * Creates the GUI list on first use, else shows it
	 */
	private void showList() {
		// The list and its commands are built once, so mode is read only on the first call. A
		// later mode change does not alter the commands.
		if (list == null) {
			try {
				list = new List(currentDir, List.IMPLICIT);
				// refreshList also makes the list current, so the first showing happens there.
				refreshList();

				if (mode == 0) {
					list.addCommand(useFolderCommand);
					list.addCommand(logFolderCommand);
					list.addCommand(loadWaypointCommand);
				}

				if (mode == 1) {
					list.addCommand(openTraceCommand);
				}

				if (hasCityData && mode == 0) {
					list.addCommand(resetCommand);
				}

				list.addCommand(backCommand);

			} catch (SecurityException se) {

				Alert alert = new Alert("Error", Translation.get(67), null,
						AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				Form form = new Form(Translation.get(68));
				form.append(new StringItem(null, Translation.get(69)));
				form.addCommand(backCommand);
				form.setCommandListener(this);
				display.setCurrent(alert, form);
			}
		} else {
			display.setCurrent(list);
		}
	}

	/**
	 * Not used
	 */
	public final void dispose() {
	}

	/**
	 * Process the commands
	 */
	public final void commandAction(Command command, Displayable d) {
		if (command == enterCommand) {
			if (AppConfig.debugLogging) {
				Log.debug("Entering browse menu item");
			}
			String currentItem = list.getString(list.getSelectedIndex());
			if (AppConfig.debugLogging) {
				Log.debug("The selected item is : " + currentItem);
			}
			// Opening a directory does blocking file I/O, so it runs on its own thread instead of
			// inside the command callback.
			Thread watcher = new Thread(new DirectoryOpenTask(this, currentItem));
			watcher.start();
		} else if (command == backCommand) {
			navigator.goBack();
		} else if (command == useFolderCommand) {

			// Directory entries end with '/', so the suffixes below are appended directly. For
			// example, "E:/" plus "Data/" gives "//localhost/E:/Data/" and mapRoot
			// "//localhost/E:/Data/Map".
			String selectedFullPath = "//localhost/"
					+ ("/".equals(this.currentDir) ? "" : this.currentDir)
					+ list.getString(list.getSelectedIndex());
			// A trailing ".." is removed, so choosing "Data/.." yields the path ending in "Data/".
			String sanitizedFullPath = selectedFullPath.endsWith("..") ? selectedFullPath.substring(0, selectedFullPath.length() - 2) : selectedFullPath;

			if (AppConfig.debugLogging) {
				Log.debug("current directory : " + this.currentDir);
				Log.debug("Selected item from list : "
						+ list.getString(list.getSelectedIndex()));
				Log.debug("Full path : " + sanitizedFullPath);
				Log.debug("Map directory : " + sanitizedFullPath + "Map");
			}

			AppConfig.voiceRoot = sanitizedFullPath + "Voice";
			AppConfig.mapRoot = sanitizedFullPath + "Map";
			AppConfig.menuRoot = sanitizedFullPath;
			AppConfig.logRoot = sanitizedFullPath;

			AppConfig.refreshCityFileState();
			TrafficUtils.createDirectories(sanitizedFullPath + "CurrentTraces" + "/");
			TrafficUtils.createDirectories(sanitizedFullPath + "RecordedTraces"	+ "/");
			TrafficUtils.createDirectories(sanitizedFullPath + "LogFiles"+ "/");
			
			
			TrafficUtils.loadPoiConfig();
			AppConfig.saveConfig();
			// The map root may have changed, so the segment cache is emptied.
			navigator.segmentCache.clear();
			navigator.advanceStateMachine();
		} else if (command == logFolderCommand) {

			String selectedItem = list.getString(list.getSelectedIndex());
			// ".." and file entries select the current folder itself.
			if (!selectedItem.endsWith("/")) {
				selectedItem = "";
			}
			String selectedFullPath = "//localhost/"
					+ ("/".equals(this.currentDir) ? "" : this.currentDir)
					+ selectedItem;

			TrafficUtils.createDirectories(selectedFullPath + "LogFiles" + "/");
			AppConfig.logRoot = selectedFullPath;
			AppConfig.saveConfig();
			navigator.advanceStateMachine();

		} else if (command == resetCommand) {
			// Reset points the voice, map and menu roots back at bundled resources. logRoot is
			// left unchanged.
			AppConfig.voiceRoot = "/Voice";
			AppConfig.mapRoot = "";
			AppConfig.menuRoot = "";
			AppConfig.refreshCityFileState();
			AppConfig.saveConfig();
			navigator.advanceStateMachine();
			
		} else if (command == openTraceCommand) {

			selectedPath = "//localhost/" + this.currentDir
					+ list.getString(list.getSelectedIndex());

			if (AppConfig.debugLogging) {
				Log.debug("Selected item : " + selectedPath);
			}

			// The suffix match is case-sensitive. Any other file leaves the browser open with no
			// message.
			if (selectedPath.endsWith(".gpx") || selectedPath.endsWith(".kml")
					|| selectedPath.endsWith(".loc")) {
				navigator.advanceStateMachine();
			}

		} 
		else if (command == loadWaypointCommand) {

			selectedPath = "//localhost/" + this.currentDir
					+ list.getString(list.getSelectedIndex());

			if (AppConfig.debugLogging) {
				Log.debug("Selected item : " + selectedPath);
			}

			// .gpx and .kml files load as waypoints, .wts loads as a training schedule and .cfg
			// as the settings. Each of these advances the state machine.
			if (selectedPath.endsWith(".gpx") || selectedPath.endsWith(".kml")) {
				navigator.loadWaypointFile(selectedPath);
				navigator.advanceStateMachine();
			}
			
			if (selectedPath.endsWith(".wts")) {
				TrainingSchedule schedule = new TrainingSchedule();			
				schedule.loadSchedule(selectedPath);
				navigator.advanceStateMachine();
			}
			if (selectedPath.endsWith(".cfg")) {
				AppConfig.loadConfig(selectedPath);
				navigator.advanceStateMachine();
			}
		}	
	}

	/**
	 * Updates the GUI list
	 * 
	 */
	private void refreshList() {
		FileConnection fc = null;
		Enumeration e;

		if (AppConfig.debugLogging) {
			Log.debug("Showing current directory : " + this.currentDir);
		}

		try {
			// Entries are deleted from the end so the remaining indexes stay valid.
			for (int i = list.size() - 1; i >= 0; i--) {
				list.delete(i);
			}

			if ("/".equals(currentDir)) {
				e = FileSystemRegistry.listRoots();
			} else {
				fc = (FileConnection) Connector.open("file://localhost/"
						+ currentDir);
				e = fc.list();
				// Every folder except the root list starts with a ".." entry.
				list.append("..", dirIcon);
			}
			while (e.hasMoreElements()) {
				String fileName = (String) e.nextElement();
				// A trailing '/' marks a directory in both listRoots and FileConnection.list.
				if (fileName.charAt(fileName.length() - 1) == '/') {
					list.append(fileName, dirIcon);
				} else {
					list.append(fileName, fileIcon);
				}
			}

			if (fc != null) {
				fc.close();
				fc = null;
			}
			display.setCurrent(list);
			// refreshList runs on every directory change, but the select command and listener are
			// attached only once.
			if (!commandsAdded) {
				list.addCommand(enterCommand);
				list.setSelectCommand(enterCommand);
				list.setCommandListener(this);
			}
			commandsAdded = true;

		} catch (IOException e1) {
			// On an I/O error the list stays cleared or partly filled, keeping a ".." entry to go back up.
			e1.printStackTrace();
			if (list.size() == 0 && !"/".equals(currentDir)) {
				list.append("..", dirIcon);
			}
		} finally {
			if (fc != null) {
				try {
					fc.close();
				} catch (IOException e2) {
				}
			}
		}
	}

	/**
	 * Action to open a directory
	 * 
	 * @param currentItem
	 *            The item to open in the dir
	 */
	final synchronized void changeDirectory(String currentItem) {

		if (AppConfig.debugLogging) {
			Log.debug("Showing directory : " + currentItem);
		}

		// At the root, the item is a root name like "E:/" and becomes the new current directory.
		// ".." does nothing here.
		if (this.currentDir.equals("/")) {
			if (currentItem.equals("..")) {
				return;
			} else {
				this.currentDir = currentItem;
			}
		} else if (currentItem.equals("..")) {
			// The search starts at length-2 to skip the trailing slash. "E:/Data/" becomes "E:/",
			// and "E:/" finds no slash, so it returns to "/".
			int index = this.currentDir.lastIndexOf('/',
					this.currentDir.length() - 2);
			if (index != -1) {
				this.currentDir = this.currentDir.substring(0, index + 1);
			} else {
				this.currentDir = "/";
			}
		} else {
			this.currentDir += currentItem;
		}

		if (AppConfig.debugLogging) {
			Log.debug("New current directory : " + this.currentDir);
		}

		refreshList();
	}
}
