package com.evsator.cache;

import com.evsator.collections.DataBuffer;
import com.evsator.collections.Message;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The POI data of one map cell: blocks of {u16 POI type, s32 length, length - 2 bytes of
 * records}, read into stream for the listeners to walk.
 */
public final class PoiMessage implements Message {

	public DataBuffer stream = new DataBuffer();

	public final Message copy() {
		return new PoiMessage();
	}

	public final String getName() {
		return "Poi";
	}

	public final int getType(int version) {
		return -11;
	}

	// Reads an s32 byte count and then that many bytes of POI blocks; returns the bytes used
	public final int readFrom(InputStream inStream) {
		try {
			DataInputStream in = new DataInputStream(inStream);
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			stream = new DataBuffer();
			stream.writeBytes(bytes);
			return 4 + bytes.length;
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		return 0;
	}
}
