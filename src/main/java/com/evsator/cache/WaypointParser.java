/*
 * Builds Destination records from GPX-style XML through XmlParser callbacks. onStartElementAttrs
 * and onText gather coordinates into the shared lon and lat fields and other values into current.
 * When a wpt or lookat element closes, onCloseTag joins the two, stores the record and starts a
 * new one. allocate must run before parse, because onCloseTag writes into results.
 */
package com.evsator.cache;

import com.evsator.ui.AppConfig;
import com.evsator.collections.Log;

import com.xml.parser.XmlHandler;
import com.xml.parser.XmlParser;

import lib.fixedpoint.math.NumberFormat;

import java.io.InputStream;

/**
 * GPX parser for destinations xml
 */

final class WaypointParser implements XmlHandler {

	/** results as destination records */
	private Destination[] results;
	/**
	 * These persist across callbacks and are not reset per record, so a waypoint without
	 * coordinates takes those of the one before it.
	 */
	private long lon, lat;
	private Destination current = new Destination();
	private XmlParser xmlReader = new XmlParser();
	private int count = 0;
	
	// owner is not used by the parser
	WaypointParser(Destination owner) {}
	
	/**
	 * Parse the XML file containing the destinations
	 * @param stream		stream with Xml data
	 */
	public final void parse(InputStream stream) {
		
		try {
			// Any exception ends the parse; it is logged only when debug logging is on, and
			// records stored before it stay in results.
			xmlReader.parse(stream, this, 256);
        } catch (Exception e) {
           if (AppConfig.debugLogging) {
              Log.debug("Exception parsing destination xml" + e.getMessage()); 
           }
         }
	
	}
	         

	public final void allocate(int maxRecords) {
		
		results = new Destination[maxRecords];
    	for (int i = 0; i < results.length; i++) { results[i] = null; }
	}

	 /**
     * Attribute of an element
     */
   public final void onStartElementAttrs(String name, String atts, String value) {
		
	if (name.equalsIgnoreCase("wpt")) {
			
	  try {
		  String val = value.trim();
		  // Only the lat and lon attributes of wpt are used; a value that fails to parse leaves
		  // the earlier coordinate in place.
		  if (atts.trim().equalsIgnoreCase("lat")) {
				  lat = NumberFormat.parse(val);
				  return;
		  }
		  if (atts.trim().equalsIgnoreCase("lon")) {
				  lon = NumberFormat.parse(val);
				  return;
		  }
	  } catch (Exception e) {
			if (AppConfig.debugLogging) {
				System.out.println("Exception while parsing attribute " + atts + " : "
						+ e.getMessage());
			}
	   }
	 }
   }

    /**
     * happens after reading each element.
     */
    public final void onCloseTag(String name) {
		
		if (name.equalsIgnoreCase("wpt") || name.equalsIgnoreCase("lookat")) {

			current.coord = new GeoPoint2(lon, lat);
			// Records beyond the array's size are dropped, but current is still replaced.
			if (count < results.length) {
				results[count++] = current;	
			}
			
			current = new Destination();
		}
	}

    /**
     * Text content of an element
     */
    public final void onText(String key, String value) {
		   
		// Each key is checked on its own; a non-numeric type or wayid throws out of this method
		// and ends the whole parse.
		if (key.equalsIgnoreCase("name")) {
			current.name = value;
		}
		if (key.equalsIgnoreCase("longitude")) {
			lon = NumberFormat.parse(value);
		}
		if (key.equalsIgnoreCase("latitude")) {
			lat = NumberFormat.parse(value);
		}
		if (key.equalsIgnoreCase("type")) {
			current.type = Integer.parseInt(value);
		}
		if (key.equalsIgnoreCase("wayid")) {
			current.wayId = Integer.parseInt(value);
		}
	}

    public final void appendChar(char ch) {
    }


    public final void onOpenTag(String uri) {
    }

    /**
     * Slots after the last stored record are null.
     */
    static Destination[] getResults(WaypointParser parser) {
    	return parser.results;
    }

}
