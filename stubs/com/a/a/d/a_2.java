package com.a.a.d;

import java.util.Hashtable;

/**
 * Stand-in for the LWUIT toolkit's UIManager (obfuscated name a_2): the singleton and
 * a(Hashtable), which sets the theme properties.
 */
public class a_2 {
	private static a_2 instance = new a_2();
	public Hashtable themeProps = new Hashtable();

	public static a_2 a() {
		return instance;
	}

	public void a(Hashtable props) {
		themeProps = props;
	}
}
