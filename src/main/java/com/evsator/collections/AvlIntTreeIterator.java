package com.evsator.collections;

public final class AvlIntTreeIterator implements Cursor {

    // iterative in-order traversal of an avl tree.

    // nodes still to visit are kept in a second tree, ordered by key
    private AvlIntTree nodes;
    private IntTreeNode head;
    private IntTreeNode current = null;

    public final int index() {
        return -1;
    }

    public AvlIntTreeIterator(AvlIntTree tree) {
        this.nodes = new AvlIntTree();
        this.head = AvlIntTree.rootOf(tree);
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
        return new Integer(current.key);
    }

    public final Object next() {
        if (this.head == null) {
            return null;
        }
        final Object val = this.head.value;
        current = this.head;
        IntTreeNode rightNode = this.head.right;
        // Queues the left spine of head's right subtree, the keys just above head.
        while (rightNode != null) {
            nodes.put(rightNode.key, rightNode);
            rightNode = rightNode.left;
        }
        // firstValue walks left, so this is the pending node with the smallest key.
        this.head = (IntTreeNode) nodes.firstValue();
        if (this.head == null) {
            return val;
        }
        nodes.remove(this.head.key);
        return val;
    }
}
