package device.gps.provider;

import java.io.IOException;

import com.evsator.collections.Log;
import com.evsator.gps.BluetoothGpsReader;
import com.evsator.gps.GpsListener;
import com.evsator.gps.GpsStatusHolder;
import com.evsator.gps.LocationProvider;
import com.evsator.map.NavApp;
import com.evsator.ui.AppConfig;
import com.evsator.ui.AppController;

/**
 * Location provider of an NMEA receiver on a stream connection: Bluetooth (btspp://), serial
 * port (comm:) or socket (socket://), at the URL in the BTAddress setting (gpsType 0, 3, 4).
 * run() installs it on the map screen and starts the reader; while the receiver cannot be reached
 * it retries every 5 s until stopped.
 */
public final class SerialProvider extends LocationProvider implements Runnable, GpsStatusHolder {

	private final NavApp navApp;
	private final BluetoothGpsReader reader;
	private int status = 0;
	private boolean stopped = false;

	public SerialProvider(NavApp navApp, AppController controller) {
		this.navApp = navApp;
		this.reader = new BluetoothGpsReader(this, AppConfig.btAddress);
	}

	public void run() {
		navApp.setLocationProvider(this);
		while (!isStopped()) {
			try {
				reader.start();
				if (isStopped()) reader.stop();
				return;
			}
			catch (IOException e) {
				Log.debug("GPS at " + AppConfig.btAddress + " not reachable: " + e.getMessage());
				setStatus(2);
			}
			synchronized (this) {
				try {
					wait(5000);
				}
				catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** interval is the least number of seconds between two fixes (-1: one second). */
	public void setLocationListener(GpsListener listener, int interval, int timeout, int maxAge) {
		reader.setListener(listener, interval);
	}

	public void stop() {
		synchronized (this) {
			stopped = true;
			notifyAll();
		}
		reader.stop();
	}

	public void close() {
		stop();
	}

	private synchronized boolean isStopped() {
		return stopped;
	}

	public synchronized int getStatus() {
		return status;
	}

	public synchronized void setStatus(int status) {
		this.status = status;
	}
}
