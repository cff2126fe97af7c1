/*
 * Stand-in for the JSR-179 class javax.microedition.location.LocationException (the host has no
 * JSR-179).
 */
package javax.microedition.location;

public class LocationException extends Exception {

	public LocationException(String message) {
		super(message);
	}
}
