package com.evsator.collections;

public final class NodeListIterator implements Cursor {

    // iterative in-order traversal of a NodeList.

    // nodes still to visit are kept in a second tree, ordered by key
    private NodeList nodes;
    private LongTreeNode head;
    private LongTreeNode current = null;

    public final int index() {
        return -1;
    }

    public NodeListIterator(NodeList tree) {
        this.nodes = new NodeList();
        this.head = NodeList.rootOf(tree);
        if (this.head == null) {
            return;
        }
        // Descends to the smallest key, keeping each ancestor passed as pending.
        while (this.head.left != null) {
            nodes.put(head.key, head);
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
        // Valid only after next(); boxes the key of the node it returned.
        return new Long(current.key);
    }

    public final Object next() {
        if (this.head == null) {
            return null;
        }
        final Object val = this.head.value;
        current = this.head;
        LongTreeNode rightNode = this.head.right;
        // Queues the left spine of head's right subtree, the keys just above head.
        while (rightNode != null) {
            nodes.put(rightNode.key, rightNode);
            rightNode = rightNode.left;
        }
        // firstValue walks left, so this is the pending node with the smallest key.
        this.head = (LongTreeNode) nodes.firstValue();
        if (this.head == null) {
            return val;
        }
        nodes.remove(this.head.key);
        return val;
    }
}
