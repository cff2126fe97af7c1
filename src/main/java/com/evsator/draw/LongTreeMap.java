package com.evsator.draw;

/**
 * AVL tree that links in the caller's LongTreeNode objects themselves. compareKey(k) > 0 means the
 * node's key is greater than k.
 */
public final class LongTreeMap {
	
	/**
	 * Root of the tree.
	 */
	private LongTreeNode root = null;
	
	/**
	 * Insert a node into the tree.
	 * 
	 * @param node
	 *            to insert.
	 */
	public final void put(final LongTreeNode node) {
		// The node is linked in as given, so it should carry no children and height 0. If its key
		// is already present, the existing node stays and this one is not added.
		this.root = insertNode(node, this.root);
	}
	
	/**
	 * Find a node in the tree.
	 * 
	 * @param findKey
	 *            to find the node from.
	 * @return the node found on success otherwise null.
	 */
	public final Object find(final long findKey) {
		
		LongTreeNode currentNode = null;
		LongTreeNode currentParent = null;
		long currentKey;
		
		// Set initial return value...
		for (currentParent = this.root, currentKey = findKey; currentParent != null;) {
			
			if (currentParent.compareKey(currentKey) > 0) {
				
				currentParent = currentParent.getLeft();
			} else if (currentParent.compareKey(currentKey) < 0) {
				
				currentParent = currentParent.getRight();
			} else {
				
				currentNode = currentParent;
				break;
			}
		}
		
		// Returns the stored node itself, or null when no key matches.
		return currentNode;
	}

	/**
	 * Return an iterator from this set.
	 */
	public final LongTreeIterator iterator() {
		return new LongTreeIterator(this);
	}


	/**
	 * Insert a node into the tree.
	 * 
	 * @param newNode
	 *            to insert.
	 * @param parentNode
	 *            to insert the new child node on.
	 * @return the new root of this subtree.
	 */
	private LongTreeNode insertNode(final LongTreeNode newNode, final LongTreeNode parentNode) {
		
		LongTreeNode workingNode;
		
		// Empty tree already or null
		if (parentNode == null) {

			return newNode;
		} else {
			// Compare
			if (parentNode.compareKey(newNode.getKey()) > 0) {

				parentNode.setLeft(insertNode(newNode, parentNode.getLeft()));
				if (height(parentNode.getLeft()) - height(parentNode.getRight()) == 2) {
					// A key below the left child's is the left-left case and needs one right
					// rotation; otherwise the left child is rotated left first.
					if (parentNode.getLeft().compareKey(newNode.getKey()) > 0) {
						// Simple case - left sided.
						workingNode = rotateRight(parentNode);
					} else {
						// Heavier / weighted (on right) double rotate.
						final LongTreeNode limit = parentNode;
						
						limit.setLeft(rotateLeft(limit.getLeft()));
						workingNode = rotateRight(limit);
					}
				}else{
					workingNode = parentNode;
				}
				
			} else if (parentNode.compareKey(newNode.getKey()) < 0) {

				parentNode.setRight(insertNode(newNode, parentNode.getRight()));

				if (height(parentNode.getRight()) - height(parentNode.getLeft()) == 2) {
					if (parentNode.getRight().compareKey(newNode.getKey()) < 0) {
						// Simple case - right sided.
						workingNode = rotateLeft(parentNode);
					} else {
						// Heavier / weighted (on left) double rotate.
						final LongTreeNode limit = parentNode;
						limit.setRight(rotateRight(limit.getRight()));
						workingNode = rotateLeft(limit);
					}
				}else{
					workingNode = parentNode;
				}
			} else{
				workingNode = parentNode;
			}
			
			// Same tree edit, left or right.
			workingNode.setHeight(Math.max(height(workingNode.getLeft()),
					height(workingNode.getRight())) + 1);
		}
		
		return workingNode;
	}

	/**
	 * Find the height of the child node.
	 * 
	 * @param currentNode
	 *            to find the height of.
	 * @return the height of the node.
	 */
	private static int height(final LongTreeNode currentNode) {
		// -1 for an empty subtree makes a leaf's height 0, so the balance test can compare against
		// a difference of 2.
		if(currentNode==null) return -1;
		return currentNode.getHeight();
	}

	/**
	 * The left child becomes the subtree root. workingNode's height is set first because temp's
	 * height depends on it.
	 */
	private LongTreeNode rotateRight(final LongTreeNode workingNode) {
		
		final LongTreeNode temp = workingNode.getLeft();
		
		workingNode.setLeft(temp.getRight());
		temp.setRight(workingNode);
		
		workingNode.setHeight(Math.max(height(workingNode.getLeft()),
				height(workingNode.getRight())) + 1);
		temp.setHeight(Math.max(height(temp.getLeft()), workingNode.getHeight()) + 1);
		
		return temp;
	}
	
	
	private LongTreeNode rotateLeft(final LongTreeNode workingNode) {
		
		final LongTreeNode temp = workingNode.getRight();
		workingNode.setRight(temp.getLeft());
		temp.setLeft(workingNode);
		
		workingNode.setHeight(Math.max(height(workingNode.getLeft()),
				height(workingNode.getRight())) + 1);
		
		temp.setHeight(Math.max(height(temp.getRight()), workingNode.getHeight()) + 1);
		
		return temp;
	}

	static LongTreeNode getRoot(final LongTreeMap tree) {
		return tree.root;
	}
	
}
