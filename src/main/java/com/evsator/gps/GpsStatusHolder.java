package com.evsator.gps;

/**
 * Keeps the GPS status the reader last reported (1 = valid fix, 2 = no fix).
 */
public interface GpsStatusHolder {

	int getStatus();

	void setStatus(int status);
}
