/*
 * Stand-in for the JSR-82 Bluetooth API (the host has no Bluetooth stack): device and service discovery.
 * The stand-in radio finds one device, the desktop GPS stand-in (stubs/standin/GpsDevice), whose
 * serial port service is reached at socket://127.0.0.1:20175 (system property
 * standin.gps.url overrides it), since the emulator cannot open btspp:// links.
 * Listener calls come from a thread of their own, as on a phone.
 */
package javax.bluetooth;

public class DiscoveryAgent {

	public static final int GIAC = 0x9E8B33;

	private static final RemoteDevice GPS = new RemoteDevice("00000000A0B1", "GPS stand-in");
	private int lastTransaction = 0;

	DiscoveryAgent() {
	}

	public boolean startInquiry(int accessCode, final DiscoveryListener listener)
			throws BluetoothStateException {
		new Thread() {
			public void run() {
				listener.deviceDiscovered(GPS, new DeviceClass(0x1F00));
				listener.inquiryCompleted(DiscoveryListener.INQUIRY_COMPLETED);
			}
		}.start();
		return true;
	}

	public synchronized int searchServices(int[] attrSet, UUID[] uuidSet, final RemoteDevice device,
			final DiscoveryListener listener) throws BluetoothStateException {
		final int transaction = ++lastTransaction;
		new Thread() {
			public void run() {
				if (device == GPS) {
					String url = System.getProperty("standin.gps.url", "socket://127.0.0.1:20175");
					listener.servicesDiscovered(transaction, new ServiceRecord[] { new ServiceRecord(url) });
					listener.serviceSearchCompleted(transaction, DiscoveryListener.SERVICE_SEARCH_COMPLETED);
				}
				else {
					listener.serviceSearchCompleted(transaction, DiscoveryListener.SERVICE_SEARCH_NO_RECORDS);
				}
			}
		}.start();
		return transaction;
	}
}
