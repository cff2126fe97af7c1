/*
 * Chunk of blockSize slots for ObjectStack; count is the number of filled slots.
 */
package com.evsator.collections;

final class StackBlock {

    Object[] items;
    short count;
    public StackBlock next;

    StackBlock(ObjectStack outer) {
        this.items = new Object[ObjectStack.blockSize];
        this.count = 0;
        this.next = null;
    }
}
