/*
 * Maps int keys to Object values in a plain binary search tree of TreeNode objects with no
 * rebalancing, so its depth depends on insertion order. put keeps the first value for a key, while
 * putDuplicate moves a colliding entry to the next free higher key. Removal replaces a two-child
 * node with its in-order predecessor's key and value, and firstValue reads the leftmost node.
 */
package com.evsator.draw;

import com.evsator.routing.RouteNode;

public final class ObjectTreeMap {

	private TreeNode root = null;

	// --------------------------------------------------------------------------------------use

	public final void put(final int key, final Object value) {
		// Inserting an existing key leaves the stored value unchanged.
		this.root = insertNode(key, value, this.root);
	}

	// --------------------------------------------------------------------------------------use

	public final void putDuplicate(final int key, final Object value) {
		this.root = insertDuplicateNode(key, value, this.root);
	}
	// --------------------------------------------------------------------------------------use

	public final void remove(final int key) {
		this.root = removeNode(this.root, key);
	}

	// --------------------------------------------------------------------------------------use

	private TreeNode removeNode(final TreeNode node, int key) {

		TreeNode current = null;

		if (node != null) {
			if (node.key == key) {
				// Found node to delete ok...
				if (node.left == null || node.right == null) {

					// Only one, or no children
					if (node.right == null) {
						current = node.left;
					} else {
						current = node.right;
					}
					return current;

				} else {
					// Find max on left...
					current = node.left;
					while (current.right != null) {
						current = current.right;
					}
					// Take over its key and value, then remove it from the left subtree.
					node.value = current.value;
					node.key = current.key;
					// Resetting key sends the equal-key branch left, to delete the predecessor
					// whose key and value were just copied up.
					key = current.key;
				}
			}
			if (key > node.key) {
				node.right = removeNode(node.right, key);
			} else if (key <= node.key) {
				node.left = removeNode(node.left, key);

			}
		}

		return node;
	}
	// --------------------------------------------------------------------------------------use

	public final Object firstValue() {

		// The leftmost node holds the smallest key; null is returned for an empty map.
		final TreeNode first = ObjectTreeMap.findMin(this.root);
		if (first == null) {
			return null;
		}
		return first.value;
	}

	private static TreeNode findMin(final TreeNode node) {

		TreeNode current;

		if ((current = node) != null) {

			while (current.left != null) {

				current = current.left;
			}
		}

		return current;
	}

	// --------------------------------------------------------------------------------------use

	public final IntTreeIterator iterator() {
		return new IntTreeIterator(this);
	}

	// --------------------------------------------------------------------------------------build

	private TreeNode insertNode(final int newKey, final Object newValue,
			final TreeNode node) {

		TreeNode current = null;

		// Empty tree
		if (node == null) {
			current = new TreeNode(newKey, newValue, null, null);
			return current;
		}

		if (newKey < node.key) {
			// Left subtree insert
			node.left = insertNode(newKey, newValue, node.left);
		} else if (newKey > node.key) {
			
			node.right = insertNode(newKey, newValue, node.right);
			
		}

		if (current == null) {
			current = node;
		}
		
		return current;
	}
 
	/**
	 * On a clash the entry is retried at key + 1 from the tree root, repeating until a free key is
	 * found. Example: with keys 4 and 5 present, putDuplicate(4, v) tries 5 and lands at 6, and a
	 * RouteNode value gets its cost raised twice, once per clash.
	 */
	private TreeNode insertDuplicateNode(final int newKey,
			final Object newValue, final TreeNode node) {

		TreeNode current = null;

		// Empty tree
		if (node == null) {
			current = new TreeNode(newKey, newValue, null, null);
			return current;
		}

		if (newKey < node.key) {
			// Left subtree insert
			node.left = insertDuplicateNode(newKey, newValue, node.left);
		} else if (newKey > node.key) {
			// Higher values go to the right hand side.
			node.right = insertDuplicateNode(newKey, newValue, node.right);
		} else {
			// Equal to value. Need to re-insert.
			if (newValue instanceof RouteNode) {

				((RouteNode) newValue).cost++; // to put in next level.
			}
			// The result is not stored because this.root is non-null here, so the call returns it
			// unchanged; the new node is linked in further down.
			insertDuplicateNode(newKey + 1, newValue, this.root);
		}

		if (current == null) {
			current = node;
		}
		return current;
	}

	static TreeNode getRoot(final ObjectTreeMap tree) {
		return tree.root;
	}

}
