package com.evsator.collections;

public final class UnbalancedIntTreeIterator implements Cursor {

    // iterative in-order traversal of an unbalanced tree.

    // nodes still to visit are kept in a second tree, ordered by key
    private UnbalancedIntTree pending;
    private IntTreeNode head;
    private IntTreeNode current = null;

    public UnbalancedIntTreeIterator(UnbalancedIntTree tree) {
        this.pending = new UnbalancedIntTree();
        this.head = UnbalancedIntTree.rootOf(tree);
        if (this.head == null) {
            return;
        }
        // Descends to the smallest key, keeping each ancestor passed as pending.
        while (this.head.left != null) {
            this.pending.put(head.key, head);
            this.head = this.head.left;
        }
    }

    public boolean hasNext() {
        return (this.head != null);
    }

    public Object value() {
        return current.value;
    }

    /**
     * Returns the value, as value() does; the int key comes from index().
     */
    public Object key() {
        return current.value;
    }

    public int index() {
        return current.key;
    }

    /**
     * Requires hasNext(); head is read without a null check.
     */
    public Object next() {
        final Object val = this.head.value;
        current = this.head;
        IntTreeNode rightNode = this.head.right;
        while (rightNode != null) {
            pending.put(rightNode.key, rightNode);
            rightNode = rightNode.left;
        }
        // firstValue walks left, so this is the pending node with the smallest key.
        this.head = (IntTreeNode) pending.firstValue();
        if (this.head != null) {
            pending.remove(this.head.key);
        }
        return val;
    }
}
