package com.a.a;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the LWUIT toolkit's Display (obfuscated name t): init with the MIDlet, the
 * singleton, and callSerially, which runs the task on a thread of its own as the toolkit's event
 * thread would.
 */
public class t {
	private static t instance = new t();
	private static MIDlet midlet;

	public static void a(MIDlet m) {
		midlet = m;
	}

	public static t a() {
		return instance;
	}

	public void a(Runnable task) {
		new Thread(task).start();
	}
}
