package com.evsator.net;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Opens a connection with a time limit: Connector.open runs on a thread of its own, and the
 * caller gets an InterruptedIOException when it has not finished within the given ms. A
 * connection that opens after that is closed.
 */
public final class ConnectorUtil implements Runnable {

	private final String url;
	private final int mode;
	private Connection connection;
	private IOException failure;
	private boolean done;
	private boolean abandoned;

	private ConnectorUtil(String url, int mode) {
		this.url = url;
		this.mode = mode;
	}

	public static Connection open(String url, int mode, int ms) throws IOException {
		ConnectorUtil opener = new ConnectorUtil(url, mode);
		new Thread(opener).start();
		synchronized (opener) {
			long end = System.currentTimeMillis() + ms;
			long left;
			while (!opener.done && (left = end - System.currentTimeMillis()) > 0) {
				try {
					opener.wait(left);
				}
				catch (InterruptedException e) {
					break;
				}
			}
			if (!opener.done) {
				opener.abandoned = true;
				throw new InterruptedIOException("Timeout opening " + url);
			}
			if (opener.failure != null) throw opener.failure;
			return opener.connection;
		}
	}

	public void run() {
		Connection c = null;
		IOException failure = null;
		try {
			c = Connector.open(url, mode, true);
		}
		catch (IOException e) {
			failure = e;
		}
		catch (RuntimeException e) {
			failure = new IOException(e.toString());
		}
		synchronized (this) {
			if (abandoned && c != null) {
				try {
					c.close();
				}
				catch (IOException e) {
				}
			}
			connection = c;
			this.failure = failure;
			done = true;
			notifyAll();
		}
	}
}
