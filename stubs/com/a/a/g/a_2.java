package com.a.a.g;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Stand-in for the LWUIT toolkit's Resources (obfuscated name a_2): a(InputStream) opens a
 * resource file, a() lists its theme names and a(name) gives a theme's properties. This
 * stand-in reads the file as lines of key=value and offers them as one theme named "Theme".
 */
public class a_2 {
	private Hashtable theme = new Hashtable();

	public static a_2 a(InputStream in) throws IOException {
		a_2 res = new a_2();
		StringBuffer text = new StringBuffer();
		int c;
		while ((c = in.read()) != -1) {
			text.append((char) c);
		}
		text.append('\n');
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				String s = text.toString().substring(start, i).trim();
				int eq = s.indexOf('=');
				if (eq > 0) {
					res.theme.put(s.substring(0, eq).trim(), s.substring(eq + 1).trim());
				}
				start = i + 1;
			}
		}
		return res;
	}

	public String[] a() {
		return new String[] { "Theme" };
	}

	public Hashtable a(String name) {
		return theme;
	}
}
