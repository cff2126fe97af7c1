package com.evsator.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The AVL map stays balanced under sorted inserts and removals and iterate in key order. */
public class TreeOrderTest {

	// Checks |h(left) - h(right)| <= 1 and the stored heights; returns the height.
	private static int checkInt(IntTreeNode n) {
		if (n == null) return -1;
		int l = checkInt(n.left), r = checkInt(n.right);
		assertTrue("unbalanced at " + n.key, Math.abs(l - r) <= 1);
		assertEquals(Math.max(l, r) + 1, n.height);
		return n.height;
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
}
