package wt.api;

/**
 * Field values are ints read by the index from WtTrack.getFieldIndex. Graph reads fields before
 * its first moveNext, so it relies on a new iterator starting at the first point.
 */
public interface WtTrackIterator {
	/**
	 * Determine if the iteator is at the end of file for the track.
	 * @return true if at the end of the track
	 */
	boolean isEOF();

	/**
	 * Return a specific field indexed using the indexes from WtTrack.getFieldIndex
	 * @param nFieldIndex the field index to get
	 */
	int getField(int nFieldIndex);
	/**
	 * Coordinates here are long, whereas WtAction returns them as strings.
	 */
	long getLat();
	long getLon();

	/**
	 * Has the retrived position being indicated as a marker, this is used to
	 * determine of the position is a way point.
	 * @return true if indicated as a marker else false.
	 */
	boolean wasMarker();

	/**
	 * Move next in the list of track points.
	 * @return true if exists else false
	 */
	boolean moveNext();

	/**
	 * Move last in the list of trackpoints.
	 * @return true if exists else false
	 */
	boolean moveLast();

}
