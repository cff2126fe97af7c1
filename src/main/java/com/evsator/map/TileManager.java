/*
 * Loads road tiles from storage and turns their records into RoadLink objects keyed by link id,
 * plus AreaFeature objects grouped by slot for area types. A tile key is built from grid
 * coordinates, and loadedTiles and pendingTiles record which keys were already requested. New
 * links are pushed onto a pending list, and flushPending later moves that list into the per-slot
 * lists that findClosestSegment scans. When memory runs short or too many tiles are loaded, reset
 * drops every cache and the loading starts over.
 */
package com.evsator.map;

import com.evsator.screens.AppSettings;
import com.evsator.draw.AvlTreeMap;
import com.evsator.draw.PoiRequest;

public final class TileManager
{
    /**
     * Road links from every loaded tile, found by link id.
     */
    private com.evsator.draw.LongTreeMap tiles = new com.evsator.draw.LongTreeMap();
    /**
     * Tile keys already requested; a key is added before its load, so a failed load is not
     * repeated.
     */
    private AvlTreeMap loadedTiles = new AvlTreeMap();
    /**
     * Keys requested by loadNeighborTile.
     */
    private AvlTreeMap pendingTiles = new AvlTreeMap();
    /**
     * Shared across instances; reset replaces it.
     */
    public static com.evsator.draw.LongTreeMap nodeCache = new com.evsator.draw.LongTreeMap();

    private int loadCount = 0;
    private com.evsator.screens.ScreenManager app;
    /**
     * A flagged load that pushes loadCount above 4 resets everything first.
     */
    private static int loadThreshold = 4;
    private CacheEntry cacheHead = null;
    /**
     * The last slot holds pinned entries.
     */
    public static int slotCount = 12;
    public CacheEntry[] slots = new CacheEntry[slotCount];
    /**
     * Per slot, one AreaFeature per area type.
     */
    private com.evsator.draw.LongTreeMap[] slotTiles = new com.evsator.draw.LongTreeMap[slotCount];
    private CacheEntry pendingHead = null;
    public boolean lowMemory = false;
    public boolean disabled = false;

    public TileManager(com.evsator.screens.ScreenManager app)
    {
        this.app = app;
        reset();
    }

    public TileManager()
    {
        reset();
    }

    public final com.evsator.draw.LongTreeMap getSlotTiles(int i)
    {
        return slotTiles[i];
    }

    /**
     * Also empties the static nodeCache and asks the app to clear its own tile cache, so nodes
     * already handed out are no longer found.
     */
    public final void reset()
    {
        tiles = new com.evsator.draw.LongTreeMap();
        loadedTiles = new AvlTreeMap();
        pendingTiles = new AvlTreeMap();
        nodeCache = new com.evsator.draw.LongTreeMap();
        loadCount = 0;
        for (int i = 0; i < slotCount; i++)
        {
            slots[i] = null;
            slotTiles[i] = null;
        }

        cacheHead = null;
        pendingHead = null;
        if (app != null)
            app.clearTileCache();
        System.gc();
        System.gc();
    }

    /**
     * The pending head is cleared first, so links added while flushing start a new list. Each
     * entry is pushed onto the front of its slot list, which reverses their order.
     */
    public final void flushPending(MapPoint mapPoint, int i, boolean flag)
    {
        CacheEntry cacheEntry = pendingHead;
        pendingHead = null;
        CacheEntry cacheentry3;
        // Moves every pending entry to the head of its slot list
        for (CacheEntry cacheentry1 = cacheEntry; cacheentry1 != null; cacheentry1 = cacheentry3)
        {
            // The next link must be read before setNextEntry overwrites it.
            cacheentry3 = cacheentry1.getNextEntry();
            if (cacheentry1.isPinned())
            {
                cacheentry1.setNextEntry(slots[slotCount - 1]);
                slots[slotCount - 1] = cacheentry1;
            } else
            {
                cacheentry1.setNextEntry(slots[AppSettings.slotOf[cacheentry1.slotIndex()]]);
                slots[AppSettings.slotOf[cacheentry1.slotIndex()]] = cacheentry1;
            }
        }

    }

    public static MapPoint findNode(long l)
    {
        return (MapPoint)nodeCache.find(l);
    }

    public final boolean loadNodeTile(MapPoint mapPoint, boolean flag)
    {
        if (disabled)
            return false;
        else
            return loadTile((mapPoint.gridX >> 12 << 14) + (mapPoint.gridY >> 12), flag);
    }

    // Loads the first tile around the point's corners that is not loaded yet
    public final boolean loadNeighborTile(MapPoint mapPoint, int i, int j)
    {
        if (disabled)
            return false;
        System.gc();
        // Below 200000 free bytes after collection, nothing is loaded.
        if (Runtime.getRuntime().freeMemory() < 200000L)
            return false;
        int[] neighbors = new int[4];
        int key = -1;
        MapPoint corner;
        (corner = new MapPoint(mapPoint.getPosition())).moveX(2048);
        corner.moveY(2048);
        neighbors[0] = corner.tileIndex();
        corner.moveX(-4096);
        neighbors[1] = corner.tileIndex();
        corner.moveY(-4096);
        neighbors[2] = corner.tileIndex();
        corner.moveX(4096);
        neighbors[3] = corner.tileIndex();
        for (int k = 0; k < 4; k++)
        {
            if (!loadedTiles.containsKey(neighbors[k]) && !pendingTiles.containsKey(neighbors[k]))
            {
                key = neighbors[k];
                break;
            }
        }

        if (key == -1)
            return false;
        PoiRequest poirequest = new PoiRequest();
        TileData tiledata;
        (tiledata = new TileData()).key = key;
        // Marked before loading, so the next call tries another corner even if this load fails.
        pendingTiles.put(key, new Integer(key));
        AvlTreeMap result;
        if ((result = poirequest.load(tiledata, tiledata, AppSettings.getStorage(), tiledata.key, 0, 1, 1)) == null)
            return false;
        if (result.firstValue() == null)
            return false;
        TileData loaded = (TileData)result.firstValue();
        addTileSafely(loaded, true, i, -1);
        pendingTiles.put(loaded.key, new Integer(loaded.key));
        if (app != null)
            app.pauseRoute();
        return true;
    }

    /**
     * Follows link j from node sequence k until it reaches a visible node. Each node that lies
     * outside the loaded tiles loads its tile and continues from that node's sequence on j. It
     * returns null when the node's tile is already loaded, when a lookup fails, or after 101
     * passes.
     */
    public final MapPoint followRoad(int i, int j, int k)
    {
        int count = 0;
        do
        {
            RoadLink roadlink;
            MapPoint mappoint;
            if ((roadlink = getTile(j)) == null)
                return null;
            if ((mappoint = roadlink.follow(this, i, k)) == null)
                return null;
            if (mappoint.visible)
                return mappoint;
            if (isLoaded(mappoint))
            {
                System.out.println("No navnode in this direciton");
                return null;
            }
            int i1 = mappoint.tileIndex();
            k = mappoint.findSequence(j);
            loadTile(i1, true);
        } while (++count <= 100);

        System.out.println("Following road for 100+ external loads, aborting");
        return null;
    }

    public final boolean isLoaded(MapPoint mapPoint)
    {
        int i = (mapPoint.gridX >> 12 << 14) + (mapPoint.gridY >> 12);
        if (loadedTiles.containsKey(i))
            return true;
        else
            return false;
    }

    private boolean loadTile(int i, boolean flag)
    {
        if (disabled)
            return false;
        PoiRequest poirequest = new PoiRequest();
        TileData tiledata;
        (tiledata = new TileData()).key = i;
        // A tile that is already loaded returns false without counting toward the reset threshold.
        if (loadedTiles.containsKey(tiledata.key))
            return false;
        loadCount++;
        if (flag)
        {
            if (!lowMemory)
            {
                System.gc();
                System.gc();
                if (loadCount > loadThreshold) {
                    reset();
                } else {
                    // Resets when another tile of average size would not fit in free memory
                    long l;
                    // Average use per load is compared with free memory: with 6 MB used over 3
                    // loads, less than 2 MB free triggers a reset.
                    if ((l = (Runtime.getRuntime().totalMemory() -
                                Runtime.getRuntime().freeMemory()) / loadCount)
                            > Runtime.getRuntime().freeMemory()) {
                        reset();
                        System.gc();
                    }
                }
            }
        }
        // Put after any reset, so the fresh map still records this key.
        loadedTiles.put(tiledata.key, new Integer(tiledata.key));
        AvlTreeMap result;
        if ((result = poirequest.load(tiledata, tiledata, AppSettings.getStorage(), tiledata.key, 0, 1, 1)) == null)
            return false;
        if (result.firstValue() == null)
        {
            return false;
        } else
        {
            addTileSafely((TileData)result.firstValue(), false, -1, -1);
            if (app != null)
                app.pauseRoute();
            return true;
        }
    }

    /**
     * On an exception, everything is reset and the insert is tried once more; a second exception
     * propagates.
     */
    private void addTileSafely(TileData tiledata, boolean flag, int i, int j)
    {
        if (disabled)
            return;
        try
        {
            insertTile(tiledata, flag, i, j);
        }
        catch (Exception exception)
        {
            System.out.println((new StringBuffer("Exception adding tile ")).append(exception.getMessage()).toString());
            reset();
            System.gc();
            insertTile(tiledata, flag, i, j);
        }
    }

    /**
     * Tile road data is a series of blocks, each with an unsigned-short type and a length, where
     * 65535 means an int length follows. Each record holds a link id, a type, a flag word, and two
     * delta-coded point streams, forward and backward.
     */
    private void insertTile(TileData tiledata, boolean flag, int i, int j)
    {
        if (disabled)
            return;
        com.evsator.draw.Overlay2.clear();
        tiledata.roadReader.seek(0);
        com.evsator.draw.ByteReader bytereader = null;
        com.evsator.draw.ByteReader bytereader1 = null;
        int i1 = 0;
        int j1 = 0;
        // j1 stays 0 unless a flagged load passes a positive i or j.
        if (flag && i > 0)
            j1++;
        if (flag && j > 0)
            j1++;
        while (!tiledata.roadReader.atEnd())
        {
            int k2 = tiledata.roadReader.readUnsignedShort();
            int l1;
            if ((l1 = tiledata.roadReader.readUnsignedShort()) == 65535)
                l1 = tiledata.roadReader.readInt();
            int j2 = tiledata.roadReader.position() + l1;
            // Types without a drawn line are collected as areas instead of road links
            boolean isArea = false;
            // Area treatment applies only to types with no count at the current level.
            if (AppSettings.tileCounts[AppSettings.currentLevel][k2] <= 0)
            {
                if (AppSettings.typeLineWidths[k2] == 0)
                    isArea = true;
                if (AppSettings.typeIsArea[k2])
                    isArea = true;
            }
            AreaFeature forward;
            AreaFeature backward;
            if (isArea)
            {
                forward = new AreaFeature();
                backward = new AreaFeature();
                forward.key = (short)k2;
                backward.key = (short)k2;
            } else
            {
                forward = null;
                backward = null;
            }
            // For a flagged load with j1 at 0, once the loaded total i1 reaches 1800, whole blocks
            // of type 48 or higher are skipped.
            if (i1 >= 1800 && k2 >= 48 && flag && j1 == 0 && k2 != 0 && k2 != 2 && k2 != 1 && k2 != 4 && flag
                    && k2 != 6 && k2 != 7)
            {
                tiledata.roadReader.skip(l1);
                continue;
            }
            while (tiledata.roadReader.position() < j2)
            {
                int k3 = tiledata.roadReader.readInt();
                short word0 = (short)tiledata.roadReader.readShort();
                short word1 = (short)tiledata.roadReader.readShort();
                short word2 = tiledata.roadReader.readDelta();
                short word3 = tiledata.roadReader.readDelta();
                bytereader = tiledata.roadReader.decode(word2, bytereader);
                bytereader1 = tiledata.roadReader.decode(word3, bytereader1);
                // Bit 0 of the flag word becomes flags, and any value above 1 sets extra.
                byte byte0 = (byte)(word1 & 1);
                boolean flag1 = false;
                if (word1 > 1)
                    flag1 = true;
                if (!isArea)
                {
                    RoadLink roadlink;
                    // An existing link is reused and only takes the new type while its type is
                    // still 255.
                    if ((roadlink = (RoadLink)tiles.find(k3)) == null)
                    {
                        (roadlink = new RoadLink()).key = k3;
                        roadlink.type = word0;
                        roadlink.flags = byte0;
                        roadlink.extra = flag1 ? (byte)1 : (byte)0;
                        roadlink.pendingNext = pendingHead;
                        pendingHead = roadlink;
                        tiles.put(roadlink);
                    } else
                    if (roadlink.type == 255)
                        roadlink.type = word0;
                    // i1 adds up the load results and drives the 1800 cap above.
                    i1 += roadlink.load(tiledata.key, bytereader, bytereader1);
                    continue;
                }
                // forward and backward gather every record of this block before being merged into
                // the slot's feature for the type.
                forward.addLink(k3);
                backward.addLink(k3);
                forward.appendPoints(tiledata.key, bytereader);
                backward.addPointsReversed(tiledata.key, bytereader1);
                forward.finish();
                backward.finish();
            }
            if (isArea)
            {
                // One AreaFeature per type per slot collects the area data from every tile.
                short areaType = (short)k2;
                int slot = AppSettings.slotOf[areaType];
                if (slotTiles[slot] == null)
                    slotTiles[slot] = new com.evsator.draw.LongTreeMap();
                AreaFeature area;
                if ((area = (AreaFeature)slotTiles[slot].find(areaType)) == null)
                {
                    (area = new AreaFeature()).key = areaType;
                    slotTiles[slot].put(area);
                }
                area.merge(forward, backward);
            }
        }
        // The line section is read through and its values discarded.
        tiledata.lineReader.seek(0);
        while (!tiledata.lineReader.atEnd()) {
            tiledata.lineReader.readInt();
            tiledata.lineReader.readByte();
        }

    }

    /**
     * Unlike insertTile, this reads every block with no area handling, and it keeps a link only
     * when accepts approves it for the given stack.
     */
    public final void readTileRoads(TileData tiledata, com.evsator.draw.LongNodeStack longnodestack)
    {
        if (disabled)
            return;
        tiledata.roadReader.seek(0);
        if (tiledata.key == 136966692)
        {
            System.out.println("Missing node here");
        }
        com.evsator.draw.ByteReader obj = null;
        for(com.evsator.draw.ByteReader obj1 = null; !tiledata.roadReader.atEnd();)
        {
            tiledata.roadReader.readUnsignedShort();
            int k;
            if ((k = tiledata.roadReader.readUnsignedShort()) == 65535)
                k = tiledata.roadReader.readInt();
            int l;
            for (l = tiledata.roadReader.position() + k; tiledata.roadReader.position() < l;)
            {
                int j1 = tiledata.roadReader.readInt();
                short word0 = (short)tiledata.roadReader.readShort();
                short word1;
                byte byte0 = (byte)((word1 = (short)tiledata.roadReader.readShort()) & 1);
                boolean flag1 = false;
                if (word1 > 1)
                    flag1 = true;
                RoadLink roadlink = (RoadLink)tiles.find(j1);
                short word2 = tiledata.roadReader.readDelta();
                short word3 = tiledata.roadReader.readDelta();
                obj = tiledata.roadReader.decode(word2, obj);
                obj1 = tiledata.roadReader.decode(word3, obj1);
                boolean flag2 = false;
                if (roadlink == null)
                {
                    flag2 = true;
                    (roadlink = new RoadLink()).key = j1;
                    roadlink.type = word0;
                    roadlink.flags = byte0;
                    roadlink.extra = flag1 ? (byte)1 : (byte)0;
                }
                if (roadlink.accepts(tiledata.key, obj1, longnodestack))
                {

                    // Rewinds both streams, since accepts may already have read from obj1.
                    obj.seek(0);
                    obj1.seek(0);
                    roadlink.load(tiledata.key, obj, obj1);
                    // A newly built link is stored and queued only if it was accepted.
                    if (flag2)
                    {
                        roadlink.pendingNext = pendingHead;
                        pendingHead = roadlink;
                        tiles.put(roadlink);
                    }
                }
            }

        } 
    }

    /**
     * Scores each node with firstSegment below 0x30 as distance plus penalty and returns the
     * lowest, or null when none qualifies.
     */
    public static LinkNode findNearestSegment(MapPoint mappoint, com.evsator.draw.LongNodeStack longnodestack, int i, boolean flag)
    {
        long l = 0x7fffffffffffffffL;
        LinkNode linknode = null;
        com.evsator.draw.Cursor cursor = new com.evsator.draw.ViewNodeIterator(longnodestack);
        for(; cursor.hasNext();)
        {
            LinkNode linknode2;
        	long l1;
            long l2;
            if ((linknode2 = (LinkNode)cursor.next()).point.firstSegment < 0x30 && ((l2 = (l1 = linknode2.distanceFrom(mappoint)) + linknode2.penalty(i, flag)) < l || l == -1L))
            {
                l = l2;
                linknode = linknode2;
            }
        }

        return linknode;
    }

    public final LinkNode findClosestSegment(MapPoint mappoint, int i, boolean flag, int j)
    {
        LinkNode linknode = null;
        long l = -1L;
        try
        {
            // Runs slotCount + 1 passes: the 12 slot lists and then the pending list.
            for (int k = 0; k < slotCount + 1;)
            {
                CacheEntry cacheentry = null;
                LinkNode linknode1;
                if (k < slotCount)
                    cacheentry = slots[k];
                else
                if (k == slotCount)
                    cacheentry = pendingHead;
                for (; cacheentry != null;)
                {
                    RoadLink roadlink = null;
                    linknode1 = null;
                    if (cacheentry instanceof RoadLink)
                        roadlink = (RoadLink)cacheentry;
                    if (roadlink != null)
                        linknode1 = roadlink.segments;
                    for (; linknode1 != null;)
                    {
                        long l2;
                        long l1;
                    	// A segment counts only if its type has a count at the current level and
                    	// isNear accepts it within j; the first match always wins while l is -1.
                    	if (AppSettings.tileCounts[AppSettings.currentLevel][linknode1.point.firstSegment] > 0 && linknode1.isNear(mappoint, j) && ((l1 = (l2 = linknode1.distanceFrom(mappoint)) + linknode1.penalty(i, flag)) < l || l == -1L))
                        {
                            l = l1;
                            linknode = linknode1;
                        }
                        linknode1 = linknode1.nextSegment;
                    }

                    cacheentry = cacheentry.getNextEntry();
                }

                k++;
            }

        }
        catch (Exception exception)
        {
            System.out.println("Exception in finding closest segment");
        }
        return linknode;
    }

    /**
     * Looks up a RoadLink by link id, or returns null.
     */
    public final RoadLink getTile(int i)
    {
        RoadLink roadlink;
        return roadlink = (RoadLink)tiles.find(i);
    }
}
