package com.evsator.draw;

/**
 * A node that links itself into a LongTreeMap (an AVL tree keyed by a long): its key, the key
 * comparison, its two children and its height in the tree.
 */
public interface LongTreeNode {

	long getKey();

	/** Greater than 0 when this node's key is greater than key, 0 when equal, else less. */
	int compareKey(long key);

	LongTreeNode getLeft();

	LongTreeNode getRight();

	void setLeft(LongTreeNode node);

	void setRight(LongTreeNode node);

	int getHeight();

	void setHeight(int height);
}
