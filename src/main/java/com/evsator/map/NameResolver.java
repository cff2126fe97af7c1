package com.evsator.map;

import com.evsator.cache.GroupEntry;
import com.evsator.collections.AvlIntTree;
import com.evsator.collections.Connection2;
import com.evsator.collections.Cursor;
import com.evsator.ui.AppConfig;

/**
 * Names of ways for the map labels. A way's name is the street record (cache.GroupEntry, file
 * "Street0") whose id is the way id. getName answers from the names already read and queues the
 * others; resolvePending (directly or as a thread) reads the queued ones in one pass.
 */
public final class NameResolver implements Runnable {

	private NavApp owner;
	private AvlIntTree names = new AvlIntTree();
	private AvlIntTree pending = new AvlIntTree();
	private boolean running = false;

	public NameResolver(NavApp owner) {
		this.owner = owner;
	}

	/** The name of a way, or null while it is not read yet (it is queued) or there is none. */
	public final synchronized String getName(int wayId) {
		Object name = names.get(wayId);
		if (name == null) {
			pending.put(wayId, new Integer(wayId));
			return null;
		}
		return name instanceof String ? (String) name : null;
	}

	/** Like getName, but reads the name at once; "" for a way without a name (the road name). */
	public final String resolve(int wayId) {
		String name = getName(wayId);
		if (name == null && hasPending()) {
			resolvePending();
			name = getName(wayId);
		}
		return name == null ? "" : name;
	}

	public final synchronized boolean hasPending() {
		return !pending.isEmpty() && !running;
	}

	/** Reading is done on a thread when the names come from the file system. */
	public final boolean needsThread() {
		return AppConfig.getMapPath().startsWith("//local");
	}

	public final void resolvePending() {
		AvlIntTree ids;
		synchronized (this) {
			if (running || pending.isEmpty()) return;
			running = true;
			ids = pending;
			pending = new AvlIntTree();
		}
		AvlIntTree found = new Connection2().collectMatches(new GroupEntry(), AppConfig.getMapPath(), ids, null);
		synchronized (this) {
			Cursor cursor = found.iterator();
			while (cursor.hasNext()) {
				GroupEntry street = (GroupEntry) cursor.next();
				names.put(street.id, street.getDisplayName());
			}
			cursor = ids.iterator();
			while (cursor.hasNext()) {
				int id = ((Integer) cursor.next()).intValue();
				// a way without a street record gets a marker, so it is not looked up again
				if (names.get(id) == null) names.put(id, Boolean.FALSE);
			}
			running = false;
		}
	}

	public final void run() {
		resolvePending();
	}
}
