package wt.api;

/**
 * An interface to determine and return information about the current track, or a
 * track which was loaded from an external file. This is a simple use of a
 * disk iterator which can retrieve any of the fields in the data set.
 */
public interface WtTrack {
	/**
	 * Get the fields of the field set as an array of Strings.
	 * @return array of fields, should not be changed
	 */
	String [] getFields();

	/**
	 * Get the current size of the track set readied for iterating on.
	 * @return size of entries in the track
	 */
	int getSize();

	/**
	 * Find a fields index as a reference.
	 * @return -1 if the field does not exist, else a positive integer of the field index
	 */
	int getFieldIndex(String szFieldName);

	/**
	 * Retrieve a copy of the iterator to work on.
	 * @return null if cant get an iterator, else a working iterator instance.
	 */
	WtTrackIterator getIterator();
}
