package wt.api;

/**
 * The host services given to plugins through WtScreen.init and WtSkinlet.setInit. Demo1 and Graph
 * reach tracks, attributes and the screen return only through this interface.
 */
public interface WtCommon {
	/**
	 * Get the action on the next point.
	 * @return a WtAction if there is a next action.
	 */
	WtAction getNextAction();
	/**
	 * Get the currently loaded track kept in memory.
	 */
	WtTrack getLoadedTrack();

	/**
	 * Get the current track being recorded.
	 */
	WtTrack getCurrentTrack();

	/**
	 * Logging method to log to the system.
	 * @param info the text to log.
	 */
	void log(String info);

	/**
	 * Set the destination for the provided parameters.
	 * @param szLat
	 * @param szLon
	 * @param szName
	 */
	boolean setDestination(String szLat, String szLon, String szName);

	/**
	 * Get the value of the attribute id named. These are {} enclosed strings,
	 * eg {helloworld}.
	 * @param szParamName the correctly formatted name of the parameter to get.
	 * @return the current string representation of the parameter.
	 */
	String getAttributeValue(String szParamName);

	/**
	 * Tell the system the instance wants some attention.
	 * @param id the object which wants attention, unique in the using instance.
	 */
	void requestAttention(String id);

	/**
	 * Notifies the system that the plugin screen is done and should be returned from.
	 */
	void screenReturn();
}
