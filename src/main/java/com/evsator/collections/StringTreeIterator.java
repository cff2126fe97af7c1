/*
 * Walks a LinkCollection's nodes in key order without recursion. The constructor descends to the
 * leftmost node and puts each node it passes into pending. next returns head, adds head's right
 * child and that child's chain of left children to pending, then takes pending's firstValue as the
 * new head and removes it.
 */
package com.evsator.collections;

public final class StringTreeIterator implements Cursor {

    // iterative in-order traversal of a string-keyed tree.

    // nodes still to visit are kept in a second tree, ordered by key
    private LinkCollection pending;
    private StringTreeNode head;
    private StringTreeNode current = null;

    public final int index() {
        return -1;
    }

    public StringTreeIterator(LinkCollection tree) {
        this.pending = new LinkCollection();
        this.head = LinkCollection.rootOf(tree);
        if (this.head == null) {
            return;
        }
        while (this.head.left != null) {
            this.pending.put(this.head.key, this.head);
            this.head = this.head.left;
        }
    }

    public final boolean hasNext() {
        return (this.head != null);
    }

    public final Object value() {
        return current.value;
    }

    public final Object key() {
        return current.key;
    }

    /**
     * Call this only while hasNext is true; value and key then describe the node just returned.
     */
    public final Object next() {
        final Object val = this.head.value;
        current = this.head;
        StringTreeNode rightNode = this.head.right;
        while (rightNode != null) {
            pending.put(rightNode.key, rightNode);
            rightNode = rightNode.left;
        }
        this.head = (StringTreeNode) pending.firstValue();
        if (this.head != null) {
            pending.remove(this.head.key);
        }
        return val;
    }
}
