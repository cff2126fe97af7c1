/*
 * Stand-in for the JSR-179 class javax.microedition.location.Criteria (the host has no JSR-179):
 * the selection criteria of a location provider. Only the members the program calls.
 */
package javax.microedition.location;

public class Criteria {

	public Criteria() {
	}

	public void setSpeedAndCourseRequired(boolean required) {
	}
}
