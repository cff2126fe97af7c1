/*
 * Stand-in for the JSR-82 Bluetooth API (the host has no Bluetooth stack): the local radio.
 * Only the members the program calls.
 */
package javax.bluetooth;

public class LocalDevice {

	private static LocalDevice local;
	private final DiscoveryAgent agent = new DiscoveryAgent();

	private LocalDevice() {
	}

	public static synchronized LocalDevice getLocalDevice() throws BluetoothStateException {
		if (local == null) local = new LocalDevice();
		return local;
	}

	public DiscoveryAgent getDiscoveryAgent() {
		return agent;
	}
}
