package wt.api.demo;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import wt.api.WtCommon;
import wt.api.WtSkinlet;
import wt.api.WtTrack;
import wt.api.WtTrackIterator;

/**
 * A graph for using on a track detail screen, this allows the user to plot
 * one element between two axis, X and Y.
 */
public class Graph implements WtSkinlet
{
	private WtCommon common = null;
	private String xField = null;
	private String yField = null;
	private int xIndex = -1;
	private int yIndex = -1;
	/**
	 * The range of the x and y fields over the whole track, recomputed by determineRange on every
	 * paint.
	 */
	private int minX, maxX, minY, maxY;
	private boolean showCurrent = true;
	private boolean showLoaded = true;
	private boolean visible = true;
	/**
	 * Colours are 0xRRGGBB values. handleCommonFields also accepts them as hex strings.
	 */
	public int currentColor = 0xff0000;
	public int loadedColor = 0xff0000;


	/**
	 * Always visible.
	 **/
	public boolean isVisible()
	{
		return true;
	}

	public void setInit( WtCommon theCommon, Hashtable params )
	{
		this.common = theCommon;
		// These defaults hold unless params supply x or y.
		xField = "tdist";
		yField = "ele";
		String str;

		// A non-numeric id throws NumberFormatException, which ends setInit before x and y are
		// read.
		if ( ( str = (String) params.get("id") ) != null )
		{
			// the id is parsed but not used
			Integer.parseInt( str );
		}

		if ( ( str = (String) params.get("x") ) != null )
		{
			xField = str;
		}

		if ( ( str = (String) params.get("y") ) != null )
		{
			yField = str;
		}

		handleCommonFields( params );
	}

	/**
	 * Each flag accepts "true", "false" or "toggle", in any case. Any other value leaves the flag
	 * unchanged.
	 */
	public void handleCommonFields( Hashtable params )
	{
		Object val = null;

		if ( ( val = params.get("current") ) != null )
		{
			String mode = (String) val;

			if ( mode.equalsIgnoreCase("true") )
			{
				showCurrent = true;
			}
			else if ( mode.equalsIgnoreCase("false") )
			{
				showCurrent = false;
			}

			if ( mode.equalsIgnoreCase("toggle") )
			{
				showCurrent = ! showCurrent;
			}
		}

		if ( ( val = params.get("loaded") ) != null )
		{
			String mode = (String) val;

			if ( mode.equalsIgnoreCase("true") )
			{
				showLoaded = true;
			}
			else if ( mode.equalsIgnoreCase("false") )
			{
				showLoaded = false;
			}

			if ( mode.equalsIgnoreCase("toggle") )
			{
				showLoaded = ! showLoaded;
			}
		}

		if ( ( val = params.get("visible") ) != null )
		{
			String mode = (String) val;

			if ( mode.equalsIgnoreCase("true") )
			{
				visible = true;
			}
			else if ( mode.equalsIgnoreCase("false") )
			{
				visible = false;
			}

			if ( mode.equalsIgnoreCase("toggle") )
			{
				visible = ! visible;
			}
		}

		if ( ( val = params.get("currentcolor") ) != null )
		{
			String col = (String) val;
			// Parsed with radix 16 and no prefix, so "ff0000" gives 0xff0000 (16711680). A leading
			// "#" or "0x" throws NumberFormatException.
			currentColor = Integer.parseInt( col, 16 );
		}

		if ( ( val = params.get("loadedcolor") ) != null )
		{
			String col = (String) val;
			loadedColor = Integer.parseInt( col, 16 );
		}
	}

	/**
	 * Returns the first matching index, or -1 for a null array or no match. A null entry in the
	 * array throws NullPointerException.
	 */
	private static int indexOf( String [] array, String field )
	{
		if ( array == null )
		{
			return -1;
		}

		for ( int i=0;i<array.length;i++ )
		{
			if ( array[i].equals( field ) )
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Any paint opersations are called here
	 * @param canvas the display area is the view of the viewable canvas
	 */
	public void paint( Graphics canvas )
	{
		// Draw a black border
		canvas.setColor( 0 );
		// drawRect covers width + 1 pixels, so subtracting 2 keeps the right and bottom edges
		// inside the clip.
		canvas.drawRect( canvas.getClipX(),canvas.getClipY(),canvas.getClipWidth() - 2,canvas.getClipHeight() - 2 );

		canvas.setColor( currentColor );

		WtTrack track = null;

		// The loaded track takes precedence. The current track is used only when no loaded track
		// is shown.
		if ( showLoaded )
		{
			track = common.getLoadedTrack();
		}

		if ( track == null && showCurrent )
		{
			track = common.getCurrentTrack();
		}
		
		if ( track != null )
		{
			String [] fields = track.getFields();
			// Looked up again on every paint because the track can change. An absent field gives
			// -1, which is passed to getField unchanged.
			xIndex = indexOf( fields, xField );
			yIndex = indexOf( fields, yField );

			WtTrackIterator iter = track.getIterator();
			int trackCount = track.getSize();
			// Uses its own iterator, because determineRange moves it to the end.
			determineRange( track.getIterator() );

			// Pixels per unit. For example, a 200 px clip over x values from 0 to 5000 gives 0.04.
			// An empty range gives float Infinity or NaN, not an exception.
			float xFactor = ( canvas.getClipWidth() ) / ( (float) ( maxX - minX ) );
			float yFactor = ( canvas.getClipHeight() ) / ( (float) ( maxY - minY ) );

			iter = track.getIterator();
			float lastY = -1;
			int lastX = -1;

			int count = 0;
			float sum = 0;

			boolean marker = false;

			// One column per pixel. Each column averages the y values of the points whose scaled x
			// lies before it.
			for ( int x=0;x<canvas.getClipWidth();x++ )
			{
				// For example, with a factor of 0.04, a point at x 1000 maps to 40 and is consumed
				// by column 41.
				while ( ( (float) iter.getField(xIndex) * xFactor < x ) && ! iter.isEOF() )
				{
					count ++;
					sum += iter.getField(yIndex);

					// A waypoint discards the samples gathered so far for this column and asks for
					// a vertical marker line.
					if ( iter.wasMarker() == true )
					{
						marker = true;
						count = 0;
						sum = 0;
					}

					iter.moveNext();
				}

				if ( count > 0 )
				{
					// get average
					float avg = sum / count;

					count = 0;

					// The segment is skipped while no earlier column has data (lastX is -1 or 0)
					// and at a marker, so lines never join across a waypoint.
					if ( lastX > 0 && marker == false )
					{
						// Three lines offset 0, 1 and 2 pixels upward give a 3-pixel stroke. Y is
						// inverted, so avg equal to minY lands at clipY + clipHeight.
						canvas.drawLine( lastX + canvas.getClipX(),(int)(canvas.getClipHeight()-(lastY - minY) * yFactor+canvas.getClipY()),x + canvas.getClipX(),(int)(canvas.getClipHeight()-(avg - minY) * yFactor+canvas.getClipY()) );
						canvas.drawLine( lastX + canvas.getClipX(),(int)(canvas.getClipHeight()-(lastY - minY) * yFactor+canvas.getClipY())-1,x + canvas.getClipX(),(int)(canvas.getClipHeight()-(avg - minY) * yFactor+canvas.getClipY())-1 );
						canvas.drawLine( lastX + canvas.getClipX(),(int)(canvas.getClipHeight()-(lastY - minY) * yFactor+canvas.getClipY())-2,x + canvas.getClipX(),(int)(canvas.getClipHeight()-(avg - minY) * yFactor+canvas.getClipY())-2 );
					}

					// new marker, so draw it across the screen
					if ( marker == true )
					{
						// The marker is drawn in black, then the plot colour is restored for later
						// segments.
						canvas.setColor( 0 );
						canvas.drawLine( x + canvas.getClipX(),canvas.getClipY()-2,x + canvas.getClipX(),canvas.getClipHeight()+canvas.getClipY()-2 );
						marker = false;
						canvas.setColor( currentColor );
					}

					lastX = x;
					lastY = avg;

					// reset sum for the next average
					sum = 0;
				}
			}
		}
	}

	/**
	 * Starts from the iterator's current point, so it must be given a fresh iterator. It leaves
	 * that iterator at the end.
	 */
	public void determineRange( WtTrackIterator iterator )
	{
		minX = iterator.getField( xIndex );
		maxX = iterator.getField( xIndex );
		minY = iterator.getField( yIndex );
		maxY = iterator.getField( yIndex );

		while ( iterator.moveNext() )
		{
			if ( iterator.getField( xIndex ) < minX )
			{
				minX = iterator.getField( xIndex );
			}

			if ( iterator.getField( xIndex ) > maxX )
			{
				maxX = iterator.getField( xIndex );
			}

			if ( iterator.getField( yIndex ) < minY )
			{
				minY = iterator.getField( yIndex );
			}

			if ( iterator.getField( yIndex ) > maxY )
			{
				maxY = iterator.getField( yIndex );
			}
		}
	}

	/**
	 * Handle any commands sent to the item
	 * @param id the id of the command
	 * @param params hash of fields being sent with the command, may be empty
	 * @return true if processed, false if FW possible
	 */
	public boolean handleCommand( String id, Hashtable params )
	{
		// Every command, including this one, returns false, so none is reported as processed.
		if ( id.equals( "wt.api.demo.Graph.zoomout" ) )
		{

		}
		return false;
	}

	/**
	 * This handles a key press
	 * @param keyCode
	 * @return true if processed, false if FW possible
	 */
	public boolean handleKeyCode( int keyCode )
	{
		// Key presses are never consumed.
		return false;
	}

	/**
	 * Get the fields required by the plug in, this is needed for the system core
	 * to provide the data to the session.
	 */
	public String [] getTrackFields()
	{
		// The fields the host is asked to supply. The x and y params should name one of these so
		// that indexOf can find it.
		return new String [] { "cal", "Power", "trktime", "trptime", "rdist", "tdist", "ele", "nmeaspeed", "speed", "hr" };
	}
}
