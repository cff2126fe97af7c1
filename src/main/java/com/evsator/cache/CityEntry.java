package com.evsator.cache;

import com.evsator.collections.Message;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Entry of the city name index: a name with the ids of the City records it stands for. Looked up
 * by the upper-case name prefix, so it has no numeric key (getType gives -11).
 */
public final class CityEntry implements Message {

	public int id;
	public String name;
	public int count = 0;
	public int[] ids;

	public final Message copy() {
		return new CityEntry();
	}

	public final String getName() {
		return "CityIndex";
	}

	public final int getType(int version) {
		return -11;
	}

	// Reads s32 id, the UTF name, an s16 count and count s32 City ids; returns the bytes used
	public final int readFrom(InputStream inStream) {
		int length = 0;
		DataInputStream stream = new DataInputStream(inStream);
		try {
			id = stream.readInt();
			length += 4;
			name = stream.readUTF();
			length += 2 + name.getBytes("UTF-8").length;
			count = stream.readShort();
			length += 2;
			ids = new int[count];
			for (int i = 0; i < count; i++) {
				ids[i] = stream.readInt();
				length += 4;
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		return length;
	}
}
