package com.evsator.gps;

/**
 * The NMEA 0183 fields the reader uses, as text, merged from the GGA, RMC, GSA and GSV sentences
 * parsed so far. An empty field is null.
 */
public class NmeaSentence {

	/** GGA fix quality: 0 none, 1 GPS, 2 DGPS, 3 PPS; an RMC with status V sets 0. */
	public String fixQuality;
	/** ddmm.mmmm and dddmm.mmmm, with their hemispheres N/S and E/W. */
	public String latitude;
	public char latitudeHemisphere;
	public String longitude;
	public char longitudeHemisphere;
	/** GGA altitude above mean sea level, metres. */
	public String altitude;
	/** GSA HDOP and VDOP. */
	public String horizontalAccuracy;
	public String verticalAccuracy;
	/** RMC speed over ground (knots), course (degrees), date ddmmyy. */
	public String speedKnots;
	public String course;
	public String date;
	/** hhmmss.sss (GGA or RMC). */
	public String time;
	/** GSV satellites in view, GGA satellites used. */
	public String satellitesInView;
	public String satelliteCount;

	/**
	 * Takes the fields of one sentence (split at the commas, the talker and type first).
	 * Returns true when the sentence gave a position (GGA or RMC).
	 */
	boolean apply(String[] f) {
		String type = f[0].length() >= 5 ? f[0].substring(f[0].length() - 3) : "";
		if (type.equals("GGA") && f.length > 9) {
			time = field(f, 1);
			latitude = field(f, 2);
			latitudeHemisphere = hemisphere(f, 3);
			longitude = field(f, 4);
			longitudeHemisphere = hemisphere(f, 5);
			fixQuality = field(f, 6);
			satelliteCount = field(f, 7);
			altitude = field(f, 9);
			return true;
		}
		if (type.equals("RMC") && f.length > 9) {
			time = field(f, 1);
			boolean valid = "A".equals(field(f, 2));
			latitude = field(f, 3);
			latitudeHemisphere = hemisphere(f, 4);
			longitude = field(f, 5);
			longitudeHemisphere = hemisphere(f, 6);
			speedKnots = field(f, 7);
			course = field(f, 8);
			date = field(f, 9);
			if (!valid) fixQuality = "0";
			else if (fixQuality == null || fixQuality.equals("0")) fixQuality = "1";
			return true;
		}
		if (type.equals("GSA") && f.length > 17) {
			horizontalAccuracy = field(f, 16);
			verticalAccuracy = field(f, 17);
			return false;
		}
		if (type.equals("GSV") && f.length > 3) {
			satellitesInView = field(f, 3);
			return false;
		}
		return false;
	}

	private static String field(String[] f, int i) {
		if (i >= f.length || f[i].length() == 0) return null;
		return f[i];
	}

	private static char hemisphere(String[] f, int i) {
		String s = field(f, i);
		return s == null ? ' ' : s.charAt(0);
	}
}
