package com.evsator.map;

import com.evsator.draw.AvlTreeMap;
import com.evsator.draw.LongTreeNode;

/**
 * Link in a doubly linked chain. setNext and setPrev cast to LinkedNode, so passing any other
 * LongTreeNode throws ClassCastException.
 */
public final class LinkedNode implements LongTreeNode, CacheEntry
{
	static
	{
		b.b.a.a_2.a("57.2974");
		new AvlTreeMap();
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
		cachedScore = 0x80000000;
		count = 0;
		flags = 0;
	}

	public final LongTreeNode getPrev()
	{
		return prev;
	}

	public final LongTreeNode getNext()
	{
		return next;
	}

	/**
	 * Gives the sign of -l: 1 for negative l, -1 for positive, 0 for zero. Long.MIN_VALUE negates
	 * to itself, so it gives -1.
	 */
	public final int sign(long l)
	{
		long l1 = 0L - l;
		if(l1 == 0L)
			return 0;
		return l1 >= 0L ? 1 : -1;
	}

	public final void setNext(LongTreeNode longtreenode)
	{
		next = (LinkedNode)longtreenode;
	}

	public final void setPrev(LongTreeNode longtreenode)
	{
		prev = (LinkedNode)longtreenode;
	}

	public final int getLevel()
	{
		return level;
	}

	public final void setLevel(int value)
	{
		level = (short)value;
	}

	public final long getStamp()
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
