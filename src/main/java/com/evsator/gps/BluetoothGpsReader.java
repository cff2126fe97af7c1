/*
 * Reads NMEA data from a Bluetooth GPS receiver on its own thread and turns valid fixes into
 * GpsFix objects for a GpsListener. start opens the stream connection and, unless configured
 * otherwise, sends configuration sentences, then launches run. run reads raw chunks, feeds them to
 * NmeaParser and converts the parsed text fields into NumberFormat values and an epoch timestamp.
 * The reader thread and callers share the connection state, the listener and the stop flag, and
 * most state changes go through methods synchronized on the instance. Any read failure closes the
 * streams, reports status 2 and lets the loop reconnect on its next pass.
 */
package com.evsator.gps;

import com.evsator.ui.AppConfig;
import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import com.evsator.io.StreamUtil;
import com.evsator.net.ConnectorUtil;
import lib.fixedpoint.math.NumberFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class BluetoothGpsReader implements Runnable {

	/**
	 * Status codes written here are 1 after a valid fix and 2 when there is no fix, the link
	 * failed or the reader stopped.
	 */
	private final GpsStatusHolder statusHolder;
	/**
	 * Stays 0 until setListener is called, so until then every fix passes the throttle check in
	 * run.
	 */
	private long minUpdateIntervalMillis;
	private GpsListener listener;
	private String deviceAddress;
	private InputStream inputStream;
	private OutputStream outputStream;
	private StreamConnection connection;
	private Thread readerThread;
	private boolean stopRequested = false;
	/**
	 * Wall-clock time of the last fix handed to the listener, compared with
	 * minUpdateIntervalMillis to throttle updates.
	 */
	private long lastUpdateMillis;
	private GpsFix lastFix;
	
	public BluetoothGpsReader(GpsStatusHolder statusHolder, String deviceAddress) {
		this.statusHolder = statusHolder;
		this.deviceAddress = deviceAddress;
	}
	
	/**
	 * Returns at once when already connected; otherwise opens the address with 3000 passed as the
	 * last argument to ConnectorUtil.open, then opens both streams. Failures while opening
	 * propagate to the caller, while failures writing the init sequence are swallowed so reading
	 * can still go ahead.
	 */
	private synchronized void openConnection() throws IOException {
		if (isConnected()) return; 
		connection  = (StreamConnection) ConnectorUtil.open(deviceAddress,
				Connector.READ_WRITE,
				3000);
		if (AppConfig.tracesEnabled) Log.debug("Opening BT socket");
		inputStream = ((InputConnection) connection).openInputStream();
		outputStream = ((OutputConnection) connection).openOutputStream();
		
		if (AppConfig.tracesEnabled) Log.debug("BT sockets opened");
		if ((! StreamUtil.isClosed(outputStream)) && (outputStream != null)) {
			
			try {
				// When bit 17 of the binary configuration is set, the init writes are skipped, but
				// the flush below still runs.
				if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 17))  {
					if (AppConfig.tracesEnabled)
						Log.debug("Skipping BT init sequence");
				}
				else {
					if (AppConfig.tracesEnabled)
						Log.debug("Starting BT gps init sequence");
					// SiRF message rate settings
					outputStream.write(buildNmeaSentence("PSRF103,00,00,01,01"));
					outputStream.write(buildNmeaSentence("PSRF103,02,00,01,01"));
					outputStream.write(buildNmeaSentence("PSRF103,04,00,01,01"));
					outputStream.write(buildNmeaSentence("PSRF103,01,00,00,01"));
					outputStream.write(buildNmeaSentence("PSRF103,03,00,00,01"));
					outputStream.write(buildNmeaSentence("PSRF103,05,00,00,01"));
					outputStream.write(buildNmeaSentence("PSRF103,06,00,00,01"));
					outputStream.write(buildNmeaSentence("PSRF103,07,00,00,01"));
					outputStream.write(buildNmeaSentence("PSRF103,08,00,00,01"));
					outputStream.write(buildNmeaSentence("PSRF103,09,00,00,01"));
					outputStream.write(buildNmeaSentence("PSRF103,10,00,00,01"));
					
					// Garmin output sentence settings
					outputStream.write(buildNmeaSentence("PGRMO," + ",2"));
					outputStream.write(buildNmeaSentence("PGRMO,GPGGA,1"));
					outputStream.write(buildNmeaSentence("PGRMO,GPGSA,1"));
					outputStream.write(buildNmeaSentence("PGRMO,GPRMC,1"));
				}
				outputStream.flush();
			}
			catch (IOException ioe) {
				// Failed to write!
			}
		}
		// Every call that reaches this point schedules a new Timer that runs HeartbeatTask each
		// second after a one-second delay.
		if (AppConfig.btKa) {
			Timer t = new Timer();
			t.schedule(new HeartbeatTask(this), 1000, 1000);
		}
	}
	
	/**
	 * Frames a sentence as $data*CS followed by CR LF, where CS is the XOR of all data bytes as
	 * two upper-case hex digits. For example, "AB" gives 0x41 ^ 0x42 = 0x03, hex "3", padded to
	 * "03", so the result is "$AB*03\r\n".
	 */
	private static byte[] buildNmeaSentence(String data) {
		byte[] bDataOnly = data.getBytes();
		int nChecksum = 0; 
		for (int i = 0; i < bDataOnly.length; i++)
			nChecksum ^= bDataOnly[i];
		String hexChecksum = Integer.toHexString(nChecksum);
		// Add leading 0
		if (hexChecksum.length() < 2)
			hexChecksum = "0" + hexChecksum;
		hexChecksum=hexChecksum.toUpperCase();
		StringBuffer sbOutMessage = new StringBuffer();
		sbOutMessage.append('$');
		sbOutMessage.append(data);
		sbOutMessage.append('*');
		sbOutMessage.append(hexChecksum);
		sbOutMessage.append("\r\n");
		byte[] complete = sbOutMessage.toString().getBytes();
		if (AppConfig.tracesEnabled) Log.debug("Sending " 
				+ new String(complete));
		return complete;
	}
	
	/**
	 * Each close has its own try, so a failure on one stream does not leave the others open.
	 * Nulling the fields afterwards makes isConnected false, so run reopens the link on its next
	 * pass.
	 */
	private synchronized void closeStreams() {
		try {
			if (inputStream != null)
				inputStream.close();
		}
		catch (IOException e) {
		}
		try {
			if (outputStream != null)
				outputStream.close();
		}
		catch (IOException e) {
		}
		try {
			if (connection != null)
				connection.close();
		}
		catch (IOException e) {
		}
		inputStream = null;
		outputStream = null;
		connection = null;
	}
	
	private synchronized boolean isConnected() {
		// The output stream is not checked, so a connection whose input stream is open counts as
		// connected.
		return ((connection != null) && (inputStream != null));
	}

	public final void run() {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		boolean alive = true;
		int skipped = 0;
		boolean fixParsed = false;
		
		final NmeaParser nmeaParser = new NmeaParser();
		Log.debug("NMEA parser created");
		try {
			Thread.sleep(200); // Sleep 200ms
		} catch (InterruptedException ie) {
			Log.debug(ie.toString());
		}
		// The watchdog receives the reader thread and the value 3100. It is started on the first
		// pass, restarted before every later read, and told after each successful read that data
		// arrived.
		SerialReaderThread watchdog = new SerialReaderThread(
				readerThread, (short) 3100);
		boolean firstTime = true;
		while (alive) {
			try {
				// stop sets stopRequested when called from another thread. Calling stop here, from
				// the reader thread itself, clears readerThread, closes the streams and reports
				// status 2.
				if (stopRequested) {
					stop();
					return;
				}
				if (! isConnected()) {
					openConnection();
					try {
						Thread.sleep(200);
						Log.debug("Sleep ended");
					} catch (InterruptedException ie) {
					}
				}
				byte[] buffer = new byte[2048];
				if (firstTime) {
					watchdog.start();
					firstTime = false;
				}
				else watchdog.restart(); 
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					Log.debug(ie.toString());
				}
				// Blocks until the device sends data. A negative count means end of stream and is
				// turned into an IOException so the outer handler reconnects.
				int bytesRead = inputStream.read(buffer, 0, 2048); 
				
				if (bytesRead < 0) {
					if (AppConfig.tracesEnabled)
						Log.debug("BT device close connection");
					throw new IOException("Bluetooth device closed connection");
				}
				watchdog.setDataRead(true);
				if (AppConfig.tracesEnabled)
					Log.debug("read " + bytesRead + " byte from bluetooth connection");
				
				// After a fix, full buffers are dropped (at most 50 in a row)
				// to catch up with the incoming stream
				if ((fixParsed) && (bytesRead >= 2048) && (skipped < 50)) {
					if (AppConfig.tracesEnabled)
						Log.debug("Flushing parser, skpped " + skipped);
					nmeaParser.reset();
					skipped++;
					continue;
				}
				// Reaching here ends a run of dropped buffers, and the next full buffer is dropped
				// only if this chunk yields another fix.
				fixParsed = false;
				skipped = 0;
				
				try {
					// Parse the raw stream.
					int statusN = nmeaParser.parse(buffer, bytesRead);
					// GSV text from the parser is passed to onStatus whenever present; listener
					// exceptions are logged and ignored.
					final String curGsvData = nmeaParser.getGsvData();
					
					if (curGsvData != null) {
						if (AppConfig.tracesEnabled)
							Log.debug("New GSV value : <" + curGsvData + "> end GSV");
						
						if (this.listener != null) {
							try {
								this.listener.onStatus(curGsvData);
							}
							catch (Exception e) {
								if (AppConfig.tracesEnabled)
									Log.debug("Exception updating GSV");
							}
						}
					}
					
					// If the update flag is set, grab the parsed NMEA sentence
					// to get location data, such as longitude, latitude, etc..
					if ((statusN & 1) != 0) {
						// Bit 0 of the parse status marks a completed sentence. The loop then
						// waits 500 ms on this object before reading again, whether or not the fix
						// was valid.
						fixParsed = true;
						final NmeaSentence s = nmeaParser.getSentence();
						
						if ((s != null) && (s.fixQuality != null)) {
							// Only fix quality "1", "2" or "3" counts as a fix and any other value
							// reports status 2, while a null sentence or null quality changes
							// nothing.
							if ((!s.fixQuality.equals("1")) &&
									(!s.fixQuality.equals("2")) &&
									(!s.fixQuality.equals("3"))) {
								// no valid fix
								this.setStatus(2);
							}
							else {
								// A malformed or missing field that throws NumberFormatException
								// or NullPointerException drops this fix silently, without
								// changing the status.
								try {
									// Missing numeric fields default to zero, except course, which
									// defaults to -1.
									long altitude = 0;
									if (s.altitude != null)
										altitude = NumberFormat.parse(s.altitude);
									long horizontalAccuracy;
									if (s.horizontalAccuracy != null)
										horizontalAccuracy = NumberFormat.parse(s.horizontalAccuracy);
									else
										horizontalAccuracy = NumberFormat.toFixed(0);
									long verticalAccuracy;
									if (s.verticalAccuracy != null)
										verticalAccuracy = NumberFormat.parse(s.verticalAccuracy);
									else
										verticalAccuracy = NumberFormat.toFixed(0);
									// Speed is multiplied by KNOTS_TO to give metres per second,
									// so 10 knots becomes about 5.144.
									long speedKnots;
									if (s.speedKnots != null)
										speedKnots = NumberFormat.parse(s.speedKnots);
									else
										speedKnots = NumberFormat.toFixed(0);
									// Convert to m/s
									long speed = NumberFormat.multiply(KNOTS_TO, speedKnots);
									long course;
									if (s.course != null) {
										course = NumberFormat.parse(s.course);
										if (AppConfig.tracesEnabled)
											Log.debug("Received course : " + s.course);
									}
									else {
										if (AppConfig.tracesEnabled)
											Log.debug("Null course record");
										course = NumberFormat.toFixed(-1);
									}
									long latitude;
									if (s.latitude != null)
										latitude = parseCoordinate(s.latitude, s.latitudeHemisphere);
									else
										latitude = NumberFormat.toFixed(0);
									long longitude;
									if (s.longitude != null)
										longitude = parseCoordinate(s.longitude, s.longitudeHemisphere);
									else
										longitude = NumberFormat.toFixed(0);
									
									if (AppConfig.tracesEnabled)
										Log.debug("Parsed record longitude : " + s.longitude);
									
									final GeoPoint myPos = new GeoPoint(latitude, longitude,
											altitude, horizontalAccuracy, verticalAccuracy);
									
									final long timestamp = 
										parseGpsTimestamp(s.date, s.time);
									
									lastFix = new GpsFix(myPos,
											speed, course,
											timestamp, s.satellitesInView, s.satelliteCount);
									
									this.setStatus(1);
									
									if (listener != null) {
										final long nowDate = System.currentTimeMillis();
										// With a 1000 ms interval, fixes arriving 500 ms apart
										// reach the listener only every other time, although
										// lastFix is still replaced on every valid fix.
										if (nowDate - lastUpdateMillis >= this.minUpdateIntervalMillis) {
											lastUpdateMillis = nowDate;
											try {
												listener.onLocationUpdate(lastFix);
											}
											catch (Throwable t) {
											}
										}
									}
								}
								catch (NumberFormatException e) {
								}
								catch (NullPointerException npe) {
								}
							}
						}
						synchronized(this) {
							try {
								wait(500);
							} catch (InterruptedException ie) {
							}
							continue;
						}
					}
					// A status of -1 from the parser makes the loop wait 500 ms before the next
					// read.
					if (statusN == -1) {
						synchronized(this) {
							try {
								wait(500);
							} catch (InterruptedException ie) {
							}
						}
					}
					continue;
				}
				catch (Throwable t) {
					// Errors inside parsing are logged and the loop continues on the same
					// connection, unlike errors caught by the outer handler.
					if (AppConfig.tracesEnabled)
						Log.debug("Inner GPS loop throwable " + t.getMessage());
					continue;
				}
			}
			catch (Throwable t) {
				// Handles connection errors, including the IOException thrown at end of stream. It
				// reports status 2, closes the streams, waits one second and resets the parser, so
				// the next pass reopens the link from a clean state; only the InterruptedException
				// branch ends the loop.
				if (t instanceof InterruptedIOException) {
					if (AppConfig.tracesEnabled)
						Log.debug("IO Interrupted parsing GPS data " + t.getMessage());
				}
				else if (t instanceof IOException) {
					if (AppConfig.tracesEnabled)
						Log.debug("IO exception parsing GPS data " + t.getMessage());
				}
				else if (t instanceof InterruptedException) {
					if (AppConfig.tracesEnabled)
						Log.debug("IO Interrupted parsing GPS data " + t.getMessage());
					alive = false;
				}
				else
					if (AppConfig.tracesEnabled)
						Log.debug("Something strange happened...");
				this.setStatus(2);
				closeStreams();
				
				synchronized(this) {
					try {
						wait(1000);
					} catch (InterruptedException ie) {
					}
				}
				
				nmeaParser.reset();
				continue;
			}
		}
	}
	
	////////////////////////////////////////
	//
	// Convenience methods to reduce boilerplate code
	//
	////////////////////////////////////////
	
	private void setStatus(int i) {
		// Acts only when the status actually changes, so repeated failures notify the listener
		// once; listener exceptions are ignored.
		if (this.statusHolder.getStatus() != i) {
			this.statusHolder.setStatus(i);
			if (this.listener != null) {
				try {
					this.listener.onGpsStatus(i);
				}
				catch (Throwable t) {
				}
			}
			synchronized(this) {
				try {
					Thread.sleep(0);
				} catch (InterruptedException ie) {
				}
			}
		}
	}

	// Coordinate format: degrees followed by minutes, the minutes start
	// two digits before the decimal point
	private static long parseCoordinate(String roughCoordinate, char direction) {
		// For example, "4807.038" with 'N' parses degrees from "48" and minutes from "07.038",
		// giving 48 + 7.038/60 ≈ 48.1173, and 'S' or 'W' would negate it. A null string, or one
		// with no point after its first character, yields 0.
		int pointIndex;
		if ((roughCoordinate != null) && ((pointIndex = 
			roughCoordinate.indexOf('.')) > 0)) {
			int minutesStart = pointIndex - 2;
			long degrees = NumberFormat.parse(roughCoordinate
					.substring(0, minutesStart));
			long minutes = 
					NumberFormat.parse(roughCoordinate.substring(minutesStart));
			long result = degrees + minutes / 60;
			if (direction == 'S' || direction == 's' ||
			direction == 'W' || direction == 'w')
				result = -result;
			return result;
		}
		return 0;
	}

	/**
	 * Days before the first of each month in a non-leap year, indexed by month minus one.
	 */
	private static final int[] monthOffsetDays = {0, 31, 59, 90, 120, 151, 181, 
		212, 243, 273, 304, 334};
	
	// date format: DDMMYY
	// time format: hhmmss.sss
	public static long parseGpsTimestamp(String dateStamp, String timeStamp) {
		// The result is milliseconds since 1970 UTC with fractional seconds dropped. Null input or
		// any parse failure returns the current system time instead.
		if (AppConfig.tracesEnabled) Log.debug("Convert UTC: " + dateStamp + " - " + timeStamp);
		try {
			if ((dateStamp == null) || (timeStamp == null)) {
				if (AppConfig.tracesEnabled) Log.debug("Got a null, returning current");
				return System.currentTimeMillis();
			}
			int firstPoint = timeStamp.indexOf(".");
			if (firstPoint > 0) {
				timeStamp = timeStamp.substring(0, firstPoint);
			}
			// hhmmss
			long seconds = Long.parseLong(timeStamp.substring(0, 2)) * 3600L
					+ Long.parseLong(timeStamp.substring(2, 4)) * 60L + Long.parseLong(timeStamp.substring(4, 6));
			
			int milliseconds = (int) (seconds*1000);
			int day = Integer.parseInt(dateStamp.substring(0, 2));
			int month = Integer.parseInt(dateStamp.substring(2, 4));
			int year = Integer.parseInt(dateStamp.substring(4,6));
	
			// 10957 days from 1970 to 2000
			long days = 10957L + year * 365;
			// Adds one day per leap year from year 0 through year - 1 of the century; for year 24,
			// (24 - 1) / 4 + 1 = 6.
			days += (year - 1) / 4 + 1;
			days += monthOffsetDays[month - 1];
	
			// The current year's leap day is counted only from March on, since the month table
			// assumes February has 28 days.
			if (year % 4 == 0 && month >= 3) {
				days++;
			}
			days += day - 1;
			// Worked through for day 15, month 3, year 24, the days come to 10957 + 8760 + 6 + 59
			// + 1 + 14 = 19797, and the time of day in milliseconds is added to that.
			long millis = days * 24L * 60L * 60L * 1000L + milliseconds;
			if (AppConfig.tracesEnabled)
				Log.debug("Converted : " + millis);
			return millis;
		}
		catch (Exception e) {
			if (AppConfig.tracesEnabled)
				Log.debug("Exception parsing GPS date/time, taking current time " 
					+ e.getMessage());
			return System.currentTimeMillis();
		}
	}
	
	////////////////////////////////////////
	//
	// Public API for starting and stopping
	//
	////////////////////////////////////////

	public synchronized final void start() throws IOException {
		// Opens the connection on the calling thread first, so connection errors reach the caller.
		// A second start while the reader thread exists only makes sure the link is open.
		Log.debug("Entering Bluetooth GPS start method");
		openConnection();
		if (this.readerThread == null) {
			stopRequested = false;
			readerThread = new Thread(this);
			readerThread.start();
		}
	}
	
	public synchronized final void stop() {
		// From the reader thread itself this tears everything down. From any other thread it only
		// sets stopRequested, which run checks before its next read, and with no reader thread it
		// just closes the streams.
		if (this.readerThread != null) {
			if (Thread.currentThread() == this.readerThread) {
				this.readerThread = null;
				closeStreams();				
				setStatus(2);
			}
			else
				stopRequested = true;
		}
		else
			closeStreams();
		// The 40 ms sleep runs while this object's lock is still held.
		synchronized(this) {
			try {
				Thread.sleep(40);
			} catch (InterruptedException ie) {
			}
		}
	}
	
	/**
	 * minUpdate is in seconds, so 5 gives 5000 ms, and anything below 1 gives 1000 ms.
	 */
	public final void setListener(GpsListener gpsListener, int minUpdate) {
		this.listener = gpsListener;
		if (minUpdate < 1)
			minUpdateIntervalMillis = 1000L;
		else 
			minUpdateIntervalMillis = 1000*minUpdate;
	}
	
	/**
	 * Gives package code the current output stream, which is null after closeStreams.
	 */
	static OutputStream getOutputStream(BluetoothGpsReader reader) {
		return reader.outputStream;
	}
	
	// knots to m/s
	private static final long KNOTS_TO = 
		NumberFormat.parse("0.51444444444");
}
