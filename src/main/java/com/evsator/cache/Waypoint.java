package com.evsator.cache;

import com.xml.parser.XmlHandler;
import com.xml.parser.XmlParser;

import java.io.InputStream;
import java.util.Vector;

import lib.fixedpoint.math.NumberFormat;

/**
 * A named point on the map grid (x and y as in GeoPoint2's gridX and gridY). parse reads the
 * waypoints of a GPX file (wpt) or a KML file (Placemark with Point coordinates), and feeds the
 * track points (trkpt) into a GpsStatus when one is given, a new segment for each trkseg.
 */
public final class Waypoint implements XmlHandler {
	public int x;
	public int y;
	public String label;

	// parse state
	private Vector found;
	private boolean keepNames;
	private GpsStatus track;
	private StringBuffer text = new StringBuffer();
	private String lat, lon, name, ele, time, hr, power;

	public Waypoint() {
	}

	public Waypoint(int x, int y, String label) {
		this.x = x;
		this.y = y;
		this.label = label;
	}

	public final GeoPoint2 getPoint() {
		return new GeoPoint2(x, y, (byte) 0);
	}

	/**
	 * Returns the waypoints read (null when there are none). Names are kept only when keepNames
	 * is set. Track points go to track when it is not null.
	 */
	public static Waypoint[] parse(InputStream in, boolean keepNames, GpsStatus track) throws Exception {
		Waypoint handler = new Waypoint();
		handler.found = new Vector();
		handler.keepNames = keepNames;
		handler.track = track;
		XmlParser.parse(in, handler, 1024);
		if (handler.found.size() == 0)
			return null;
		Waypoint[] all = new Waypoint[handler.found.size()];
		handler.found.copyInto(all);
		return all;
	}

	/**
	 * A new array one longer than list (list may be null) with w at the end.
	 */
	public static Waypoint[] append(Waypoint[] list, Waypoint w) {
		int n = list == null ? 0 : list.length;
		Waypoint[] all = new Waypoint[n + 1];
		if (n > 0)
			System.arraycopy(list, 0, all, 0, n);
		all[n] = w;
		return all;
	}

	public final void onOpenTag(String tag) {
		text.setLength(0);
		if (tag.equals("trkseg") && track != null && track.getSize() > 0)
			track.startSegment();
		else if (tag.equals("wpt") || tag.equals("trkpt") || tag.equals("Placemark"))
			name = ele = time = hr = power = null;
	}

	public final void onStartElementAttrs(String tag, String attr, String value) {
		if (attr.equals("lat"))
			lat = value;
		else if (attr.equals("lon"))
			lon = value;
	}

	public final void onText(String tag, String data) {
		text.append(data);
	}

	public final void appendChar(char c) {
		text.append(c);
	}

	public final void onCloseTag(String tag) {
		String value = text.toString().trim();
		text.setLength(0);
		if (tag.equals("name"))
			name = value;
		else if (tag.equals("ele"))
			ele = value;
		else if (tag.equals("time"))
			time = value;
		else if (tag.endsWith("hr"))
			hr = value;
		else if (tag.endsWith("power"))
			power = value;
		else if (tag.equals("coordinates")) {
			// KML: lon,lat[,alt]
			int comma = value.indexOf(',');
			if (comma > 0) {
				lon = value.substring(0, comma);
				int end = value.indexOf(',', comma + 1);
				lat = value.substring(comma + 1, end < 0 ? value.length() : end);
			}
		} else if (tag.equals("wpt") || tag.equals("Placemark")) {
			if (lat != null && lon != null) {
				GeoPoint2 p = new GeoPoint2(NumberFormat.parse(lon), NumberFormat.parse(lat));
				found.addElement(new Waypoint(p.gridX, p.gridY, keepNames ? name : null));
			}
			clear();
		} else if (tag.equals("trkpt")) {
			if (track != null && lat != null && lon != null)
				track.addParsed(lat, lon, ele, time, 0L, hr, power);
			clear();
		}
	}

	private void clear() {
		lat = lon = name = ele = time = hr = power = null;
	}
}
