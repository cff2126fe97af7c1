package com.evsator.collections;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reader of the map data files.
 *
 * File layout (all numbers big-endian, UTF = DataOutputStream.writeUTF: u16 byte count + UTF-8):
 * - A record type is stored in files named getName() + n in the map folder, n = 0, 1, ... (the
 *   callers pass the first file number and the number of files; the shipped map has only n = 0).
 *   Names: "Tiles" (cache.SegmentData), "Route" (SegmentData with loadFull: route super tiles),
 *   "City" (cache.CityRecord), "CityIndex" (cache.CityEntry), "Street" (cache.GroupEntry),
 *   "CityWay" (cache.CityWayIndex), "Poi" (cache.PoiMessage) - each record class's getName()
 *   decides.
 * - A file is a plain sequence of entries, each:  UTF key, s32 length, length bytes of body.
 *   The body is exactly what the record's readFrom(InputStream) reads. The key is the text the
 *   record is looked up by: the decimal record id for records fetched by number (getType(0) of
 *   the record gives the same id), or the upper-case search text for the name indexes
 *   (CityEntry: city name; CityWay: city id followed by the street name).
 * - Entries need no order; a lookup scans the files in turn.
 * - A way's name is the "Street" record whose id is the way id (map.NameResolver labels the map
 *   with it); a way record may carry a label of its own (a road number), shown instead.
 * Body of a "Tiles" record (SegmentData): s32 segment key ((x >> 12 << 14) + (y >> 12), also the
 * route tile id), s32 n, n bytes of ways, s32 m, m bytes of traffic ({s32, u24}, unused), s32 r,
 * r bytes of route graph. Ways: groups of u16 way class, u16 byte count, then per way: s32 way
 * id, u8 WayConfig type, u8 drive (bit 0 roundabout, 2 = one-way), u8 speed class (the WayConfig
 * type whose defaultspeed applies), s8 layer (-1 on the ground, 0 and up raised: a bridge), label
 * (u8 byte count and UTF-8 bytes, FF for none), cshort nLat, cshort nLon (cshort: u8, or FE then
 * u16), nLat bytes of grid x (s32 per point), nLon bytes of grid y (s32 per point). A way
 * crossing several segments is stored whole in each. A way of a WayConfig type with area set is
 * a closed outline: it also forms the area layer of its type (map.MapLayer).
 * Route graph (nodes are junctions and way ends, keyed by packed point key x << 26 + y): groups of
 * u16 way class, u16 byte count, then per way: s32 way id, s16 WayConfig type, s16 flags (bit 0
 * roundabout, 2 = one-way), u8 shape bytes (0), u8 edge bytes, then edges: u24 from-index, u8 zoom,
 * u8 mark, and for a neighbour in the same segment (mark != FF) u24 cost, u24 to-index, else (mark
 * FF) u8 zoom, u24 cost, s32 x, s32 y. A point index is ((x & 4095) << 12) + (y & 4095); cost is the
 * length in metres along the way. The reverse edge is implied unless the way is one-way.
 * Body of a "Route" record (SegmentData with loadFull, a route super tile of 65536 x 65536, id
 * (x >> 16 << 10) + (y >> 16)): s32 id, s32 n, n bytes: per way s32 way id, s16 type, s16 flags,
 * u8 0, u8 edge bytes, edges: u16 x, u16 y (within the super tile), u24 cost (metres), s32 to-x,
 * s32 to-y (both directions listed; the one against the way's point order has 1 << 23 added to
 * its cost).
 */
public final class Connection2 {

	/** 0 until init found the route data, 1 when it is there, -1 when it is missing. */
	public static int initState = 0;

	public Connection2() {
	}

	/** Records whose key starts with prefix and contains every word, at most max. */
	public final AvlIntTree query(Message proto, Message cmp, String path, String prefix, int first, int count, int max, String[] words) {
		return read(proto, path, prefix, null, words, first, count, max);
	}

	/** Records whose id is a key of ids, at most max. */
	public final AvlIntTree query(Message proto, Message cmp, String path, AvlIntTree ids, int first, int count, int max) {
		return read(proto, path, null, ids, null, first, count, max);
	}

	/** Records (file 0) whose id is a key of ids. */
	public final AvlIntTree collectMatches(Message proto, String path, AvlIntTree ids, String[] words) {
		return read(proto, path, null, ids, words, 0, 1, Integer.MAX_VALUE);
	}

	/** The records with the given id, at most max. */
	public final AvlIntTree fetch(Message proto, Message cmp, String path, int key, int first, int count, int max) {
		AvlIntTree ids = new AvlIntTree();
		ids.put(key, new Integer(key));
		return read(proto, path, null, ids, null, first, count, max);
	}

	/**
	 * Reads the records whose id is a key of ids and hands each one to listener before returning
	 * (the POI list and POI details read the listener's result right after the call).
	 */
	public final void send(final Message proto, final String path, final AvlIntTree ids, final int first, final int count, final Listener listener) {
		Cursor cursor = read(proto, path, null, ids, null, first, count, Integer.MAX_VALUE).iterator();
		while (cursor.hasNext()) {
			listener.onResponse((Message) cursor.next());
		}
	}

	/** As send, on a new thread (the map's POI loader). */
	public final void fetchAsync(final Message proto, final String path, final AvlIntTree ids, final int first, final int count, final Listener listener) {
		new Thread() {
			public void run() {
				send(proto, path, ids, first, count, listener);
			}
		}.start();
	}

	/** Checks that the route data is there. */
	public static void init(Message proto, String path, int first) {
		InputStream in = TrafficUtils.openStream(path + "/" + proto.getName() + first);
		initState = in == null ? -1 : 1;
		close(in);
	}

	/** The route tiles with an id in ids, keyed by their id. */
	public final AvlIntTree loadTiles(Message proto, String path, AvlIntTree ids, int first, int count, AvlIntTree out) {
		AvlIntTree found = read(proto, path, null, ids, null, first, count, Integer.MAX_VALUE);
		if (out == null) out = new AvlIntTree();
		Cursor cursor = found.iterator();
		while (cursor.hasNext()) {
			Message m = (Message) cursor.next();
			out.put(m.getType(0), m);
		}
		return out;
	}

	/** Adds the route tiles with an id from fromId to toId (at most max) to out, keyed by id. */
	public final AvlIntTree loadTileRange(Message proto, String path, int fromId, int first, int toId, int max, AvlIntTree out) {
		AvlIntTree ids = new AvlIntTree();
		for (int id = fromId; id <= toId && id - fromId < max; id++) {
			ids.put(id, new Integer(id));
		}
		return loadTiles(proto, path, ids, first, 1, out);
	}

	/**
	 * Scans files first .. first + count - 1 of the record type. An entry matches when its key
	 * starts with prefix (and holds every word), or when its key is a number in ids.
	 * Matches are read into fresh records and returned in file order, keyed 0, 1, ...
	 */
	private static AvlIntTree read(Message proto, String path, String prefix, AvlIntTree ids, String[] words, int first, int count, int max) {
		AvlIntTree result = new AvlIntTree();
		int found = 0;
		for (int n = first; n < first + count && found < max; n++) {
			InputStream stream = TrafficUtils.openStream(path + "/" + proto.getName() + n);
			if (stream == null) continue;
			try {
				DataInputStream in = new DataInputStream(stream);
				while (found < max) {
					String key;
					try {
						key = in.readUTF();
					} catch (java.io.EOFException end) {
						break;
					}
					int length = in.readInt();
					byte[] body = new byte[length];
					in.readFully(body);
					if (keyMatches(key, prefix, ids, words)) {
						Message record = proto.copy();
						record.readFrom(new ByteArrayInputStream(body));
						result.put(found++, record);
					}
				}
			} catch (Exception e) {
				Log.debug("Map file " + proto.getName() + n + ": " + e.getMessage());
			}
			close(stream);
		}
		return result;
	}

	private static boolean keyMatches(String key, String prefix, AvlIntTree ids, String[] words) {
		if (ids != null) {
			try {
				return ids.get(Integer.parseInt(key)) != null;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		if (!key.startsWith(prefix)) return false;
		if (words != null) {
			for (int i = 0; i < words.length; i++) {
				if (key.indexOf(words[i]) < 0) return false;
			}
		}
		return true;
	}

	private static void close(InputStream in) {
		try {
			if (in != null) in.close();
		} catch (Exception e) {
		}
	}
}
