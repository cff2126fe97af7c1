package com.evsator.sensors;

import com.evsator.collections.Log;
import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Heart-rate strap on a serial link (Bluetooth btspp://, comm: or socket://, as the Connector
 * opens it). The rate of each frame read is published in AppController.heartRate, which the {hr}
 * skin label shows; it is 0 while no strap is connected.
 *
 * Frame format, as a Bluetooth serial chest strap sends it about once a second:
 * <pre>
 *   byte 0     0xFE             start of frame
 *   byte 1     N                length of the whole frame in bytes, 6..255
 *   byte 2     0xFF - N         check of the length
 *   byte 3     sequence number  0..15, wraps
 *   byte 4     status           sensor contact bits (not used)
 *   byte 5     heart rate       beats per minute, 0..255
 *   byte 6..   R-R intervals    2 bytes each, big-endian, 1/1000 s (not used)
 * </pre>
 * Bytes before a start byte, and a start byte whose length check fails, are skipped.
 * When the link cannot be opened or drops, it is opened again after 5 s, until stop().
 */
public final class HeartRateMonitor implements Runnable {

	private final String address;
	private StreamConnection connection;
	private boolean started = false;
	private boolean stopped = false;

	/**
	 * @param address Connector URL of the strap
	 * @param type strap type; 0, the serial framing above, is the only one
	 */
	public HeartRateMonitor(String address, int type) {
		this.address = address;
	}

	/** Starts the reading thread once; a stopped monitor stays stopped. */
	public synchronized void start() {
		if (started || stopped) return;
		started = true;
		new Thread(this).start();
	}

	public void stop() {
		StreamConnection c;
		synchronized (this) {
			stopped = true;
			c = connection;
			notifyAll();
		}
		close(c);
	}

	public void run() {
		while (!isStopped()) {
			StreamConnection c = null;
			InputStream in = null;
			try {
				c = (StreamConnection) Connector.open(address);
				synchronized (this) {
					if (stopped) break;
					connection = c;
				}
				in = c.openInputStream();
				int rate;
				while ((rate = readFrame(in)) >= 0 && !isStopped())
					AppController.heartRate = rate;
			} catch (IOException e) {
				if (AppConfig.debugLogging) Log.debug("HRM at " + address + " : " + e.getMessage());
			} finally {
				close(in);
				close(c);
				AppController.heartRate = 0;
			}
			synchronized (this) {
				connection = null;
				try {
					if (!stopped) wait(5000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** The heart rate of the next whole frame, or -1 at the end of the stream. */
	static int readFrame(InputStream in) throws IOException {
		int b = in.read();
		while (b >= 0) {
			if (b != 0xFE) {
				b = in.read();
				continue;
			}
			int length = in.read();
			int check = in.read();
			if (length < 0 || check < 0) return -1;
			if (length < 6 || check != 0xFF - length) {
				b = in.read();
				continue;
			}
			byte[] rest = new byte[length - 3];
			for (int i = 0; i < rest.length; i++) {
				int r = in.read();
				if (r < 0) return -1;
				rest[i] = (byte) r;
			}
			return rest[2] & 0xFF;
		}
		return -1;
	}

	private synchronized boolean isStopped() {
		return stopped;
	}

	private static void close(InputStream in) {
		try {
			if (in != null) in.close();
		} catch (IOException e) {
		}
	}

	private static void close(StreamConnection c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
		}
	}
}
