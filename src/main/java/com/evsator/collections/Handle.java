/*
 * Mutable pair of a RoadSegment reference and an int count, starting as null and zero.
 */
package com.evsator.collections;

import com.evsator.cache.RoadSegment;

public final class Handle {

    public RoadSegment node;
    public int count;

    public Handle() {
        this.node = null;
        this.count = 0;
    }
}
