/*
 * Decodes a message of a short count followed by that many ints into offsets, and returns the
 * number of bytes consumed; copy gives a fresh empty instance.
 */
package com.evsator.cache;

import com.evsator.collections.Message;

import java.io.DataInputStream;
import java.io.InputStream;

public final class CityWayIndex implements Message {

	public int[] offsets;
	public int count = 0;

	public final Message copy() {
		return new CityWayIndex();
	}

	public final String getName() {
		return "CityWay";
	}

	public final int getType(int version) {
		return -11;
	}

	// Read the count followed by one int per entry
	public final int readFrom(InputStream inStream) {
		int length = 0;
		DataInputStream stream = new DataInputStream(inStream);

		try {
			count = stream.readShort();
			length += 2;

			offsets = new int[count];
			for (int i = 0; i < count; i++) {
				offsets[i] = stream.readInt();
				length += 4;
			}

		} catch (Exception ex) {
			// On a failed read, count drops to the entries fully read, e.g. length 14 gives (14 -
			// 2) / 4 = 3.
			count = length > 2 ? (length - 2) / 4 : 0;
			System.out.println(ex.getMessage());
		}
		return length;
	}

}
