package com.evsator.gps;

/**
 * Receives what a location provider reads: the satellite (GSV) text, each fix, and status
 * changes (1 = valid fix, 2 = no fix).
 */
public interface GpsListener {

	void onStatus(String status);

	void onLocationUpdate(GpsFix fix);

	void onGpsStatus(int status);
}
