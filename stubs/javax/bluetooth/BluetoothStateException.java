/*
 * Stand-in for the JSR-82 Bluetooth API (the host has no Bluetooth stack): the radio is off or busy.
 */
package javax.bluetooth;

import java.io.IOException;

public class BluetoothStateException extends IOException {

	public BluetoothStateException(String message) {
		super(message);
	}
}
