package com.evsator.cache;

import com.evsator.collections.ByteStream;
import com.evsator.collections.Connection2;
import com.evsator.collections.Listener;
import com.evsator.collections.Log;
import com.evsator.collections.Message;
import com.evsator.collections.TrafficUtils;
import com.evsator.ui.AppConfig;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Keeps POIs within 2000 of origin, packed into poiData as lon, lat and type per record, with an
 * optional parallel name array.
 */
public final class PoiLoader implements Listener {

	GeoPoint2 origin;

	// Index data within POI file and name of POI
	private int[] poiData = null;
	private String[] poiNames = null;
	public int poiCount = 0;

	private static int recordSize = 3;
	/**
	 * Arrays grow by 20 records, which is 60 ints.
	 */
	private static int growStep = 20;

	// Set during position load
	private static boolean storeNames = false;

	// Simple hashtable to back lookup by Id
	private Hashtable indexByKey = null;

	/**
	 * Checked before each file in loadPoiFiles.
	 */
	public static boolean cancelled = false;

	long nextReloadTime = -1;

	public PoiLoader() {
	}

	// Reset position and count
	private void resetPosition() {
		origin = null;
		poiCount = 0;

		// poiCount goes to zero but the arrays are kept, so new POIs overwrite from record 0.
		if (indexByKey == null) buildIndex();
	}

	public final void rebuildIndex() {
		resetPosition();
		indexByKey = null;
		buildIndex();
	}

	// to lookup off poi types rather than strings
	private void buildIndex() {
		// Build index of elements by type
		if (indexByKey == null) {
			indexByKey = new Hashtable();
		}

		for (int i = 0; i < AppConfig.poiCount; i++) {
			for (int j = 0; j < AppConfig.poiTypeCount; j++) {
				if (AppConfig.poiTypeNames[j] != null && AppConfig.poiNames[i] != null) {
					if (AppConfig.poiTypeNames[j].equals(AppConfig.poiNames[i])) {
						indexByKey.put(new Integer(j), new Integer(i));
						break;
					}
				}
			}
		}
	}

	public final int lookupIndex(int typeId) {
		Integer index = (Integer) indexByKey.get(new Integer(typeId));
		if (index == null) return -1;
		return index.intValue();
	}

	// Simply load the poi file for the current position
	private synchronized void loadPoiFiles() {
		// Nothing to do
		if (AppConfig.tomtomList == null) return;
		String file;
		int poiIndex;
		int poiType = 0;
		file = TrafficUtils.getField(AppConfig.tomtomList, 0);

		while (file != null) {
			// Quick cancel on file switch
			file = TrafficUtils.getField(AppConfig.tomtomList, poiType);
			if (cancelled) return;

			if (file != null) {
				// Work out if it's a csv file
				if (file.endsWith("csv")) {
					// Local files get ids from 1024 upwards by list position. A name ending in csv
					// selects text mode 0, and anything else selects binary.
					loadPoiFile(file, poiType + 1024, 0);
				} else {
					loadPoiFile(file, poiType + 1024, 1);
				}

				poiIndex = AppConfig.findPoiIndex(file);
				if (poiIndex >= 0) {
					indexByKey.put(new Integer(poiType + 1024), new Integer(poiIndex));
				}
			}

			poiType++;
		}

		// Reload in background if requested
		if (nextReloadTime <= System.currentTimeMillis()) {
			BackgroundLoader loader = new BackgroundLoader(this);
			(new Thread(loader)).start();
		}

	}

	private void loadPoiFile(String name, int poiId, int mode) {
		GeoPoint3 poi = new GeoPoint3();

		// Now load any poi files
		InputStream stream = new ByteStream(TrafficUtils.openBufferedStream(AppConfig.logRoot + "TTPOI/" + name));

		boolean failed = false;
		// The read methods return true once nothing more can be read. That last read may bring
		// a last record, or none and leave the previous one in place.
		try {
			while (!failed) {
				int lastLon = poi.lonCode;
				int lastLat = poi.latCode;
				// Try and read in POI here
				if (mode == 0) {
					failed = poi.readRecord2(stream);
				} else {
					failed = poi.readBinary(stream);
				}

				// Set graphic
				poi.type = (short) poiId;

				// Create POI data on screen, but in memory currently
				if (!failed || poi.lonCode != lastLon || poi.latCode != lastLat) {
					// origin must be set. requestPois assigns it before loading.
					if (origin.distanceToPoint(poi.lonCode, poi.latCode) < 2000) {
						addPoi(poi.lonCode, poi.latCode, poi.type, poi.name, storeNames);
					}
				}
			}
		} finally {
			try {
				stream.close();
			} catch (Exception ex) {
				if (AppConfig.debugLogging) {
					Log.debug("Exception closing TT POI file");
				}
			}
		}
	}

	public final void requestPois(GeoPoint2 position) {
		// Reload when there is no origin yet or the position has moved more than 500.
		boolean reload = (origin == null) ? true : (position.distanceTo(origin) > 500);

		if (reload) {
			// Request in background and load local poi files
			resetPosition();

			// Do we have binary flags?
			storeNames = AppConfig.hasBinaryFlag();
			// Set before both loads, since both filter by distance from origin.
			origin = position;
			Connection2 connection = new Connection2();
			connection.fetchAsync(new PoiMessage(), AppConfig.getMapPath(),
					origin.searchTree(2000), 0, 1, this);

			// Load local file in foreground
			loadPoiFiles();
		}
	}

	// Return the requested poi, and optionally the name
	public final GeoPoint3 getPoi(int index, boolean getName) {
		GeoPoint3 poi = new GeoPoint3();
		try {
			if (poiData == null) {
				return null;
			}
			// For example, index 4 needs at least 15 ints.
			if (poiData.length < (index + 1) * recordSize) {
				return null;
			}

			int offset = index * recordSize;

			poi.lonCode = poiData[offset++];
			poi.latCode = poiData[offset++];
			poi.type = (short) poiData[offset++];

			if (getName && poiNames != null) poi.name = poiNames[index];
		} catch (Exception ex) {
			return poi;
		}

		return poi;
	}

	private void addPoi(int lon, int lat, int type, String name,
			boolean hasNames) {
		// Make sure we have enough room
		if (poiData == null) {
			poiData = new int[recordSize * growStep];
			if (hasNames) {
				poiNames = new String[poiData.length / recordSize];
			}
		}

		poiCount++;

		// Reallocate if needed
		if (poiData.length < (poiCount * recordSize)) {
			// Store data
			int[] newArray = new int[poiData.length + recordSize * growStep];
			System.arraycopy(poiData, 0, newArray, 0, poiData.length);
			poiData = newArray;

			// Store names, do so for every element if any are present
			if (AppConfig.hasBinaryFlag()) {
				String[] newNames = new String[poiData.length / recordSize];
				for (int i = 0; i < poiData.length / recordSize; i++)
					newNames[i] = null;

				if (poiNames != null) {
					for (int i = 0; i < poiNames.length; i++) {
						newNames[i] = poiNames[i];
					}
				}

				poiNames = newNames;
			}
		}

		// Store poi and optionally name
		int offset = (poiCount - 1) * recordSize;
		poiData[offset++] = lon;
		poiData[offset++] = lat;
		poiData[offset] = type;

		if (hasNames) {
			if (poiNames == null) poiNames = new String[poiData.length / recordSize];
			poiNames[poiCount - 1] = name;
		}
	}

	public final void onResponse(Message message) {
		// Trapped and dispatched
		PoiMessage poiMessage = (PoiMessage) message;
		GeoPoint3 poiPoint = new GeoPoint3();

		while (!poiMessage.stream.atEnd()) {
			// Read poi type in and length
			short poiType = (short) poiMessage.stream.readShort();
			int length = poiMessage.stream.readInt();

			int startPos = poiMessage.stream.getPosition();
			int endPos = startPos + length;

			// Add if poi included in selected list
			if (TrafficUtils.isFlagSet(AppConfig.visiblePoiTypes, poiType)) {
				// A block's length counts 2 bytes beyond its records, so reading stops at endPos -
				// 2 and a skip advances length - 2.
				while (poiMessage.stream.getPosition() < endPos - 2) {
					poiPoint.readFrom(poiMessage.stream, AppConfig.hasBinaryFlag());

					// Check within distance from origin
					if (origin.distanceToPoint(poiPoint.lonCode, poiPoint.latCode) < 2000) {
						addPoi(poiPoint.lonCode, poiPoint.latCode, poiPoint.type, poiPoint.name, storeNames);
					}
				}
			} else {
				// Skip this type
				poiMessage.stream.skip(length - 2);
			}
		}
	}
}
