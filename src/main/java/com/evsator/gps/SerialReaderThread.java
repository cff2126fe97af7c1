package com.evsator.gps;

/**
 * Watchdog of the GPS reader thread: once armed by start() or restart(), it interrupts the
 * reader when no data was read (setDataRead(true)) within the timeout. It ends with the reader.
 */
final class SerialReaderThread extends Thread {

	private final Thread watched;
	private final long timeout;
	private boolean armed = false;
	private boolean dataRead = false;
	private long armedAt;

	SerialReaderThread(Thread watched, short timeout) {
		this.watched = watched;
		this.timeout = timeout;
	}

	public synchronized void start() {
		restart();
		super.start();
	}

	synchronized void restart() {
		dataRead = false;
		armed = true;
		armedAt = System.currentTimeMillis();
	}

	synchronized void setDataRead(boolean read) {
		dataRead = read;
		if (read) armed = false;
	}

	public void run() {
		while (watched != null && watched.isAlive()) {
			synchronized (this) {
				try {
					wait(timeout / 4 + 1);
				}
				catch (InterruptedException e) {
					return;
				}
				if (armed && !dataRead && System.currentTimeMillis() - armedAt >= timeout) {
					armed = false;
					watched.interrupt();
				}
			}
		}
	}
}
