/*
 * Maps int keys to objects in an AVL tree. put and remove descend recursively from root and
 * rebalance each node on the way back with single or double rotations, storing each returned
 * subtree root back into the parent's link or into root. Every node caches its height, and
 * heightOf counts an absent child as -1. Lookups walk the tree iteratively, and rootOf lets the
 * package's iterator read the nodes directly.
 */
package com.evsator.collections;

public final class AvlIntTree {

    private IntTreeNode root = null;

    public final void clear() {
        root = null;
    }

    public final void put(int key, Object obj) {
        // A key already present is left untouched: insertNode neither replaces its value nor adds
        // a node.
        root = insertNode(key, obj, root);
    }

    public final void remove(int key) {
        root = removeNode(root, key);
    }

    // avl delete
    // determine if we need to balance.
    private IntTreeNode removeNode(IntTreeNode current, int key) {
        IntTreeNode aux;
        if (current != null) {
            if (current.key == key) {
                // With zero or one child, that child (or null) takes this node's place, and the
                // parent recomputes its own height on return.
                if (current.left == null || current.right == null) {
                    aux = (current.right == null) ? current.left : current.right;
                    return aux;
                } else {
                    // With two children, the node takes its in-order predecessor's key and value,
                    // then deletion continues for that key. The <= branch below sends it into the
                    // left subtree, where the predecessor has no right child.
                    IntTreeNode predecessor = current.left;
                    while (predecessor.right != null) {
                        predecessor = predecessor.right;
                    }
                    current.value = predecessor.value;
                    current.key = predecessor.key;
                    key = predecessor.key;
                }
            }
            // A key that is not in the tree reaches a null subtree and every link comes back
            // unchanged.
            if (key > current.key) {
                current.right = removeNode(current.right, key);
                // The right side shrank, so the left may now be two taller. If the left child's
                // left subtree is at least as tall as its right, one right rotation fixes it;
                // otherwise a left-right double rotation does. The rotations reset heights, so
                // only the else branch recomputes them.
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
                // Mirror of the right-side case: the right subtree may now be two taller.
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
        IntTreeNode node = this.root;
        if (node != null) {
            while (node.left != null) {
                node = node.left;
            }
        }
        // The leftmost node has the smallest key; an empty tree gives null.
        return (node == null) ? null : node.value;
    }

    public boolean containsKey(final int key) {
        IntTreeNode searchedNode;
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

    public Object get(final int key) {
        IntTreeNode searchedNode;
        for (searchedNode = this.root; searchedNode != null; ) {
            if (key < searchedNode.key) {
                searchedNode = searchedNode.left;
            } else {
                // This is reached only when key is not less, so the test means equal.
                if (key <= searchedNode.key) {
                    return searchedNode.value;
                }
                searchedNode = searchedNode.right;
            }
        }
        return null;
    }

    public boolean isEmpty() {
        return root == null;
    }

    public AvlIntTreeIterator iterator() {
        return new AvlIntTreeIterator(this);
    }

    // avl internal helpers
    private IntTreeNode insertNode(int key, Object obj, IntTreeNode current) {
        if (current == null) {
            current = new IntTreeNode(key, obj, null, null);
        } else if (key < current.key) {
            current.left = insertNode(key, obj, current.left);
            // Only the path that just grew can reach a difference of 2. Comparing the new key with
            // the left child tells left-left (one right rotation) from left-right (double
            // rotation).
            if (heightOf(current.left) - heightOf(current.right) == 2) {
                if (key < current.left.key) {
                    current = rotateRight(current);
                } else {
                    current = doubleRightRotate(current);
                }
            }
        } else if (key > current.key) {
            current.right = insertNode(key, obj, current.right);
            // For example, inserting 1, 2, 3 in order leaves node 1 with right height 1 and left
            // height -1. Since 3 > 2, rotateLeft makes 2 the subtree root with children 1 and 3.
            if (heightOf(current.right) - heightOf(current.left) == 2) {
                if (key > current.right.key) {
                    current = rotateLeft(current);
                } else {
                    current = doubleLeftRotate(current);
                }
            }
        }
        // This runs on every path, including new leaves and keys already present.
        current.height = Math.max(heightOf(current.left), heightOf(current.right)) + 1;
        return current;
    }

    private static int heightOf(IntTreeNode current) {
        int height;
        // Using -1 for an absent subtree gives a leaf height max(-1, -1) + 1 = 0.
        if (current == null) {
            height = -1;
        } else {
            height = current.height;
        }
        return height;
    }

    /**
     * Lifts the left child into this place and hands its right subtree to current. current's
     * height is set first because the lifted node's height depends on it.
     */
    private IntTreeNode rotateRight(IntTreeNode current) {
        final IntTreeNode node = current.left;
        current.left = node.right;
        node.right = current;
        current.height = Math.max(heightOf(current.left), heightOf(current.right)) + 1;
        node.height = Math.max(heightOf(node.left), current.height) + 1;
        return node;
    }

    /**
     * Mirror of rotateRight: the right child rises and its left subtree moves under current.
     */
    private IntTreeNode rotateLeft(IntTreeNode current) {
        final IntTreeNode node = current.right;
        current.right = node.left;
        node.left = current;
        current.height = Math.max(heightOf(current.left), heightOf(current.right)) + 1;
        node.height = Math.max(heightOf(node.right), current.height) + 1;
        return node;
    }

    /**
     * Left-right case: rotating the left child first moves the taller inner grandchild to the
     * outside, so one right rotation then balances the node.
     */
    private IntTreeNode doubleRightRotate(IntTreeNode current) {
        current.left = rotateLeft(current.left);
        return rotateRight(current);
    }

    private IntTreeNode doubleLeftRotate(IntTreeNode current) {
        current.right = rotateRight(current.right);
        return rotateLeft(current);
    }

    /**
     * Package access for AvlIntTreeIterator, which walks the nodes itself.
     */
    static IntTreeNode rootOf(AvlIntTree tree) {
        return tree.root;
    }
}
