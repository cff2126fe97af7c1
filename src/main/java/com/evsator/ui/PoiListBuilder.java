/*
 * Collects the nearest points of interest into a singly linked CityMatch list sorted by ascending
 * distance from origin, holding at most maxCount entries. reset must run before each search;
 * records then arrive through onResponse, which parses a PoiMessage reply, and through
 * buildFromFiles, which reads the local files named in the owner's lastQuery. Both paths filter by
 * name prefix and hand each candidate to insertSorted, which places it and calls trimList to drop
 * the farthest entry once the cap is passed. A kept record becomes a list node, so each path
 * allocates a new one only after a successful insert and otherwise reuses it.
 */
package com.evsator.ui;

import com.evsator.collections.AvlIntTree;
import com.evsator.collections.ByteStream;
import com.evsator.collections.Listener;
import com.evsator.collections.Log;
import com.evsator.collections.Message;
import com.evsator.collections.TrafficUtils;
import com.evsator.cache.CityMatch;
import com.evsator.cache.GeoPoint2;
import com.evsator.cache.GeoPoint3;
import com.evsator.cache.PoiMessage;

import java.io.InputStream;

final class PoiListBuilder implements Listener {
	/**
	 * Cap on list length; 15 unless the owner sets another before a search.
	 */
	int maxCount;
	private int count;
	CityMatch head;
	private short currentType;
	private int recordLength;
	String typeKey;
	/**
	 * Read buffer for onResponse; it becomes a list node when kept, so it must then be replaced.
	 */
	private CityMatch scratch;
	GeoPoint2 origin;
	public AvlIntTree outputBuffer;
	String filterPrefix;
	private PoiSelectForm owner;

	private PoiListBuilder(PoiSelectForm outer, byte marker) {
		this.owner = outer;
		this.maxCount = 15;
		this.count = 0;
		this.head = null;
		this.currentType = -1;
		this.recordLength = -1;
		this.typeKey = null;
		this.scratch = null;
		this.outputBuffer = null;
	}

	public final void buildFromFiles() {
		int fileIndex = 0;
		// Walks lastQuery field by field until getField returns null; fileIndex is the field
		// position.
		for (String fileName = TrafficUtils.getField(owner.lastQuery, 0); fileName != null; fileName = TrafficUtils.getField(
				owner.lastQuery, ++fileIndex)) {
			boolean endReached = false;
			CityMatch poiInfo = null;
			GeoPoint3 poiRecord = new GeoPoint3();
			// TomTom POIs are kinds 1024 and up by file position, as PoiLoader numbers them.
			poiRecord.type = (short) (1024 + fileIndex);
			int fileType = 0;
			InputStream input = new ByteStream(
					TrafficUtils.openBufferedStream(AppConfig.logRoot + "TTPOI/" + fileName));
			// Names ending in csv are read as text records, all others as binary.
			if (fileName.endsWith("csv")) {
				fileType = 0;
			} else
				fileType = 1;
			endReached = false;
			poiInfo = new CityMatch();
			while (!endReached) {
				// Coordinates before the read, compared below to tell whether the final read
				// brought a new record.
				int lastLon = poiRecord.lonCode;
				int lastLat = poiRecord.latCode;
				if (fileType == 1)
					endReached = poiRecord.readBinary(input);
				else
					endReached = poiRecord.readRecord2(input);
				// The read that reaches the end may bring a last record, or none and leave the
				// previous one in place.
				if (endReached && poiRecord.lonCode == lastLon && poiRecord.latCode == lastLat)
					break;
				poiRecord.copyTo(poiInfo);
				// A null or empty prefix accepts every record; otherwise the lowercased name must
				// start with the prefix as given.
				if ((filterPrefix == null)
						|| ((filterPrefix.length() <= 0)
								|| (poiInfo.name.toLowerCase()
										.startsWith(filterPrefix)))) {
					poiInfo.distance = new GeoPoint2(poiInfo.lonCode, poiInfo.latCode,
							(byte) 0).distanceTo(origin);
					// Local records are kept only when nearer than 99000; the server path has no
					// such limit.
					if (poiInfo.distance < 99000) {
						if (insertSorted(poiInfo))
							poiInfo = new CityMatch();
					}
				}
			}
			try {
				input.close();
			} catch (Exception e) {
				if (AppConfig.debugLogging)
					Log.debug("Exception closing TT POI file");
			}
		}
	}

	/**
	 * Must precede each search: kept records are nodes of the old list, so it empties the list and
	 * supplies fresh scratch and output objects.
	 */
	public final void reset() {
		this.head = null;
		this.count = 0;
		this.typeKey = null;
		this.scratch = new CityMatch();
		this.outputBuffer = new AvlIntTree();
	}

	public final void onResponse(Message response) {
		PoiMessage poiResponse = (PoiMessage) response;
		// Lowercasing the prefix here matches the lowercased names below, making the comparison
		// case-insensitive.
		if (this.filterPrefix != null)
			this.filterPrefix = this.filterPrefix.toLowerCase();
		while (!poiResponse.stream.atEnd()) {
			this.currentType = (short) poiResponse.stream.readShort();
			this.recordLength = poiResponse.stream.readInt();
			int blockEnd = poiResponse.stream.getPosition()
					+ this.recordLength;
			// Same block layout as the downloader's reply: short type, int length, and reading
			// stops two bytes before blockEnd.
			if (!TrafficUtils.isFlagSet(this.typeKey, this.currentType)) {
				poiResponse.stream.skip(this.recordLength - 2);
				continue;
			}
			while (poiResponse.stream.getPosition() < blockEnd - 2) {
				this.scratch.readFrom(poiResponse.stream);
				// With a prefix set, records without a name are dropped.
				if (this.filterPrefix != null
						&& this.filterPrefix.length() > 0
						&& (this.scratch.name == null || !this.scratch.name
								.toLowerCase().startsWith(this.filterPrefix)))
					continue;
				GeoPoint2 geoPointTmp = new GeoPoint2(this.scratch.lonCode,
						this.scratch.latCode, (byte) 0);
				this.scratch.distance = geoPointTmp.distanceTo(this.origin);
				if (insertSorted(this.scratch))
					this.scratch = new CityMatch();
			}
		}
	}

	// Drops the last node once the list holds more than maxCount entries.
	private void trimList(CityMatch matchNode) {
		CityMatch node;
		// Each insert adds one node, so the count exceeds maxCount by at most one and a single cut
		// is enough. The walk starts at the inserted node, and the tail lies at or after it.
		if (this.count > this.maxCount) {
			node = matchNode;
			while (node.next != null) {
				if (node.next.next == null) {
					node.next = null;
					this.count -= 1;
					break;
				}
				node = node.next;
			}
		}
	}

	// Inserts by ascending distance; returns false when the candidate was not kept.
	private boolean insertSorted(CityMatch poiCandidate) {
		// An empty list takes the first candidate whatever maxCount is.
		if (this.head == null) {
			this.head = poiCandidate;
			this.count += 1;
			return true;
		}
		// Strict comparison: a candidate at the same distance as an entry goes after it.
		if (this.head.distance > poiCandidate.distance) {
			poiCandidate.next = this.head;
			this.head = poiCandidate;
			this.count += 1;
			trimList(poiCandidate);
			return true;
		}
		CityMatch iter = this.head;
		while (iter != null) {
			// Appending at the tail is allowed only below the cap: with maxCount 15 and 15
			// entries, a candidate farther than all of them gets false.
			if (iter.next == null && this.count < this.maxCount) {
				iter.next = poiCandidate;
				this.count += 1;
				return true;
			}
			// Inserts before the first farther node; trimList then drops the tail if the cap is
			// exceeded.
			if (iter.next != null && iter.next.distance > poiCandidate.distance) {
				poiCandidate.next = iter.next;
				iter.next = poiCandidate;
				this.count += 1;
				trimList(poiCandidate);
				return true;
			}
			iter = iter.next;
		}
		return false;
	}

	PoiListBuilder(PoiSelectForm outer) {
		this(outer, (byte) 0);
	}
}
