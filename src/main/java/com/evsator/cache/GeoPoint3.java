/*
 * Parses one comma-separated POI record from a byte stream into this record's position, name,
 * title, priority, comment and category. readRecord2 reads one byte at a time and collects each
 * field in a growing buffer. It hands the field to applyField at every unquoted comma, at the
 * newline that ends the record, and when the stream reports no bytes left. applyField chooses the
 * target member by the field's position. A line whose first byte is ';' is skipped whole, and
 * isNear only delegates to the inherited matches.
 */
package com.evsator.cache;

import com.evsator.ui.AppConfig;
import com.evsator.collections.PositionConverter;
import com.evsator.collections.Log;
import lib.fixedpoint.math.NumberFormat;

import java.io.InputStream;

public final class GeoPoint3 extends PoiRecord {
    public String title = null;
    short priority = -1;
    String comment = null, category = null;


    /**
     * Returns false when a newline ended the record and more input may follow. Returns true when
     * no bytes were left after a field byte or when reading threw, so a caller can loop until it
     * gets true.
     */
    public final boolean readRecord2(InputStream stream) {
        boolean done=false;
        boolean cr = false, quoting = false;
        int index = 0, offset = 0;
        // Each field starts with room for 255 bytes and grows as needed.
        byte[] buffer = new byte[255];
        byte ch;
        // Local flag for a ';' line; inside this method it hides the comment field of the same
        // name.
        boolean comment=false;
        try {
            while (!cr && !done) {
                ch = (byte)stream.read();
                // Only a ';' as the very first byte of a record marks a comment line. After that
                // line's newline, index and offset are still 0, so the next line is checked the
                // same way.
                if(index == 0 && offset == 0 && ch == (byte)59) //';'
                    comment = true;
                if((ch != 13))
                {
                    // Quote bytes are dropped and only toggle quoting, so commas and newlines
                    // between quotes stay part of the field.
                    if(ch==34) //'"'
                    {
                        if(quoting)
                        {
                            quoting = false;
                            continue;
                        }
                        else
                        {
                            quoting = true;
                            continue;
                        }
                    }
                    else if(ch==10 && !quoting)
                    {
                        if(comment)
                        {
                            comment=false;
                            continue;
                        }

                        applyField(buffer, offset, index);
                        cr = true;
                        continue;
                    }
                    else if((ch==44) && !quoting && !comment)
                    {
                        applyField(buffer, offset, index);
                        offset = 0;
                        index++;
                        continue;
                    }
                    else if(!comment)
                    {
                        // A full buffer doubles in size: 255 bytes become 510, then 1020.
                        if(offset == buffer.length)
                        {
                            byte[] grown = new byte[offset * 2];
                            System.arraycopy(buffer, 0, grown, 0, offset);
                            buffer = grown;
                        }
                        buffer[offset++] = ch;
                    }
                    // End of input is checked only after a kept or comment byte. The last field is
                    // then applied unless the line was a comment.
                    if(stream.available() == 0)
                    {
                        done=true;
                        if(!comment) applyField(buffer, offset, index);
                    }
                }

            }
                return done;
        } catch (Exception e) {
            if(AppConfig.debugLogging)Log.debug("Exception reading TT file " + e.getMessage());
            return true;
        }
    }

    private void applyField(byte[] bytes, int offset, int index)
    {
        // An empty field is skipped, so the matching member keeps its earlier value.
        if(offset == 0) return;
        try{
        String xstring;
        // Field 0 (longitude) and field 1 (latitude) are decoded with the platform charset and
        // turned into grid x and y; text fields are decoded as UTF-8.
        if(index == 0 || index==1) xstring  =new String(bytes,0, offset);
        else xstring  = new String(bytes,0,offset,"UTF-8");
        if(index==1) latCode = (int)PositionConverter.toGridY(NumberFormat.parse(xstring),26);
        else if(index==0) lonCode = (int)PositionConverter.toGridX(NumberFormat.parse(xstring),26);
        else if(index == 2) name = xstring;
        else if(index==3)
        {
            // Field 3 continues the name: "Main" followed by "Street" gives "MainStreet".
            if(name != null) name = name + xstring;
            else name = xstring;
        }
        else if(index == 4) title = xstring;
        else if(index == 5)
        {
            // A non-numeric priority is ignored, which leaves the earlier value (-1 by default).
            try{
            priority = (short)Integer.parseInt(xstring);
            }catch(Exception e){}
        }
        else if(index == 6) comment  =xstring;
        else if(index == 7) category =xstring;


        }catch(Exception e){ if(AppConfig.debugLogging)Log.debug("Exception parsing garmin field " + e.getMessage());}

    }

    /**
     * True when other is the same POI as this one (same position and type); false for null.
     */
    public final boolean isNear(GeoPoint3 other)
    {
        return matches(other);
    }

}
