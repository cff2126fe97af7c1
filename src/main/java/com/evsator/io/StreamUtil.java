package com.evsator.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stream checks the connection code needs.
 */
public final class StreamUtil {

	private StreamUtil() {
	}

	/**
	 * True when the stream is null or no longer takes data (a flush fails).
	 */
	public static boolean isClosed(OutputStream os) {
		if (os == null) return true;
		try {
			os.flush();
			return false;
		}
		catch (IOException e) {
			return true;
		}
	}
}
