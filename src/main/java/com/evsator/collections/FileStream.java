/*
 * Each read, skip and available call goes straight to the wrapped stream, so closing is the only
 * added step.
 */
package com.evsator.collections;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

/**
 * Input stream of a file that also closes the file's connection when it is closed.
 */
public final class FileStream extends InputStream {

    private InputStream in;
    private FileConnection connection;

    public FileStream(InputStream in, FileConnection connection) {
        this.in = in;
        this.connection = connection;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public int available() throws IOException {
        return in.available();
    }

    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    /**
     * The stream is closed before the connection; if in.close throws, the connection is not
     * closed.
     */
    public void close() throws IOException {
        in.close();
        // With a null connection only the stream is closed.
        if (connection != null) {
            connection.close();
        }
    }
}
