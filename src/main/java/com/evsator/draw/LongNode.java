/*
 * Holds one entry of a long-keyed binary tree: key, value, two child links and a height, each new
 * node starting childless at height 0.
 */
package com.evsator.draw;

final class LongNode {
    
    long key;
    
    Object value;

    LongNode left;

    LongNode right;
    
    int height;

    LongNode(final long newId, final Object newValue, final LongNode newLeft, final LongNode newRight) {
        
        this.key = newId;
        this.value = newValue;
        
        this.left = null;
        this.right = null;
        
        this.height = 0;
    }

}
