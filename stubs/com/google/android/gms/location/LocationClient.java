/*
 * Stand-in for Google Play services' LocationClient, which is not served: once connected, it
 * gives the device's last known location from Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationClient {
	private final Context context;
	private LocationManager locationManager;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void connect() {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The newest last known location of the enabled providers, null when none is known or
	 * the client is not connected
	 */
	public Location getLastLocation() {
		Location last = null;
		// Unconnected, this stub gives null, unlike Play services, which throws
		// IllegalStateException before connection.
		if (locationManager != null) {
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (last == null || location.getTime() > last.getTime())) {
					last = location;
				}
			}
		}
		return last;
	}
}
