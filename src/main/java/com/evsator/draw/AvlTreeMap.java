/*
 * Keeps int keys mapped to Object values in a self-balancing AVL tree of AvlNode objects, where a
 * missing child counts as height -1 and a leaf as 0. put and remove rebuild the path from the root
 * recursively and store the returned subtree root back into root, so a rotation at the top reaches
 * the field too. Lookups walk the tree iteratively without changing it. Rotations recompute the
 * heights of the two nodes they move, and insert and remove refresh the heights of the other nodes
 * on the path as the recursion unwinds.
 */
package com.evsator.draw;

public final class AvlTreeMap {
    
    /**
     * Null means the map is empty; isEmpty and firstValue rely on that.
     */
    private AvlNode root = null;

    
    //--------------------------------------------------------------------------------------use
    public final void put(final int key, final Object value) {
        // An existing key keeps its old value: insertNode falls through both comparisons on an
        // equal key and only refreshes that node's height.
        root = insertNode(key, value, this.root);
    }

    
    //--------------------------------------------------------------------------------------use
    
    public final void remove(final int key) {
        // Removing a key that is not present walks down to a null child and leaves the tree's
        // shape unchanged.
        root = removeNode(this.root, key);
    }
    
    //--------------------------------------------------------------------------------------use
    
    private AvlNode removeNode(final AvlNode node, int key) {
        
        // Returns the new root of this subtree after deleting key; callers must store it in the
        // parent link, since the node may be replaced by a child or by a rotation.
        AvlNode current = null;
        AvlNode result = node;
        
        if (node != null) {
            // A node with two children is not unlinked: it takes the key and value of its in-order
            // predecessor, and the search continues left to delete that predecessor, which has at
            // most one right-free position and so at most one child.
            if (node.key == key) {
                // Found node to delete ok...
                if (node.left == null || node.right == null) {
                    
                    // Only one, or no children
                    if(node.right==null) {
                        // The remaining child, or null for a leaf, replaces the node; the parent's
                        // balance check then accounts for the shorter subtree.
                        current = node.left;
                    } else {
                        current = node.right;
                    }
                    return current;
                    
                } else {
                    // Find max on left...
                    current = node.left;
                    // The rightmost node of the left subtree holds the largest key below this
                    // node.
                    while(current.right != null) {
                        current = current.right;
                    }
                    // Take over its key and value, then remove it from the left subtree.
                    node.value = current.value;
                    node.key = current.key;
                    // Resetting key makes the key <= node.key branch below descend left; e.g.
                    // deleting 5 whose predecessor is 4 turns this node into 4 and then deletes
                    // the lower 4.
                    key = current.key;
                }
            }
            // After removing from the right, -2 means the left side is now two levels taller, e.g.
            // left height 1 against right -1 once the right child's only node is gone.
            if (key > node.key) {
                node.right = removeNode(node.right, key);
                if (height(node.right) - height(node.left) == -2) {
                    // If the left child's outer (left) subtree is at least as tall as its inner
                    // one, one right rotation rebalances; the equal case can only arise on removal
                    // and needs the single rotation.
                    if (height(node.left.left) >= height(node.left.right)) {
                        result = rotateRight(node);
                    } else {
                        if(node.left.right==null) {
                        System.out.println("before crash");
                            
                        }
                        result = rotateRightLeft(node);
                    }
                } else {
                    // No rotation: only this node's height needs refreshing, since the child's
                    // height may have dropped.
                    node.height = max(height(node.left), height(node.right)) + 1;
                }
                
            } else if (key <= node.key) {
                node.left = removeNode(node.left, key);
                // Mirror case: after removing from the left, the right side may be two levels
                // taller.
                if (height(node.left) - height(node.right) == -2) {
                    // The right child's outer (right) subtree decides between one left rotation
                    // and rotateLeftRight.
                    if (height(node.right.right) >= height(node.right.left)) {
                        if(node.right==null) {
                        System.out.println("before crash ?");
                            
                        }
                        result = rotateLeft(node);
                    } else {
                        result = rotateLeftRight(node);
                    }
                } else {
                    node.height = max(height(node.left), height(node.right)) + 1;
                }
            }
        }
        
        return result;
    }
    
    //--------------------------------------------------------------------------------------use
    
    private static int max(int lhs, int rhs) {
        return lhs > rhs ? lhs : rhs;
    }
    
    //--------------------------------------------------------------------------------------use
    
    public final Object firstValue() {
        
        final AvlNode first = AvlTreeMap.findMin(this.root);
        // Null both for an empty map and, through first.value below, for a smallest key stored
        // with a null value.
        if (first == null) {
            return null;
        }
        return first.value;
    }
    
    //--------------------------------------------------------------------------------------use
    
    public final boolean containsKey(final int forKey) {
        return containsKey(forKey, this.root);
    }

    
    //--------------------------------------------------------------------------------------use
    
    public final Object get(final int forKey) {
        // Returns null when the key is absent, which cannot be told apart from a stored null;
        // containsKey separates the two.
        return getValue(this.root, forKey);
    }
    
    //--------------------------------------------------------------------------------------use
    
    public final boolean isEmpty() {
        return this.root == null;
    }
    
    //--------------------------------------------------------------------------------------use
    
    public final AvlTreeIterator iterator() {
        return new AvlTreeIterator(this);
    }
    
    //--------------------------------------------------------------------------------------build
    
    private AvlNode insertNode(final int newKey, final Object newValue, final AvlNode node) {
        
        // Returns the root of this subtree after inserting; on the way back up a node whose one
        // side is exactly 2 taller is rotated. Example: inserting 3, 2, 1 leaves node 3 with left
        // height 1 and right -1; since 1 < 2, rotateRight makes 2 the root with children 1 and 3.
        AvlNode current = null;
        
        // Empty tree
        if(node==null) {
            current = new AvlNode(newKey, newValue, null, null);
            return current;
        }
        
        if (newKey < node.key) {
            // Left subtree insert
            node.left = insertNode(newKey, newValue, node.left);
            if (height(node.left) - height(node.right) == 2) {
                // The key went into the left child's left subtree, so one rotation fixes it;
                // otherwise it went into the inner side and a double rotation is needed.
                if (newKey < node.left.key) {
                    // Simple case - left sided.
                    current = rotateRight(node);
                } else {
                    // Heavier / weighted (on right) double rotate.
                    current = rotateRightLeft(node);
                }
            }
        } else if (newKey > node.key) {
            
            node.right = insertNode(newKey, newValue, node.right);
            
            if (height(node.right) - height(node.left) == 2) {
                if (newKey > node.right.key) {
                    
                    // Simple case - right sided.
                    current = rotateLeft(node);
                } else {
                    
                    // Heavier / weighted (on left) double rotate.
                    current = rotateLeftRight(node);
                }
            }
        }
        
        // With no rotation current is still null, so the node itself stays the subtree root.
        if(current == null){
            current=node;
        }
        // The recursive call may have grown a child, so the height is recomputed here; after a
        // rotation this recomputes the new root's height once more.
        current.height = Math.max(height(current.left), height(current.right)) + 1;
        return current;
    }
    
    //--------------------------------------------------------------------------------------use
    
    private static int height(final AvlNode node) {
        // Null counts as -1 so a leaf is 0 and a node with one leaf child has a balance difference
        // of 1.
        if(node==null) {
            return -1;
        }
        return node.height;
    }
    
    private static AvlNode findMin(final AvlNode node) {
        
        AvlNode current;
        
        if ((current = node) != null) {
            
            while (current.left != null) {
                
                current = current.left;
            }
        }
        
        return current;
    }
    
    //--------------------------------------------------------------------------------------use
    
    private AvlNode rotateRight(final AvlNode node) {
        
        // The left child becomes the subtree root and the old root takes its right subtree as the
        // new left, keeping key order; the old root's height is recomputed first because the new
        // root's height depends on it.
        AvlNode left = node.left;
        node.left = left.right;
        left.right = node;
        node.height = Math.max(height(node.left), height(node.right)) + 1;
        left.height = Math.max(height(left.left), node.height) + 1;
        return left;
    }
    
    //--------------------------------------------------------------------------------------use
    
    private AvlNode rotateLeft(final AvlNode node) {
        
        // Mirror of rotateRight: the right child is lifted and the old root's height is recomputed
        // before the new root's.
        AvlNode right = node.right;
        node.right = right.left;
        right.left = node;
        node.height = Math.max(height(node.left), height(node.right)) + 1;
        right.height = Math.max(height(right.right), node.height) + 1;
        return right;
    }
    
    //--------------------------------------------------------------------------------------use
    
    private AvlNode rotateRightLeft(final AvlNode node) {
        
        // Double rotation for a left child whose right subtree is taller: rotate that child left,
        // then this node right.
        node.left = rotateLeft(node.left);
        return rotateRight(node);
    }
    
    //--------------------------------------------------------------------------------------use
    
    private AvlNode rotateLeftRight(final AvlNode node) {
        
        // Mirror double rotation for a right child whose left subtree is taller.
        node.right = rotateRight(node.right);
        return rotateLeft(node);
    }
    
    //--------------------------------------------------------------------------------------use
    
    private static boolean containsKey(final int key, final AvlNode node) {
        
        AvlNode current;
        int currentKey;
        
        // Plain binary search; a match on the key alone counts, whatever the stored value.
        for (current = node, currentKey = key; current != null;) {
            
            if (currentKey < current.key) {
                
                current = current.left;
            } else if (currentKey > current.key) {
                
                current = current.right;
            } else {
                
                return true;
            }
        }
        
        return false;
    }
    
    //--------------------------------------------------------------------------------------use
    
    private static Object getValue(final AvlNode node, final int key) {
        
        AvlNode current;
        int currentKey;
        
        for (current = node, currentKey = key; current != null;) {
            
            if (currentKey < current.key) {
                
                current = current.left;
            } else if (currentKey > current.key) {
                
                current = current.right;
            } else {
                
                return current.value;
            }
        }
        
        return null;
    }
    
    static AvlNode getRoot(final AvlTreeMap tree) {
        return tree.root;
    }
    
}
