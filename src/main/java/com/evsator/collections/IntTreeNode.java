/*
 * Node of the int-keyed trees. The constructor sets both children to null and height to 0,
 * whatever children are passed.
 */
package com.evsator.collections;

final class IntTreeNode {

    int key;
    Object value;
    IntTreeNode left;
    IntTreeNode right;
    int height;

    IntTreeNode(int key, Object value, IntTreeNode left, IntTreeNode right) {
        this.key = key;
        this.value = value;
        this.left = null;
        this.right = null;
        this.height = 0;
    }
}
