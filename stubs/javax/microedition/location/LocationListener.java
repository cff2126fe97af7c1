/*
 * Stand-in for the JSR-179 interface javax.microedition.location.LocationListener (the host has
 * no JSR-179).
 */
package javax.microedition.location;

public interface LocationListener {

	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}
