/*
 * Stand-in for a Bluetooth serial heart-rate strap (desktop program, Java SE): serves on a TCP
 * port of 127.0.0.1, once a second to every client, the frame that com.evsator.sensors.
 * HeartRateMonitor reads: 0xFE, length N, 0xFF - N, sequence 0..15, status, heart rate (bpm),
 * then one R-R interval (2 bytes, big-endian, 1/1000 s). The rate climbs from 70 to 150 bpm and
 * falls back, one step a second. The program reads it after Settings > GPS > Set HRM with the
 * address socket://127.0.0.1:PORT. It stops after the given number of seconds (default 600).
 *
 * Usage: java stubs/standin/HeartRateStrap.java [PORT=20305] [SECONDS=600]
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class HeartRateStrap {

	/** The rate at second t: 70 up to 150 and down again. */
	static int rateAt(long t) {
		int step = (int) (t % 160);
		return 70 + (step < 80 ? step : 160 - step);
	}

	static void serve(final Socket s, final long start) {
		new Thread() {
			public void run() {
				try {
					OutputStream out = s.getOutputStream();
					for (int sequence = 0; ; sequence = (sequence + 1) & 15) {
						int rate = rateAt((System.currentTimeMillis() - start) / 1000);
						int rr = 60000 / rate;
						out.write(new byte[] { (byte) 0xFE, 8, (byte) (0xFF - 8), (byte) sequence, 0x0F,
								(byte) rate, (byte) (rr >> 8), (byte) rr });
						out.flush();
						Thread.sleep(1000);
					}
				} catch (Exception e) {
					System.out.println("client gone: " + e.getMessage());
				} finally {
					try { s.close(); } catch (IOException e) { }
				}
			}
		}.start();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 20305;
		final int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 600;
		ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		System.out.println("heart-rate strap stand-in on socket://127.0.0.1:" + port + " for " + seconds + " s");
		Thread timer = new Thread() {
			public void run() {
				try { Thread.sleep(seconds * 1000L); } catch (InterruptedException e) { }
				System.out.println("time is up");
				System.exit(0);
			}
		};
		timer.setDaemon(true);
		timer.start();
		long start = System.currentTimeMillis();
		while (true) {
			Socket s = server.accept();
			System.out.println("client " + s.getRemoteSocketAddress());
			serve(s, start);
		}
	}
}
