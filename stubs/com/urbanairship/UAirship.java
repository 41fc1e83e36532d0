/*
 * Stand-in for Urban Airship's UAirship, a push service whose API of this version is not
 * served: takeOff makes the one instance with its push manager.
 */
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {
	private static UAirship sharedAirship;

	private final PushManager pushManager = new PushManager();

	/**
	 * Both arguments are ignored here; Urban Airship configures itself from them.
	 */
	public static void takeOff(Application application, AirshipConfigOptions options) {
		sharedAirship = new UAirship();
	}

	/**
	 * The instance that takeOff made, null before
	 */
	public static UAirship shared() {
		return sharedAirship;
	}

	public PushManager getPushManager() {
		return pushManager;
	}
}
