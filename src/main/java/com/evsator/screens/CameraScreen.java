/*
 * Shows a live camera preview with buttons to leave, take a snapshot, and start or stop an audio
 * recording. The constructor starts the preview. Starting a recording closes the preview player
 * and reuses the same player field for an audio capture player. That player's RecordControl writes
 * a timestamped WAV file under the log directory, and the file is registered through
 * Downloader.addMedia. Stopping the recording, or a failure while starting or stopping it, closes
 * that player and calls startPreview again. Exit releases whichever player is active, committing
 * an open recording first, and then advances the scenario.
 */
package com.evsator.screens;

import com.evsator.translation.Translation;
import com.evsator.draw.Downloader;
import com.evsator.draw.Log;
import com.evsator.draw.Util;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

public final class CameraScreen extends BaseScreen implements CommandListener {

	public final boolean isSelectable() {
		return false;
	}


	/**
	 * Owner passed to Downloader.addMedia for each new recording; it stays null unless package
	 * code assigns it.
	 */
	com.evsator.map.MapPoint listener = null;

	/**
	 * Holds either the video preview player or the audio recorder, and is null while the screen
	 * switches between them.
	 */
	private Player player;
    private VideoControl videoControl;

    private final Command exitCommand   = new Command(Translation.get(0), Command.OK, 1);
    private final Command captureCommand  = new Command( Translation.get(32), Command.ITEM, 1);
    

    private final Command startRecordCommand  = new Command(Translation.get(209),  Command.ITEM, 1);
    private final Command stopRecordCommand  = new Command(Translation.get(210),  Command.ITEM, 1);
    
    
    /**
     * Title and note stored with each recording's media entry; package code may set them before a
     * recording starts.
     */
    String recordingTitle = "";
    String recordingNote = "";
    /**
     * Non-null only while an audio recording is in progress; the exit handler relies on that to
     * decide whether a commit is needed.
     */
    private RecordControl recordControl = null;
    

    /**
     * Creates a new <code>CameraScreen</code> instance and starts the video preview.
     */
    public CameraScreen() {
        // The button row sits 5 pixels below the preview area: on a 240-pixel-wide screen the
        // preview spans y 4 to 178 and the buttons span y 185 to 195.
        int menuRows = getWidth()*3/4 + 5;
        addButton( new ButtonItem( 40, menuRows, 60, menuRows+10, "", exitCommand, Integer.MIN_VALUE ) );
        addButton( new ButtonItem( 70, menuRows, 90, menuRows+10, "", captureCommand, Integer.MIN_VALUE ) );

        // This third slot is later swapped between the start-record and stop-record commands.
        addButton( new ButtonItem( 100, menuRows, 120, menuRows+10, "", startRecordCommand, Integer.MIN_VALUE ) );
        
        /*setup the command listener for this screen*/
        super.setCommandListener( this );
        
        // Create a Player that captures live video.
        startPreview();
    }
    
    

    
    private void startPreview()
    {
        // Controls can only be obtained once the player is realized, so realize comes before
        // getControl; if any step throws, the error is only logged and the screen stays up without
        // a preview.
        try {
	    	
	        // Create a Player that captures live video.
	        player = Manager.createPlayer("capture://video");
            player.realize();
            // Get the video control for embedding the video capture in a screen.
            videoControl = (VideoControl)player.getControl("VideoControl");
	
            if (videoControl != null) {
                videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                videoControl.setDisplayLocation(4, 4);
                // Keeps a 4-pixel margin and a 4:3 shape: a width of 240 gives a 232 by 174
                // picture.
                videoControl.setDisplaySize((getWidth()-8), (getWidth()-8)*3/4);
                videoControl.setVisible( true );
            }
            
        	player.start();
        } catch (Exception ex) {
        	Log.write("Error initializing capture : " + ex.getMessage());
        }

    }

    /**
     * Handles the event associated with commands on this screen.
     * 
     */
    public final void commandAction( Command c, Displayable s ) {

    	//Start recording
        if( c == startRecordCommand ) {        
        	// The recorder takes the preview's place in the shared player field, so the preview
        	// player is stopped, deallocated and closed before the capture player is created.
        	try{
            	if( player != null )
            	{
                	player.stop();
                    player.deallocate();
                	player.close();
            	}
            	if( AppSettings.debug )
            	{
            		Log.write("Video capture closed");
            	}
            	player = null;
            	videoControl = null;
            	int menuRows = getWidth()*3/4 + 5;
            	//set buttons to stop recording
            	removeCommand( startRecordCommand ); 
                addButton( new ButtonItem( 100, menuRows, 120, menuRows+10, "", stopRecordCommand, Integer.MIN_VALUE ) );
                
                // The timestamp in the name gives each recording its own file in CurrentTraces.
                String fileName = new String( "WTaud" + Util.timeStamp( 1 ) + ".wav" );
                String locator = new String( "file:"+ AppSettings.logDir + "CurrentTraces/" + fileName );                        
                
                if( AppSettings.debug )
                {
                	Log.write("Creating sound recorder with : " + AppSettings.audioCaptureLocator );
                	Log.write("Recording to : " + locator );
                }
                // create a Player based on the capture locator.
                player = Manager.createPlayer(AppSettings.audioCaptureLocator);
                if( AppSettings.debug )
                {
                	Log.write("Sound recorder created");
                }

                // realize player.
                player.realize();
                if( AppSettings.debug )
                {
                	Log.write("Sound recorder realized");
                }
                
                // get RecordControl from Player.
                recordControl =
                    (RecordControl)((Controllable)player).
                                                      getControl("RecordControl");
                if( AppSettings.debug )
                {
                    Log.write("Sound control");
                }
        	    // RecordControl needs its location set before startRecord, and recorded data flows
        	    // only once the player itself is started below.
        	    recordControl.setRecordLocation(locator);
        	    if( AppSettings.debug )
        	    {
        	    	Log.write("location");
        	    }
        	    
        	    // start recording.
        	    recordControl.startRecord();

                
                player.start();
                // The media entry is registered once recording has started.
                Downloader.addMedia( listener, (short) 1, recordingNote, recordingTitle, fileName );
                
                Translation.get( 220 );

            } catch (Exception e) {
            	
                // Errors are always logged and the camera preview is restored.
                Log.write("Exception starting audio recording : " + e.getMessage() );
                // Recovery returns the screen to preview state: the partial recorder is closed,
                // only the start button is offered again, and startPreview reopens the camera.
                if( player != null )
                {
                    player.close();
                }
                player = null;
                recordControl = null;
                int menuRows = getWidth()*3/4 + 5;
                removeCommand( stopRecordCommand );
                removeCommand( startRecordCommand );
                addButton( new ButtonItem( 100, menuRows, 120, menuRows+10, "", startRecordCommand, Integer.MIN_VALUE ) );
                startPreview();
            	return;
            
            }
        }
    	
    	//Stop recording
        if( c == stopRecordCommand ) {        
        	
            try { 
            	// The button is switched back first, so the screen offers recording again even if
            	// stopping fails.
            	int menuRows = getWidth()*3/4 + 5;
            	removeCommand( stopRecordCommand ); 
                addButton( new ButtonItem( 100, menuRows, 120, menuRows+10, "", startRecordCommand, Integer.MIN_VALUE ) );
            	
                Translation.get( 216 );
          	
        	    // Order matters here: the player stops, stopRecord and commit write out the file,
        	    // and only then is the player released.
        	    player.stop();
        	    // Commit the file to storage.
        	    recordControl.stopRecord();        
        	    recordControl.commit();
        	    // Deallocate and close the Player. The
        	    // commit() call must always be before
        	    // close().
        	    player.deallocate();
        	    player.close();
        	    player = null;
        	    recordControl = null;
              
        	    startPreview();
            	
            	
            } catch (Exception e) {
                // On failure the recorder is closed without a commit and the preview is restarted.
                Translation.get( 216 );
                
            	if( AppSettings.debug )
            	{
                	Log.write("Exception stopping audio recording : " + e.getMessage() );
            	}
            	if( player != null )
            	{
            	    player.close();
            	    player = null;
            	}
            	recordControl = null;
              
            	//Anyway, lets try restarting the capture device for taking pics
        	    startPreview();
            }
        }
        
        //close the capture window
        if (c == exitCommand) {
        	try{
            	// Exceptions are only logged so that leaving the screen always advances the scenario.
            	if( player != null )
            	{
                	// Whichever player is active is shut down: a recorder has its recording
                	// committed first, and a preview has its video hidden.
                	player.stop();
                	if( recordControl != null )
                	{
                	    recordControl.stopRecord();
                	    recordControl.commit();
                	    recordControl = null;
                	}
                	if( videoControl != null )
                	{
                        videoControl.setVisible(false);
                	}
                    player.deallocate();
                	player.close();
                	player = null;
                	videoControl = null;
            	}
            } catch( Exception ex )
        	{
        		Log.write("Exception closing capture : " + ex.getMessage() );
        		
        	}
            super.manager.advanceScenario();
        }

        //Do the picture capture
        if(c == captureCommand) {
        	// The capture runs on its own thread, so the command callback returns at once.
        	SnapshotTask st = new SnapshotTask( this );
        	(new Thread(st)).start();
        	
        }
    }
    
    /**
     * Only the background is painted white; the player draws the direct video overlay on top of
     * it.
     */
    public final void paintContent( Graphics g ) {
        g.setColor( 0xffffff );
        g.fillRect( g.getClipX(),g.getClipY(),g.getClipWidth(),g.getClipHeight() );
    }


	/**
	 * Package accessor for the current preview control; it returns null while a recording has
	 * replaced the preview.
	 */
	static VideoControl getVideoControl(CameraScreen cameraScreen) {
		return cameraScreen.videoControl;
	}


	/**
	 * Key and pointer input do nothing on this screen.
	 */
	protected final void onKeyPressed(int keyCode) {
		
	}


	public final void onPointerPressed(int x, int y) {
		
	}


	public final void onPointerReleased(int x, int y) {
		
	}
}
