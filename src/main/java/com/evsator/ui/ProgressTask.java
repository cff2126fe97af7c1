package com.evsator.ui;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import com.evsator.collections.Log;

/**
 * Bluetooth search for the GPS list: finds the devices in range, asks each for its serial port
 * service, and gives the form one {name, connection URL} pair per device that has one. When none
 * is found, or Bluetooth fails, the form gets a status text instead. Then the list is shown.
 */
final class ProgressTask implements Runnable, DiscoveryListener {

	/** Serial Port Profile service class. */
	private static final UUID SERIAL_PORT = new UUID(0x1101L);

	private final ConfigListForm form;
	private final ConfigListForm owner;
	private final Vector devices = new Vector();
	private String url;
	private boolean done;

	ProgressTask(ConfigListForm form, ConfigListForm owner) {
		this.form = form;
		this.owner = owner;
	}

	public void run() {
		Vector found = new Vector();
		try {
			DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			done = false;
			agent.startInquiry(DiscoveryAgent.GIAC, this);
			waitDone();
			for (int i = 0; i < devices.size(); i++) {
				RemoteDevice device = (RemoteDevice) devices.elementAt(i);
				url = null;
				done = false;
				agent.searchServices(null, new UUID[] { SERIAL_PORT }, device, this);
				waitDone();
				if (url == null) continue;
				String name;
				try {
					name = device.getFriendlyName(false);
				}
				catch (Exception e) {
					name = device.getBluetoothAddress();
				}
				found.addElement(new String[] { name, url });
			}
			if (found.size() == 0) form.statusText = "No GPS found";
		}
		catch (Exception e) {
			Log.debug("Bluetooth search failed: " + e.getMessage());
			form.statusText = "Bluetooth: " + e.getMessage();
		}
		form.entries = new String[found.size()][];
		found.copyInto(form.entries);
		ConfigListForm.showConfigList(owner);
	}

	private synchronized void waitDone() throws InterruptedException {
		while (!done) wait();
	}

	private synchronized void finish() {
		done = true;
		notifyAll();
	}

	public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {
		devices.addElement(device);
	}

	public void inquiryCompleted(int discType) {
		finish();
	}

	public void servicesDiscovered(int transID, ServiceRecord[] records) {
		if (records.length > 0) {
			url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
		}
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		finish();
	}
}
