/*
 * Iteration protocol; value, key and index report the entry that next last returned.
 */
package com.evsator.collections;

public interface Cursor {

    boolean hasNext();

    Object next();

    Object value();

    Object key();

    int index();
}
