package com.evsator.label;

import java.util.Hashtable;

/**
 * The skin nodes of each screen named in skins/layout.xml. Each screen keeps one chain of nodes
 * linked through setParent: the head paints first and hands on to its parent, so nodes with a
 * lower torder are painted first (underneath). Nodes of equal order keep their file order.
 */
public final class SkinScreenMap {

	/** Set by the parse handler when any element carries a cmd attribute. */
	public static boolean hasCommands = false;

	private Hashtable screens = new Hashtable();

	public final void add(String screenName, SkinNode node) {
		SkinNode head = (SkinNode) screens.get(screenName);
		if (head == null || node.getOrder() < head.getOrder()) {
			node.setParent(head);
			screens.put(screenName, node);
			return;
		}
		SkinNode cur = head;
		while (cur.getParent() != null && cur.getParent().getOrder() <= node.getOrder()) {
			cur = cur.getParent();
		}
		node.setParent(cur.getParent());
		cur.setParent(node);
	}

	/** The first node of the named screen's chain, or null when the skin has no such screen. */
	public final SkinNode findNode(String screenName) {
		return (SkinNode) screens.get(screenName);
	}
}
