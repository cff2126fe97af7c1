/*
 * Holds a named map point built from one of several sources, each constructor setting a kind code
 * in type: 0 for a way, 1 for a POI, 2 for a waypoint, 3 for text coordinates, 4 for a named point
 * and 5 for a city. The static methods keep a recents list in AppConfig.recentGpx as GPX-like XML.
 * parseList reads it through WaypointParser, store puts a new entry in front and drops entries
 * with the same name, and toConfigString with wrap and escapeXml writes the list back.
 */
package com.evsator.cache;

import com.evsator.ui.AppConfig;
import com.evsator.collections.Log;

import lib.fixedpoint.math.NumberFormat;

import java.io.ByteArrayInputStream;

/** A Starting point, POI, City or a Destination */

public final class Destination {
	
	/**
	 * -1 marks a record built empty or whose string constructor failed; wayId keeps -2 unless the
	 * record comes from a GroupEntry or is read back with a wayid element.
	 */
	public int type = -1;
	GeoPoint2 coord = null;
	public String name = null;
	public int wayId = -2;

	/** 
	  * Constructor
	  * @param lat         latitude
	  * @param lon         longitude
	  * @param label       label for this destination
	  */
	   public Destination(String lat, String lon, String label) {
		  
	      // If either coordinate fails to parse, the exception is only logged, leaving coord and
	      // name null and type at -1.
	      try {
	    	  coord = new GeoPoint2(NumberFormat.parse(lon), NumberFormat.parse(lat));
	    	  if (label == null) {
				  name = "N/A";
			  }
	    	  else name = label;
	    	  type = 3;
	    	  return;
	      } catch (Exception ei) {
			   if (AppConfig.debugLogging) {
				  Log.debug("Exception parsing destination : " + ei.getMessage()); 
			   }
	      }
	   }
	   
	   /**
	    * Empty record that WaypointParser fills field by field from the XML.
	    */
	   protected Destination() {}
	   
	   public Destination(CityRecord city) {
		   
		   // The city stamp is used directly as the packed coordinate; the name falls back to
		   // region, then to the word City.
		   coord = new GeoPoint2(city.stamp);
		   name = city.name;
		   if (name == null) name = city.region;
		   if (name == null) name = "City";
		   type = 5;
	   }
	   
	   public Destination(CityMatch pr) {
		   
		   // Packs longitude << 26 plus latitude, matching copyTo. For example, lonCode 3 and
		   // latCode 5 give 3 * 2^26 + 5 = 201326597.
		   coord = new GeoPoint2(((long)pr.lonCode << 26) + pr.latCode);
		   name = pr.name; 
		   if (name == null) {
			   // typeIndex holds the POI kind, used here as an index into poiNames.
			   name = AppConfig.poiNames[pr.typeIndex];
		   }
		   // Names that are null or shorter than two characters are replaced by a label built from
		   // the coordinate string.
		   if (name == null) { name = "POI " + coord.toCoordString(); }
		   if (name.length() < 2) { name = "POI " + coord.toCoordString(); }
		   type = 1;
	   }
	   
	   public Destination(Waypoint tmp) {
		
		   coord = tmp.getPoint();
		   name = tmp.label;
		   if (name == null) { name = "wpt " + coord.toCoordString(); }
		   if (name.length() < 1) { name = "wpt " + coord.toCoordString(); }
		   type = 2;
	   }
	   
	   public Destination(GroupEntry record) {
		   
		   // Uses the midpoint of the bounding box, packed as x << 26 plus y: minX 10, maxX 20,
		   // minY 1 and maxY 3 give 15 * 2^26 + 2 = 1006632962.
		   coord = new GeoPoint2(
				   ((((long)record.minX + (long)record.maxX)/2) << 26)
				   + (((long)record.minY + (long)record.maxY)/2));
		   name = record.primaryName;
		   if (name == null) { name = "Way - " + record.id + coord.toLongY() + " " + coord.toLongX(); }
		   if (name.length() < 1) { name = "Way - " + record.id + coord.toLongY() + " " + coord.toLongX(); }
		   // wrap writes wayId into the recents XML, so a reloaded entry keeps it.
		   wayId = record.id;
		   
		   type = 0;
	   }

	   public Destination(GeoPoint2 place, String recentName) {
		   
		   coord = place;
		   name = recentName;
		   if (name == null) { name = "cor " + coord.toCoordString(); }
		   if (name.length() < 1)  { name = "cor " + coord.toCoordString(); }
		   type = 4;
	   }

	/** returns coordinate */
	public final GeoPoint2 toPoint() {

		return coord;
	}

	/**
	  * Tokenise XML - make list of destinations from XML string
	  * @param text    XML
	  * @param max     Estimate of max records
	  */
	   public static Destination[] parseList(String text, int max) {
	  
	      // Null text, or text under five characters, gives an empty ten-slot array, so callers
	      // get an array to scan rather than null.
	      if (text == null) return new Destination[10];
	      if (text.length() < 5) return new Destination[10];

	      ByteArrayInputStream stream = new ByteArrayInputStream(text.getBytes());
	      WaypointParser reader = new WaypointParser(new Destination());
	      // At most ten waypoints are kept; later ones in the text are parsed but not stored.
	      reader.allocate(10);
	      reader.parse(stream);
	      return WaypointParser.getResults(reader);
	   }
	
		/** adds a destination record to the recents file
		 *  iff not already there 
		 *  */
		public static synchronized void store(Destination destNew) {

			// synchronized keeps this read-modify-write of AppConfig.recentGpx from interleaving
			// between callers.
			Destination[] records = parseList(AppConfig.recentGpx, 10);
			Destination[] filtered = new Destination[10];

			int result = 0;

			// The new entry goes first, followed by up to nine older entries whose names differ
			// from it, so storing an existing name moves it to the front and the list stays at ten
			// or fewer.
			filtered[result++] = destNew;

			for (int i = 0; i < records.length; i++) {

				if (result >= 10)
					break;
				if (records[i] == null)
					continue;

				if (records[i].name.equals(destNew.name)) {
					continue;
				}
				filtered[result++] = records[i];
			}
			// The list is written back and saved on every call, even when its contents did not
			// change.
			AppConfig.recentGpx = toConfigString(filtered);
			AppConfig.saveConfig();
		}

	/** serializes a list of destinations as an Xml string */	
	public static String toConfigString(Destination[] destinations) {
		
		String result = "";
		
		for (int i = 0; i < destinations.length; i++) {
			
			Destination record = destinations[i];
			if (record != null) {

				result = result + wrap(record);
			}
		}
		return result;
	}
	
	private static String wrap(Destination desti) {
		
		// Coordinates go in lat and lon attributes and the other values in child elements, using
		// the names WaypointParser reads back.
		String result = "<wpt lat=\"" + desti.coord.getYString() + "\""
				+ " lon=" + "\"" + desti.coord.getXString() + "\"" + ">";
		result += ("<name>" + escapeXml(desti.name) + "</name>");
		result += ("<type>" + desti.type + "</type>");
		result += ("<wayid>" + desti.wayId + "</wayid>");
		result += "</wpt>";
		
		return result;
	}

	private static String escapeXml(String text) {
		
		// Replaces the five XML special characters with entities; for example, Tom & "Jo" becomes
		// Tom &amp; &quot;Jo&quot;.
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
