package com.evsator.cache;

import com.evsator.collections.DataBuffer;
import com.evsator.collections.Message;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * One map segment (a 4096 x 4096 grid cell, key = id = (x >> 12 << 14) + (y >> 12)) as stored in
 * the map files: the ways crossing it (wayData, read by SegmentCache), the traffic records and its
 * route graph (data, read by the route search). With loadFull the record is a route super tile
 * instead (id and its route graph in data). Record layout: see Connection2.
 */
public final class SegmentData implements Message {

	public int key;
	public DataBuffer wayData;
	public DataBuffer trafficData;
	/** Route tiles: read the route graph (data) instead of the ways. */
	public boolean loadFull = false;
	public int id;
	public DataBuffer data;

	public final Message copy() {
		SegmentData copy = new SegmentData();
		copy.loadFull = loadFull;
		return copy;
	}

	public final String getName() {
		return loadFull ? "Route" : "Tiles";
	}

	public final int getType(int field) {
		return loadFull ? id : key;
	}

	public final int readFrom(InputStream stream) {
		DataInputStream in = new DataInputStream(stream);
		int bytes = 0;
		try {
			if (loadFull) {
				id = in.readInt();
				data = read(in);
				return 4 + 4 + data.getLength();
			}
			key = in.readInt();
			id = key;
			wayData = read(in);
			trafficData = read(in);
			data = read(in);
			bytes = 16 + wayData.getLength() + trafficData.getLength() + data.getLength();
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		return bytes;
	}

	private static DataBuffer read(DataInputStream in) throws java.io.IOException {
		int length = in.readInt();
		DataBuffer buffer = new DataBuffer(length > 0 ? length : 1);
		buffer.readFrom(in, length);
		buffer.setPosition(0);
		return buffer;
	}
}
