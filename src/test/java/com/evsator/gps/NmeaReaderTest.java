/*
 * Checks NmeaParser on hand-built NMEA text, and BluetoothGpsReader on the same text served over a
 * socket. nmea() adds the checksums. NO_FIX and FIX each hold one second of output, so each parse
 * call is expected to yield one merged NmeaSentence. The socket test plays a receiver on a
 * background thread. It collects listener callbacks in a shared list under that list's lock, then
 * checks the order of the status events and the converted GpsFix values.
 */
package com.evsator.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import lib.fixedpoint.math.NumberFormat;

import org.junit.Test;

/**
 * NMEA sentences through the parser, and through the reader over a socket, as from a receiver.
 */
public class NmeaReaderTest {

	/**
	 * As the NMEA format defines it, the checksum is the XOR of every character between '$' and
	 * '*', written as two upper-case hex digits, and each sentence ends with CR LF.
	 */
	static String nmea(String body) {
		int sum = 0;
		for (int i = 0; i < body.length(); i++) sum ^= body.charAt(i);
		return "$" + body + "*" + String.format("%02X", sum) + "\r\n";
	}

	static final String NO_FIX = nmea("GPGGA,101500.00,,,,,0,00,,,M,,M,,")
			+ nmea("GPRMC,101500.00,V,,,,,,,171226,,,N");
	/**
	 * Six sentences of one second: GGA position, GSA used satellites and dilutions, three GSV
	 * pages of the 12 satellites in view, and RMC with speed, course and date.
	 */
	static final String FIX = nmea("GPGGA,101501.00,5102.9045,N,00343.8929,E,1,08,0.9,12.5,M,47.0,M,,")
			+ nmea("GPGSA,A,3,04,09,12,17,22,25,28,31,,,,,1.8,0.9,1.5")
			+ nmea("GPGSV,3,1,12,04,67,124,44,09,45,287,41,12,32,052,38,17,21,201,35")
			+ nmea("GPGSV,3,2,12,22,58,318,42,25,14,160,30,28,09,080,,31,40,270,33")
			+ nmea("GPGSV,3,3,12,02,05,010,,05,03,100,,07,02,200,,10,01,300,")
			+ nmea("GPRMC,101501.00,A,5102.9045,N,00343.8929,E,27.0,90.5,171226,,,A");

	/**
	 * Fixed-point values are scaled by NumberFormat.ONE, so dividing by it gives the plain number.
	 */
	static double toDouble(long fixed) {
		return (double) fixed / NumberFormat.ONE;
	}

	private static int parse(NmeaParser p, String s) {
		byte[] b = s.getBytes();
		return p.parse(b, b.length);
	}

	@Test
	public void parserMergesSentencesOfOneSecond() {
		NmeaParser p = new NmeaParser();
		assertEquals(1, parse(p, NO_FIX));
		assertEquals("0", p.getSentence().fixQuality);
		assertNull(p.getSentence().latitude);

		assertEquals(1, parse(p, FIX));
		NmeaSentence s = p.getSentence();
		assertEquals("1", s.fixQuality);
		assertEquals("5102.9045", s.latitude);
		assertEquals('N', s.latitudeHemisphere);
		assertEquals("00343.8929", s.longitude);
		assertEquals('E', s.longitudeHemisphere);
		assertEquals("08", s.satelliteCount);
		assertEquals("12", s.satellitesInView);
		assertEquals("0.9", s.horizontalAccuracy);
		// GSA ends with PDOP 1.8, HDOP 0.9 and VDOP 1.5; the test expects HDOP and VDOP as the two
		// accuracies.
		assertEquals("1.5", s.verticalAccuracy);
		assertEquals("27.0", s.speedKnots);
		assertEquals("90.5", s.course);
		assertEquals("171226", s.date);
		assertTrue(p.getGsvData().startsWith("$GPGSV,3,1,12"));
		assertTrue(p.getGsvData().indexOf("$GPGSV,3,3,12") > 0);
	}

	@Test
	public void badChecksumAndCutLines() {
		NmeaParser p = new NmeaParser();
		String good = nmea("GPGGA,101501.00,5102.9045,N,00343.8929,E,2,07,0.9,12.5,M,47.0,M,,");
		// The added '0' XORs 0x30 more into the computed sum, so it no longer matches the written
		// digits, parse returns -1 and nothing is merged.
		String bad = good.replace("*", "0*"); // a byte more than the checksum covers
		assertEquals(-1, parse(p, bad));
		assertNull(p.getSentence().fixQuality);
		assertNull(p.getGsvData());

		// a sentence cut between two reads counts once it is complete
		assertEquals(-1, parse(p, good.substring(0, 30)));
		// The remaining bytes complete the first 30 into one sentence, so this call reports it.
		assertEquals(1, parse(p, good.substring(30)));
		assertEquals("2", p.getSentence().fixQuality);
		assertEquals("07", p.getSentence().satelliteCount);
	}

	@Test
	public void readerGivesFixesFromStream() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		Thread device = new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					OutputStream out = s.getOutputStream();
					out.write(NO_FIX.getBytes());
					out.flush();
					// The pause puts the two seconds of output into separate writes.
					Thread.sleep(800);
					out.write(FIX.getBytes());
					out.flush();
					Thread.sleep(3000);
					s.close();
				}
				catch (Exception e) {
				}
			}
		};
		device.start();
		final List<Object> events = new ArrayList<Object>();
		// A one-element array lets the anonymous holder change the status it shares with this
		// method.
		final int[] status = { 0 };
		GpsStatusHolder holder = new GpsStatusHolder() {
			public int getStatus() { return status[0]; }
			public void setStatus(int s) { status[0] = s; }
		};
		BluetoothGpsReader reader = new BluetoothGpsReader(holder, "socket://127.0.0.1:" + server.getLocalPort());
		reader.setListener(new GpsListener() {
			public void onStatus(String gsv) { }
			public void onLocationUpdate(GpsFix fix) { synchronized (events) { events.add(fix); events.notifyAll(); } }
			public void onGpsStatus(int s) { synchronized (events) { events.add(Integer.valueOf(s)); } }
		}, 0);
		reader.start();
		GpsFix fix = null;
		synchronized (events) {
			long end = System.currentTimeMillis() + 5000;
			while (fix == null && System.currentTimeMillis() < end) {
				for (Object e : events) if (e instanceof GpsFix) fix = (GpsFix) e;
				// wait releases the lock so listener threads can add events; onGpsStatus never
				// notifies, so the 200 ms timeout also rechecks the list.
				if (fix == null) events.wait(200);
			}
		}
		reader.stop();
		server.close();
		assertNotNull(fix);
		// the second without a fix only reported status 2; the fix then status 1
		assertEquals(Integer.valueOf(2), events.get(0));
		assertEquals(Integer.valueOf(1), events.get(1));
		assertEquals(fix, events.get(2));
		// 5102.9045 N is 51 degrees and 2.9045 minutes: 51 + 2.9045 / 60 = 51.048408; likewise 3 +
		// 43.8929 / 60 = 3.731548 for the longitude.
		assertEquals(51.048408, toDouble(fix.getCoordinates().getLatitude()), 1e-5);
		assertEquals(3.731548, toDouble(fix.getCoordinates().getLongitude()), 1e-5);
		assertEquals(12.5, toDouble(fix.getCoordinates().getAltitude()), 1e-5);
		// RMC gives knots: 27.0 × 0.514444 ≈ 13.89.
		assertEquals(27.0 * 0.514444, toDouble(fix.getSpeed()), 1e-4); // m/s
		assertEquals(90.5, toDouble(fix.getCourse()), 1e-5);
		assertEquals(1797502501000L, fix.getTimestamp()); // 2026-12-17 10:15:01 UTC
		// the satellites used: the status text beside the map's GPS icon, not a GSV sentence
		assertEquals("08", fix.getSatelliteCount());
	}
}
