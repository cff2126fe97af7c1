/*
 * Collects points of interest near a map point into a flat int array of (lon, lat, kind) triples,
 * with optional names kept in a parallel array. loadForNode decides whether a reload is needed,
 * and loadAround then clears the count. It sends a storage request whose packets come back through
 * onMessage, then reads each POI file named in AppSettings.poiFiles. Both paths keep only points
 * whose weighted distance is under 2000 and append them through addPoi. poiIndex maps name-table
 * positions, and the 1024-based file source codes, to category numbers that indexOf looks up.
 */
package com.evsator.map;

import com.evsator.screens.AppSettings;
import com.evsator.draw.Log;
import com.evsator.draw.Message;
import com.evsator.draw.PoiRequest;
import com.evsator.draw.ResourceStream2;
import com.evsator.draw.Util;

import java.io.InputStream;
import java.util.Hashtable;

public final class PoiLoader implements com.evsator.draw.PacketListener {
    MapPoint currentNode;
    private int[] poiData = null;
    private String[] poiNames = null;
    public int poiCount = 0;
    /**
     * Each POI takes three ints in poiData: lon code, lat code, kind.
     */
    private static int recordSize = 3;
    /**
     * Arrays grow by 20 records at a time.
     */
    private static int growStep = 20;
    private static boolean namesEnabled = false;
    /**
     * Checked before each file in loadPoiFiles; when set, the remaining files are not read.
     */
    public static boolean cancelled = false;
    /**
     * Starting at -1, the time check in loadPoiFiles passes on the first load.
     */
    long nextUpdate = -1L;

    /**
     * The data arrays are kept, so a new load overwrites old triples from index 0 as poiCount
     * grows again.
     */
    private void resetState() {
        currentNode = null;
        poiCount = 0;
        if (poiIndex == null) {
            buildIndex();
        }
    }

    public final void refresh() {
        resetState();
        poiIndex = null;
        buildIndex();
    }

    /**
     * For each label m1, the first name-table position n holding the same string maps to m1. If
     * two labels share that name, the later label overwrites the mapping.
     */
    private void buildIndex() {
        if (poiIndex == null) {
            poiIndex = new Hashtable();
        }
        for(int m1 = 0; m1 < AppSettings.labelCount; m1++) {
            for(int n = 0; n < AppSettings.nameTableSize; n++) {
                    if(AppSettings.nameTable[n] != null
                    && AppSettings.poiNames[m1] != null
                    && AppSettings.nameTable[n].equals(AppSettings.poiNames[m1])) {
                        poiIndex.put(new Integer(n), new Integer(m1));
                        break;
                    }
                }
            }
    }

    /**
     * Returns the category mapped to n, or -1; poiIndex must already be built by refresh or a
     * load.
     */
    public final int indexOf(int n) {

        Integer integer = (Integer)poiIndex.get(new Integer(n));
        if (integer == null)
           return -1;

        return integer.intValue();
    }
    
    private void loadAround(MapPoint fp)
    {
        resetState();
        namesEnabled = AppSettings.isNamesEnabled();
        currentNode = fp;

        // Packets from this request arrive in onMessage and append to the same arrays as the file
        // loop below.
        new PoiRequest().loadInto(new PoiPacket(),
            AppSettings.getStorage(), fp.diagonalNeighbors(2000), 0, 1, this);
        loadPoiFiles();
    }
 
    private synchronized void loadPoiFiles()
    {
        if (AppSettings.poiFiles == null)
            return;
        int i = 0;
        // Entry 0 is read first only to enter the loop; each pass re-reads entry i, and the first
        // null entry ends the loop.
        String s = Util.getEntry(AppSettings.poiFiles, 0);
        while (s != null) {
            s = Util.getEntry(AppSettings.poiFiles, i);
            if (cancelled)
                return;
            if (s != null) {
                // Names ending in csv go through PointFileParser (format 0); the rest use
                // PoiRecord.readRecord.
                if (s.endsWith("csv"))
                    loadPoiFile(s, i + 1024, 0);
                else
                    loadPoiFile(s, i + 1024, 1);
                int category;
                // Each file's POIs get kind 1024 + i, so the third file's kind 1026 is mapped to
                // that file's category.
                if ((category = AppSettings.categoryOf(s)) >= 0)
                    poiIndex.put(new Integer(i + 1024), new Integer(category));
            }
            i++;
        }

        if (nextUpdate <= System.currentTimeMillis() && Util.hasFlag(AppSettings.downloadFlags, 24))
            new Thread(new PoiDownloader(this)).start();
    }

    private void loadPoiFile( String fileName,  int source,  int format) {
        PoiRecord poirecord2 = new PoiRecord();
        PointFileParser pointfileparser = new PointFileParser();
      
        InputStream inputstream = new ResourceStream2(Util.openStream(AppSettings.dataRoot + "TTPOI/" + fileName));

        boolean eof = false;

        try {
        while(!eof) {
            PoiRecord poirecord;
            if(format == 0) {
                eof = pointfileparser.readRecord2(inputstream);
                poirecord = pointfileparser;
            } else {
                eof = poirecord2.readRecord(inputstream);
                poirecord = poirecord2;
            }
            poirecord.kind = (short)source;
            // The record returned along with end of file is not added.
            if(!eof && currentNode.weightedDistance(poirecord.lonCode, poirecord.latCode) < 2000) {
                addPoi(poirecord.lonCode, poirecord.latCode, poirecord.kind, poirecord.label, namesEnabled);
            }
        }
        } finally {
        try {
            inputstream.close();
        } catch(Exception exception1) {
            if(AppSettings.debugEnabled)
                Log.write("Exception closing TT POI file");
        }
        }
      
    }

    public final void loadForNode(MapPoint fp) {
        try
        {
            // Reloads only when there is no current node or fp lies more than 500 away from it.
            if (!(currentNode == null ? true : fp.distanceTo(currentNode) > 500))
                return;
            loadAround(fp);
        } catch(Throwable throwable) {
            System.out.println("Throwable loading poi's" + throwable.getMessage());
            System.gc();
            loadAround(fp);
        }
    }

    /**
     * Bounds are checked against array capacity, not poiCount: n = 5 needs length 18 and reads
     * indices 15 to 17. The label is filled only when flag is set and names exist.
     */
    public final PoiRecord getPoi(int n, boolean flag)
   {
        PoiRecord poirecord = new PoiRecord();

        try
        {
            if (this.poiData == null) 
                return null;
            if(this.poiData.length < (n + 1) * recordSize)
                return null;

            int i = n * recordSize;
            poirecord.lonCode = this.poiData[i++];
            poirecord.latCode = this.poiData[i++];
            poirecord.kind = (short)this.poiData[i];
            if(flag && this.poiNames != null)
                poirecord.label = this.poiNames[n];
        }
        catch (Exception exception)
        {
            return poirecord;
        }

        return poirecord;
    }

    /**
     * With 20 records per step, the 21st POI finds length 60 below 63 and the array grows to 120.
     * The names array grows only if names are enabled at that moment, and the old names are copied
     * into it.
     */
    private void addPoi(int i, int j, int k, String s, boolean flag) {

        if (this.poiData == null) {
            poiData = new int[growStep * recordSize];
            if(flag)
                poiNames = new String[poiData.length / recordSize];
        }
        poiCount++;
        if(this.poiData.length < poiCount * recordSize) {
            int ai[] = new int[this.poiData.length + recordSize * growStep];
            System.arraycopy(this.poiData, 0, ai, 0, this.poiData.length);
            poiData = ai;
            
            if(AppSettings.isNamesEnabled()) {
                String as[] = new String[poiData.length / recordSize];

                for(int l = 0; l < poiData.length / recordSize; l++)
                    as[l] = null;

                if(poiNames != null)
                    for(int i1 = 0; i1 < poiNames.length; i1++)
                        as[i1] = poiNames[i1];

                poiNames = as;
            }
        }

        // Names can be switched on after poiData already exists, so the array is allocated here at
        // the current capacity.
        if(flag && poiNames == null)
            poiNames = new String[poiData.length / recordSize];
        int j1 = (poiCount - 1) * recordSize;
        poiData[j1++] = i;
        poiData[j1++] = j;
        poiData[j1] = k;
        if(flag)
            poiNames[poiCount - 1] = s;
    }

    /**
     * Each block starts with a category short and an int length; its records end two bytes before
     * position + length, the same point that skip(i - 2) reaches for unwanted categories.
     */
    public final void onMessage(Message message) {
        PoiPacket packet = (PoiPacket)message;
        PoiRecord poirecord = new PoiRecord();
        while(!packet.reader.atEnd()) {
            short word0 = (short)packet.reader.readUnsignedShort();
            int i = packet.reader.readInt();
            int j = packet.reader.position() + i;
            if(Util.hasFlag(AppSettings.categoryFlags, (int)word0)) {
                while(packet.reader.position() < j - 2) {
                    poirecord.readFrom(packet.reader, AppSettings.isNamesEnabled());
                    if(currentNode.weightedDistance(poirecord.lonCode, poirecord.latCode) < 2000)
                        addPoi(poirecord.lonCode, poirecord.latCode, poirecord.kind, poirecord.label, namesEnabled);
                }
                continue;
            }

            packet.reader.skip(i - 2);
        }

    }

    private Hashtable poiIndex = null;
}
