/*
 * Stand-in for Urban Airship's PushManager, a push service whose API of this version is not
 * served: it keeps whether the user's notifications are enabled.
 */
package com.urbanairship.push;

public class PushManager {
	private boolean userNotificationsEnabled;

	public void setUserNotificationsEnabled(boolean enabled) {
		userNotificationsEnabled = enabled;
	}
}
