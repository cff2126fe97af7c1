/*
 * Collects place records into a singly linked list sorted by rank, where rank is the distance from
 * origin, and caps it at maxCount. The screen calls reset, sets request, nameFilter, origin,
 * maxCount and prefix, then feeds it through onResponse and searchFiles. Both pass each candidate
 * to insertRecord, which places it by rank, while prune cuts the tail when the list grows too
 * long. PoiListScreen reads firstEntry and sets the package-visible fields directly.
 */
package com.evsator.screens;

import java.io.InputStream;

import com.evsator.draw.AvlTreeMap;
import com.evsator.draw.Log;
import com.evsator.draw.Message;
import com.evsator.draw.PacketListener;
import com.evsator.draw.ResourceStream2;
import com.evsator.draw.Util;
import com.evsator.map.DataMessage;
import com.evsator.map.MapPoint;
import com.evsator.map.PlaceRecord;
import com.evsator.map.PointFileParser;
import com.evsator.map.PoiRecord;

final class PoiSearcher
    implements PacketListener
{

    /**
     * maxCount caps the list length and count tracks it; insertRecord and prune keep count equal
     * to the number of linked records.
     */
    int maxCount;
    private int count;
    PlaceRecord firstEntry;
    private short recordKey;
    private int recordLength;
    String nameFilter;
    /**
     * onResponse reads each record into scratch and replaces it only when the list keeps it,
     * because the list holds that object itself.
     */
    private PlaceRecord scratch;
    MapPoint origin;
    public AvlTreeMap request;
    String prefix;
    private PoiListScreen owner;

    PoiSearcher(PoiListScreen poilistscreen)
    {
        this(poilistscreen, (byte)0);
    }

    private PoiSearcher(PoiListScreen screen, byte byte0)
    {
        owner = screen;
        maxCount = 15;
        count = 0;
        firstEntry = null;
        recordKey = -1;
        recordLength = -1;
        nameFilter = null;
        scratch = null;
        request = null;
    }

    public final void searchFiles()
    {
        int i = 0;
        // This first token only decides whether to start; the loop then reads token i starting
        // again at 0 and stops at the first missing token.
        String s = Util.getToken(owner.addressFilter, 0);
        while (s != null)
        {
            s = Util.getToken(owner.addressFilter, i);
            if (s != null)
            {
                String s1 = s;
                PoiRecord poirecord = new PoiRecord();
                PointFileParser pointfileparser = null;
                pointfileparser = new PointFileParser();
                PlaceRecord placerecord = new PlaceRecord();
                // Each token names a file in the TTPOI folder under storagePath; names ending in
                // csv are parsed as text and all others as binary records.
                InputStream stream = new ResourceStream2(Util.openDataStream((new StringBuffer(String.valueOf(AppSettings.storagePath))).append("TTPOI/").append(s1).toString()));
                boolean done;
                boolean binaryFormat;
                if (s1.endsWith("csv"))
                {
                    binaryFormat = false;
                } else
                {
                    binaryFormat = true;
                }
                for (done = false; !done;)
                {
                    if (binaryFormat)
                    {
                        done = poirecord.readRecord(stream);
                        poirecord.fill(placerecord);
                    } else
                    {
                        done = pointfileparser.readRecord2(stream);
                        pointfileparser.fill(placerecord);
                    }
                    // A record passes when no prefix is set or when its lower-cased name starts
                    // with the prefix.
                    if (done || prefix == null || prefix.length() <= 0 || placerecord.nameA.toLowerCase().startsWith(prefix))
                    {
                        placerecord.rank = (new MapPoint(placerecord.startIndex, placerecord.endIndex, (byte)0)).realDistance(origin);
                        // Only records closer than 99000 are tried. A fresh PlaceRecord is made
                        // only when the list kept the current one; otherwise the same object is
                        // refilled on the next pass.
                        if (placerecord.rank < 99000 && insertRecord(placerecord))
                        {
                            placerecord = new PlaceRecord();
                        }
                    }
                }

                // A failure to close the file is only logged, when logging is on, and the loop
                // goes on to the next name.
                try
                {
                    stream.close();
                }
                catch (Exception exception)
                {
                    if (AppSettings.logEnabled)
                    {
                        Log.write("Exception closing TT POI file");
                    }
                }
            }
            i++;
        }

    }

    public final void reset()
    {
        // Must run before a new search: it empties the list and gives onResponse a fresh scratch
        // record, so records kept by the last search are not overwritten.
        firstEntry = null;
        count = 0;
        nameFilter = null;
        scratch = new PlaceRecord();
        request = new AvlTreeMap();
    }

    public final void onResponse(Message message)
    {
        DataMessage datamessage = (DataMessage)message;
        Object obj = null;
        if (prefix != null)
        {
            // prefix is lower-cased here so it compares directly with the lower-cased names.
            prefix = prefix.toLowerCase();
        }
        while (!datamessage.buffer.atEnd()) 
        {
            // The buffer holds blocks of key, length and payload. Only blocks whose key is listed
            // in nameFilter are parsed, and the rest are skipped.
            recordKey = (short)datamessage.buffer.readKey();
            recordLength = datamessage.buffer.readLength();
            int i = datamessage.buffer.getPosition() + recordLength;
            if (Util.hasId(nameFilter, recordKey))
            {
                // Records are read while the position stays more than two bytes short of the start
                // plus recordLength, matching the recordLength - 2 bytes the skip branch passes
                // over.
                while (datamessage.buffer.getPosition() < i - 2) 
                {
                    scratch.readFrom(datamessage.buffer);
                    // A record with no name never matches a non-empty prefix.
                    if (prefix == null || prefix.length() <= 0 || scratch.nameA != null && scratch.nameA.toLowerCase().startsWith(prefix))
                    {
                        MapPoint mappoint = new MapPoint(scratch.startIndex, scratch.endIndex, (byte)0);
                        scratch.rank = mappoint.realDistance(origin);
                        if (insertRecord(scratch))
                        {
                            scratch = new PlaceRecord();
                        }
                    }
                }
                continue;
            }
            datamessage.buffer.skip(recordLength - 2);
        }
    }

    // Drops the last entry once the list holds more than maxCount records.
    private void prune(PlaceRecord placerecord)
    {
        if (count > maxCount)
        {
            // Walks from the record just inserted rather than from the head. Both callers pass a
            // record that has a successor, so the walk reaches the last node and unlinks it,
            // removing exactly one record.
            PlaceRecord placerecord1 = placerecord;
            do
            {
                if (placerecord1.next == null)
                {
                    break;
                }
                if (placerecord1.next.next == null)
                {
                    placerecord1.next = null;
                    count--;
                    break;
                }
                placerecord1 = placerecord1.next;
            } while (true);
        }
    }

    // Inserts the record into the list kept sorted by rank; returns false if it was not taken.
    private boolean insertRecord(PlaceRecord placerecord)
    {
        // Ties go after existing records of equal rank, since each test needs a strictly greater
        // rank. Take maxCount 15 and a full list whose last rank is 900: rank 500 is linked in,
        // count reaches 16 and prune drops the old last record. Rank 950 finds no place, the loop
        // runs off the end and false is returned.
        if (firstEntry == null)
        {
            firstEntry = placerecord;
            count++;
            return true;
        }
        PlaceRecord placerecord1;
        for (placerecord1 = firstEntry; placerecord1 != null;)
        {
            if (placerecord1 == firstEntry && placerecord1.rank > placerecord.rank)
            {
                placerecord.next = firstEntry;
                firstEntry = placerecord;
                count++;
                prune(placerecord);
                return true;
            }
            // Appending at the tail is allowed only while the list is below maxCount, so a full
            // list never grows past it here.
            if (placerecord1.next == null && count < maxCount)
            {
                placerecord1.next = placerecord;
                count++;
                return true;
            }
            if (placerecord1.next != null && placerecord1.next.rank > placerecord.rank)
            {
                placerecord.next = placerecord1.next;
                placerecord1.next = placerecord;
                count++;
                prune(placerecord);
                return true;
            }
            placerecord1 = placerecord1.next;
        }

        return false;
    }
}
