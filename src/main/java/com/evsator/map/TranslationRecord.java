/*
 * Decodes a ten-byte record from a stream, keeping only the middle int as value and returning the
 * byte count read.
 */
package com.evsator.map;

import com.evsator.collections.Message;

import java.io.DataInputStream;
import java.io.InputStream;

/** Reads a translation record from a stream */

public final class TranslationRecord implements Message {

	public int value;

	public final Message copy() {
		
		return new TranslationRecord();
	}

	public final int getType(int field) {
		
		return -11;
	}
	
	public final int readFrom(InputStream stream) {
		
		DataInputStream dstream = new DataInputStream(stream);
        int bytes = 0;
        try {
        	// The leading int and the trailing short are read only to advance the stream; on a
        	// read error the count stops at the completed fields, for example 4 if reading value
        	// fails.
        	dstream.readInt();
        	bytes += 4;
        	value = dstream.readInt();
        	bytes += 4;
        	dstream.readShort();
            bytes += 2;
        } catch (Exception e) {
           System.out.println(e.getMessage());
        }
        return bytes;
	}

	public final String getName() {

		 return "Translation";
	 }
	
}
