/*
 * Stand-in for the JSR-82 Bluetooth API (the host has no Bluetooth stack): a service class UUID.
 */
package javax.bluetooth;

public class UUID {

	private final long value;

	public UUID(long uuidValue) {
		value = uuidValue;
	}
}
