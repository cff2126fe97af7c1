/*
 * Long-keyed tree node with a slot index. The constructor leaves both children null, height 0 and
 * slot 0, whatever children are passed.
 */
package com.evsator.collections;

final class LongTreeNode {

    long key;
    Object value;
    LongTreeNode left;
    LongTreeNode right;
    int height;
    // index of the value in NodeList.values
    int slot;

    LongTreeNode(long key, Object value, LongTreeNode left, LongTreeNode right) {
        this.key = key;
        this.value = value;
        this.left = null;
        this.right = null;
        this.height = 0;
    }
}
