package com.evsator.gps;

import java.util.Vector;

/**
 * Cuts the raw byte stream of a GPS receiver into NMEA sentences ("$...*HH" lines), checks each
 * checksum (XOR of the bytes between '$' and '*'), and merges GGA, RMC, GSA and GSV into one
 * NmeaSentence. A line cut by the end of a buffer is kept for the next call.
 */
public class NmeaParser {

	private final NmeaSentence sentence = new NmeaSentence();
	private final StringBuffer line = new StringBuffer();
	private StringBuffer gsvGroup = new StringBuffer();
	private String gsvData = null;

	/**
	 * Parses len bytes of buf. Returns 1 when a sentence with a position (GGA or RMC) was read,
	 * 0 when only other sentences were, and -1 when no whole valid sentence was.
	 */
	public int parse(byte[] buf, int len) {
		int result = -1;
		gsvData = null;
		for (int i = 0; i < len; i++) {
			char c = (char) (buf[i] & 0xff);
			if (c == '$') {
				line.setLength(0);
				line.append(c);
			}
			else if (c == '\r' || c == '\n') {
				if (line.length() > 0) {
					int r = parseLine(line.toString());
					if (r > result) result = r;
					line.setLength(0);
				}
			}
			else if (line.length() > 0) {
				if (line.length() > 120) line.setLength(0); // not NMEA: longer than any sentence
				else line.append(c);
			}
		}
		return result;
	}

	/** Returns -1 for a line that is not a valid sentence, else 1 if it gave a position, else 0. */
	private int parseLine(String s) {
		int star = s.indexOf('*');
		if (star < 0 || star + 3 > s.length()) return -1;
		int sum = 0;
		for (int i = 1; i < star; i++) sum ^= s.charAt(i);
		int given;
		try {
			given = Integer.parseInt(s.substring(star + 1, star + 3), 16);
		}
		catch (NumberFormatException e) {
			return -1;
		}
		if (given != sum) return -1;
		String[] fields = split(s.substring(1, star));
		if (fields[0].endsWith("GSV")) collectGsv(s, fields);
		return sentence.apply(fields) ? 1 : 0;
	}

	/** Keeps the lines of one GSV group (message n of total) and publishes it when complete. */
	private void collectGsv(String s, String[] f) {
		if (f.length < 3) return;
		if (f[2].equals("1")) gsvGroup = new StringBuffer();
		else if (gsvGroup.length() == 0) return; // group began before reading did
		else gsvGroup.append(' ');
		gsvGroup.append(s);
		if (f[1].equals(f[2])) {
			gsvData = gsvGroup.toString();
			gsvGroup = new StringBuffer();
		}
	}

	private static String[] split(String s) {
		Vector v = new Vector();
		int start = 0;
		int comma;
		while ((comma = s.indexOf(',', start)) >= 0) {
			v.addElement(s.substring(start, comma));
			start = comma + 1;
		}
		v.addElement(s.substring(start));
		String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}

	/** The fields merged from every sentence read so far. */
	public NmeaSentence getSentence() {
		return sentence;
	}

	/** The satellite (GSV) sentences of a group completed by the last parse, or null. */
	public String getGsvData() {
		return gsvData;
	}

	/** Drops a partly read line and GSV group, so the next parse starts at a fresh sentence. */
	public void reset() {
		line.setLength(0);
		gsvGroup = new StringBuffer();
		gsvData = null;
	}
}
