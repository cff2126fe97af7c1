package com.evsator.cache;

import com.evsator.collections.AvlIntTree;
import com.evsator.collections.Connection2;
import com.evsator.collections.Cursor;
import com.evsator.collections.DataBuffer;
import com.evsator.collections.NodeList;
import com.evsator.collections.NodeListIterator;
import com.evsator.map.MapLayer;
import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;

/**
 * Caches ways by way id. Entries are chained through next into the lookup buckets, the free list
 * or the pending list, and refresh moves them between these.
 */
public final class SegmentCache {

	// Map way id to cache entry
	private AvlIntTree nodeMap = new AvlIntTree();

	// Segment keys already requested
	private AvlIntTree loadedKeys = new AvlIntTree();
	/**
	 * Keys tried by loadNearest. Each key is added before its fetch, so every segment gets one
	 * attempt whether the fetch succeeds, returns nothing or throws.
	 */
	private AvlIntTree failedKeys = new AvlIntTree();

	// List of cache data nodes in system
	private NodeList cacheStore = new NodeList();

	private AppController owner;

	private int loadCount = 0;
	/**
	 * When more than this many navTo loads happen since the last clear, loadSegment clears the
	 * whole cache before loading.
	 */
	private static int maxLoads = 4;

	private GeoPoint2 lastPosition = null;
	private int lastLevel = -1;
	private CacheEntry freeList = null;

	public static int bucketCount = 11;
	/**
	 * Indexed by AppConfig.levels[roadClass]. The last bucket is kept for entries in the path.
	 */
	public CacheEntry[] buckets = new CacheEntry[bucketCount];
	/**
	 * Area layers (map.MapLayer, one per area type, keyed by it) of each bucket, drawn by
	 * SvgMapRenderer. parseNodes adds the outline of every area way to the layer of its type.
	 */
	public com.evsator.draw.LongTreeMap[] layers = new com.evsator.draw.LongTreeMap[bucketCount];

	public final com.evsator.draw.LongTreeMap getLayers(int bucket) {
		return layers[bucket];
	}

	/**
	 * Entries parsed since the last refresh that are not yet in a bucket. refresh drains this list
	 * first.
	 */
	private CacheEntry pending = null;

	public boolean lowMemory = false;
	public boolean disabled = false;

	public SegmentCache(AppController app) {
		owner = app;
		clear();
	}

	public SegmentCache() {
		clear();
	}

	// Deallocate all entries in the system
	public final void clear() {
		nodeMap = new AvlIntTree();
		loadedKeys = new AvlIntTree();
		failedKeys = new AvlIntTree();

		cacheStore = new NodeList();
		loadCount = 0;

		for (int i = 0; i < bucketCount; i++) {
			buckets[i] = null;
			layers[i] = null;
		}

		freeList = null;

		lastLevel = -1;
		lastPosition = null;

		pending = null;

		// owner is null when built with the no-argument constructor.
		if (owner != null) {
			owner.clearRouteContext();
		}

		System.gc();
		System.gc();
	}

	// Add a list of entries to the cache, updating the lookup buckets
	private void reinsertEntries(CacheEntry node, GeoPoint2 center, int level,
			boolean pathOnly) {

		CacheEntry next;
		while (node != null) {
			// next is taken first because relinking overwrites node.next.
			next = node.next;

			// Called for each entry when it moves bucket
			if (!node.update(center, level, pathOnly)) {
				// Fell off end of system, add to free list
				node.next = freeList;
				freeList = node;
			} else if (node.inPath) {
				// In path cache
				node.next = buckets[bucketCount - 1];
				buckets[bucketCount - 1] = node;
			} else {
				// Re add to correct bucket
				node.next = buckets[AppConfig.levels[node.roadClass]];
				buckets[AppConfig.levels[node.roadClass]] = node;
			}
			node = next;
		}
	}

	// This gives all entries a chance to be tidied
	public final void refresh(GeoPoint2 center, int level, boolean pathOnly) {

		// pending is detached before reinsertion, so it is empty afterwards and new parses start a
		// fresh list.
		CacheEntry list = pending;
		pending = null;
		reinsertEntries(list, center, level, pathOnly);

		// Skip unless the level changed or the position moved far enough
		if (level != lastLevel
				|| center.distanceTo(lastPosition) >= (level < 64 ? 100 : 200)) {

			// Update position and level
			lastPosition = new GeoPoint2(center);
			lastLevel = level;

			// Detach the free list
			CacheEntry free = freeList;
			// Old free entries are held aside so that entries dropped during the bucket pass form
			// the new free list. The old ones get their chance last.
			freeList = null;

			for (int i = 0; i < bucketCount; i++) {
				// Remove from bucket
				list = buckets[i];
				// Bucket i is emptied before its entries are relinked, so entries returning to i
				// are not visited again in this pass. Entries moved to a later bucket are visited
				// again when that bucket comes up.
				buckets[i] = null;

				reinsertEntries(list, center, level, pathOnly);
			}

			reinsertEntries(free, center, level, pathOnly);
		}
	}

	public final GeoPoint2 getNodeByKey(long nodeId) {
		return (GeoPoint2) cacheStore.get(nodeId);
	}

	public final void putNode(GeoPoint2 node) {
		cacheStore.put(node.getPackedKey(), node);
	}

	// Load the segment containing the given point
	public final boolean loadAround(GeoPoint2 pos, boolean navTo) {

		if (disabled) return false;

		// Find segment key and load around this point
		int sx = pos.gridX >> 12;
		int sy = pos.gridY >> 12;
		return loadSegment((sx << 14) + sy, navTo);
	}

	// Loads the first of the four neighbouring segments which has not been tried yet
	public final boolean loadNearest(GeoPoint2 pos, int navFrom, int fallbackTo) {

		if (disabled) return false;

		// Check we have enough memory to load current route
		System.gc();
		// A new segment needs at least 200000 bytes free after collection.
		if (Runtime.getRuntime().freeMemory() < 200000) return false;

		int[] groups = new int[4];
		int key = -1;

		GeoPoint2 seg = new GeoPoint2(pos.getPackedKey());

		// Probe the centres of the four neighbouring segments
		seg.moveX(2048);
		seg.moveY(2048);
		groups[0] = seg.cellKey();
		seg.moveX(-4096);
		groups[1] = seg.cellKey();
		seg.moveY(-4096);
		groups[2] = seg.cellKey();
		seg.moveX(4096);
		groups[3] = seg.cellKey();

		for (int i = 0; i < 4; i++) {
			if (!loadedKeys.containsKey(groups[i]) && !failedKeys.containsKey(groups[i])) {
				key = groups[i];
				break;
			}
		}

		// Every neighbour has been loaded or tried already.
		if (key == -1) return false;

		Connection2 connection = new Connection2();
		SegmentData segment = new SegmentData();
		segment.key = key;

		// Slight cheat here, only get one try for each segment 
		failedKeys.put(key, new Integer(key));
		AvlIntTree result = connection.fetch(segment, segment, AppConfig.getMapPath(),
				segment.key, 0, 1, 1);

		if (result == null) return false;
		if (result.firstValue() == null) return false;

		segment = (SegmentData) result.firstValue();
		loadWithRetry(segment, true, navFrom, -1);
		failedKeys.put(segment.key, new Integer(segment.key));

		if (owner != null) owner.suspendRoute();

		return true;
	}

	// Follow a road in the given direction until a nav node is found,
	// loading further segments on the way
	public final GeoPoint2 followRoad(int side, int wayId, int position) {

		// Counts segment loads made while following. The walk gives up after 101.
		int run = 0;

		while (true) {
			// Get next way node
			CacheEntry from = getEntry(wayId);
			if (from == null) return null;

			// Now walk through segments to next junction in given direction
			GeoPoint2 nav = from.followToJunction(this, side, position);
			if (nav == null) return null;

			// Nav node found
			if (nav.isNavNode) return nav;

			// Segment already loaded, so there is no nav node this way
			if (isLoaded(nav)) {
				System.out.println("No navnode in this direciton");
				return null;
			}

			// Load and continue
			int key = nav.cellKey();
			position = nav.findSequence(wayId);
			loadSegment(key, true);

			// Drop out if following 100 segments externally
			run++;
			if (run > 100) {
				System.out.println("Following road for 100+ external loads, aborting");
				return null;
			}
		}
	}

	public final boolean isLoaded(GeoPoint2 point) {
		// Find segment key for the point
		int sx = point.gridX >> 12;
		int sy = point.gridY >> 12;
		int key = (sx << 14) + sy;
		if (loadedKeys.containsKey(key)) {
			return true;
		} else {
			return false;
		}
	}

	// Load the segment with the given key
	private boolean loadSegment(int key, boolean navTo) {
		// Create local data store and load in to cache
		if (disabled) return false;

		Connection2 connection = new Connection2();
		SegmentData segment = new SegmentData();
		segment.key = key;

		// Check if already loaded
		if (loadedKeys.containsKey(segment.key)) return false;

		loadCount++;

		if (navTo && !lowMemory) {
			// Memory dump
			System.gc();
			System.gc();

			// Clear all the time if we're loading a bunch of stuff
			if (loadCount > maxLoads) {
				// clear resets loadCount and loadedKeys. With maxLoads 4, the fifth navTo load
				// since the last clear starts from an empty cache.
				clear();
			} else {
				long used = Runtime.getRuntime().totalMemory()
						- Runtime.getRuntime().freeMemory();
				// Average memory per load. For example, 3 MB used over 3 loads is 1 MB, so the
				// cache is cleared if less than 1 MB is free.
				used = used / loadCount;
				if (used > Runtime.getRuntime().freeMemory()) {
					this.clear();
					System.gc();
				}
			}
		}

		// Recorded after any clear above, which would wipe it, and before the fetch, so a failed
		// fetch is not retried.
		loadedKeys.put(segment.key, new Integer(segment.key));
		AvlIntTree result = connection.fetch(segment, segment, AppConfig.getMapPath(),
				segment.key, 0, 1, 1);

		if (result == null) return false;
		if (result.firstValue() == null) return false;

		segment = (SegmentData) result.firstValue();
		loadWithRetry(segment, false, -1, -1);

		if (owner != null) owner.suspendRoute();

		return true;

	}

	private void loadWithRetry(SegmentData segment, boolean navTo,
			int navFrom, int navIgnore) {
		if (disabled) return;

		// On any exception the cache is cleared and the parse tried once more. A second exception
		// propagates.
		try {
			parseNodes(segment, navTo, navFrom, navIgnore);
		} catch (Exception ex) {
			clear();
			System.gc();
			parseNodes(segment, navTo, navFrom, navIgnore);
		}
	}

	// Parse the requested segment in to the lookup table	
	private void parseNodes(SegmentData segment, boolean navTo, int navFrom,
			int navIgnore) {
		if (disabled) return;

		// Parse details and traffic data from each segment
		int wayClass;
		short roadClass;
		int nodeCount;
		int endWay;
		CacheEntry node;
		segment.wayData.setPosition(0);
		int way;
		DataBuffer lats = null;
		DataBuffer lons = null;
		int nodeCounter = 0;
		int ignoreMajor = 0;

		// Counts how many of navFrom and navIgnore were given.
		if (navTo && navFrom > 0) ignoreMajor++;
		if (navTo && navIgnore > 0) ignoreMajor++;

		while (!segment.wayData.atEnd()) {
			// Common details
			wayClass = segment.wayData.readShort();
			nodeCount = segment.wayData.readShort();
			// endWay is in buffer position units. The inner loop reads way records until the
			// position reaches it.
			endWay = segment.wayData.getPosition() + nodeCount;

			// When navigating skip nodes larger than local
			if (nodeCounter >= 1800 && wayClass >= 48 && navTo && ignoreMajor == 0 && wayClass != 0 && wayClass != 2 && wayClass != 1 && wayClass != 4 && navTo && wayClass != 6 && wayClass != 7) {
				segment.wayData.skip(nodeCount);
			} else {
				while (segment.wayData.getPosition() < endWay) {
					// Specific details 
					way = segment.wayData.readInt();
					if (way == 7216810) System.out.println("loading the bad way");
					roadClass = (short) segment.wayData.readUnsignedByte();
					short drive = (short) segment.wayData.readUnsignedByte();
					short speed = (short) segment.wayData.readUnsignedByte();
					byte layer = (byte) segment.wayData.readByte();
					String label = segment.wayData.readString();
					short nLat = segment.wayData.readCompactShort();
					short nLon = segment.wayData.readCompactShort();

					lats = segment.wayData.readInto(nLat, lats);
					lons = segment.wayData.readInto(nLon, lons);

					// Select geometry if required to update traffic or navigate
					if (!navTo || (wayClass == 1) || (wayClass == 4) || (navFrom == way) || (navIgnore == way)) {
						// Bit 0 of drive gives direction, and any value above 1 marks the way
						// one-way.
						boolean forwards = (byte) (drive & 0x1) == 1;
						int oneway;
						if (drive > 1) {
							oneway = 1;
						} else {
							oneway = 0;
						}

						// Insert in to nodemap if not already present
						node = (CacheEntry) nodeMap.get(way);
						if (node == null) {
							node = new CacheEntry();
							node.wayId = way;
							node.roadClass = roadClass;
							node.forwards = (byte) (forwards ? 1 : 0);
							node.oneway = (byte) oneway;
							node.speed = speed;
							node.layer = layer;
							node.label = label;
							// An area way is stored whole, so its first record gives the outline.
							if (AppConfig.areaFilled[roadClass]) addLayer(roadClass, lats, lons);
							// New entries reach a bucket only at the next refresh.
							node.next = pending;
							pending = node;
						} else {
							// 0xFF marks an unset class, which is filled from this segment.
							if (node.roadClass == 0xFF) node.roadClass = roadClass;
						}

						// Add the geometry of this way
						nodeCounter += node.addGeometry(segment.key, lats, lons,
								cacheStore);
						nodeMap.put(node.wayId, node);
					}
				}
			}
		}

		// Now do traffic info 
		segment.trafficData.setPosition(0);
		// Traffic records are read to the end but nothing is stored.
		while (!segment.trafficData.atEnd()) {
			segment.trafficData.readInt();
			segment.trafficData.readInt24();
		}
	}

	// Adds an area way's outline to the area layer of its type, in the bucket of its level
	private void addLayer(int type, DataBuffer xs, DataBuffer ys) {
		int bucket = AppConfig.levels[type];
		if (layers[bucket] == null) layers[bucket] = new com.evsator.draw.LongTreeMap();
		MapLayer layer = (MapLayer) layers[bucket].find(type);
		if (layer == null) {
			layer = new MapLayer();
			layer.layerType = type;
			layers[bucket].put(layer);
		}
		layer.add(xs, ys);
	}

	// Parse the requested segment in to the lookup table	
	public final void readSegment(SegmentData segment, NodeList segmentPoints) {
		if (disabled) return;

		short roadClass;
		int nodeCount;
		int endPos;
		int way;
		CacheEntry node;

		segment.wayData.setPosition(0);

		if (segment.key == 136966692) {
			System.out.println("Missing node here");
		}

		DataBuffer lats = null;
		DataBuffer lons = null;

		while (!segment.wayData.atEnd()) {
			// Common details, the way class is not needed here
			segment.wayData.readShort();
			nodeCount = segment.wayData.readShort();
			endPos = segment.wayData.getPosition() + nodeCount;

			while (segment.wayData.getPosition() < endPos) {
				// Specific details 
				way = segment.wayData.readInt();
				roadClass = (short) segment.wayData.readUnsignedByte();
				short drive = (short) segment.wayData.readUnsignedByte();
				short speed = (short) segment.wayData.readUnsignedByte();
				byte layer = (byte) segment.wayData.readByte();
				String label = segment.wayData.readString();
				int oneway;
				if (drive > 1) {
					oneway = 1;
				} else {
					oneway = 0;
				}

				boolean forwards = (byte) (drive & 0x1) == 1;
				node = (CacheEntry) nodeMap.get(way);

				short nLat = segment.wayData.readCompactShort();
				short nLon = segment.wayData.readCompactShort();

				lats = segment.wayData.readInto(nLat, lats);
				lons = segment.wayData.readInto(nLon, lons);

				// Insert in to nodemap if not already present
				boolean insert = false;
				if (node == null) {
					insert = true;
					node = new CacheEntry();
					node.wayId = way;
					node.roadClass = roadClass;
					node.forwards = (byte) (forwards ? 1 : 0);
					node.oneway = (byte) oneway;
					node.speed = speed;
					node.layer = layer;
					node.label = label;
				}

				if (node.matches(segment.key, lons, segmentPoints)) {
					// matches is given lons, so both buffers are rewound before addGeometry reads
					// them from the start.
					lats.setPosition(0);
					lons.setPosition(0);
					node.addGeometry(segment.key, lats, lons, cacheStore);
					// Entries found earlier are already in nodeMap and in a list.
					if (insert) {
						node.next = pending;
						pending = node;
						nodeMap.put(node.wayId, node);
					}
				}

			}
		}
	}

	// Find nearest segment in set previously returned
	public static RoadSegment findNearest(GeoPoint2 point, NodeList connections, int direction, boolean forwards) {
		long currentCost = Long.MAX_VALUE;
		RoadSegment nearest = null;

		// Find nearest segment in set, bounded by heading as well
		Cursor cursor = new NodeListIterator(connections);
		while (cursor.hasNext()) {
			RoadSegment seg = (RoadSegment) cursor.next();

			// Try skipping boundaries
			if (seg.way.roadClass < 48) {
				long distance = seg.distanceTo(point);
				long cost = distance + seg.headingCost(direction, forwards);
				if (cost < currentCost || currentCost == -1) {
					currentCost = cost;
					nearest = seg;
				}
			}
		}

		return nearest;
	}

	// Return the closest segment which is within the given distance of the point
	public final RoadSegment findClosestSegment(GeoPoint2 center, int direction, boolean forwards, int range) {
		CacheEntry rootEntry = null;
		RoadSegment currentSegment = null;
		RoadSegment nearestSegment = null;
		CacheEntry entry = null; 
		long currentCost = -1;

		try {
			// Visits the buckets, then the free list as the final pass.
			for (int i = 0; i < bucketCount + 1; i++) {
				// Take each bucket, then the free list
				if (i < bucketCount) {
					rootEntry = buckets[i];
				} else if (i == bucketCount) {
					rootEntry = freeList;
				} else {
					rootEntry = pending;
				}

				// Find nearest segment top level and update result nodes
				entry = rootEntry;
				while (entry != null) {
					// Add all segments and return closest
					currentSegment = entry.firstSegment;
					while (currentSegment != null) {
						// Only roads with positive weight for the current navigation type, and
						// within range of the centre, are candidates.
						if (AppConfig.weights[AppConfig.navigationType][currentSegment.way.roadClass] > 0 && currentSegment.isWithin(center, range)) {
							long distance = currentSegment.distanceTo(center);
							long cost = distance + currentSegment.headingCost(direction, forwards);
							// -1 means no candidate yet.
							if (cost < currentCost || currentCost == -1) {
								currentCost = cost;
								nearestSegment = currentSegment;
							}
						}

						currentSegment = currentSegment.next;
					}
					entry = entry.next;
				}
			}
		} catch (Exception ex) {
			System.out.println("Exception in finding closest segment");
		}

		return nearestSegment;
	}

	public final CacheEntry getEntry(int wayId) {
		return (CacheEntry) nodeMap.get(wayId);
	}

}
