/*
 * Stand-in for the JSR-82 Bluetooth API (the host has no Bluetooth stack): a device found by discovery.
 * Only the members the program calls.
 */
package javax.bluetooth;

import java.io.IOException;

public class RemoteDevice {

	private final String address;
	private final String name;

	RemoteDevice(String address, String name) {
		this.address = address;
		this.name = name;
	}

	public final String getBluetoothAddress() {
		return address;
	}

	public String getFriendlyName(boolean alwaysAsk) throws IOException {
		return name;
	}
}
