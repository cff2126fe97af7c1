/*
 * Shows the details of one place record as a menu built from ScreenFactory components. start2
 * creates the display and must be called before run. poi must also be set before run, which adds
 * commands and text rows depending on mode and on which record fields are non-empty, then shows
 * the menu. onCommand passes each choice to the ScreenManager. The choices are: making the record
 * the destination, going back or to the map or details views, dialling, opening a website or web
 * view, or downloading an attached file and appending it to the menu.
 */
package com.evsator.screens;

import com.evsator.map.PlaceRecord;
import com.evsator.translation.Translation;
import com.evsator.draw.Log;
import com.evsator.draw.Util;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import ui.menu.MenuCommandListener;
import ui.menu.MenuData;
import ui.menu.MenuDisplay;
import ui.menu.MenuEvent;
import ui.menu.MenuItem;
import ui.menu.MenuListener;
import ui.menu.MenuModel;
import app.init.ScreenFactory;

/**
 * Screen that contains the details of a POI.
 */
public final class PoiDetailsScreen implements MenuListener, MenuCommandListener, Screen, Runnable {

//command for returning to menu
	private  final MenuItem backCommand  = ScreenFactory.getFactory().createCommand( Translation.get(48), 3, 1);
    
	private  final MenuItem mapCommand  = ScreenFactory.getFactory().createCommand( Translation.get(73), Command.ITEM, 1);
	private  final MenuItem detailsCommand  = ScreenFactory.getFactory().createCommand( com.evsator.translation.Translation.get(74), Command.ITEM, 2);
	private  final MenuItem callCommand = ScreenFactory.getFactory().createCommand( Translation.get(75), Command.ITEM, 3);
	
	private  final MenuItem websiteCommand  = ScreenFactory.getFactory().createCommand( Translation.get(76), Command.ITEM, 4);
	private  final MenuItem bookmarkCommand  = ScreenFactory.getFactory().createCommand( Translation.get(77), Command.ITEM, 5);
	private  final MenuItem openFileCommand  = ScreenFactory.getFactory().createCommand( Translation.get(78), Command.ITEM, 6);
	private  final MenuItem routeCommand  = ScreenFactory.getFactory().createCommand( Translation.get(79), Command.ITEM, 7);


	private  final MenuItem selectCommand  = ScreenFactory.getFactory().createCommand( Translation.get(88), Command.ITEM, 7);

	
	private MenuModel menu;
	private MenuDisplay menuDisplay;
	private ScreenManager mainMidlet;
	/**
	 * 0 adds the map and details commands; any other value leaves them out.
	 */
	int mode = 0;
	public PlaceRecord poi;
	
	public final boolean isReady() {
		return true;
	}

	public final void start2(Display aDisplay, ScreenManager owner) {
		this.mainMidlet = owner;
		this.menuDisplay = ScreenFactory.getFactory().createDisplay( aDisplay );
	}

	public final void hide() {
		
	}

	public final void run() {
		MenuDisplay d = menuDisplay;
		PoiDetailsScreen me = this;


		// d and me are only aliases for this screen's own fields; the menu is built only when
		// start2 has created a display.
		if( menuDisplay != null)
		{
			me.menuDisplay = d;

			me.menu = ScreenFactory.getFactory().createMenu( Translation.get(80) );


	        if( mode == 0 )
	        {
		        // Adds items to menu on the table
				me.menu.add( me.mapCommand );
				me.menu.add( me.detailsCommand );
			}
			
			
			// A tagged record can be chosen as the destination.
			if( me.poi.tag != null )
			{
				me.menu.add( me.selectCommand );
			}
			
			if( me.poi.nameA != null )
			{
				if( me.poi.nameA.length() > 0)
				{
					me.menu.add( ScreenFactory.getFactory().createText( null, me.poi.nameA ) );
				}
			}
			
			//poi details
			if( me.poi.nameE != null )
			{
				// A file reference longer than one character is shown inline when a local copy
				// exists; otherwise a command to download it is offered.
				if( me.poi.nameE.length() > 1)
				{

					if( !Util.fileExists( Util.localPath( me.poi.nameE ) ) )
					{
						me.menu.add( me.openFileCommand );
					} else
					{
						addFileItem( me.poi.nameE );
					}
				}
			}
	        
			if( me.poi.nameD != null )
			{
				if( me.poi.nameD.length() > 0)
				{
					me.menu.add( ScreenFactory.getFactory().createText( null, Translation.get(84)+":"+ me.poi.nameD) );
				}
			}
			
			// Values below 1024 index the built-in category tables; larger values pick a custom
			// category token, so 1026 selects token 2 of AppSettings.customCategories.
			if( me.poi.endTime < 1024 )
			{
				me.menu.add( ScreenFactory.getFactory().createText( null, Translation.get(81)+":"+ AppSettings.groupNames[( AppSettings.categoryGroups[me.poi.endTime] )] ) );
				me.menu.add( ScreenFactory.getFactory().createText( null, Translation.get(82)+":"+ AppSettings.categoryNames[(me.poi.endTime)] ) );
			} else
			{
					me.menu.add( ScreenFactory.getFactory().createText( null, Translation.get(81)+": TTPOI" ) );
					String s = Util.getToken( AppSettings.customCategories, me.poi.endTime - 1024 );
				me.menu.add( ScreenFactory.getFactory().createText( null, Translation.get(82)+":"+ s ) );
			}
			
			if( me.poi.nameC != null )
			{
				if( me.poi.nameC.length() > 0)
				{
					me.menu.add( ScreenFactory.getFactory().createText( null, Translation.get(85)+":"+ me.poi.nameC) );
				}
			}
	        
			if( me.poi.nameB != null )
			{
				if( me.poi.nameB.length() > 0)
				{
					me.menu.add( ScreenFactory.getFactory().createText( null, Translation.get(86)+":"+ me.poi.nameB) );
				}
			}
			if( me.poi.codeC != null )
			{
				if( me.poi.codeC.length() > 0)
				{
					me.menu.add( ScreenFactory.getFactory().createText( null, Translation.get(87)+":"+ me.poi.codeC) );
				}
			}
			
			if( me.poi.kind > 0 )
			{
				// Integer division drops the last digit, so 45 is shown as 4.
				String kind = Integer.toString( me.poi.kind / 10 );
				me.menu.add( ScreenFactory.getFactory().createText( null, Translation.get(88)+":"+ kind ) );
			}
					
			if( me.poi.codeB != null )
			{
				if( me.poi.codeB.length() > 0)
				{
					me.menu.add( ScreenFactory.getFactory().createText( null, Translation.get(89)+":"+ me.poi.codeB) );
				}
			}
			
	        
			if( me.poi.codeA != null )
			{
				if( me.poi.codeA.length() > 0)
				{
					me.menu.add( ScreenFactory.getFactory().createText( null, Translation.get(90)+":"+ me.poi.codeA) );
				}
			}

	        // Adds back command
			me.menu.add( me.backCommand );
			// Action commands follow the text rows: a codeA longer than one character gives a
			// route command when a local copy exists and a bookmark command otherwise.
			if( me.poi.codeA != null )
			{
				if( me.poi.codeA.length() > 1)
				{
					if( !Util.fileExists( Util.localPath( me.poi.codeA ) ) )
					{
						me.menu.add( me.bookmarkCommand );
					} else
					{
						me.menu.add( me.routeCommand );
					}
				}
			}
			if( me.poi.codeB != null )
			{
				if( me.poi.codeB.length() > 0)
				{
					me.menu.add( me.websiteCommand );
				}
			}
			// A phone number needs more than one character before the call command appears.
			if( me.poi.codeC != null )
			{
				if( me.poi.codeC.length() > 1)
				{
					me.menu.add( me.callCommand );
				}
			}

			// Sets listener
			me.menu.setCommandListener( (MenuCommandListener) me );
		}
		me.menuDisplay.show( me.menu );
	}



	public final void onMenuChanged(MenuEvent aEvent) {

	}

	private void addFileItem( String fileE )
	{
		InputStream ins = null;
		try{
			// The stream is closed after createData returns; if any step fails, the item is left
			// out and the stream is closed quietly.
			ins = Util.openInputStream(Util.localPath( fileE ));
			MenuData md = ScreenFactory.getFactory().createData( ins );
			menu.add( md );
			ins.close();
		} catch( Exception e )
		{
			System.out.println( "Exception" + e.getMessage() );
			if( ins != null )
			{
				try { ins.close(); } catch( Exception e2 ) { }
			}
		}
	}
	
    /**
     * Handles Menu command action based.
     * 
     */
    public final void onCommand( MenuItem aCommand ) {
		// The destination command is checked outside the chain below, so its handling runs before
		// the other matches are tested.
		if( aCommand.matches( selectCommand ) )
		{
			mainMidlet.loadDestination( poi );
		}
		
		// Back, map and details each record a result code (1, 2 or 3) before navigating; map and
		// details return at once.
		if( aCommand.matches( backCommand ) ) {	
			menu.setResult( 1 );
	    	mainMidlet.goBack();
	    } else if( aCommand.matches( mapCommand ) ) {	
	    	menu.setResult( 2 );
	    	mainMidlet.popAndRefresh( true );
	    	return;
	    } else if( aCommand.matches( detailsCommand ) ) {	
	    	menu.setResult( 3 );
	    	mainMidlet.popAndRefresh( false );
	    	return;
	    } else if( aCommand.matches( callCommand ) ) {	
	    	try {
	    		//open the phone to call the active phone number
	    		mainMidlet.midlet.platformRequest( "tel:"+poi.codeC );
	    	} catch( Exception e )
	    	{
	    		System.out.println( e.getMessage() );
	    	}
	    } else 
	    if( aCommand.matches( websiteCommand ) )
	    {	
    		if ( Util.canConnect( AppSettings.connectionType, 24 ) )
    			{
    			if( AppSettings.webDebug )
    			{
    				Log.write( "opening website : " + poi.codeB );
    			}
				try {
					if ( poi.codeB.startsWith("http://") || poi.codeB.startsWith("https://") ) 
					{
						mainMidlet.midlet.platformRequest(poi.codeB);
					} else
					{
						mainMidlet.midlet.platformRequest( "http://"+poi.codeB );
					}
				} catch (Exception e) {
					if( AppSettings.webDebug )
					{
						Log.write( "Exception doing platform request : " + e.getMessage() );
					}
					System.out.println( e.getMessage() );
				}
			}
	    } else 
	    if( aCommand.matches( routeCommand ) )
	    {	
    		mainMidlet.showWebView( poi.codeA, false );
	    }
		// Bookmark and open-file are tested outside the else chain, so they are checked after
		// whichever branch above ran.
		if( aCommand.matches( bookmarkCommand ) )
	    {	
    		if ( Util.canConnect( AppSettings.connectionType, 24 ))
    		{
    			mainMidlet.showWebView( poi.codeA, true );
    		}
		}
		
		if( aCommand.matches( openFileCommand ) )
	    {	            
			// status stays -1 when no connection is allowed, so the file is added only after a
			// download reports 0.
			int status = -1;
			if ( Util.canConnect( AppSettings.connectionType, 24 ))
			{
				status = Util.download( poi.nameE, Util.localPath( poi.nameE ) );
			}
            if (status == 0) { //success
            	addFileItem( poi.nameE );
            }	
		}

    }

}
