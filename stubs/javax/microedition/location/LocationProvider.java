/*
 * Stand-in for the JSR-179 Location API class javax.microedition.location.LocationProvider (the
 * host has no JSR-179 and no location hardware): getInstance finds no location method and
 * returns null, as the API does when none meets the criteria. Only the members the program calls.
 */
package javax.microedition.location;

public abstract class LocationProvider {

	public static final int AVAILABLE = 1;

	protected LocationProvider() {
	}

	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		return null;
	}

	public abstract void setLocationListener(LocationListener listener, int interval,
			int timeout, int maxAge);
}
