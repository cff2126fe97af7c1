/*
 * Maps long keys to values in sorted order and also mirrors every value into the public values
 * array, so callers can scan values by index without walking the tree. Each node remembers its
 * slot: insertNode asks takeSlot for one when it creates a node, remove clears the slot before
 * unlinking the node, and removeNode carries the slot along when a predecessor takes a deleted
 * node's place. NodeListIterator walks the tree in key order through rootOf and keeps its pending
 * nodes in a second NodeList.
 */
package com.evsator.collections;

/**
 * Self-balancing AVL tree keyed by long, built as AvlIntTree: a leaf has height 0, a missing child
 * counts as -1, and sibling subtrees differ in height by at most 1.
 */
public final class NodeList {

    private LongTreeNode root = null;
    /**
     * Every value also sits in a slot of values, null where one was removed, so the table can be
     * walked from 0 to capacity while values are removed. Slots up to used have been handed out.
     */
    public Object[] values = new Object[16];
    /**
     * Length of values; starts at 16, grows only by doubling, and clear sets it back to 16.
     */
    public int capacity = 16;
    /**
     * Next free slot; slots below it hold either live values or nulls left by remove.
     */
    private int used = 0;
    /**
     * Count of live values, raised by takeSlot and lowered by remove; it decides whether a full
     * table doubles.
     */
    private int size = 0;

    public final void clear() {
        root = null;
        values = new Object[16];
        capacity = 16;
        used = 0;
        size = 0;
    }

    public final void put(long key, Object obj) {
        root = insertNode(key, obj, root);
    }

    /**
     * The node is found first so its slot can be cleared and counted gone; a key not present
     * changes neither the table nor the tree.
     */
    public final void remove(long key) {
        LongTreeNode node = root;
        while (node != null && node.key != key) {
            node = (key < node.key) ? node.left : node.right;
        }
        if (node != null) {
            values[node.slot] = null;
            size--;
        }
        root = removeNode(root, key);
    }

    /**
     * A full table is compacted in key order when at most half of it is in use, else doubled.
     */
    private int takeSlot(Object obj) {
        // Only a full table is rebuilt. Example: capacity 16, used 16, size 10: 10 > 8, so the
        // table becomes 32 long, the 10 live values go to slots 0 to 9 in key order and obj gets
        // slot 10. With size 6 the length stays 16, the values fill 0 to 5 and obj gets 6.
        if (used == capacity) {
            if (size > capacity / 2) {
                capacity *= 2;
            }
            values = new Object[capacity];
            used = 0;
            // The node being inserted is not yet linked under root, so renumber skips it and it
            // gets the slot right after the packed values.
            renumber(root);
        }
        // renumber reassigns every node's slot, so slot numbers read before a rebuild no longer
        // match after it.
        values[used] = obj;
        size++;
        return used++;
    }

    private void renumber(LongTreeNode node) {
        if (node != null) {
            renumber(node.left);
            values[used] = node.value;
            node.slot = used++;
            renumber(node.right);
        }
    }

    // avl delete
    // determine if we need to balance.
    private LongTreeNode removeNode(LongTreeNode current, long key) {
        LongTreeNode aux;
        if (current != null) {
            if (current.key == key) {
                if (current.left == null || current.right == null) {
                    aux = (current.right == null) ? current.left : current.right;
                    return aux;
                } else {
                    LongTreeNode predecessor = current.left;
                    while (predecessor.right != null) {
                        predecessor = predecessor.right;
                    }
                    current.value = predecessor.value;
                    current.key = predecessor.key;
                    // The predecessor's slot moves with its value, so its entry in values stays
                    // tied to the surviving node; the deleted key's slot was already cleared by
                    // remove.
                    current.slot = predecessor.slot;
                    key = predecessor.key;
                }
            }
            if (key > current.key) {
                current.right = removeNode(current.right, key);
                // Removing on the right may leave the left two taller; a single right rotation
                // fixes a left-left shape, a double rotation a left-right shape.
                if (heightOf(current.right) - heightOf(current.left) == -2) {
                    if (heightOf(current.left.left) >= heightOf(current.left.right)) {
                        current = rotateRight(current);
                    } else {
                        if (current.left.right == null) {
                            System.out.println("before crash");
                        }
                        current = doubleRightRotate(current);
                    }
                } else {
                    current.height = max(heightOf(current.left), heightOf(current.right)) + 1;
                }
            } else if (key <= current.key) {
                current.left = removeNode(current.left, key);
                if (heightOf(current.left) - heightOf(current.right) == -2) {
                    if (heightOf(current.right.right) >= heightOf(current.right.left)) {
                        if (current.right == null) {
                            System.out.println("before crash ?");
                        }
                        current = rotateLeft(current);
                    } else {
                        current = doubleLeftRotate(current);
                    }
                } else {
                    current.height = max(heightOf(current.left), heightOf(current.right)) + 1;
                }
            }
        }
        return current;
    }

    private static int max(int i, int j) {
        return (i > j) ? i : j;
    }

    public Object firstValue() {
        LongTreeNode node = this.root;
        if (node != null) {
            while (node.left != null) {
                node = node.left;
            }
        }
        return (node == null) ? null : node.value;
    }

    /**
     * Unlike get, tells a key stored with a null value apart from a missing key.
     */
    public boolean containsKey(final long key) {
        LongTreeNode searchedNode;
        for (searchedNode = this.root; searchedNode != null; ) {
            if (key < searchedNode.key) {
                searchedNode = searchedNode.left;
            } else if (key > searchedNode.key) {
                searchedNode = searchedNode.right;
            } else {
                return true;
            }
        }
        return false;
    }

    public Object get(final long key) {
        LongTreeNode searchedNode;
        for (searchedNode = this.root; searchedNode != null; ) {
            if (key < searchedNode.key) {
                searchedNode = searchedNode.left;
            } else {
                if (key <= searchedNode.key) {
                    return searchedNode.value;
                }
                searchedNode = searchedNode.right;
            }
        }
        return null;
    }

    public NodeListIterator iterator() {
        return new NodeListIterator(this);
    }

    // avl internal helpers
    private LongTreeNode insertNode(long key, Object obj, LongTreeNode current) {
        if (current == null) {
            current = new LongTreeNode(key, obj, null, null);
            // Only a new node takes a slot; an existing key keeps its old value and slot, so put
            // never replaces a value.
            current.slot = takeSlot(obj);
        } else if (key < current.key) {
            current.left = insertNode(key, obj, current.left);
            if (heightOf(current.left) - heightOf(current.right) == 2) {
                if (key < current.left.key) {
                    current = rotateRight(current);
                } else {
                    current = doubleRightRotate(current);
                }
            }
        } else if (key > current.key) {
            current.right = insertNode(key, obj, current.right);
            if (heightOf(current.right) - heightOf(current.left) == 2) {
                if (key > current.right.key) {
                    current = rotateLeft(current);
                } else {
                    current = doubleLeftRotate(current);
                }
            }
        }
        current.height = Math.max(heightOf(current.left), heightOf(current.right)) + 1;
        return current;
    }

    private static int heightOf(LongTreeNode current) {
        int height;
        if (current == null) {
            height = -1;
        } else {
            height = current.height;
        }
        return height;
    }

    /**
     * The left child becomes the subtree root and its right subtree moves under current; current's
     * height is recomputed first because node's height is derived from it.
     */
    private LongTreeNode rotateRight(LongTreeNode current) {
        final LongTreeNode node = current.left;
        current.left = node.right;
        node.right = current;
        current.height = Math.max(heightOf(current.left), heightOf(current.right)) + 1;
        node.height = Math.max(heightOf(node.left), current.height) + 1;
        return node;
    }

    private LongTreeNode rotateLeft(LongTreeNode current) {
        final LongTreeNode node = current.right;
        current.right = node.left;
        node.left = current;
        current.height = Math.max(heightOf(current.left), heightOf(current.right)) + 1;
        node.height = Math.max(heightOf(node.right), current.height) + 1;
        return node;
    }

    private LongTreeNode doubleRightRotate(LongTreeNode current) {
        current.left = rotateLeft(current.left);
        return rotateRight(current);
    }

    private LongTreeNode doubleLeftRotate(LongTreeNode current) {
        current.right = rotateRight(current.right);
        return rotateLeft(current);
    }

    /**
     * Gives NodeListIterator the root to start its in-order walk without making the root public.
     */
    static LongTreeNode rootOf(NodeList tree) {
        return tree.root;
    }
}
