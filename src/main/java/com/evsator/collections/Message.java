package com.evsator.collections;

import java.io.InputStream;

/**
 * A record type read from the map data files: copy() gives a fresh instance of the same type,
 * getType(version) its record type code, readFrom reads one record and returns the bytes used.
 */
public interface Message {

    Message copy();

    String getName();

    int getType(int version);

    int readFrom(InputStream stream);
}
