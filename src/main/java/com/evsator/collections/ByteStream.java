/*
 * Single reads and bulk reads both take bytes from the buffer and call fill only once it is used
 * up; available adds the bytes still buffered to what the wrapped stream reports.
 */
package com.evsator.collections;

import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered input stream: reads the wrapped stream in blocks of bufSize bytes (default 1024).
 */
public final class ByteStream extends InputStream {

    private InputStream in;
    private byte[] buffer;
    /**
     * Bytes from pos up to count are buffered and not yet read; pos >= count means the buffer must
     * be refilled first.
     */
    private int count = 0;
    private int pos = 0;

    public ByteStream(InputStream in) {
        this(in, 1024);
    }

    public ByteStream(InputStream in, int bufSize) {
        this.in = in;
        this.buffer = new byte[bufSize];
    }

    private boolean fill() throws IOException {
        pos = 0;
        // A read that returns 0 is treated as the end too, so both read methods then return -1.
        count = in.read(buffer, 0, buffer.length);
        if (count < 0) {
            count = 0;
            return false;
        }
        return count > 0;
    }

    public int read() throws IOException {
        if (pos >= count && !fill()) {
            return -1;
        }
        return buffer[pos++] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (pos >= count && !fill()) {
            return -1;
        }
        // Only bytes already buffered are copied, so this can return fewer than len before the
        // end: with count 1024, pos 24 and len 4096 it returns 1000.
        int n = count - pos;
        if (n > len) {
            n = len;
        }
        System.arraycopy(buffer, pos, b, off, n);
        pos += n;
        return n;
    }

    public int available() throws IOException {
        return (count - pos) + in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
