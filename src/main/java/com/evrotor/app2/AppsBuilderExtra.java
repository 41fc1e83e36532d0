/*
 * Starts a location client on the application context, but only when the app has GPS on, and
 * stores it in AppsBuilderApplication's static field. It connects right away.
 */
package com.evrotor.app2;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.LocationClient;

/**
 * Retrieve the user location through Google Services
 *
 */
public class AppsBuilderExtra {

	/**
	 * Start location retrieval when the app uses GPS
	 */
	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		if (app.getGpsEnabled()) {
			setUserLocationRetrieve(activity);
		}
	}

	public void setUserLocationRetrieve(Context context) {
		AppsBuilderApplication.mLocationClient = new LocationClient(context.getApplicationContext());
		AppsBuilderApplication.mLocationClient.connect();
	}
}
