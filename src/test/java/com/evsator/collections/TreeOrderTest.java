package com.evsator.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The AVL maps stay balanced under sorted inserts and removals and iterate in key order. */
public class TreeOrderTest {

	// Checks |h(left) - h(right)| <= 1 and the stored heights; returns the height.
	private static int checkInt(IntTreeNode n) {
		if (n == null) return -1;
		int l = checkInt(n.left), r = checkInt(n.right);
		assertTrue("unbalanced at " + n.key, Math.abs(l - r) <= 1);
		assertEquals(Math.max(l, r) + 1, n.height);
		return n.height;
	}

	private static int checkLong(LongTreeNode n) {
		if (n == null) return -1;
		int l = checkLong(n.left), r = checkLong(n.right);
		assertTrue("unbalanced at " + n.key, Math.abs(l - r) <= 1);
		return Math.max(l, r) + 1;
	}

	@Test
	public void intTreeStaysBalancedAndOrdered() {
		AvlIntTree tree = new AvlIntTree();
		for (int i = 0; i < 1024; i++) tree.put(i, "v" + i);
		// 1024 sorted keys: a perfect tree has height 10, AVL allows at most 14
		assertTrue(checkInt(AvlIntTree.rootOf(tree)) <= 11);
		for (int i = 0; i < 1024; i += 2) tree.remove(i);
		checkInt(AvlIntTree.rootOf(tree));
		AvlIntTreeIterator it = tree.iterator();
		int expect = 1;
		while (it.hasNext()) {
			assertEquals("v" + expect, it.next());
			assertEquals(new Integer(expect), it.key());
			expect += 2;
		}
		assertEquals(1025, expect);
		assertFalse(tree.containsKey(2));
		assertEquals("v3", tree.get(3));
		tree.put(3, "other");
		assertEquals("an existing key keeps its value", "v3", tree.get(3));
	}

	@Test
	public void nodeListOrdersKeysBeyondIntRange() {
		NodeList list = new NodeList();
		long[] keys = {5L << 40, -7L, 1L << 33, 0L, (1L << 33) + 1, Long.MIN_VALUE};
		for (int i = 0; i < keys.length; i++) list.put(keys[i], new Long(keys[i]));
		for (long k = 100; k > 0; k--) list.put(k << 34, null);
		checkLong(NodeList.rootOf(list));
		list.remove(1L << 33);
		assertNull(list.get(1L << 33));
		assertEquals(new Long((1L << 33) + 1), list.get((1L << 33) + 1));
		NodeListIterator it = new NodeListIterator(list);
		long last = Long.MIN_VALUE;
		int n = 0;
		while (it.hasNext()) {
			it.next();
			long k = ((Long) it.key()).longValue();
			assertTrue(n == 0 || k > last);
			last = k;
			n++;
		}
		assertEquals(keys.length - 1 + 100, n);
	}

	@Test
	public void linkCollectionIteratesByText() {
		LinkCollection links = new LinkCollection();
		String[] names = {"Zurich", "Amsterdam", "Gent", "Brussel", "Antwerpen", "Lier"};
		for (int i = 0; i < names.length; i++) links.put(names[i], "/wiki/" + names[i]);
		links.remove("Lier");
		assertEquals("/wiki/Gent", links.get("Gent"));
		assertEquals("/wiki/Amsterdam", links.firstValue());
		StringTreeIterator it = links.iterator();
		StringBuffer order = new StringBuffer();
		while (it.hasNext()) {
			it.next();
			order.append(it.key()).append(' ');
		}
		assertEquals("Amsterdam Antwerpen Brussel Gent Zurich ", order.toString());
	}

	@Test
	public void dataBufferIsBigEndian() {
		DataBuffer b = new DataBuffer();
		b.writeInt(0x01020304);
		b.writeShort((short) -2);
		b.writeSingleByte((short) 254);
		b.writeShort((short) 256);
		byte[] d = b.getData();
		assertEquals(1, d[0]);
		assertEquals(4, d[3]);
		assertEquals((byte) 0xFF, d[4]);
		assertEquals((byte) 0xFE, d[5]);
		assertEquals(0x01020304, b.readInt());
		assertEquals(65534, b.readShort());
		// FE escapes to a following two-byte value
		assertEquals(256, b.readCompactShort());
		assertTrue(b.atEnd());
	}
}
