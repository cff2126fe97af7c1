package com.evsator.cache;

import com.evsator.ui.AppConfig;
import com.evsator.collections.AvlIntTree;
import com.evsator.collections.PositionConverter;
import com.evsator.collections.DataBuffer;
import com.evsator.collections.Log;
import com.evsator.collections.Connection2;
import com.evsator.collections.ByteStream;
import com.evsator.collections.TrafficUtils;

import lib.fixedpoint.math.NumberFormat;

import java.io.InputStream;

/**
 * Represents a detailed POI fetched from disk
 *
 */
public class PoiRecord {

	/** divisor that turns the coordinates read from a TT POI file into degrees */
	private static long coordinateScale = NumberFormat.toFixed(100000L);
	/** string label - can be null */
	public String name = null;
	/** longitude encoded */
	public int lonCode;
	/** latitude encoded */
	public int latCode;
	/** POI Kind */
	public short type;
	
/**
 * Reads one record whose first short is its total length. The header is 2+4+2+2+4+4 = 18 bytes, so
 * the rest (length - 18) is skipped or read as label data, leaving the reader at the next record.
 */
public final void readFrom(DataBuffer reader, boolean readLabel) {
	
	int length    = (short) reader.readShort();
	int id        = reader.readInt();
	type          = (short)reader.readShort();
	int flag      = reader.readShort();
	lonCode       = reader.readInt();
	latCode       = reader.readInt();
	
	// Reset so that a reused instance never keeps the label of an earlier record.
	name = null;
	if (!readLabel) {
		//~ skip the rest of the record, 18 bytes have been read
		reader.skip(length - 18);
		return;
	}
	// The positions bracket the id and label so the final skip covers only what is left. For
	// example, length 40 with 12 label bytes skips 40 - 18 - 12 = 10.
	int startPos  = reader.getPosition();
	int id2 = reader.readInt();
	name = reader.readString();

	int endPos  = reader.getPosition();
	
	reader.skip(length - 18 - endPos + startPos);
}
	
	
	/** converts this to a CityMatch */
	public final CityMatch load() {
		
		// Kinds below 1024 are resolved through a TrackHandler. Kinds from 1024 index
		// AppConfig.tomtomList by kind - 1024, so 1026 selects the third file.
		if (type < 1024) {
			//~ query for this POI through a TrackHandler
			GeoPoint2 coord = getPoint();
			AvlIntTree index = coord.selfIndex();
			Connection2 poiReader = new Connection2();
			PoiMessage msg = new PoiMessage();
			TrackHandler trackReader = new TrackHandler(this);
			poiReader.send(msg, AppConfig.getMapPath(), index, 0, 1, trackReader);
			return (trackReader.result);
		}
		
		//~ point stored in a TT POI file
		int fileIndex = type - 1024;
		String fileName = TrafficUtils.getField(AppConfig.tomtomList, fileIndex);
		PoiRecord rec2 = PoiRecord.findRecord(fileName, this);
		
		if (rec2 == null) { return null; }
		// A record read from a file carries no kind, so it is copied here and copyTo stores it in
		// typeIndex.
		rec2.type = type;

		CityMatch rec3 = new CityMatch();
		rec2.copyTo(rec3);

		return rec3;
	}
	
	
	/** searches a TT POI file for data matching this POI */
	private static PoiRecord findRecord(String fileName, PoiRecord target) {
		
		// One instance per format is reused for every record read; the matching instance itself is
		// returned.
		PoiRecord rec1 = new PoiRecord();
		GeoPoint3 rec2 = new GeoPoint3();
		//~ open the POI file
		InputStream stream = new ByteStream(TrafficUtils.openBufferedStream(AppConfig.logRoot + "TTPOI/" + fileName));
		
		// Any name not ending in "csv" is read as the binary tagged format.
		boolean isBinary = fileName.endsWith("csv") == false;
		boolean eof = false;
		
		while (eof == false) {
			boolean found = false;
			
			if (isBinary) {
				eof = rec1.readBinary(stream);
				found = (target.lonCode == rec1.lonCode) && (target.latCode == rec1.latCode);
			}
			else {
				eof = rec2.readRecord2(stream);
				found = (target.lonCode == rec2.lonCode) && (target.latCode == rec2.latCode);
			}
			//~ check if record matches by position
			if (found) {
				try {
					stream.close();
				} catch (Exception e) {
					if (AppConfig.debugLogging) {
						Log.debug("Exception closing TT POI file");
					}
				}
				if (isBinary) return rec1;
				return rec2;
			}
			
			//~ check if end of stream
			try {
				// Ends the scan when no bytes remain, even if the last read did not report end of
				// stream.
				if (stream.available() <= 0) eof = true;
			} catch (Exception de) {}
		}
		//~ not found
		
	   try {
          stream.close();
       } catch (Exception e) {
		   if (AppConfig.debugLogging) {
			  Log.debug("Exception closing TT POI file");
		   }
       }
	   
	   return null;
	}
		
/**
 * Reads tagged entries of one kind byte and a 4-byte length until an entry of kind 2 is found.
 * Returns true once the stream is exhausted or a read fails.
 */
public final boolean readBinary(InputStream stream) {
	
	boolean eof = false;
	boolean found = false;
	byte[] bytes = new byte[255];
	
	try {
		
		while ((found == false) && (eof == false)) {
			int kind = stream.read();
			int length = TrafficUtils.readInt(stream);
			if (kind == 2) {
				//~ specific field - POI Record
				int val1 = TrafficUtils.readInt(stream);
				int val2 = TrafficUtils.readInt(stream);
				
				long lon1 = NumberFormat.toFixed(val1);
				long lat1 = NumberFormat.toFixed(val2);
				
				// Both values are scaled by coordinateScale and then converted to 26-bit codes, so
				// matches compare codes rather than raw file values.
				lon1 = NumberFormat.divide(lon1, coordinateScale);
				lat1 = NumberFormat.divide(lat1, coordinateScale);
				lon1 = PositionConverter.toGridX(lon1, 26);
				lat1 = PositionConverter.toGridY(lat1, 26);

				latCode = (int) lat1;
				lonCode = (int) lon1;

				if (length >= 14) {
					// 13 bytes precede the label: the tag byte, the length int and two coordinate
					// ints. For example, length 20 leaves 7 label bytes.
					int strLength = length - 13;
					// Labels that do not fit the 255-byte buffer are skipped and leave label null.
					if (strLength < bytes.length) {
						stream.read(bytes, 0, strLength);
						name = new String(bytes, 0, strLength - 1, "UTF-8");
					}
					else {
						stream.skip(strLength);
						name = null;
					}
				}
				else {
					System.out.println("Negative length ??");
				}
				
				found = true;
			} else {
				// Five bytes (tag and length) are already consumed, so this skips the rest of the
				// entry.
				stream.skip(length - 5);
			}
			if (stream.available() == 0) eof = true;
		}
	} catch (Exception e) {
		if (AppConfig.debugLogging) {
			Log.debug("Exception reading TT file " + e.getMessage());
		}
		eof = true;
	}
	return eof;
}

/** this instance must have POI code loaded
 *  searches points read from file to match it */
public final boolean matches(PoiRecord other) {

	if (other == null) return false;
	
	return ((lonCode == other.lonCode) &&
			(latCode == other.latCode) &&
			(type == other.type));
}
	

/** returns coordinate for this POI */
public final GeoPoint2 getPoint() {

	return new GeoPoint2(lonCode, latCode, (byte) 0);
}
	

// copies this record's data to a CityMatch
public final void copyTo(CityMatch rec) {

	// The longitude and latitude codes go to the CityMatch fields of the same names.
	// Destination(CityMatch) rebuilds the point as lonCode << 26 plus latCode.
	rec.lonCode = lonCode;
	rec.latCode = latCode;
	rec.name      = name;
	rec.typeIndex     = type;
		
	try {
		// For a plain PoiRecord the cast throws and is ignored, so only GeoPoint3 instances
		// copy priority, comment and title.
		GeoPoint3 ptFile = (GeoPoint3)this;
		rec.kind    = ptFile.priority;
		rec.imageUrl   = ptFile.comment;
		rec.tag     = ptFile.title;
	} catch (Exception ignore) {}
}

	
}
