/*
 * Holds the InputStream that TrafficUtils.getResourceStream returns for the given file name.
 */
package com.evsator.collections;

import java.io.InputStream;

public final class ResourceStream {

    InputStream stream;

    public ResourceStream(String filename) {
        this.stream = TrafficUtils.getResourceStream(filename);
    }
}
