/*
 * Decodes one city entry from a binary stream as a Message: an int id, a long stamp and two
 * modified-UTF strings, read in that order, returning the byte count it tallied.
 */
package com.evsator.cache;

import com.evsator.collections.PositionConverter;
import com.evsator.collections.Message;

import java.io.DataInputStream;
import java.io.InputStream;

/** 
 * Reads a City record from a stream
 *
 */

public final class CityRecord implements Message {

	public int id;
	public long stamp;
	public String name, region;

	/**
	 * Returns a new empty record; no field values are carried over.
	 */
	public final Message copy() {
		
		return new CityRecord();
	}

	/**
	 * Only field 0 has a value, the id; any other field gives -11.
	 */
	public final int getType(int field) {
		
		if (field == 0) return id;
		
		return -11;
	}
	
	public final int readFrom(InputStream stream) {
		
		DataInputStream dstream = new DataInputStream(stream);
        int bytes = 0;
        // A failed read prints its message and returns the bytes tallied so far, for example 12 if
        // reading the name throws.
        try {
        	id = dstream.readInt();
        	bytes += 4;
        	stamp = dstream.readLong();
        	bytes += 8;
        	name = dstream.readUTF();
        	// The count is set to the 12 fixed bytes plus what utfLength gives for the name.
        	bytes = (12 + PositionConverter.utfLength(name));
        	region = dstream.readUTF();
            bytes += (PositionConverter.utfLength(region));
        } catch (Exception e) {
           System.out.println(e.getMessage());
        }
        return bytes;
	}

	public final String getName() {

		 return "City";
	 }
	
}
