/*
 * Growable big-endian byte buffer. Write methods append at length and grow the array through
 * ensureCapacity. Read methods consume from a separate position cursor and never compare it with
 * length, so callers must know the bytes are there, for example by checking atEnd. putShort and
 * putInt patch bytes already written. readInto, readBytes and slice copy spans out, and readFrom
 * replaces the contents with bytes from a stream.
 */
package com.evsator.collections;

import java.io.InputStream;

public final class DataBuffer {

    private byte[] data;
    private int length;
    private int capacity;
    private int position;
    /**
     * Growth step of 2048 bytes; reset and readInto also use it as a size threshold.
     */
    private int growSize;

    /**
     * Discards the contents and starts over with a fresh growSize array.
     */
    public final void reset() {
        data = new byte[growSize];
        length = 0;
        capacity = growSize;
        position = 0;
    }

    /**
     * Reallocates to exactly length bytes and discards the contents, so readInto sets length and
     * copies the data after calling it.
     */
    private void resize(final int length) {
        data = new byte[length];
        this.length = 0;
        this.capacity = length;
        this.position = 0;
    }

    public final String readString() {
        String s = null;
        try {
            // Length prefix: 0-252 is the byte count, 255 encodes null, 254 encodes the empty
            // string, and 253 means a two-byte unsigned length follows.
            final int len = this.readUnsignedByte();
            if (len < 253) {
                s = new String(this.slice(len).data, "UTF-8");
            } else if (len == 255) {
                s = null;
            } else if (len == 254) {
                s = new String("");
            } else {
                final int size = this.readShort();
                s = new String(this.slice(size).data, "UTF-8");
            }
        } catch (Exception e) {
            System.out.println("Exeption : " + e.getMessage());
        }
        return s;
    }

    public DataBuffer(final int length) {
        this.length = 0;
        this.position = 0;
        this.growSize = 2048;
        this.capacity = length;
        this.data = new byte[length];
    }

    /**
     * Leaves data null and capacity 0; the first write allocates through ensureCapacity, which
     * skips the copy while data is null.
     */
    public DataBuffer() {
        this.length = 0;
        this.position = 0;
        this.growSize = 2048;
    }

    public final byte[] getData() {
        return this.data;
    }

    public final int getLength() {
        return this.length;
    }

    private void ensureCapacity(final int n) {
        if (this.length + n > this.capacity) {
            int newCapacity;
            // A request larger than growSize gets exactly what it needs; otherwise capacity grows
            // by one step. For example, with capacity 2048 and length 2046, writeInt grows it to
            // 4096, while writeBytes of 3000 bytes grows it to 5046.
            if (n > this.growSize) {
                newCapacity = this.length + n;
            } else {
                newCapacity = this.capacity + this.growSize;
            }
            final byte[] newData = new byte[newCapacity];
            if (this.data != null && this.length > 0) {
                System.arraycopy(this.data, 0, newData, 0, this.length);
            }
            this.data = newData;
            this.capacity = newCapacity;
        }
    }

    public final void setPosition(final int position) {
        this.position = position;
    }

    public final int getPosition() {
        return this.position;
    }

    public final boolean atEnd() {
        return this.position >= this.length;
    }

    public final boolean atStart() {
        return this.position == 0;
    }

    public final void writeInt(final int n) {
        this.ensureCapacity(4);
        for (int i = 0; i < 4; ++i) {
            // (3 - i) << 3 gives shifts of 24, 16, 8 and 0, so the most significant byte is
            // written first.
            this.data[this.length++] = (byte) (n >> (3 - i << 3));
        }
    }

    public final int readInt() {
        // Advances first, then reads the four bytes behind the cursor. The masks strip the sign
        // extension of the lower bytes, so 00 00 01 2C reads as 300.
        this.position += 4;
        return this.data[this.position - 4] << 24 & ~0xffffff | this.data[this.position - 3] << 16 & 0xff0000 | this.data[this.position - 2] << 8 & 0xff00 | this.data[this.position - 1] & 0xff;
    }

    public final int readInt24() {
        this.position += 3;
        // Unsigned result, from 0 to 16777215.
        return this.data[this.position - 3] << 16 & 0xff0000 | this.data[this.position - 2] << 8 & 0xff00 | this.data[this.position - 1] & 0xff;
    }

    public final void writeShort(final short n) {
        this.ensureCapacity(2);
        for (int i = 0; i < 2; ++i) {
            this.data[this.length++] = (byte) (n >> (1 - i << 3));
        }
    }

    public final int readShort() {
        this.position += 2;
        // Unsigned result, from 0 to 65535.
        return this.data[this.position - 2] << 8 & 0xff00 | this.data[this.position - 1] & 0xff;
    }

    /**
     * Stores the low 8 bits of n, the same as writeSingleByte.
     */
    public final void writeByte(final short n) {
        this.ensureCapacity(1);
        for (int i = 0; i < 1; ++i) {
            this.data[this.length++] = (byte) n;
        }
    }

    public final void writeSingleByte(final short n) {
        this.ensureCapacity(1);
        this.data[this.length++] = (byte) n;
    }

    public final int readUnsignedByte() {
        return this.data[this.position++] & 0xFF;
    }

    /**
     * Sign-extended result, from -128 to 127, unlike readUnsignedByte.
     */
    public final int readByte() {
        return this.data[this.position++];
    }

    public final short readCompactShort() {
        short n = (short) this.readUnsignedByte();
        // A byte of 254 means a two-byte value follows; any other byte, 255 included, is the value
        // itself. The cast turns two-byte values above 32767 negative.
        if (n == 254) {
            n = (short) this.readShort();
        }
        return n;
    }

    /**
     * Overwrites at absolute index without growing or moving length or position.
     */
    public final void putShort(int index, final short value) {
        for (int i = 0; i < 2; ++i) {
            this.data[index++] = (byte) (value >> (1 - i << 3));
        }
    }

    /**
     * Like putShort but four bytes, big-endian; index must leave four bytes inside data.
     */
    public final void putInt(int index, final int value) {
        for (int i = 0; i < 4; ++i) {
            this.data[index++] = (byte) (value >> (3 - i << 3));
        }
    }

    public final void writeBuffer(final DataBuffer dataBuffer) {
        this.ensureCapacity(dataBuffer.length);
        // Copies the source's first length bytes, whatever its position.
        for (int i = 0; i < dataBuffer.length; ++i) {
            this.data[this.length++] = dataBuffer.data[i];
        }
    }

    public final void writeBytes(final byte[] array) {
        this.ensureCapacity(array.length);
        for (int i = 0; i < array.length; ++i) {
            this.data[this.length++] = array[i];
        }
    }

    /**
     * Copies length bytes from position into a new buffer of exactly that size and advances
     * position.
     */
    private DataBuffer slice(final int length) {
        final DataBuffer dataBuffer = new DataBuffer(length);
        dataBuffer.length = length;
        System.arraycopy(this.data, this.position, dataBuffer.data, 0, length);
        this.position += length;
        return dataBuffer;
    }

    public final DataBuffer readInto(final int length, DataBuffer slice) {
        if (slice == null) {
            slice = this.slice(length);
            return slice;
        }
        // A small request into a buffer that grew past growSize reallocates to the exact size, and
        // too little capacity also reallocates; otherwise the array is reused. For example,
        // capacity 8192 with length 100 gives a new 100-byte array. Callers should keep the
        // returned buffer, which is new when slice is null.
        if (length < slice.growSize && slice.capacity > slice.growSize) {
            slice.resize(length);
        } else if (slice.capacity < length) {
            slice.resize(length);
        } else {
            slice.length = 0;
            slice.position = 0;
        }
        slice.length = length;
        System.arraycopy(this.data, this.position, slice.data, 0, length);
        this.position += length;
        return slice;
    }

    public final byte[] readBytes(final int length) {
        final byte[] destination = new byte[length];
        System.arraycopy(this.data, this.position, destination, 0, length);
        this.position += length;
        return destination;
    }

    public final void skip(final int n) {
        this.position += n;
    }

    public final void readFrom(final InputStream inputStream, final int n) {
        if (n == 0) {
            return;
        }
        // Reallocates only when the current length is below n, and that discards the existing
        // bytes.
        if (this.length < n) {
            this.data = new byte[n];
            this.capacity = n;
        }
        try {
            // Only one read call is made, so length can end up smaller than n.
            this.length = inputStream.read(this.data, 0, n);
            this.position = 0;
        } catch (Exception ex) {
            // After an exception the buffer reads as empty.
            this.length = 0;
            this.position = 0;
            System.out.println("Exception while reading byte buffer from stream");
        }
    }
}
