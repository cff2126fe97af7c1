/*
 * Stand-in for a GPS receiver (desktop program, Java SE): serves NMEA 0183 sentences (GGA, GSA,
 * GSV, RMC, each with its *HH checksum) of a short drive on a TCP port, once a second, to every
 * client, so the program can read it with GPSType 3 and BTAddress socket://127.0.0.1:PORT.
 * The drive loops over a list of points (metres east/north) around the program's default mock
 * position (mocktilex/mocktiley 34250043/52586658, grid ints of 2^26 steps: lon = x*360/2^26-180,
 * lat = y*180/2^26-90). The first seconds after a client connects have no fix. The program stops
 * after the given number of seconds (default 600).
 *
 * Usage: java -cp <classes> standin.GpsDevice [PORT=20175] [SECONDS=600] [SPEED_KMH=50]
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class GpsDevice {

	static final int GRID_X = 34250043, GRID_Y = 52586658;
	static final double ORIGIN_LON = GRID_X * 360.0 / (1 << 26) - 180.0;
	static final double ORIGIN_LAT = GRID_Y * 180.0 / (1 << 26) - 90.0;
	/** The drive: points in metres east, north of the origin; the last leg returns to the first. */
	static final double[][] ROUTE = { { 0, 0 }, { 400, 0 }, { 400, 300 }, { 800, 300 },
			{ 800, -200 }, { 0, -200 } };
	static final int NO_FIX_SECONDS = 3;

	final double speed; // m/s
	final double[] legStart; // distance along the route where each leg starts
	final double length;

	GpsDevice(double speedKmh) {
		speed = speedKmh / 3.6;
		legStart = new double[ROUTE.length];
		double d = 0;
		for (int i = 0; i < ROUTE.length; i++) {
			legStart[i] = d;
			d += legLength(i);
		}
		length = d;
	}

	double legLength(int i) {
		double[] a = ROUTE[i], b = ROUTE[(i + 1) % ROUTE.length];
		return Math.hypot(b[0] - a[0], b[1] - a[1]);
	}

	/** {lat, lon, course} after t seconds of driving. */
	double[] positionAt(double t) {
		double d = (speed * t) % length;
		int i = ROUTE.length - 1;
		while (legStart[i] > d) i--;
		double[] a = ROUTE[i], b = ROUTE[(i + 1) % ROUTE.length];
		double f = (d - legStart[i]) / legLength(i);
		double east = a[0] + f * (b[0] - a[0]), north = a[1] + f * (b[1] - a[1]);
		double lat = ORIGIN_LAT + north / 111320.0;
		double lon = ORIGIN_LON + east / (111320.0 * Math.cos(Math.toRadians(ORIGIN_LAT)));
		double course = (Math.toDegrees(Math.atan2(b[0] - a[0], b[1] - a[1])) + 360.0) % 360.0;
		return new double[] { lat, lon, course };
	}

	/** "$" + body + "*HH\r\n", HH the XOR of the body's bytes. */
	static String sentence(String body) {
		int sum = 0;
		for (int i = 0; i < body.length(); i++) sum ^= body.charAt(i);
		return "$" + body + "*" + String.format("%02X", sum) + "\r\n";
	}

	static String coord(double v, int degDigits) {
		double a = Math.abs(v);
		int deg = (int) a;
		double min = (a - deg) * 60.0;
		return String.format(Locale.US, "%0" + degDigits + "d%07.4f", deg, min);
	}

	/** The sentences of one second: second is counted from the client's connection. */
	String epoch(int second, Calendar utc) {
		String time = String.format(Locale.US, "%02d%02d%02d.00", utc.get(Calendar.HOUR_OF_DAY),
				utc.get(Calendar.MINUTE), utc.get(Calendar.SECOND));
		String date = String.format(Locale.US, "%02d%02d%02d", utc.get(Calendar.DAY_OF_MONTH),
				utc.get(Calendar.MONTH) + 1, utc.get(Calendar.YEAR) % 100);
		boolean fix = second >= NO_FIX_SECONDS;
		int[][] sats = { { 4, 67, 124, 44 }, { 9, 45, 287, 41 }, { 12, 32, 52, 38 }, { 17, 21, 201, 35 },
				{ 22, 58, 318, 42 }, { 25, 14, 160, 30 }, { 28, 9, 80, 0 } };
		int used = fix ? 6 : 0;
		StringBuilder out = new StringBuilder();
		if (fix) {
			double[] p = positionAt(second - NO_FIX_SECONDS);
			String lat = coord(p[0], 2) + "," + (p[0] >= 0 ? "N" : "S");
			String lon = coord(p[1], 3) + "," + (p[1] >= 0 ? "E" : "W");
			out.append(sentence("GPGGA," + time + "," + lat + "," + lon + ",1," + String.format("%02d", used)
					+ ",1.2,12.5,M,47.0,M,,"));
			out.append(sentence("GPGSA,A,3,04,09,12,17,22,25,,,,,,,2.1,1.2,1.7"));
			out.append(gsv(sats));
			out.append(sentence(String.format(Locale.US, "GPRMC,%s,A,%s,%s,%.1f,%.1f,%s,,,A", time,
					lat, lon, speed / 0.514444, p[2], date)));
		}
		else {
			out.append(sentence("GPGGA," + time + ",,,,,0,00,,,M,,M,,"));
			out.append(sentence("GPGSA,A,1,,,,,,,,,,,,,,,"));
			out.append(gsv(sats));
			out.append(sentence("GPRMC," + time + ",V,,,,,,," + date + ",,,N"));
		}
		return out.toString();
	}

	static String gsv(int[][] sats) {
		StringBuilder out = new StringBuilder();
		int total = (sats.length + 3) / 4;
		for (int m = 0; m < total; m++) {
			StringBuilder b = new StringBuilder("GPGSV," + total + "," + (m + 1) + ","
					+ String.format("%02d", sats.length));
			for (int i = m * 4; i < Math.min(sats.length, m * 4 + 4); i++) {
				b.append(String.format(",%02d,%02d,%03d,", sats[i][0], sats[i][1], sats[i][2]));
				if (sats[i][3] > 0) b.append(String.format("%02d", sats[i][3]));
			}
			out.append(sentence(b.toString()));
		}
		return out.toString();
	}

	void serve(final Socket s) {
		new Thread() {
			public void run() {
				try {
					final InputStream in = s.getInputStream();
					Thread drain = new Thread() { // the reader sends receiver set-up sentences
						public void run() {
							try {
								byte[] b = new byte[256];
								while (in.read(b) >= 0) { }
							}
							catch (IOException e) { }
						}
					};
					drain.setDaemon(true);
					drain.start();
					OutputStream out = s.getOutputStream();
					for (int second = 0; ; second++) {
						Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						out.write(epoch(second, utc).getBytes("US-ASCII"));
						out.flush();
						Thread.sleep(1000);
					}
				}
				catch (Exception e) {
					System.out.println("client gone: " + s.getRemoteSocketAddress());
				}
				finally {
					try { s.close(); } catch (IOException e) { }
				}
			}
		}.start();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 20175;
		final int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 600;
		GpsDevice device = new GpsDevice(args.length > 2 ? Double.parseDouble(args[2]) : 50);
		final ServerSocket server = new ServerSocket(port, 5, java.net.InetAddress.getByName("127.0.0.1"));
		System.out.println("GPS stand-in on socket://127.0.0.1:" + port + " for " + seconds
				+ " s, drive of " + Math.round(device.length) + " m starting at "
				+ ORIGIN_LAT + "," + ORIGIN_LON);
		Thread timer = new Thread() {
			public void run() {
				try { Thread.sleep(seconds * 1000L); } catch (InterruptedException e) { }
				System.out.println("time is up");
				System.exit(0);
			}
		};
		timer.setDaemon(true);
		timer.start();
		while (true) {
			Socket s = server.accept();
			System.out.println("client " + s.getRemoteSocketAddress());
			device.serve(s);
		}
	}
}
