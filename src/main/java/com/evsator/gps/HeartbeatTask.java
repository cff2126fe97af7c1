package com.evsator.gps;

import java.io.IOException;
import java.io.OutputStream;
import java.util.TimerTask;

/**
 * Keep-alive for receivers that drop an idle link: writes an empty line to the GPS each time it
 * runs. It cancels itself once the connection is gone.
 */
final class HeartbeatTask extends TimerTask {

	private static final byte[] KEEP_ALIVE = { '\r', '\n' };
	private final BluetoothGpsReader reader;

	HeartbeatTask(BluetoothGpsReader reader) {
		this.reader = reader;
	}

	public void run() {
		OutputStream os = BluetoothGpsReader.getOutputStream(reader);
		if (os == null) {
			cancel();
			return;
		}
		try {
			os.write(KEEP_ALIVE);
			os.flush();
		}
		catch (IOException e) {
			cancel();
		}
	}
}
