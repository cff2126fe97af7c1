/*
 * Demo plugin screen. The host calls init with the Display and WtCommon first, then runs it, and
 * run builds a form showing street name, trip distance and current speed read through attribute
 * placeholders. Ok schedules a one-shot task that, ten seconds later, requests attention and
 * prints the loaded track size; Ok then returns from the screen at once, while Cancel only
 * returns.
 */
package wt.api.demo;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import wt.api.WtCommon;
import wt.api.WtScreen;
import wt.api.WtTrack;
import wt.api.WtTrackIterator;

/**
 * A simple demo plugin that outputs a track report to the debug of the device
 */
public class Demo1 implements CommandListener, WtScreen
{
	private Display m_Display;
	WtCommon common = null;

	private Form m_Form;


	/**
	 * Shared static commands, which commandAction tells apart by identity.
	 */
	private final static Command
			ID_OK = new Command( "Ok", Command.OK, 2 ),
			ID_CANCEL = new Command( "Cancel", Command.CANCEL, 2 );



	public void init( Display display, WtCommon theCommon )
	{
		m_Display = display;
		common = theCommon;
	}

	/** Called to initialise a new thread for the runner
	**/
	public void run()
	{
		m_Form = new Form( "Hello We-Travel" );

		// Attribute names are brace-enclosed, as getAttributeValue expects, and each value is
		// placed into a StringItem label.
		String szStreet = common.getAttributeValue("{streetname}");
		String szDistance = common.getAttributeValue("{trpdst.default}");
		String szSpeed = common.getAttributeValue("{curspd.default}");

		StringItem item,item2,item3;
		m_Form.append( item = new StringItem( new StringBuffer( "We are on " ).append( szStreet ).toString( ), "We-Travel - Moving People" ) );
		m_Form.append( item2 = new StringItem( new StringBuffer( "Trip distance " ).append( szDistance ).toString(), "" ) );
		m_Form.append( item3 = new StringItem( new StringBuffer( "Current Speed " ).append( szSpeed ).toString(), "" ) );
		m_Form.addCommand( ID_OK );
		m_Form.addCommand( ID_CANCEL );
		m_Form.setCommandListener( this );

		m_Display.setCurrent( m_Form );
	}

	public void commandAction( Command command, Displayable current )
	{
		if ( command == ID_OK )
		{
			// The delay is 10000 ms. The task cancels its own Timer in finally, so it runs once
			// and the timer thread ends.
			final Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				public void run() {
					try
					{
						common.requestAttention( "wt.api.demo.Demo1" );
						WtTrack track = common.getLoadedTrack();

						if ( common != null )
						{
							WtTrackIterator iter = track.getIterator( );

							if ( iter != null )
							{
								System.out.println( new StringBuffer( "Track Size : " ).append( track.getSize( ) ).toString( ) );
							}
						}
					}
					catch ( Exception e )
					{
						cancel();
					}
					finally
					{
						timer.cancel();
					}
				}
			}, 10000);

			common.screenReturn();
		}
		else if ( command == ID_CANCEL )
		{
			common.screenReturn();
		}
	}

	/**
	 * Track fields this plugin asks the host to record.
	 */
	public String [] getTrackFields()
	{
		return new String [] { "trptime", "ele", "nmeaspeed" };
	}

	public String getMenuName()
	{
		return "Demo Plugin";
	}

	public Image getIcon()
	{
		return null;
	}
}
