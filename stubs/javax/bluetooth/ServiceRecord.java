/*
 * Stand-in for the JSR-82 Bluetooth API (the host has no Bluetooth stack): a service found on a device, here only its connection URL.
 */
package javax.bluetooth;

public class ServiceRecord {

	public static final int NOAUTHENTICATE_NOENCRYPT = 0;

	private final String url;

	ServiceRecord(String url) {
		this.url = url;
	}

	public String getConnectionURL(int requiredSecurity, boolean mustBeMaster) {
		return url;
	}
}
