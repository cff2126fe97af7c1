package device.gps.provider;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.QualifiedCoordinates;

import lib.fixedpoint.math.NumberFormat;

import com.evsator.collections.Log;
import com.evsator.gps.GeoPoint;
import com.evsator.gps.GpsFix;
import com.evsator.gps.GpsListener;
import com.evsator.gps.LocationProvider;
import com.evsator.map.NavApp;
import com.evsator.ui.AppController;

/**
 * Location provider of the phone's own GPS (gpsType 1), over the JSR-179 Location API. Each
 * JSR-179 location becomes a GpsFix; an invalid one, or a provider that is not available, reports
 * status 2 (no fix). Without a location method on the phone it stays without fixes.
 */
public final class InternalProvider extends LocationProvider implements Runnable, LocationListener {

	private final NavApp navApp;
	private javax.microedition.location.LocationProvider provider;
	private GpsListener listener;
	private int status = 0;

	public InternalProvider(NavApp navApp, AppController controller) {
		this.navApp = navApp;
	}

	public void run() {
		try {
			Criteria criteria = new Criteria();
			criteria.setSpeedAndCourseRequired(true);
			provider = javax.microedition.location.LocationProvider.getInstance(criteria);
		}
		catch (LocationException e) {
			Log.debug("Internal GPS unavailable: " + e.getMessage());
		}
		if (provider == null) Log.debug("No internal GPS on this phone");
		navApp.setLocationProvider(this);
	}

	public void setLocationListener(GpsListener listener, int interval, int timeout, int maxAge) {
		this.listener = listener;
		if (provider != null) provider.setLocationListener(this, interval, timeout, maxAge);
		else setStatus(2);
	}

	public void stop() {
		if (provider != null) provider.setLocationListener(null, -1, -1, -1);
		listener = null;
	}

	public void close() {
		stop();
	}

	public void locationUpdated(javax.microedition.location.LocationProvider p, Location location) {
		GpsListener l = listener;
		if (l == null) return;
		if (location == null || !location.isValid()) {
			setStatus(2);
			return;
		}
		QualifiedCoordinates c = location.getQualifiedCoordinates();
		GeoPoint point = new GeoPoint(toFixed(c.getLatitude(), 0), toFixed(c.getLongitude(), 0),
				toFixed(c.getAltitude(), 0), toFixed(c.getHorizontalAccuracy(), 0),
				toFixed(c.getVerticalAccuracy(), 0));
		setStatus(1);
		l.onLocationUpdate(new GpsFix(point, toFixed(location.getSpeed(), 0),
				toFixed(location.getCourse(), -1), location.getTimestamp(), null, null));
	}

	public void providerStateChanged(javax.microedition.location.LocationProvider p, int newState) {
		if (newState != javax.microedition.location.LocationProvider.AVAILABLE) setStatus(2);
	}

	/** Listeners hear only real changes, as from the serial reader. */
	private void setStatus(int s) {
		GpsListener l = listener;
		if (status == s) return;
		status = s;
		if (l != null) l.onGpsStatus(s);
	}

	/** JSR-179 gives NaN for an unknown value: that becomes dflt. */
	private static long toFixed(double d, long dflt) {
		if (Double.isNaN(d)) return NumberFormat.toFixed(dflt);
		return NumberFormat.parse(String.valueOf(d));
	}
}
