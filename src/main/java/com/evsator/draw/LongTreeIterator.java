/*
 * Walks a LongTreeMap in ascending key order without recursion, keeping nodes still to visit in a
 * NodeList keyed by node key. The constructor stacks the root's left spine and holds the leftmost
 * node as next; each next() returns that node itself, stacks its right child's left spine, and
 * takes and removes the pending node from firstValue as the new next, so the order rests on
 * firstValue yielding the lowest pending key.
 */
package com.evsator.draw;

import com.evsator.collections.Cursor;
import com.evsator.collections.NodeList;

/**
 * 
 * Iterate tree with ascending keys.
 * 
 * 
 */
public final class LongTreeIterator implements Cursor {
	
	private NodeList stack;
	
	private LongTreeNode next;
	
	private LongTreeNode current = null;
	
	// --------------------------------------------------------------------------------------size

	public final int index() {
		return -1;
	}
	
	// --------------------------------------------------------------------------------------build

	public LongTreeIterator(final LongTreeMap tree) {

		this.stack = new NodeList();
		this.next = (LongTreeMap.getRoot(tree));

		if (this.next != null) {

			while (this.next.getLeft() != null) {

				this.stack.put(this.next.getKey(), this.next);
				this.next = this.next.getLeft();
			}
		} else {

			return;
		}
	}

	// --------------------------------------------------------------------------------------hasNext

	final public boolean hasNext() {

		if (this.next != null) {

			return true;
		} else {

			return false;
		}
	}

	final public Object value() {

		return this.current;
	}

	final public Object key() {

		// Valid only after next() has been called, since current starts null.
		return new Long(this.current.getKey());
	}

	final public Object next() {

		if (this.next == null)
			return null;

		final LongTreeNode datum = this.next;

		this.current = this.next;

		LongTreeNode buffer = this.next.getRight();

		while (buffer != null) {

			this.stack.put(buffer.getKey(), buffer);
			buffer = buffer.getLeft();
		}
		// get it on the way back.
		this.next = (LongTreeNode) (this.stack.firstValue());

		if (this.next != null) {

			this.stack.remove(this.next.getKey());
		}

		return datum;
	}

}
