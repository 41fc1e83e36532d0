/*
 * Stand-in for Urban Airship's AirshipConfigOptions, a push service whose API of this
 * version is not served: the options that the app sets, with their defaults.
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
	public String gcmSender;
	public String developmentAppKey;
	public String developmentAppSecret;
	public boolean inProduction = true;
	public String[] additionalGCMSenderIds;

	/**
	 * The context is ignored; Urban Airship reads airshipconfig.properties.
	 */
	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}
