package wt.api;

public interface WtAction {
	/**
	 * Get the type of the action, this is to indicate the kind of action which is upcoming.
	 * @return and integer of the action being performed.
	 */
	int getActionType();

	/**
	 * Coordinates are strings here, while WtTrackIterator returns them as long values.
	 */
	String getLat();
	String getLon();

	int getDistanceToEnd();

	WtAction getNextAction();

	/**
	 * Get the degrees off the current direction for the way.
	 */
	int getWayAngle(int nIndex);

	/**
	 * Get the number of ways splitting at the point of the action.
	 */
	int getNbrOfWays();
}
