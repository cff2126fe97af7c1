/*
 * Walks a GpsStatus track one point at a time. TrackCursor reads the track's bit stream,
 * GpsStatus.readNext decodes each step into the shared GeoPoint, and index selects the row used
 * for the per-point column values.
 */
package com.evsator.cache;

import wt.api.WtTrackIterator;

/**
 * Iterates points in a GPX Track
 *
 */

public final class TrackIterator implements WtTrackIterator {
	
	TrackCursor reader; 
	int lastY, lastX;
	/** track being iterated */
	private GpsStatus track;
	/** current position in track */
	private int index;
	/** coordinates of the current point */
	private GeoPoint point;
	
	
	public TrackIterator(GpsStatus tr) {
	 
		track = tr;
		//~ position at first record 
		index = 0;
		reader = new TrackCursor(tr.bitReader);
		point = new GeoPoint(0, 0);
		// lastX and lastY start at zero before the first readNext, which receives this iterator.
		lastY = 0;
		lastX = 0;
		track.readNext(this, point);
	}
	
 public final int getField(int field) {
	
	 	// -1 means no value: the track has no fields, the field is out of range, or index is past
	 	// that column's rows.
	 	if (track.fields == null) return -1;
	 	if (field < 0
	 			|| field >= track.fields.length
	 			|| index >= track.columns[field].length) return -1;
	 
	 	// Time, distance and moving-distance columns are returned at ten times their stored value,
	 	// so 37 gives 370; other columns come back unscaled.
	 	if (field == track.timeColumn) return (track.columns[field][index]*10);
	 	if (field == track.distColumn) return (track.columns[field][index]*10);
	 	if (field == track.movingDistColumn) return (track.columns[field][index]*10);
		return track.columns[field][index];
	}

	
 public final long getLon() {
		
	 return point.x;
 }

 public final long getLat() {
	
	 return point.y;
 }
	
 public final boolean isEOF() {
	 
	 return reader.atEnd();
 }
 
 public final boolean moveNext() {
	 
	 	if (track.fields == null) {
	 		return track.readNext(this, point);
	 	}
	 
		// index stops at size - 1 while readNext keeps decoding, so at the end the column values
		// stay on the last row.
		if (index < (track.size - 1))	index++;
	 
	 	return track.readNext(this, point);
	}
 
public final boolean moveLast() {
	 
	 if (track.columns[0] == null) return false;
			
	 // Only the column index moves; the point returned by getLon and getLat is unchanged. An empty
	 // track gives index 0.
	 index = Math.max(0, track.size - 1);	 
	 
	 return true;
 }

public final boolean wasMarker() {

	return reader.inZeroRun;
}
}
