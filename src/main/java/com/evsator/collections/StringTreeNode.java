/*
 * String-keyed tree node. The constructor leaves both children null and height 0, whatever
 * children are passed.
 */
package com.evsator.collections;

final class StringTreeNode {

    String key;
    Object value;
    StringTreeNode left;
    StringTreeNode right;
    int height;

    StringTreeNode(String key, Object value, StringTreeNode left, StringTreeNode right) {
        this.key = key;
        this.value = value;
        this.left = null;
        this.right = null;
        this.height = 0;
    }
}
