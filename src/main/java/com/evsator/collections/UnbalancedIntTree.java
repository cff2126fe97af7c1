/*
 * Maps int keys to objects in a plain binary search tree that is never rebalanced. Keys inserted
 * in sorted order make the tree depth, and the recursion depth of put, putCounted and remove,
 * equal to the number of keys. put keeps the first object stored for a key, while putCounted moves
 * a colliding object on to the next free key above it. remove copies an in-order predecessor the
 * way AvlIntTree does, and the iterator reads the nodes through rootOf.
 */
package com.evsator.collections;

import com.evsator.guidance.PolylineNode;

public final class UnbalancedIntTree {

    private IntTreeNode root = null;

    public final void put(int key, Object obj) {
        root = insertNode(key, obj, root);
    }

    public final void putCounted(int key, Object obj) {
        root = insertCounted(key, obj, root);
    }

    public final void remove(int key) {
        root = removeNode(root, key);
    }

    // plain binary search tree delete, no rebalancing
    private IntTreeNode removeNode(IntTreeNode current, int key) {
        IntTreeNode aux;
        if (current != null) {
            if (current.key == key) {
                if (current.left == null || current.right == null) {
                    aux = (current.right == null) ? current.left : current.right;
                    return aux;
                } else {
                    // Two children: the predecessor's key and value are copied in and deletion
                    // goes on for that key, which the <= branch sends left.
                    IntTreeNode predecessor = current.left;
                    while (predecessor.right != null) {
                        predecessor = predecessor.right;
                    }
                    current.value = predecessor.value;
                    current.key = predecessor.key;
                    key = predecessor.key;
                }
            }
            if (key > current.key) {
                current.right = removeNode(current.right, key);

            } else if (key <= current.key) {
                current.left = removeNode(current.left, key);
            }
        }
        return current;
    }

    public Object firstValue() {
        IntTreeNode node = this.root;
        if (node != null) {
            while (node.left != null) {
                node = node.left;
            }
        }
        return (node == null) ? null : node.value;
    }

    public UnbalancedIntTreeIterator iterator() {
        return new UnbalancedIntTreeIterator(this);
    }

    // internal helpers
    private IntTreeNode insertNode(int key, Object obj, IntTreeNode current) {
        if (current == null) {
            current = new IntTreeNode(key, obj, null, null);
        } else if (key < current.key) {
            current.left = insertNode(key, obj, current.left);
        } else if (key > current.key) {
            current.right = insertNode(key, obj, current.right);
        }
        return current;
    }

    // on a key collision, counts it and retries with the next key from the root
    private IntTreeNode insertCounted(int key, Object obj, IntTreeNode current) {
        if (current == null) {
            current = new IntTreeNode(key, obj, null, null);
        } else if (key < current.key) {
            current.left = insertCounted(key, obj, current.left);
        } else if (key > current.key) {
            current.right = insertCounted(key, obj, current.right);
        } else {
            if (obj instanceof PolylineNode) {
                ((PolylineNode) obj).duplicateCount++;
            }
            // Retries from the root field with key + 1. The new node is linked in place and the
            // returned subtree is discarded, while this node is returned unchanged. For example,
            // with keys 5 and 6 already taken, putCounted(5, node) raises duplicateCount twice and
            // stores the object under key 7.
            insertCounted((key + 1), obj, root);
        }
        return current;
    }

    static IntTreeNode rootOf(UnbalancedIntTree tree) {
        return tree.root;
    }
}
