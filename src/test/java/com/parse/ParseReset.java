/*
 * Gives tests ParsePlugins' reset, so each test's app start can initialize Parse again, and the
 * application id it holds.
 */
package com.parse;

/**
 * Parse allows one initialize per class loader, as on a device; Robolectric starts the app
 * for each test in the same class loader
 */
public class ParseReset {

	public static void reset() {
		ParsePlugins.reset();
	}

	public static String applicationId() {
		return ParsePlugins.get().applicationId();
	}
}
