/*
 * A tree node that keeps its left and right links, height and owning cache entry; its key is
 * always zero, and its public arrays and counters are left for callers to set.
 */
package com.evsator.map;

import com.evsator.cache.CacheEntry;
import com.evsator.collections.AvlIntTree;
import com.evsator.draw.LongTreeNode;
import lib.fixedpoint.math.NumberFormat;

public final class LinkedNode implements LongTreeNode
{
	static
	{
		NumberFormat.parse("57.2974");
		new AvlIntTree();
	}

	private LinkedNode prev;
	private LinkedNode next;
	private short level;
	private CacheEntry owner;
	public short values[];
	public short auxValues[];
	public int cachedScore;
	public int count;
	public short flags;

	public LinkedNode()
	{
		prev = null;
		next = null;
		owner = null;
		values = null;
		auxValues = null;
		// Starts at Integer.MIN_VALUE, the lowest int.
		cachedScore = 0x80000000;
		count = 0;
		flags = 0;
	}

	public final LongTreeNode getLeft()
	{
		return prev;
	}

	public final LongTreeNode getRight()
	{
		return next;
	}

	public final int compareKey(long l)
	{
		// Compares the fixed key zero with l: an l of 5 gives -1 and -3 gives 1, while
		// Long.MIN_VALUE negates to itself and gives -1.
		long l1 = 0L - l;
		if(l1 == 0L)
			return 0;
		return l1 >= 0L ? 1 : -1;
	}

	public final void setRight(LongTreeNode longtreenode)
	{
		// Throws ClassCastException unless the argument is a LinkedNode or null.
		next = (LinkedNode)longtreenode;
	}

	public final void setLeft(LongTreeNode longtreenode)
	{
		prev = (LinkedNode)longtreenode;
	}

	public final int getHeight()
	{
		return level;
	}

	public final void setHeight(int value)
	{
		// Values outside the short range wrap when narrowed.
		level = (short)value;
	}

	public final long getKey()
	{
		return 0L;
	}

	public final boolean isDirty()
	{
		return false;
	}

	public final short getCount()
	{
		return 0;
	}

	public final void setOwner(CacheEntry cacheentry)
	{
		owner = cacheentry;
	}

	public final CacheEntry getOwner()
	{
		return owner;
	}
}
