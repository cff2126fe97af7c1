/*
 * Lets the user browse the device file system and pick a program data directory, a log directory,
 * or a file to load or select. run calls showList, which builds one implicit List. The list's
 * commands depend on mode (0 sets up directories and loads files, 1 only selects a file into
 * selectedPath) and on whether bundled city data exists. refreshList fills the list with the roots
 * or with the contents of currentPath, and changeDirectory edits currentPath and relists. Each
 * command handler writes paths into AppSettings, creates subdirectories or loads a file, then
 * calls the owner's advanceScenario. start2 must be called first, because listing needs the
 * display.
 */
package com.evsator.screens;

import com.evsator.trace.WtsLoader;
import com.evsator.translation.Translation;
import com.evsator.draw.Log;
import com.evsator.draw.Util;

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
 *Screen allowing the user to choose the main directory where the program data is stored
 */
public final class FileBrowserScreen implements Screen, CommandListener {

	public final boolean isReady() {
		return false;
	}

	/**
	 * Created on the first showList call and reused afterwards, so its commands are added only
	 * once.
	 */
	private javax.microedition.lcdui.List fileList = null;
	
	
	private boolean	  populated =false;	  //did I populate the commands?
	/**
	 * Holds "/" at the root and otherwise a path such as "E:/Data/"; changeDirectory and the
	 * path-building handlers depend on this form.
	 */
	private String    currentPath = "/";  // The full path to the current selected directory. Has a slash at the end.

    private Command openCommand = new Command(Translation.get(60), Command.ITEM, 1);
    private Command useDirectoryCommand = new Command(Translation.get(61), Command.ITEM, 2);
    private Command defaultCommand = new Command(Translation.get(62), Command.ITEM, 2);
    private Command setLogDirCommand = new Command(Translation.get(63), Command.ITEM, 2);
    private Command selectFileCommand = new Command(Translation.get(64), Command.ITEM, 2);
    private Command loadFileCommand = new Command(Translation.get(65), Command.ITEM, 2);
    private Command backCommand     = new Command(Translation.get(1), Command.EXIT, 3);

    private Image dirIcon;
    private Image fileIcon;

    private Display display;
    private ScreenManager owner;
    
    private boolean hasCityData = false;    

    /**
     * 0 offers directory setup and file loading, and 1 offers only file selection; the value must
     * be set before the first run, because commands are added then.
     */
    public int mode = 0;
    /**
     * Set by the select and load commands to a path beginning with //localhost/, and null until
     * one of them runs.
     */
    public String selectedPath = null;
    
    public FileBrowserScreen() {
    	
        try {
        	// A missing icon leaves the image null, and entries are then listed without one.
        	dirIcon = Image.createImage("/Images/dir.png");
        } catch (IOException e) {
        	dirIcon = null;
        }

        try {
        	fileIcon = Image.createImage("/Images/file.png");
        } catch (IOException e) {
        	fileIcon = null;
        }
        
        // check whether the bundled city data is present
        InputStream ins;
			// The probe stream is only opened and closed; if close throws, execution falls through
			// and the flag ends up false.
			if ( (ins = Util.openInputStream( "/City0" ))!= null )
			{
				hasCityData = true;
				try {
					ins.close();
					return;
				} catch (Exception e) {
				}
				
			}
			hasCityData = false;
        
    }
    
	public final void start2(Display aDisplay, ScreenManager owner) {
		this.owner = owner;
		this.display = aDisplay;

	}

	public final void run() {
		showList();
	}

    /**
     * Creates the browser itself and shows the root directory list..
     */
    private void showList() {
    	
	    // Later calls skip building and just show the existing list.
	    if (fileList == null) {
	    	// It's called once only - first time
	        try {
	            fileList = new javax.microedition.lcdui.List(currentPath, javax.microedition.lcdui.List.IMPLICIT);
	            // refreshList runs before the mode commands are added, and on its first success it
	            // also attaches the open command and this listener.
	            refreshList();
	            if( mode == 0 )
	            {
		            ((Displayable) fileList).addCommand( useDirectoryCommand );	
		            ((Displayable) fileList).addCommand( setLogDirCommand );
		            ((Displayable) fileList).addCommand( loadFileCommand );
	            } 
	            if( mode == 1 )
	            {
		            ((Displayable) fileList).addCommand( selectFileCommand );	
	            }
	            if( hasCityData == true )
	            {
	            	if( mode == 0 )
	            	{
	            		((Displayable) fileList).addCommand( defaultCommand );
	            	}
	            }
	            ((Displayable) fileList).addCommand( backCommand);	
	            return;
	        } catch (SecurityException e) {
	            // Without file access permission the user gets an alert followed by a form that
	            // offers only Back.
	            Alert alert = new Alert("Error", Translation.get(67), null, AlertType.ERROR);
	            alert.setTimeout(Alert.FOREVER);

	            Form f = new Form(Translation.get(68));
	            f.append(new StringItem(null, Translation.get(69)));

	            f.addCommand( backCommand );

	            f.setCommandListener( this );

	            display.setCurrent(alert, f);
	            return;
	        }
	    }
	    display.setCurrent(fileList);
    }

    public final void hide() {
        // nothing to do
    }
    

	/**
	 * Commands: "Open", "Back", "Use"
	 */
    public final void commandAction( Command c, Displayable s ) {
        if (c == openCommand) {
        	if( AppSettings.debug )
        	{
        		Log.write( "Entering browse menu item" );
        	}
        	String selectedItem = fileList.getString(fileList.getSelectedIndex()); 
        	if( AppSettings.debug )
        	{
        		Log.write( "The selected item is : " + selectedItem );
        	}
            // The selected entry is handed to a DirectoryOpener on a new thread, so the command
            // callback returns before the entry is opened.
            new Thread( new DirectoryOpener( this, selectedItem ) ).start();
        } else if (c == backCommand) {        	
        	owner.goBack();
        } else if (c == useDirectoryCommand) {        	
        	//get the selected path - relative to current one
        	String selectedPath = "//localhost/"+("/".equals(currentPath) ? "" : currentPath) + fileList.getString(fileList.getSelectedIndex()); 
        	// A trailing ".." selects the current directory itself.
        	if (selectedPath.endsWith("..")) selectedPath = selectedPath.substring(0, selectedPath.length() - 2);
        	
        	if( AppSettings.debug )
        	{
        		Log.write( "current directory : " + currentPath );
        		Log.write( "Selected item from list : " + fileList.getString(fileList.getSelectedIndex()) );
        		Log.write( "Full path : "+ selectedPath );
        		Log.write( "Map directory : "+ selectedPath + "Map" );
        	}
        	// The data and log directories both take the chosen path, and the three subdirectories
        	// are created before Util.initFiles and the settings save.
        	AppSettings.voiceDir = selectedPath + "Voice";
        	AppSettings.mapDir = selectedPath + "Map";
        	AppSettings.dataDir = selectedPath;
        	AppSettings.logDir = selectedPath;
        	AppSettings.saveDataPaths();
        	Util.createDirectory( selectedPath + "CurrentTraces" + "/" );
        	Util.createDirectory( selectedPath + "RecordedTraces" + "/" );
        	Util.createDirectory( selectedPath + "LogFiles" + "/" );
        	Util.initFiles();
        	
        	AppSettings.saveSettings();
        	// The node index is reloaded only after the new paths are stored in AppSettings.
        	owner.nodeIndex.reload();
        	owner.advanceScenario();        	        	
        } else if (c == setLogDirCommand) {

        	//get the selected path - relative to current one
        	String selectedItem = fileList.getString(fileList.getSelectedIndex());
        	// ".." and file entries select the current directory itself.
        	if (!selectedItem.endsWith("/")) selectedItem = "";
        	// For example, in E:/Data/, choosing the file a.txt gives //localhost/E:/Data/, while
        	// choosing Logs/ gives //localhost/E:/Data/Logs/.
        	String selectedPath = "//localhost/"+("/".equals(currentPath) ? "" : currentPath) + selectedItem; 
        	Util.createDirectory( selectedPath + "LogFiles" + "/" );
        	AppSettings.logDir = selectedPath;
        	AppSettings.saveSettings();

        	owner.advanceScenario();        	        	
        } else if (c == defaultCommand) {
        	// Voice is pointed at /Voice, the map and data directories are cleared, and the log
        	// directory is left unchanged.
        	AppSettings.voiceDir = "/Voice";
        	AppSettings.mapDir = "";
        	AppSettings.dataDir = "";
        	AppSettings.saveDataPaths();
        	AppSettings.saveSettings();

        	owner.advanceScenario();        	        	
        	
        } else if (c == selectFileCommand) {
        	//get the selected path - relative to current one
        	selectedPath = "//localhost/"+currentPath + fileList.getString(fileList.getSelectedIndex()); 

        	if( AppSettings.debug )
        	{
        		Log.write( "Selected item : " + selectedPath );
        	}
            if( selectedPath.endsWith( ".gpx") || 
            		selectedPath.endsWith( ".kml" )||
            		selectedPath.endsWith( ".loc" )) {	
        	
            	owner.advanceScenario();            	
            }        	
        } else if (c == loadFileCommand) {
        	//get the selected path - relative to current one
        	selectedPath = "//localhost/"+currentPath + fileList.getString(fileList.getSelectedIndex()); 

        	if( AppSettings.debug )
        	{
        		Log.write( "Selected item : " + selectedPath );
        	}
            if( selectedPath.endsWith( ".gpx") || 
            		selectedPath.endsWith( ".kml" )) {	
        		owner.loadWaypointSet( selectedPath );
            	owner.advanceScenario();            	
            }        	        	
            if( selectedPath.endsWith( ".wts") ) 
            {
            	WtsLoader loader = new WtsLoader();
            	loader.load( selectedPath );
            	owner.advanceScenario();            	
            }
            if( selectedPath.endsWith( ".cfg") ) 
            {
            	AppSettings.loadConfig( selectedPath );
            	owner.advanceScenario();            	
            }
        }

    }

    private void refreshList() {
        String filename;
    	if( AppSettings.debug )
    	{
    		Log.write( "Showing current directory : " + currentPath );
    	}

        Enumeration e;
        FileConnection fc = null;

        try {
            // First, clean everything
            for (int i = fileList.size()-1; i >= 0; i--) {
                fileList.delete(i);
            }

            // At the root the file system roots are listed; elsewhere the directory is opened and
            // listed, with ".." added first for going up.
            if ("/".equals(currentPath)) {
                e = FileSystemRegistry.listRoots();
            } else {
            	
                fc = (FileConnection) Connector.open("file://localhost/" + currentPath);
                e = fc.list();
                fileList.append("..", dirIcon);
            }
            while (e.hasMoreElements()) {
                filename = (String) e.nextElement();
                int l = filename.length();
                // FileConnection.list marks directories with a trailing slash; that slash picks
                // the icon here and is what changeDirectory later appends to currentPath.
                if (filename.charAt(l - 1) == '/') {
                    fileList.append(filename, dirIcon);
                } else {
                    fileList.append(filename, fileIcon);
                }
            }

            if (!"/".equals(currentPath)) {
                fc.close();
                fc = null;
            }
            display.setCurrent(fileList);
            //add the open command at the first refresh of the list
            if ( populated == false )
            {
            	((Displayable) fileList).addCommand( openCommand );
            	fileList.setSelectCommand(openCommand);
            	((Displayable) fileList).setCommandListener( this );
            }
            populated = true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            if (fc != null) {
                try {
                    fc.close();
                } catch (IOException ce) {
                }
                fc = null;
            }
            // The listing failed, so step back to the parent directory and report the error.
            changeDirectory("..");
            // The alert is shown after changeDirectory has relisted the parent, and it returns to
            // the list when dismissed.
            Alert alert = new Alert("Error", ioe.toString(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert, fileList);
        }
    }


    /**
     * Changes location to the specified one.
     */
    final synchronized void changeDirectory (String path) {
    	// Synchronized, so concurrent calls cannot interleave their updates to currentPath; every
    	// call that changes the path ends by relisting.
    	if( AppSettings.debug )
    	{
    		Log.write( "Showing directory : " + path );
    	}
        int last;
        // At the root, the chosen entry, such as "E:/", becomes the whole path, and ".." is
        // ignored.
        if (currentPath.equals("/")) {
            // Current directory is the root directory
            if (path.equals("..")) {
                // This can't be
                return;
            }
            // Now current directory is exactly the path
            currentPath = path;
        } else if (path.equals(".."))
        {
            
        	// Find the last but one '/'
            last = currentPath.lastIndexOf('/', currentPath.length() - 2);
            // From E:/Data/Map/, the search starts at index 10 and finds the slash at index 7,
            // giving E:/Data/. From E:/, no slash is found, so the path returns to the root.
            if (last != -1) {
                currentPath = currentPath.substring(0, last + 1);
            } else {
                currentPath = "/";
            }
        } else
        {
            // Just add path to the current directory
        	currentPath += path;
        }
        
        if( AppSettings.debug )
        {
        	Log.write( "New current directory : " + currentPath );
        }
        // Now refresh the list to show current path
        refreshList();
    }
}
