package com.evsator.render;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the text lines of a bitmap font's .dat file.
 */
final class TextReader {

    private TextReader() {
    }

    /**
     * One line, one byte per character, ended by '\n' or the end of the stream; '\r' is dropped.
     */
    static String readString(InputStream is) throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = is.read()) >= 0 && c != '\n') {
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }
}
