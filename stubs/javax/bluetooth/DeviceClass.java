/*
 * Stand-in for the JSR-82 Bluetooth API (the host has no Bluetooth stack): the class of device of a found device.
 */
package javax.bluetooth;

public class DeviceClass {

	private final int record;

	public DeviceClass(int record) {
		this.record = record;
	}
}
