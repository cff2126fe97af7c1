package com.evsator.sensors;

import static org.junit.Assert.assertEquals;

import com.evsator.ui.AppController;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Strap frames over a socket into AppController.heartRate; noise and a bad frame are skipped. */
public class HeartRateMonitorTest {

	/**
	 * Checks every 100 ms, up to 50 times (about 5 s), until the rate differs from not. It returns
	 * the last value even if nothing changed, so a timeout shows up as a failed assertion.
	 */
	private static int waitForRate(int not) throws InterruptedException {
		for (int i = 0; i < 50 && AppController.heartRate == not; i++) Thread.sleep(100);
		return AppController.heartRate;
	}

	@Test
	public void framesGiveTheRateAndStopClearsIt() throws Exception {
		// Port 0 lets the system pick a free port, which is read back with getLocalPort.
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					OutputStream out = s.getOutputStream();
					out.write(new byte[] { 0x31, (byte) 0xFE, 7, 0x10, 1, 0, 99, // noise, bad length check
							(byte) 0xFE, 8, (byte) 0xF7, 2, 0, (byte) 163, 1, (byte) 0x70 }); // 163 bpm, one R-R
					out.flush();
					// Holding the connection open for 10 s means the rate is read while connected,
					// and the later clearing comes from stop rather than from the end of the
					// stream.
					Thread.sleep(10000);
					s.close();
				} catch (Exception e) {
				}
			}
		}.start();
		// heartRate is static, so it is reset here; otherwise a value left by another test could
		// satisfy the wait.
		AppController.heartRate = 0;
		HeartRateMonitor hrm = new HeartRateMonitor("socket://127.0.0.1:" + server.getLocalPort(), 0);
		hrm.start();
		assertEquals(163, waitForRate(0));
		hrm.stop();
		// This waits for the value to leave 163 and expects it to drop to 0.
		assertEquals(0, waitForRate(163));
		server.close();
	}
}
