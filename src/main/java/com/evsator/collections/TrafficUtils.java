package com.evsator.collections;

import com.evsator.http.BasicAuth;
import com.evsator.ui.AppConfig;
import lib.fixedpoint.math.NumberFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;

/*
 * Collection of common methods
 * 
 */
public class TrafficUtils {
	/**
	 * All state here is static and shared by every caller; the time formatters also write the
	 * static hour and minute fields.
	 */
	private static long halfTurn = NumberFormat.toFixed(180L);
	private static short[] trigTable = null;
	private static long scale;
	private static long baseAngle;

	private static Calendar calendar = null;

	public static long minZoom = NumberFormat.toFixed(18L);
	private static long[] distanceSteps = { NumberFormat.toFixed(5L), NumberFormat.toFixed(8L),
			NumberFormat.toFixed(19L), NumberFormat.toFixed(25L), NumberFormat.toFixed(30L) };

	/**
	 * Six entries each, indexed by getDistanceIndex (0..5); distanceSteps holds the five
	 * thresholds between them.
	 */
	private static int[] minPixels = { 60, 75, 80, 90, 100, 100 };
	private static int[] maxPixels = { 100, 150, 250, 350, 600, 1200 };
	private static int[] tileSteps = { 32, 16, 16, 10, 8, 6 };

	/**
	 * Uppercase digits only; hexIndex returns -1 for anything else, lowercase included.
	 */
	private static byte[] hexDigits = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	static String crlf = "\r\n";
	public static String newline = "\n";

	private static int hour;
	private static int minute;
	/**
	 * Integer factors for the imperial conversions: one mile taken as 1609 m and 1760 yd.
	 */
	private static int metersPerMile = 1609;
	private static int yardsPerMile = 1760;
	/**
	 * Once set by loadImage or getResourceStream it stays set. It also makes drawImageSafe drop
	 * draws at x <= 0 and setFullScreen do nothing.
	 */
	private static boolean inJar = false;
	/**
	 * -1 means flag 25 has not been read yet; resetLocalMode restores it.
	 */
	private static int localMode = -1;
	private static boolean localFileSupport = false;

	private static SensorConnection sensorConnection = null;

	public static Image textToImage(String text) {
		Graphics gr;
		Font font;
		Image dest;

		// The image is sized exactly to the text. A new mutable image starts white, so the text is
		// drawn over white.
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		dest = Image.createImage(font.stringWidth(text), font.getHeight());
		gr = dest.getGraphics();
		gr.setFont(font);
		gr.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
		return dest;
	}

	public static final int abs(int v) {
		if (v < 0) {
			return -v;
		}

		return v;
	}

	/*
	 * Utility method to scale an image to the desired width ; height is
	 * calculated to proportionally fit
	 */
	public static Image scaleImage(Image ref, int width) {
		int sourcex, sourcey, x, y, rows;
		Image dest;
	
		sourcex = ref.getWidth();
		sourcey = ref.getHeight();

		// Height keeps the aspect ratio, e.g. 200x150 scaled to width 100 gives 75 rows; a height
		// of 0 makes createImage throw.
		rows = (width * sourcey) / sourcex;

		dest = Image.createImage(width, rows);
		Graphics gr = dest.getGraphics();
		/* Copy one pixel at a time through a 1x1 clip */
		for (y = 0; y < rows; y++) {
			for (x = 0; x < width; x++) {
				/* Scale to the target image */
				gr.setClip(x, y, 1, 1);
				// Each 1x1 clip is filled by drawing the whole source offset so that source pixel
				// x * sourcex / width lands under it, e.g. destination pixel 10 of a 200-to-100
				// scale reads source pixel 20.
				gr.drawImage(ref, x - (((x * sourcex) / width)), y
						- ((y * sourcey) / rows), Graphics.TOP | Graphics.LEFT);
			}
		}
		// createImage(Image) returns an immutable copy of the mutable buffer.
		return Image.createImage(dest);
	}

	/**
	 * Get the orientation code reported by the sensor
	 * 
	 * @return
	 */
	public static int getSensorHeading() {
		int heading = 0;
		SensorConnection sensor = openSensor();
		if (sensor == null)
			return 0;

		Data[] myData;
		int index;
		try {
			myData = sensor.getData(1);
			// Codes 0 and 1 both give 0, codes outside 0..4 leave 0, and a read error also yields
			// 0.
			index = myData[0].getIntValues()[0];
			switch (index) {
			case 0:
				heading = 0;
				break;

			case 1:
				heading = 0;
				break;

			case 2:
				heading = 3;
				break;

			case 3:
				heading = 4;
				break;

			case 4:
				heading = 5;
				break;
			}
		} catch (Exception e) {
			if (AppConfig.debugLogging)
				Log
						.debug("Exception reading sensor data : "
								+ e.getMessage());
			heading = 0;
		}

		return heading;
	}

	/**
	 * Find and open the sensor device
	 * 
	 * @return
	 */
	private static SensorConnection openSensor() {
		boolean sensorApiFound = false;
		// The open connection is kept for later calls; a failed attempt leaves it null, so every
		// later call probes again.
		if (sensorConnection != null)
			return sensorConnection;

		// The property check comes first so devices without JSR 256 return before the API class is
		// touched. Throwable is caught because missing classes raise Errors, not Exceptions.
		try {
			/* Test if there is any sensor supported */
			String sensorVersion = System
					.getProperty("microedition.sensor.version");
			if (sensorVersion == null) {
				// Sensor not supported on this device
				if (AppConfig.debugLogging)
					Log.debug("Sensor not supported");
				return null;
			}

			/* Sensor support detected... check for the sensor API class */
			Class cl = Class.forName("javax.microedition.sensor.SensorConnection");
			if (cl != null)
				sensorApiFound = true;

			/* Detect if JSR256 is supported */
			if (!sensorApiFound)
				return null;

			SensorConnection sensor = (SensorConnection) Connector
					.open("sensor:orientation");
			if (AppConfig.debugLogging) {
				if (sensor == null)
					Log.debug("Could not open sensor connection");
				else
					Log.debug("Sensor connection created");
			}

			sensorConnection = sensor;

			return sensor;
		} catch (Throwable e) { // catches java.lang.Error as well
			if (AppConfig.debugLogging)
				Log.debug("Throwable opening sensor:" + e.getMessage());
		}

		return null;
	}

	/**
	 * Set fullscreen mode status
	 * 
	 * @param ld
	 */
	public static final void setFullScreen(Canvas ld) {
		if (inJar)
			return;

		ld.setFullScreenMode(AppConfig.showFullScreen);
	}

	/**
	 * Drawing utility, making sure image is not null
	 * 
	 * @param gr
	 * @param img
	 * @param x
	 * @param y
	 * @param anchor
	 */
	public static final void drawImageSafe(Graphics gr, Image img, int x, int y,
			int anchor) {
		// Drawing errors, a null image included, are logged and swallowed.
		try {
			if (!inJar)
				gr.drawImage(img, x, y, anchor);
			else {
				if (x <= 0)
					return;
				gr.drawImage(img, x, y, anchor);
			}
		} catch (Exception e) {
			if (AppConfig.debugLogging)
				Log.debug("Error drawing image @ x " + x + " y " + y + " pos "
						+ anchor);
		}
	}

	/**
	 * Find the index of a string value in an array
	 * 
	 * @param names
	 * @param value
	 * @return
	 */
	public static int indexOf(String[] names, String value) {
		// A null array or value gives -1, but a null element throws.
		if (value == null)
			return -1;

		if (names == null)
			return -1;

		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(value)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Remove an element at the specified index
	 * 
	 * @param original
	 * @param index
	 * @return
	 */
	public static long[] removeAt(long[] original, int index) {
		// index must lie in 0..length-1, otherwise every element is copied into the shorter array
		// and it throws. An empty array gives null, not an empty array.
		if (original.length < 1)
			return null;

		long[] copy = new long[original.length - 1];
		int c = 0;
		for (int i = 0; i < original.length; i++) {
			if (i != index) {
				copy[c] = original[i];
				c++;
			}
		}

		return copy;
	}

	/**
	 * Same rules as the long[] version.
	 */
	public static String[] removeAt(String[] original, int index) {
		if (original.length < 1)
			return null;

		String[] copy = new String[original.length - 1];
		int c = 0;
		for (int i = 0; i < original.length; i++) {
			if (i != index) {
				copy[c] = original[i];
				c++;
			}
		}

		return copy;
	}

	/**
	 * Same rules as the long[] version.
	 */
	public static int[] removeAt(int[] original, int index) {
		if (original.length < 1)
			return null;

		int[] copy = new int[original.length - 1];
		int c = 0;
		for (int i = 0; i < original.length; i++) {
			if (i != index) {
				copy[c] = original[i];
				c++;
			}
		}

		return copy;

	}

	/**
	 * Ensure an array is expanded to at least the capacity specified
	 * 
	 * @param origin
	 * @param capacity
	 * @return
	 */
	public static int[] ensureCapacity(int[] origin, int capacity) {
		// Returns origin itself when it is already large enough, so callers must use the return
		// value; new slots hold 0 or null.
		if (origin == null) {
			return new int[capacity];
		}

		if (origin.length >= capacity)
			return origin;

		/* Expand to hold new elements */
		int[] newArray = new int[capacity];
		for (int i = 0; i < origin.length; i++) {
			newArray[i] = origin[i];

		}
		return newArray;
	}

	/**
	 * Ensure an array is expanded to at least the capacity specified
	 * 
	 * @param origin
	 * @param capacity
	 * @return
	 */
	public static String[] ensureCapacity(String[] origin, int capacity) {
		if (origin == null) {
			return new String[capacity];
		}

		if (origin.length >= capacity)
			return origin;

		/* Expand to hold new elements */
		String[] newArray = new String[capacity];
		for (int i = 0; i < origin.length; i++) {
			newArray[i] = origin[i];

		}
		return newArray;
	}

	/**
	 * Ensure an array is expanded to at least the capacity specified
	 * 
	 * @param origin
	 * @param capacity
	 * @return
	 */
	public static long[] ensureCapacity(long[] origin, int capacity) {
		if (origin == null) {
			return new long[capacity];
		}

		if (origin.length >= capacity)
			return origin;

		// Expand to hold new elements
		long[] newArray = new long[capacity];
		for (int i = 0; i < origin.length; i++) {
			newArray[i] = origin[i];

		}
		return newArray;
	}

	public static final void resetLocalMode() {
		localMode = -1;
	}

	/**
	 * Move a file from one name to the other
	 * 
	 * @param from
	 * @param to
	 * @return
	 */
	public static final int moveFile(String from, String to) {
		// Copies, then deletes the source. If the target already exists nothing happens and 0 is
		// still returned. Only IOException maps to -1; runtime exceptions propagate.
		DataInputStream src = null;
		DataOutputStream dest = null;

		if (AppConfig.debugLogging)
			Log.debug("Moving file from " + from + " to " + to);
		FileConnection fconn = null, fsource = null;

		try {
			fconn = (FileConnection) Connector.open(to,
					Connector.READ_WRITE);
			if (fconn.exists()) {
				fconn.close();
				return 0;
			}

			fconn.create();

			// open data stream
			fsource = (FileConnection) Connector.open(from,
					Connector.READ_WRITE);
			src = fsource.openDataInputStream();

			// open data stream
			dest = fconn.openDataOutputStream();

			byte inpData[] = new byte[1024];
			int len = 0;
			while (len != -1) {
				len = src.read(inpData);
				if (len > 0)
					dest.write(inpData, 0, len);
			}

			dest.flush();
			dest.close();
			src.close();
			fconn.close();

			// Delete original
			fsource.delete(); // delete source
			fsource.close();

			return 0;
		} catch (IOException e) {
			if (AppConfig.debugLogging) {
				Log.debug(e.getMessage());
			}

			try {
				if (src != null)
					src.close();
				if (dest != null)
					dest.close();
				if (fconn != null)
					fconn.close();
				if (fsource != null)
					fsource.close();
			} catch (IOException e2) {
			}

			return -1;
		}
	}

	/**
	 * Utility method to get the high 12 bits of a screen coordinate
	 * 
	 * @param value
	 * @return
	 */
	public static final int getHighBits(int value) {
		// The shift is arithmetic, so the top 12 bits come back sign-extended, range -2048..2047;
		// e.g. 0x00300005 gives 3 here and 5 from getLowBits.
		return (value & 0xFFF00000) >> 20;
	}

	/**
	 * Utility method to get the low 20 bits of a screen coordinate
	 * 
	 * @param value
	 * @return
	 */
	public static final int getLowBits(int value) {
		return (value & 0x000FFFFF);
	}

	public static int getDistanceIndex(long distance) {

		// Below the first step gives 0; at or beyond the last step gives 5.
		for (int i = 0; i < 5; i++)
			if (distance < distanceSteps[i])
				return i;

		return 5;
	}

	public static long getMaxDistance() {
		return distanceSteps[4];
	}

	/**
	 * Get the next step in zoom levels, expressed as a distance to focus
	 * 
	 * @param distance
	 * @return
	 */
	public static long getNextDistance(long distance) {
		// Convert distance to current zoom level

		int zoom = getDistanceIndex(distance);
		// Going up, index 1 and 3 are skipped; from index 4 or 5 the result is derived from the
		// last step.
		if (zoom == 1)
			zoom++;
		else if (zoom == 3)
			zoom++;

		if (zoom < 4)
			return distanceSteps[zoom];
		else
			return NumberFormat.add(distanceSteps[4], NumberFormat
					.toFixed(1L));
	}

	public static long getPrevDistance(long distance) {
		int zoom = getDistanceIndex(distance);
		// Going down, 5 and 2 fold to 4 and 1; index 1 or below returns the bottom value.
		if (zoom == 5)
			zoom--;
		else if (zoom == 2)
			zoom--;

		if (zoom > 1)
			return NumberFormat.subtract(distanceSteps[zoom - 1], NumberFormat
					.toFixed(1L));

		return NumberFormat.toFixed(0L);
	}

	/**
	 * Get the minimum width in pixels for the objects displayed at a distance
	 * index
	 * 
	 * @param distanceIndex
	 * @return
	 */
	public static int getMinPixels(int distanceIndex) {
		return minPixels[distanceIndex];
	}

	/**
	 * Get the maximum width in pixels for the objects displayed at a distance
	 * index
	 * 
	 * @param distanceIndex
	 * @return
	 */
	public static int getMaxPixels(int distanceIndex) {
		return maxPixels[distanceIndex];
	}

	public static int getTileStep(int distanceIndex) {
		return tileSteps[distanceIndex];
	}

	/**
	 * Keeps everything before the last slash found from index 1, e.g. "/a/b" gives "/a"; with no
	 * such slash the result is empty.
	 */
	public static String getParentPath(String name) {
		if (name == null)
			return null;

		String trimmed = null;
		if (name.endsWith("/"))
			trimmed = name.substring(0, name.length() - 1);
		else
			trimmed = name;

		/* Find the position after the last slash */
		int slash = 1;
		int next = 1;
		while (slash > 0) {
			next = slash;
			slash = trimmed.indexOf("/", slash) + 1;
		}

		trimmed = trimmed.substring(0, next - 1);

		return trimmed;
	}

	/**
	 * Helper method, formats a speed value.
	 * 
	 * @return
	 */
	public static String formatSpeedValue(long mps) {
		long mph = NumberFormat.multiply(mps, NumberFormat.toFixed(3600L));
		mph = NumberFormat.toLong(mph) / 100;
		return formatSpeed(mph);
	}

	/**
	 * The argument is in tenths, e.g. 95 gives "9.5 km/h" and 1000 gives "100 km/h"; only values
	 * below 100 show a decimal. Flag 23 first rescales by 1000 / 1609, so 1000 becomes 621 and "62
	 * mph".
	 */
	public static String formatSpeed(long tenths) {
		if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 23)) {
			/* Format amount in miles per hour */
			tenths = (tenths * 1000) / metersPerMile;
			if (tenths < 100)
				return "" + (tenths / 10) + "." + (tenths % 10) + " mph";
			else
				return "" + (tenths / 10) + " mph";
		} else // in kph
		{
			if (tenths < 100)
				return "" + (tenths / 10) + "." + (tenths % 10) + " km/h";
			else
				return "" + (tenths / 10) + " km/h";
		}
	}

	/**
	 * Format the time for a speed display
	 * 
	 * @param time
	 * @return
	 */
	public static String formatTime(Calendar time) {
		if (AppConfig.debugLogging)
			Log.debug("Entering time format");
		if (AppConfig.debugLogging && time == null)
			Log.debug("Input null!");
		// The hour runs 1..12 with AM/PM appended, e.g. 14:05 gives "02:05 PM". A null time is
		// logged and then throws here.
		hour = time.get(Calendar.HOUR) == 0 ? 12 : time.get(Calendar.HOUR);
		if (AppConfig.debugLogging)
			Log.debug("hour: " + hour);
		minute = time.get(Calendar.MINUTE);
		String ampm = "";
		try {
			if (time.get(Calendar.AM_PM) == Calendar.AM)
				ampm = "AM";
			else
				ampm = "PM";
		} catch (Exception e) {
			if (AppConfig.debugLogging)
				Log.debug("Exception while getting ampm " + e.getMessage());
		}
		return padTwoDigits(hour) + ":" + padTwoDigits(minute) + " " + ampm;
	}

	/**
	 * Format a time value for navigation instructions
	 * 
	 * @param time
	 * @return
	 */
	public static String formatShortTime(Calendar time) {
		hour = time.get(Calendar.HOUR_OF_DAY);
		minute = time.get(Calendar.MINUTE);
		return " " + padTwoDigits(hour) + ":" + padTwoDigits(minute);

	}

	/**
	 * format an ETA
	 * 
	 * @param time
	 * @return
	 */
	public static String formatDuration(long time) {
		// Input in milliseconds, e.g. 5,400,000 gives "01:30"; hours are not capped at 24.
		hour = (int) (time / (60 * 60 * 1000));
		minute = (int) ((time - (hour * 60 * 60 * 1000)) / (60 * 1000));
		return padTwoDigits(hour) + ":" + padTwoDigits(minute);
	}

	/**
	 * Metric: above 2000 whole km, above 300 truncated to hundreds, else to tens, e.g. 2500 gives
	 * "2 km", 345 "300 m" and 47 "40 m". Flag 23 works in thousandths of a mile: 1000 becomes 621,
	 * then 621 * 1760 / 1000 = 1092 yd, shown as "1000 yd". Negative input is clamped to 0.
	 */
	public static String formatDistance(long distance) {
		if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 23)) {
			/* Format amount in miles */
			long desired = distance * 1000 / metersPerMile;
			if (desired < 0)
				desired = 0;
			if (desired > 2000)
				return "" + (desired / 1000) + " mi";
			else if (desired > 300) {
				// Round to nearest hundred
				desired = (desired * yardsPerMile) / 1000;
				return "" + (desired / 100 * 100) + " yd";
			} else if (desired >= 0) {
				// Round to nearest ten
				desired = (desired * yardsPerMile) / 1000;
				return "" + (desired / 10 * 10) + " yd";

			} else {
				return "-- yd";
			}
		} else // Use metric measurements
		{
			if (distance < 0)
				distance = 0;
			if (distance > 2000)
				return "" + (distance / 1000) + " km";
			else if (distance > 300) {
				// Round to nearest hundred
				return "" + (distance / 100 * 100) + " m";
			} else if (distance >= 0) {
				// Round to nearest ten
				return "" + (distance / 10 * 10) + " m";

			} else {
				return "-- m";
			}
		}
	}

	/**
	 * e.g. 1234 gives "1.23 km"; with flag 23 the value is first scaled by 1000 / 1609.
	 */
	public static String formatDistanceDecimal(long distance) {
		String value = "";
		if (TrafficUtils.isFlagSet(AppConfig.binaryConfig, 23)) {
			distance = (distance * 1000) / metersPerMile;
			value = "" + (distance / 1000) + "." + padTwoDigits((int) ((distance % 1000) / 10))
					+ " mi";
		} else // Use metric measurements
		{
			if (distance < 0)
				distance = 0;
			value = "" + (distance / 1000) + "." + padTwoDigits((int) ((distance % 1000) / 10))
					+ " km";

		}

		return value;
	}

	public static String padTwoDigits(int value) {
		String result;

		if (value >= 10)
			result = "" + value;
		else
			result = "0" + value;

		return result;
	}

	/**
	 * Method to read all the data from any input stream into a local buffer
	 * 
	 * @param stream
	 * @return
	 */
	public static byte[] readAll(InputStream stream) {
		// An empty stream yields null rather than an empty array; after an exception the bytes
		// read so far are returned.
		int READ_LIMIT = 2000;
		byte[] buffer = new byte[READ_LIMIT];
		byte[] total = null;
		int read;
		try {
			if (stream == null) {
				System.out.println("Stream is null");
			}

			ByteStream byteStream = new ByteStream(stream);
			while ((read = byteStream.read(buffer, 0, READ_LIMIT)) > 0) {
				if (total != null) {
					byte[] tmp = total;
					total = null;
					total = new byte[tmp.length + read];
					System.arraycopy(tmp, 0, total, 0, tmp.length);

					System.arraycopy(buffer, 0, total, tmp.length, read);
				} else {
					total = new byte[read];
					System.arraycopy(buffer, 0, total, 0, read);
				}

			}

			stream.close();
			return total;
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		return total;
	}

	public static byte[] loadBytes(String resource) {
		InputStream input;
		try {
			ResourceStream resStream = new ResourceStream(resource);

			input = resStream.stream;
			if (input == null) {
				System.out.println("Failed retrieving " + resource);
			}

			return readAll(input);
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return null;
	}

	public static void initTables() {
		trigTable = new short[91];
		scale = NumberFormat
				.toFixed(1000L); /* Scale angle values by this to keep 3 decimals */
		baseAngle = NumberFormat.divide(NumberFormat.PI, NumberFormat
				.toFixed(180L));
		// One entry per whole degree from 0 to 90 inclusive; sineOf and cosineOf fold every other
		// angle onto these.
		for (int i = 0; i < 91; i++) {
			long val = NumberFormat.sin(NumberFormat.multiply(NumberFormat
					.toFixed(i), baseAngle));
			long scaled = NumberFormat.multiply(val, scale);

			/* Round value */
			scaled = NumberFormat.toLong(scaled);
			trigTable[i] = (short) scaled;
		}
	}

	public static final int cosineOf(short angle) {
		// cos(a) is looked up as sin(90 - a), e.g. 0 reads the 90-degree entry.
		return sineOf((short) (90 - angle));
	}

	/**
	 * Reduces the angle to 0..90 to index the 91-entry table, so initTables must have run or
	 * trigTable is null. The (360 + angle) % 360 step gives a non-negative index only for angles
	 * from -360 upward.
	 */
	public static final int sineOf(short angle) {
		/* Ensure angle is in the 360 degrees interval */
		angle = (short) ((360 + angle) % 360);

		/* Beyond 180 degrees the sine is that of angle - 180 with the sign changed */
		if (angle >= 180) {
			return -sineOf((short) (angle - 180));
		}

		/* In the second quadrant, reverse angle for lookup */
		if (angle >= 90) {
			angle = (short) (180 - angle);
		}
		return trigTable[angle];
	}

	/**
	 * Find the common prefix to two strings
	 * 
	 * @param p1
	 * @param p2
	 * @return
	 */
	public static String commonPrefix(String p1, String p2) {
		int length = p1.length();
		if (p2.length() < length)
			length = p2.length();

		if (length == 0)
			return "";

		// e.g. "abc" and "abd" give "ab", and identical strings give the whole string; an empty
		// argument gives "" and null throws.
		int c = 1;
		while (p1.substring(0, c).equals(p2.substring(0, c))) {
			c++;
			if (c > length)
				break;
		}

		return p1.substring(0, c - 1);
	}

	/**
	 * Converts an angle in degrees to radians
	 * 
	 * @param angle
	 * @return
	 */
	public static final long toRadians(long angle) {
		angle = (NumberFormat.multiply(angle, NumberFormat.PI));
		angle = NumberFormat.divide(angle, halfTurn);
		return angle;
	}

	public static final int normalizeDegrees(int degrees) {
		// The loop is needed because % keeps the sign of the dividend, e.g. -30 gives 330 and 725
		// gives 5.
		while (degrees < 0)
			degrees += 360;

		degrees %= 360;
		return degrees;
	}

	public static final synchronized byte[] readConfig(String fname) {
		byte[] content = null;

		// Null when the file cannot be opened or read.
		try {
			InputStream indata;
			indata = openStream(fname);
			content = readAll(indata);
			indata.close();

		} catch (Exception e) {
			if (AppConfig.debugLogging)
				Log.debug("Exception reading config");
		}

		return content;
	}

	public static final synchronized InputStream openBufferedStream(String fname) {
		InputStream input;
		InputStream stream;

		stream = openStream(fname);
		if (stream == null)
			return null;

		input = new ByteStream(stream);

		return input;
	}

	/**
	 * Little-endian: the first byte read is the lowest, e.g. bytes 01 02 00 00 give 513. End of
	 * stream or an exception returns -1, which cannot be told apart from a stored -1.
	 */
	public static final int readInt(InputStream stream) {
		int b;
		int data = 0;
		try {
			for (int i = 0; i < 4; i++) {
				b = stream.read();
				if (b == -1)
					return -1;

				data |= (b << (i << 3)) & (0xFF << (i << 3));
			}
		} catch (Exception e) {
			return -1;
		}

		return data;
	}

	public static final synchronized InputStream openStream(String fname) {
		InputStream input = null;
		FileHandle handle;
		String[] s = null;

		if (AppConfig.debugLogging)
			Log.debug("Opening file " + fname);

		boolean localUrl = false;

		if (fname.startsWith("//local"))
			localUrl = true;

		/* Check for /map/ mangling on file path */
		if (AppConfig.defaultPoiIndex == -1 && localUrl
				&& (fname.indexOf("/Map/") > 0 || fname.indexOf("/Maps/") > 0)) {
			// This runs only while defaultPoiIndex is -1. It probes once for a "0" sub-directory
			// beside the file and caches 1 if it exists, or 0 if it does not or on any error, so
			// later opens skip the probe.
			s = splitPath(fname);
			try {
				FileConnection fconn = (FileConnection) Connector.open(
						"file:" + s[0] + "/0/", Connector.READ);
				if (fconn.exists())
					AppConfig.defaultPoiIndex = 1;
				else
					AppConfig.defaultPoiIndex = 0;

				fconn.close();
			} catch (Exception e) {
				if (AppConfig.debugLogging)
					Log
							.debug("Exception checking mangling "
									+ e.getMessage());
				AppConfig.defaultPoiIndex = 0;
			}
		} /* End check for map/ mangling */

		boolean mapUrl = false;

		// The second test matches "Maps/" without a leading slash, and anything under /POICache is
		// excluded, so cache files never go through the digit sub-directories.
		if ((fname.indexOf("/Map/") > 0 || fname.indexOf("Maps/") > 0)
				&& fname.indexOf("/POICache") <= 0)
			mapUrl = true;

		/* Apply mangling if needed */
		if (AppConfig.defaultPoiIndex == 1 && localUrl && mapUrl) {
			/*
			 * If s is initialized, then fname was already split for mangle
			 * attempt
			 */
			if (s == null)
				s = splitPath(fname);
			if (s != null) {
				/* Insert the last two characters of the name as sub-directories */
				String subDirs = "/";
				// The last two characters of the file name become sub-directories, last character
				// first and only where it is a digit, e.g. ".../Map/tile45" opens
				// ".../Map/5/4/tile45". The name needs at least two characters or charAt throws.
				char c = s[1].charAt(s[1].length() - 1);
				char d = s[1].charAt(s[1].length() - 2);

				if (Character.isDigit(c))
				{
					subDirs += c;
					subDirs += "/";
				}
				if (Character.isDigit(d)) {
					subDirs += d;
					subDirs += "/";
				}

				fname = s[0] + subDirs + s[1];
				if (AppConfig.debugLogging)
					Log.debug("File renamed to " + fname);
			}
		}

		if (AppConfig.debugLogging)
			Log.debug("Opening file " + fname);
		handle = null;
		if (localUrl) {
			int readMode = Connector.READ;

			if (AppConfig.debugLogging)
				Log.debug("Opening file locally");
			FileConnection fconn;
			String url = "file:" + fname;
			// Flag 25 is read only on the first local open; resetLocalMode must be called before a
			// changed flag takes effect.
			if (localMode == -1) {
				localFileSupport = TrafficUtils.isFlagSet(
						AppConfig.binaryConfig, 25);
				localMode = 0;
			}

			// With flag 25 set, any failure returns null instead of falling back to the FileHandle
			// path below.
			if (localFileSupport) {
				try {
					fconn = (FileConnection) Connector.open(url, readMode);
					InputStream istream = fconn.openInputStream();

					FileStream result = new FileStream(istream, fconn);
					fconn.close();
					return result;
				} catch (Exception e) {
					if (AppConfig.debugLogging)
						Log.debug("Exception opening file !");
					return null;
				}
			}

			handle = new FileHandle();
			handle.name = url;
			handle.open();
			input = handle.result.stream;

		} else {
			/* Load from resource file */
			if (AppConfig.debugLogging)
				Log.debug("Opening jar file");
			ResourceStream rh = new ResourceStream(fname);
			input = rh.stream;

		}

		return input;
	}

	public static final synchronized void deleteFile(String fname) {
		FileHandle handle;

		if (AppConfig.debugLogging)
			Log.debug("deleting file " + fname);

		/* Do minimal error checking */
		if (fname.startsWith("//local")) {
			if (AppConfig.debugLogging)
				Log.debug("deleting file locally");
			String url = "file:" + fname;
			handle = new FileHandle();
			handle.name = url;
			handle.del();
		}
	}

	private static short hexIndex(byte c) {
		for (short s = 0; s < 16; s++)
			if (hexDigits[s] == c)
				return s;

		return -1;
	}

	/**
	 * Load the POI configuration file
	 */
	public static final void loadPoiConfig() {
		String cname = null;
		byte[] content = null;

		cname = AppConfig.getMapPath() + "/POIConfig";
		content = readConfig(cname);
		if (content != null) {
			AppConfig.parseConfig(content, 3);
		}
	}

	/**
	 * Unlike indexOf, null elements are skipped; findValue is compared with compareTo.
	 */
	public static final short findIndex(String[] names, String findValue) {
		if (findValue == null)
			return -1;

		for (short i = 0; i < names.length; i++)
			if (names[i] != null && names[i].compareTo(findValue) == 0)
				return i;

		return -1;
	}

	/**
	 * Update a flag in a long string containing display flag values
	 * 
	 * @param oldValue
	 * @param offset
	 * @return
	 */
	public static final String setFlag(String oldValue, short offset) {
		return updateFlag(oldValue, offset, true);
	}

	/**
	 * Same layout as isFlagSet. The string is left-padded with '0' until it has offset / 4 + 1
	 * characters, and only that character is rewritten, e.g. "1" with offset 5 set gives "21". The
	 * literal text "null" counts as empty.
	 */
	public static final String updateFlag(String oldValue, short offset,
			boolean set) {
		if (oldValue == null || oldValue.equals("null"))
			oldValue = "";

		int nibbles = offset / 4; /* Will need at least nibbles */
		if (oldValue == null)
			oldValue = "";

		while (nibbles > oldValue.length() - 1)
			oldValue = "0" + oldValue;

		/* Get the hex digit at nibble*/
		short val = hexIndex((byte) oldValue.charAt(oldValue.length()
				- nibbles - 1));
		// Bit within the chosen hex digit; clearing masks with 255 - bit so the other bits of the
		// digit survive.
		short bit = (short) (1 << (offset % 4));

		char c;
		if (set)
			c = (char) hexDigits[(short) (val | bit)];
		else
			c = (char) hexDigits[(short) (val & ((short) (255 - bit)))];

		String result;
		if (nibbles < oldValue.length() - 1) {
			result = oldValue.substring(0, oldValue.length() - nibbles - 1);
		} else {
			result = "";
		}

		result = result + c;

		/* Add back remaining characters */
		if (nibbles > 0) {
			result += oldValue.substring(oldValue.length() - nibbles,
					oldValue.length());
		}

		return result;
	}

	/**
	 * Offsets count from the right end of a hex string. offset / 4 picks the character from the
	 * end and offset % 4 the bit within it, e.g. offset 23 tests mask 8 of the sixth character
	 * from the right, so "800000" is set. Null, a too-short string or any exception give false.
	 */
	public static final boolean isFlagSet(String value, int offset) {
		try {
			if (value == null)
				return false;

			int nibble = offset / 4; /*
											 * Offset in characters from high
											 * positions
											 */

			if (value.length() <= nibble)
				return false;

			byte hex = (byte) value.charAt(value.length() - 1 - nibble);
			short val = hexIndex(hex);
			val &= (1 << (offset - (nibble << 2)));
			if (val > 0)
				return true;

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private static String getHostCacheDir(String fname) {

		String tmp = fname;
		if (tmp.startsWith("http://"))
			tmp = tmp.substring(7);
		int slash = -2;
		int last = -1;
		while (slash >= 0 || slash == -2) {
			last = slash;
			slash = tmp.indexOf("/", slash + 1);
		}

		String chostname = "";
		if (last > 0)
			chostname = tmp.substring(0, last);

		String cacheDir = getCacheRoot() + chostname + "/";

		return cacheDir;
	}

	/**
	 * Parameters of a skinlet, "x=tdist&y=ele&current=true", as a Hashtable; null gives an empty
	 * one. A part without '=' maps to "".
	 */
	public static Hashtable parseInit(String init) {
		Hashtable params = new Hashtable();
		int start = 0;
		while (init != null && start < init.length()) {
			int end = init.indexOf('&', start);
			if (end < 0)
				end = init.length();
			String part = init.substring(start, end);
			int eq = part.indexOf('=');
			if (eq > 0)
				params.put(part.substring(0, eq), part.substring(eq + 1));
			else if (part.length() > 0)
				params.put(part, "");
			start = end + 1;
		}
		return params;
	}

	public static String[] split(String values, String sep) {
		int read = 0;
		int index = 0;
		int count = 1;

		String[] result = null;
		while ((index = values.indexOf(sep, read)) > 0) {
			String temp = values.substring(read, index);

			result = ensureCapacity(result, count);
			result[count - 1] = temp;

			read = index + 1;
			count++;
			if (read >= values.length())
				break;
		}

		if (read == 0) {
			result = ensureCapacity(result, count);

			result[count - 1] = values;
			return result;
		}

		if (read < values.length()) {
			result = ensureCapacity(result, count);
			result[count - 1] = values.substring(read);
		}

		return result;
	}

	/**
	 * Returns original itself when value is null or already present, so callers must keep the
	 * return value; a null element in original throws.
	 */
	public static String[] addUnique(String[] original, String value) {
		if (value == null)
			return original;

		if (AppConfig.debugLogging)
			Log.debug("Adding element " + value);

		String[] newArray = null;
		if (original == null) {
			newArray = new String[1];
			newArray[0] = value;
			return newArray;
		}

		for (int i = 0; i < original.length; i++)
			if (original[i].equals(value))
				return original;

		newArray = new String[original.length + 1];
		for (int i = 0; i < original.length; i++)
			newArray[i] = original[i];

		newArray[newArray.length - 1] = value;

		return newArray;
	}

	/**
	 * Splits at the last slash, e.g. "//local/a/b" gives "//local/a" and "b". Returns null when
	 * there is no slash or the only one is at index 0.
	 */
	private static String[] splitPath(String input) {
		String[] result;
		result = new String[2];

		int slash = -2;
		int last = -1;
		while (slash >= 0 || slash == -2) {
			last = slash;
			slash = input.indexOf("/", slash + 1);
		}

		if (last > 0) {
			result[0] = input.substring(0, last);
			result[1] = input.substring(last + 1);

			return result;
		}

		return null;
	}

	public static final void createDirectories(String path) {
		FileConnection fconn;
		String dirName;

		if (AppConfig.debugLogging)
			Log.debug("creating directory : " + path);

		if (fileExists(path)) {
			if (AppConfig.debugLogging)
				Log.debug("Directory already exists");
			return;
		}

		// Starting past index 3 keeps the leading slashes and first character from forming a
		// prefix. Each prefix up to a slash is then created if missing, "//localhost" excepted; a
		// failure is logged and deeper levels are still tried.
		int search = 3;

		String tmp = path;
		if (tmp.startsWith("http://"))
			tmp = tmp.substring(7);

		tmp = sanitizeUrl(tmp, false);
		if (tmp.startsWith("file://"))
			tmp = tmp.substring(6);

		while (search >= 0 || search == -2) {
			/* Find next / (get past //) */
			search = tmp.indexOf("/", search + 1);

			if (search > 0) {
				dirName = tmp.substring(0, search);
				if (dirName.equals("//localhost"))
					continue;
				// Directory URLs for FileConnection end in '/', hence the trailing slash in the
				// test.
				if (!fileExists("file:" + dirName + "/")) {
					try {
						if (AppConfig.debugLogging)
							Log.debug("Creating subdirectory : " + dirName);
						fconn = (FileConnection) Connector.open("file:"
								+ dirName);

						try {
							fconn.mkdir();
							fconn.close();
						} catch (Exception e2) {
							if (AppConfig.debugLogging)
								Log
										.debug("Exception creating dir, trying with trailing slash");
							/*
							 * Try with a trailing slash (needed on some
							 * devices)
							 */
							try {
								fconn.close();
							} catch (Exception e3) {
							}
							fconn = (FileConnection) Connector.open("file:"
									+ dirName + "/");
							fconn.mkdir();

							if (AppConfig.debugLogging)
								Log.debug("Trailing slash creation ok");
							fconn.close();
						}
					} catch (IOException io) {
						System.out.println("Exception creating dir : "
								+ io.getMessage());
						if (AppConfig.debugLogging)
							Log.debug("Exception creating directoy : "
									+ io.getMessage());
						io.printStackTrace();

					} catch (SecurityException se) {
						if (AppConfig.debugLogging)
							Log.debug("Exception creating directoy : "
									+ se.getMessage());
					} catch (Exception e) {
						if (AppConfig.debugLogging)
							Log.debug("Exception creating directoy : "
									+ e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Get the local cache file path for a URL
	 * 
	 * @param URL
	 * @return
	 */
	public static final String getCacheFilePath(String URL) {
		String cacheDir, tmp;
		int slash, last;
		String chostname;

		tmp = URL;
		if (tmp.startsWith("http://"))
			tmp = tmp.substring(7);

		if (tmp.startsWith("file://"))
			tmp = tmp.substring(6);

		tmp = sanitizeUrl(tmp, false);
		slash = -2;
		last = -1;
		while (slash >= 0 || slash == -2) {
			last = slash;
			slash = tmp.indexOf("/", slash + 1);
		}

		chostname = "";
		if (last > 0)
			chostname = tmp.substring(0, last);

		cacheDir = getCacheRoot() + chostname + "/";

		return cacheDir
				+ tmp.substring(last + 1, tmp.length());
	}

	/**
	 * The map path wins when longer than 2 characters. logRoot is joined without a separator, so
	 * it must end in '/'; with neither, the cache root is empty.
	 */
	private static String getCacheRoot() {
		String connectedRoot = null;

		if (AppConfig.getMapPath() != null
				&& AppConfig.getMapPath().length() > 2) {
			connectedRoot = AppConfig.getMapPath() + "/"
					+ "POICache/";
		}

		if (connectedRoot == null && (AppConfig.logRoot != null)
				&& AppConfig.logRoot.length() > 2)
			connectedRoot = AppConfig.logRoot + "Map/"
					+ "POICache/";

		if (connectedRoot == null)
			connectedRoot = "";

		return connectedRoot;
	}

	public static Image loadImage(String imageName) {
		String actualName;
		Image img;
		boolean internal = false;

		if (imageName.length() < 1)
			return null;
		// Names starting "//" become file: URLs. Only names starting with a single "/" are read
		// from the jar; everything else goes through loadImageFromFs.
		if (imageName.startsWith("//"))
			imageName = "file:" + imageName;

		if (imageName.startsWith("/"))
			internal = true;

		if (AppConfig.debugLogging)
			Log
					.debug("Opening " + imageName + " internal :"
							+ internal);

		if (internal == false)
			return loadImageFromFs(imageName);

		actualName = imageName;

		img = null;
		try {
			if (inJar && internal == true) {
				try {
					img = Image.createImage(baseName(actualName));
				} catch (Exception e) {
				}
			} else {
				try {
					img = Image.createImage(actualName);
				} catch (Exception eio) {
					if (AppConfig.debugLogging)
						Log
								.debug("Exception loading image "
										+ eio.getMessage());
				}
				
				// Same fallback as getResourceStream: success by base name sets inJar.
				if (img == null) {
					if (internal) {
						/* Try to load from jar directly (no translation) */
						try {
							img = Image.createImage(baseName(actualName));
							
							/* Image found without its directory path */
							if (img != null)
								inJar = true;
						} catch (Exception eio) {
						}
					}
				}
			}
		} catch (Exception e) {

		}

		if (img == null && AppConfig.debugLogging)
			Log.debug("Image " + actualName + " not loaded");
		return img;
	}

	public static InputStream getResourceStream(String name) {
		InputStream exeStream;

		if (inJar) {
			exeStream = TrafficUtils.class.getResourceAsStream(baseName(name));
		} else {
			/* Try to load from jar */
			exeStream = TrafficUtils.class.getResourceAsStream(name);
			// A resource found only by its base name sets inJar for the rest of the run; every
			// later lookup then goes straight to the base name.
			if (exeStream == null) {
				/* Try to locate resource in jar if fname contained a directory path */
				exeStream = TrafficUtils.class.getResourceAsStream(baseName(name));
				if (exeStream != null)
					inJar = true;

			}
		}

		return exeStream;
	}

	private static String baseName(String fname) {
		int lastSlash = fname.lastIndexOf('/');
		// The slash is kept, so "/img/a.png" becomes "/a.png", which getResourceAsStream resolves
		// from the jar root.
		if (lastSlash >= 0) {
			fname = fname.substring(lastSlash);
		}
		return fname;

	}

	/**
	 * Verifies file with the given name exists
	 * 
	 * @param name
	 * @return
	 */
	public static boolean fileExists(String name) {
		FileHandle handle;
		boolean result = false;

		handle = new FileHandle();

		if (AppConfig.debugLogging)
			Log.debug("Verify if file exists : " + name);
		String actualName;
		if (!name.startsWith("file:")) {
			if (name.startsWith("//"))
				actualName = "file:" + name;
			else
				actualName = "file:/" + name;
		} else {
			actualName = name;
		}

		actualName = sanitizeUrl(actualName, false);
		if (AppConfig.debugLogging)
			Log.debug("Reworked filename : " + actualName);

		try {
			handle.name = actualName;
			handle.exists();
		} catch (Exception e) {
			System.out.println(e);
			if (AppConfig.debugLogging)
				Log
						.debug("Exception while verifying file exists : "
								+ e.getMessage());
		}

		try {
			boolean checkJar = false;
			if (handle.result.notFound)
				checkJar = true;

			if (checkJar) {
				InputStream istream = null;

				if (AppConfig.debugLogging)
					Log.debug("File not found on FS, checking jar");

				/* Check if the file exists in the jar */
				istream = getResourceStream(name);
				if (istream != null) {
					if (AppConfig.debugLogging)
						Log.debug("File " + name + " found in jar");
					/* Resource exists */
					try {
						istream.close();
					} catch (IOException e2) {
					}
					return true;
				} else {
					if (AppConfig.debugLogging)
						Log.debug("File " + name
								+ " not found in jar");
				}

				/* File not found anywhere */
				return false;
			}
		} catch (Exception e) {
			System.out.println(e);
			if (AppConfig.debugLogging)
				Log
						.debug("Exception while verifying file exists : "
								+ e.getMessage());
			return result;
		}

		result = true;
		return result;
	}

	/**
	 * Perform url character cleanup
	 * 
	 * @param url
	 * @return
	 */
	public static final String sanitizeUrl(String url, boolean replaceColon) {
		String result = "";
		int startPos = 0;
		int i = 0;

		// Only characters after the end of the map path or logRoot are rewritten; logRoot wins
		// when both occur, and the character at startPos itself is kept since the test is i >
		// startPos. With replaceColon only spaces become '_', otherwise spaces, '&', '?' and '='
		// do, e.g. "h/a b?x=1" with no root found gives "h/a_b_x_1". Both roots must be non-null
		// for indexOf.
		int found = url.indexOf(AppConfig.getMapPath());
		if (found >= 0)
			startPos = found + AppConfig.getMapPath().length();

		found = url.indexOf((AppConfig.logRoot));
		if (found >= 0)
			startPos = found + AppConfig.logRoot.length();

		if (AppConfig.debugLogging) {
			Log.debug("Starting replace in " + url + "from position "
					+ startPos);
			Log.debug("Based on roots : " + AppConfig.logRoot + " and "
					+ AppConfig.getMapPath());
		}

		/* Remove illegal characters from URL */
		while (i < url.length()) {
			/* Process only from startpos onward */
			if (i > startPos) {
				if (replaceColon) {
					if (url.substring(i, i + 1).equals(" ") == false)
						result += url.substring(i, i + 1);
					else
						result += "_";
				} else {
					if (url.substring(i, i + 1).equals(" ") == false
							&& url.substring(i, i + 1).equals("&") == false
							&& url.substring(i, i + 1).equals("?") == false
							&& url.substring(i, i + 1).equals("=") == false)
						result += url.substring(i, i + 1);
					else
						result += "_";
				}
			} else
				result += url.substring(i, i + 1);
			i++;
		}

		return result;
	}

	public static int downloadFile(String URL, String file) {
		return downloadFileWithAuth(URL, file, null, null, 0);
	}

	/**
	 * Downloads a web resource to the destination file
	 * 
	 * @param URL
	 * @param file
	 * @return
	 */
	public static synchronized int downloadFileWithAuth(String URL, String file,
			String username, String password, int pathMode) {
		// Synchronized, so one download runs at a time. Returns 0 only after a 200 response has
		// been copied, -1 otherwise.
		int read;
		int result = -1;
		byte[] buffer = new byte[1024];
		String location;
		String cacheDir;
		FileConnection fconn = null;
		HttpConnection http = null;
		InputStream input = null;
		OutputStream output = null;
		String path = null;
		Connection conn = null;

		if (AppConfig.offlineMode)
			Log.debug("Downloading " + URL + " to local file " + file);

		// pathMode 0 creates the host cache directory and sanitizes the target name; any other
		// value writes to "file:" + file exactly as given.
		if (pathMode == 0) {
			cacheDir = getHostCacheDir(URL);
			TrafficUtils.createDirectories(cacheDir);
		}

		try {
			String tUrl = sanitizeUrl(URL, true);
			// replaceColon is true here, so only spaces in the URL are replaced.
			http = (HttpConnection) Connector.open(tUrl, Connector.READ);
			String authHost = http.getHost();

			String agent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.9) Gecko/20061206 Firefox/1.5.0.9";
			http.setRequestProperty("User-Agent", agent);
			if (username != null && password != null && username.length() > 0
					&& password.length() > 0) {
				String encoded = BasicAuth.encodeBasic(username, password);
				http.setRequestProperty("Authorization", "Basic " + encoded);
			}

			int history = 0;
			int responseCode = -1;
			// At most four response reads. A 3xx reopens the Location, while any other non-200
			// code is read again on the same connection until the attempts run out.
			while (responseCode != HttpConnection.HTTP_OK && history++ < 4) {
				if (AppConfig.offlineMode)
					Log.debug("Trying to open URL : " + http.getURL());
				responseCode = http.getResponseCode();
				if (AppConfig.offlineMode)
					Log.debug("Response code : " + responseCode);
				switch (responseCode) {
				case HttpConnection.HTTP_MOVED_PERM:
				case HttpConnection.HTTP_TEMP_REDIRECT:
				case HttpConnection.HTTP_MOVED_TEMP:
				case HttpConnection.HTTP_SEE_OTHER:
					location = http.getHeaderField("Location");
					if (location != null && location.startsWith("/")) {
						StringBuffer sb = new StringBuffer();
						sb.append("http://");
						sb.append(http.getHost());
						sb.append(':');
						sb.append(http.getPort());
						sb.append(location);
						location = sb.toString();
					}
					http.close();

					http = (HttpConnection) Connector.open(location,
							Connector.READ);

					// Request headers can only be set before the response is read, so the agent
					// and credentials are set again on each new connection, the credentials only
					// while it stays on the first host.
					agent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.0.9) Gecko/20061206 Firefox/1.5.0.9";
					http
							.setRequestProperty("User-Agent",
									agent);

					if (username != null && password != null
							&& username.length() > 0 && password.length() > 0
							&& authHost.equals(http.getHost())) {
						String encoded = BasicAuth.encodeBasic(username, password);
						http
								.setRequestProperty("Authorization", "Basic "
										+ encoded);
					}

					break;
				}
			}

			if (responseCode == HttpConnection.HTTP_OK) {
				if (pathMode == 0) {
					path = "file:" + sanitizeUrl(file, false);

					conn = Connector.open(path, Connector.READ_WRITE);
					fconn = (FileConnection) conn;
				} else {
					conn = Connector.open("file:" + file,
							Connector.READ_WRITE);
					fconn = (FileConnection) conn;
				}

				// An existing target is truncated and overwritten, never appended to.
				if (!fconn.exists()) {
					fconn.create();
					if (AppConfig.offlineMode)
						Log.debug("File did not exist yet, creating");
				} else {
					if (AppConfig.offlineMode)
						Log.debug("File existed already, truncating");
					fconn.truncate(0L); // reset size to 0
				}

				input = http.openInputStream();
				output = fconn.openOutputStream();

				/* Now we can do the read/write */
				read = 1;
				while (read > 0) {
					read = input.read(buffer, 0, 1024);
					if (read > 0)
						output.write(buffer, 0, read);
				}

				output.flush();
				input.close();
				output.close();

				result = 0;
			}
		} catch (Exception e) {
			if (AppConfig.offlineMode)
				Log.debug("Exception during file download "
						+ e.getMessage());
			result = -1;
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
				if (fconn != null)
					fconn.close();
				if (conn != null)
					conn.close();
				if (http != null)
					http.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Saves a buffer to an external file
	 * 
	 * @param fname
	 * @param buffer
	 */
	public static final void saveBuffer(String fname, byte[] buffer) {
		OutputStream ostream = null;
		Connection conn = null;
		FileConnection fconn = null;

		if (AppConfig.debugLogging)
			Log.debug("Saving buffer to  : " + fname);
		try {
			conn = Connector.open(fname, Connector.WRITE);
			fconn = (FileConnection) conn;

			{
				// create() is called unconditionally, so an existing file makes it throw and
				// nothing is written; the exception is only logged.
				fconn.create();
				if (AppConfig.offlineMode)
					Log.debug("File did not exist yet, creating");

			}

			ostream = fconn.openOutputStream();

			ostream.write(buffer, 0, buffer.length);
			ostream.flush();
			ostream.close();
			fconn.close();
			conn.close();
		} catch (Exception e) {
			if (AppConfig.debugLogging)
				Log
						.debug("Exception while saving buffer : "
								+ e.getMessage());
			try {
				if (ostream != null)
					ostream.close();
				if (conn != null)
					conn.close();
			} catch (IOException e2) {
			}
		}
	}

	/**
	 * Get a formatted timestamp depending on dateType
	 * 
	 * @param dateType
	 * @return
	 */
	public static final String getTimestamp(int dateType) {
		return formatTimestamp(dateType, System.currentTimeMillis());
	}

	/**
	 * Format a timestamp
	 * 
	 * @param dateType
	 * @param now
	 * @return
	 */
	public static final String formatTimestamp(int dateType, long now) {
		int hour, minute, second, milli, day, month, year;

		String result = "";
		// One Calendar is created lazily and reused by every call.
		if (calendar == null)
			calendar = Calendar.getInstance();

		calendar.setTime(new Date(now));

		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the + 1.
		month = calendar.get(Calendar.MONTH);
		month += 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);

		// Types 0 and 2 end up with "yyyy-MM-ddT", type 1 with "yyyyMMdd"; any other type gives an
		// empty result.
		if (dateType == 0 || dateType == 2) {
			result = (year < 10 ? "0" : "") + year + "-"
					+ (month < 10 ? "0" : "") + month + "-"
					+ (day < 10 ? "0" : "") + day + "T";
		}

		if (dateType == 1) {
			result = (year < 10 ? "0" : "") + year + (month < 10 ? "0" : "")
					+ month + (day < 10 ? "0" : "") + day;
		}

		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		second = calendar.get(Calendar.SECOND);
		milli = calendar.get(Calendar.MILLISECOND);

		// Type 0 adds "H:mm:ssZ" with an unpadded hour, type 1 "HmmssZ", and type 2 "HH:mm:ssZ"
		// followed by the unpadded milliseconds.
		if (dateType == 0)
			result += (hour + ":" + (minute < 10 ? "0" : "") + minute + ":"
					+ (second < 10 ? "0" : "") + second + "Z");

		if (dateType == 1)
			result += (hour + ((minute < 10) ? "0" : "") + minute
					+ ((second < 10) ? "0" : "") + second + "Z");

		if (dateType == 2)
			result += (((hour < 10) ? "0" : "") + hour + ":"
					+ ((minute < 10) ? "0" : "") + minute + ":"
					+ ((second < 10) ? "0" : "") + second + "Z" + milli);

		return result;
	}

	/**
	 * Draw a bevel-looking box.
	 * 
	 * @param gr
	 *            graphics object to draw with
	 * @param x
	 *            horizontal center of the box in pixels
	 * @param y
	 *            top of the box in pixels
	 * @param w
	 *            width of the object in pixels, unscaled
	 * @param h
	 *            height of the object in pixels, unscaled
	 * @param topc
	 *            top color, if gradient.
	 * @param bottomc
	 *            bottom color, if gradient, otherwise ignored
	 * @param style
	 *            border style: 0 and 2 highlight the top left edges, 1 the
	 *            bottom right edges
	 * @param alpha_percent
	 *            opacity in percent
	 * @param gradient_type
	 *            0 for no background, 1 for a flat background in topc,
	 *            otherwise a vertical gradient from topc to bottomc
	 */

	public static final void drawBevelBox(Graphics gr, int x, int y, int w,
			int h, int topc, int bottomc, int style, int alpha_percent,
			int gradient_type) {

		/* First, set backdrop */
		if (gradient_type != 0) {
			int[] buf;
			int r, g, b, color;
			int display_width = w;
			int count = 0;

			int display_height = h;
			// Percent is mapped onto a 0..255 scale, e.g. 80 gives 204.
			int alpha = (alpha_percent * 255) / 100;

			buf = new int[display_width * display_height];
			if (gradient_type == 1)
			{ 
				// Colour fields are joined with +, so topc must carry no alpha bits.
				color = ((alpha) << 24) + (topc);
				for (int y2 = 0; y2 < display_height; y2++)
					for (int x2 = 0; x2 < display_width; x2++) {
						buf[count + x2 + (y2 * display_width)] = color;
					}
			} else {
				// Channels are kept as 8.8 fixed point (red shifted down 8, green as masked, blue
				// shifted up 8) so per-row steps keep their fraction. For example, red 0x00 to
				// 0xFF over 51 rows steps by 1280, i.e. 5 per row. A height of 0 divides by zero
				// here.
				int delta_r = (topc & 0x00FF0000) - (bottomc & 0x00FF0000);
				delta_r = -(delta_r >> 8) / display_height;
				int delta_g = (topc & 0x0000FF00) - (bottomc & 0x0000FF00);
				delta_g = -(delta_g) / display_height;

				int delta_b = (topc & 0x000000FF) - (bottomc & 0x000000FF);
				delta_b = -(delta_b << 8) / display_height;
				r = (topc & 0x00FF0000) >> 8;
				g = (topc & 0x0000FF00);
				b = (topc & 0x000000FF) << 8;

				for (int y2 = 0; y2 < display_height; y2++) {
					/* Apply alpha */
					int gradientcolor = ((alpha) << 24) + ((r << 8) & 0x00FF0000)
							+ (g & 0x0000FF00) + ((b >> 8) & 0x000000FF);
					for (int x2 = 0; x2 < display_width; x2++) {
						buf[count + x2 + (y2 * display_width)] = gradientcolor;
					}

					r += delta_r;
					g += delta_g;
					b += delta_b;
				}
			}

			// Drawn with its alpha channel and centred on x, spanning x - w/2 to x + w/2. Drawn as an
			// image, which the host clips at the screen edge (its drawRGB does not).
			gr.drawImage(Image.createRGBImage(buf, w, buf.length / w, true), x - (w / 2), y, Graphics.TOP | Graphics.LEFT);
		}

		/* Draw border color */
		gr.setColor(0x808080);
		// Styles other than 0, 1 and 2 get no border; styles 1 and 2 also draw one pixel outside
		// the box at y - 1.
		if (style == 0) {
			gr.setColor(0xFFFFFF);
			gr.drawLine(x - (w / 2), y, x + (w / 2), y);
			gr.drawLine(x - (w / 2), y, x - (w / 2), y + h);

			gr.setColor(0xD6D3CE);
			gr.setColor(0x424142);

			gr.drawLine(x - (w / 2), y + h, x + (w / 2), y + h);
			gr.drawLine(x + (w / 2), y, x + (w / 2), y + h);

			gr.setColor(0x828482);

			gr.drawLine(x - (w / 2), y + h - 1, x + (w / 2), y + h - 1);
			gr.drawLine(x + (w / 2) + 1, y, x + (w / 2) + 1, y + h);
		}

		if (style == 2) {
			gr.setColor(0xFFFFFF);
			gr.drawLine(x - (w / 2), y, x + (w / 2), y);
			gr.drawLine(x - (w / 2), y, x - (w / 2), y + h);

			gr.setColor(0xD6D3CE);

			gr.drawLine(x - (w / 2), y - 1, x + (w / 2), y - 1);
			gr.drawLine(x - (w / 2) + 1, y, x - (w / 2) + 1, y + h);

			gr.setColor(0x828482);

			gr.drawLine(x - (w / 2), y + h, x + (w / 2), y + h);
			gr.drawLine(x + (w / 2), y, x + (w / 2), y + h);

			gr.setColor(0x424142);

			gr.drawLine(x - (w / 2), y + h - 1, x + (w / 2), y + h - 1);
			gr.drawLine(x + (w / 2) + 1, y, x + (w / 2) + 1, y + h);
		}

		if (style == 1) {
			gr.setColor(0x828482);
			gr.drawLine(x - (w / 2), y, x + (w / 2), y);
			gr.drawLine(x - (w / 2), y, x - (w / 2), y + h);

			gr.setColor(0x424142);

			gr.drawLine(x - (w / 2), y - 1, x + (w / 2), y - 1);
			gr.drawLine(x - (w / 2) + 1, y, x - (w / 2) + 1, y + h);

			gr.setColor(0xFFFFFF);

			gr.drawLine(x - (w / 2), y + h, x + (w / 2), y + h);
			gr.drawLine(x + (w / 2), y, x + (w / 2), y + h);

			gr.setColor(0xD6D3CE);

		}

	}

	/**
	 * Draw a labeled, bevel box
	 * 
	 * @param gr
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param caption
	 */
	public static final void drawLabeledBox(Graphics gr, int x, int y, int w,
			int h, String caption, int topc, int bottomc, int fontcolor,
			int style) {
		gr.setStrokeStyle(Graphics.SOLID);
		// A negative w or h sizes the box from the current font, the width being the caption width
		// plus 8.
		if (w < 0) {
			w = gr.getFont().stringWidth(caption) + 8;
		}

		if (h < 0) {
			h = gr.getFont().getHeight();
		}

		/* Draw background */
		drawBevelBox(gr, x, y, w, h, topc, bottomc, style, 80, 2);

		/* Draw text */
		gr.setColor(fontcolor);
		gr.drawString(caption, x, y + h, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Draw several lines of text inside one bevel box
	 * 
	 * @param gr
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param line_labels
	 * @param topc
	 * @param bottomc
	 * @param fontcolor
	 * @param style
	 */
	public static final void drawLabelLines(Graphics gr, int x, int y, int w,
			int font_height, String[] line_labels, int topc, int bottomc,
			int fontcolor, int style) {
		gr.setStrokeStyle(Graphics.SOLID);

		// Box height is one font_height per label, so an empty array gives height 0 and divides by
		// zero in the gradient. Line i has its bottom at y + (i + 1) * font_height.
		drawBevelBox(gr, x, y, w, font_height * line_labels.length, topc,
				bottomc, 0, 80, 2);

		gr.setColor(fontcolor);

		for (int i = 0; i < line_labels.length; i++) {
			gr.drawString(line_labels[i], x, y + font_height + (i
					* font_height), Graphics.BOTTOM | Graphics.HCENTER);
		}

	}

	/* Parse a date string */
	public static final Calendar parseDateTime(String s, Calendar cal) {
		if (AppConfig.debugLogging)
			Log.debug("parsing : " + s);
		if (cal == null)
			return null;

		if (s == null)
			return null;

		/* Fields are read in order: year, month, day, hour, minute, second */
		Tokenizer reader = new Tokenizer(s);
		int year = reader.nextInt();
		int month = reader.nextInt();
		// Calendar.MONTH is zero-based, so the parsed month is lowered by one.
		month--;
		int day = reader.nextInt();
		int hour = reader.nextInt();
		int minute = reader.nextInt();
		int second = reader.nextInt();

		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DATE, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);

		if (AppConfig.debugLogging)
			Log.debug("Date parsed !");
		return cal;
	}

	/**
	 * Utility method, determines whether the supplied character is a digit or
	 * not
	 * 
	 * @param c
	 * @return
	 */
	public static final boolean isDigit(char c) {
		if (c >= '0' && c <= '9')
			return true;

		return false;
	}

	/*
	 * Convert units per preferred distance unit, using current speed as
	 * measurement
	 */
	public static final long convertUnits(long value, int speedIndex) {
		// value * 3600 / (speed * 1000), e.g. 1000 at speed 60 gives 60. Type 0 takes the speed
		// from defaultSpeeds[speedIndex], others from zoomLevels[navigationType]; a zero speed
		// throws ArithmeticException.
		long result = 0;

		if (AppConfig.navigationType == 0)
			result = (value * 3600) / (AppConfig.defaultSpeeds[speedIndex] * 1000L);
		else
			result = (value * 3600)
					/ (AppConfig.zoomLevels[AppConfig.navigationType] * 1000L);
		return result;
	}

	/*
	 * Utility method to replace a substring in a string with another
	 */
	public static String replaceAll(String original, String find,
			String replacement) {
		int i;
		String s = original;
		// Each pass searches from the start again, so find must be non-empty and must not occur
		// inside replacement, or the loop never ends.
		while ((i = s.indexOf(find)) >= 0) {
			s = s.substring(0, i) + replacement
					+ s.substring(i + find.length());
		}

		return s;
	}

	/**
	 * Fields are separated by ';' and count only if a ';' follows them, e.g. "a;b;c;" index 1
	 * gives "b", but "a;b;c" index 2 gives null.
	 */
	public static String getField(String line, int index) {
		if (line == null)
			return null;

		String result = "";
		int field = 0;
		int read = 0;

		/* Skip to the start of the requested field */
		while (field < index && read < line.length()) {
			read = line.indexOf(";", read) + 1;
			field++;
		}

		/* If the requested index is in range */
		if (field == index && read >= 0) {
			int stop = line.indexOf(";", read);
			if (stop >= 0) {
				if (read > stop)
					return null;
				result = line.substring(read, stop);

				return result;
			} else
				return null;
		}

		return null;
	}

	public static String decodeEntities(String in) {
		String out = in;

		// "&nbsp;" is replaced before "&amp;", so "&amp;nbsp;" decodes to "&nbsp;" rather than a
		// space.
		out = replaceAll(out, "&nbsp;", " ");
		out = replaceAll(out, "&amp;", "&");

		return out;

	}

	public static String[] listFiles(String path, int filterType, String value,
			String value2) {
		FileConnection fconn = null;

		String[] result = null;
		try {
			if (AppConfig.debugLogging) {
				Log
						.debug("Making directory list for root : " + path
								+ " type : " + filterType);
				Log.debug("Initial value2 = " + value + " " + value2);
			}
			// The list is seeded with value and value2 (the text "null" standing for ""), so it is
			// never empty.
			if (value != null) {
				if (value.equals("null"))
					result = addUnique(null, "");
				else
					result = addUnique(null, value);

			}
			if (value2 != null) {
				if (value2.equals("null"))
					result = addUnique(result, "");
				else
					result = addUnique(result, value2);

			}

			if (result == null)
				result = addUnique(result, "");

			try {
				fconn = (FileConnection) Connector.open(path);

				Enumeration list = fconn.list();
				String available;

				while (list.hasMoreElements()) {
					available = (String) list.nextElement();

					if (AppConfig.debugLogging)
						Log.debug("Found : " + available
								+ " for type add " + filterType);
					// Directory entries end in '/'. Type 0 strips the last four characters, slash
					// included, e.g. "abcdef/" gives "abc"; type 1 strips only the slash.
					if (available.charAt(available.length() - 1) == '/') {
						if (filterType == 0 && available.length() > 4) {
							int i = available.length() - 4;

							String tmp = available.substring(0, i);
							if (AppConfig.debugLogging)
								Log.debug("Stripped : " + tmp);
							result = addUnique(result, tmp);
						}
						if (filterType == 1 && available.length() > 1) {
							int i = available.length() - 1;

							String tmp = available.substring(0, i);
							if (AppConfig.debugLogging)
								Log.debug("Stripped : " + tmp);
							result = addUnique(result, tmp);
						}

					} else {
						// Types 2 to 5 match plain files by a "Lang_" or "CharMap_" prefix, or by
						// .WAV, .PNG or .JPG in any case; type 6 lists .res themes without ".res".
						if (filterType == 2 && available.startsWith("Lang_"))
							result = addUnique(result, available);

						if (filterType == 3
								&& available.startsWith("CharMap_"))
							result = addUnique(result, available);

						if (filterType == 4
								&& available.toUpperCase().endsWith(".WAV"))
							result = addUnique(result, available);

						if (filterType == 5
								&& (available.toUpperCase().endsWith(".PNG") || available
										.toUpperCase().endsWith(".JPG")))
							result = addUnique(result, available);

						if (filterType == 6 && available.endsWith(".res"))
							result = addUnique(result, available.substring(0,
									available.length() - 4));
					}
				}

				if (fconn != null)
					fconn.close();
				if (filterType == 0)
					result = addUnique(result, "");
			} catch (Exception e) {
				if (AppConfig.debugLogging)
					Log
							.debug("Exception building selector list "
									+ e.getMessage());
				// On a listing error the entries gathered so far are returned.
				return result;
			}
		} catch (Exception e) {
			if (AppConfig.debugLogging)
				Log
						.debug("Generic exception building selector list "
								+ e.getMessage());
		}

		return result;

	}

	private static Image loadImageFromFs(String imageName) {
		InputStream is = null;
		Image img = null;
		FileConnection fconn = null;
		// Returns null on any failure.
		try {
			fconn = (FileConnection) Connector.open(imageName);
			if (AppConfig.debugLogging)
				Log.debug("Opening image from fs " + fconn.getURL());

			if ((is = fconn.openInputStream()) == null)
				return null;

			InputStream stream = new ByteStream(is, 2048);

			if (AppConfig.debugLogging)
				Log.debug("Tile opened, creating image now");
			img = Image.createImage(stream);
			stream.close();

			if (AppConfig.debugLogging)
				Log.debug("image created " + fconn.getURL());

			fconn.close();
		} catch (Exception e) {

			if (AppConfig.debugLogging)
				Log.debug("image created " + e.getMessage());
		}

		return img;
	}

}
