/*
 * Reads a big-endian 16-bit count and then that many 32-bit ints into ids, returning the number of
 * bytes consumed; copy gives a fresh empty table and getField always answers -11.
 */
package com.evsator.map;

import com.evsator.draw.Message;

import java.io.DataInputStream;
import java.io.InputStream;

public final class CityWayTable implements Message {
    public int[] ids;
    public int count = 0;

    public final Message copy() {
        return new CityWayTable();
    }

    public final String typeName() {
        return "CityWay";
    }

    public final int getField(int fieldId) {
        return -11;
    }

    public final int read(InputStream stream) {
        int bytesRead = 0;
        DataInputStream dataIn = new DataInputStream(stream);

        try {
            count = dataIn.readShort();
            bytesRead += 2;
            ids = new int[count];
            for(int j = 0; j < count; j++) {
                ids[j] = dataIn.readInt();
                bytesRead += 4;
            }
        } catch(Exception ex) {
            // After a failed read, count shrinks to the ints fully read: 14 bytes read gives (14 -
            // 2) / 4 = 3.
            count = bytesRead > 2 ? (bytesRead - 2) / 4 : 0;
            System.out.println(ex.getMessage());
            return bytesRead;
        }
        return bytesRead;
    }
}
