/*
 * Launch tests against the running backend. They cover push registration from stored settings, the
 * push and normal launch modes, and the fallback to the cache file when the backend is down. They
 * also cover the error for a json that fails the integrity check, and the settings kept in
 * preferences.
 */
package com.evrotor.app2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.parse.ParseInstallation;
import com.parse.ParseReset;
import com.urbanairship.UAirship;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import server.Backend;

/**
 * Launch, push registration, launch mode, app json, stored settings
 */
public class LaunchTest extends AppTestCase {

	private Activity start(Intent intent) {
		// setup drives the activity through create, start and resume, so the launch flow begins
		// inside this call.
		return Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
	}

	@Test
	public void pushRegistrationWithStoredSettings() throws Exception {
		AppsBuilderApplication.setParseInfo(app, "parse-app", "parse-key");
		AppsBuilderApplication.setUrbanairshipInfo(app, "sender", "ua-key", "ua-secret");
		AppsBuilderApplication.setAppsBuilderId(app, "ab-7");
		ParseReset.reset();
		// Reset first so Parse starts again from the settings just stored.
		app.registerToExternalPushService(app);

		assertEquals("parse-app", ParseReset.applicationId());
		final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		assertEquals("ab-7", installation.getString("appsbuilderid"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The installation id reaches the backend from a download thread, so the test
				// waits until the backend records it under the device's appsbuilderid.
				return installation.getInstallationId().equals(Backend.data.getProperty("service.ab-7.parse"));
			}
		});
		assertNotNull(UAirship.shared());
	}

	@Test
	public void pushRegistrationWithoutSettings() {
		// onCreate ran with nothing stored
		assertEquals("", ParseReset.applicationId());
		AppsBuilderApplication.setUrbanairshipInfo(app, "", "ua-key", "ua-secret");
		ParseReset.reset();
		app.registerToExternalPushService(app);
		// An empty first value in setUrbanairshipInfo keeps UAirship from being started.
		assertNull(UAirship.shared());
	}

	@Test
	public void pushLaunchShowsTheText() {
		Intent intent = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale today");
		Activity activity = start(intent);
		// The push extra alone selects push mode: its text is shown and the app json is never
		// loaded, so Bluetooth notifications stay off.
		assertEquals("Sale today", barText(activity));
		assertFalse(app.isEnabledBluetoothNotification(app));
	}

	@Test
	public void releaseLaunchLoadsTheApp() throws Exception {
		start(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Registration and the app download both finish on background threads, so the test
				// waits until the id is stored and the cache file written.
				return AppsBuilderApplication.getAppsBuilderId(app).length() > 0 && !Utilities.getCacheJsonFile(app).isEmpty();
			}
		});
		// The cache holds exactly the served text, not a re-serialised json.
		assertEquals(Backend.data.getProperty("1.app"), Utilities.getCacheJsonFile(app));
		assertEquals("Members", AppsBuilderApplication.getJsonApp(app).getJSONArray("categories").getJSONObject(1).getString("title"));
		assertTrue(app.isEnabledBluetoothNotification(app));
		assertEquals("http://localhost:8099/", app.getServer());
		assertNotNull(AppsBuilderApplication.mLocationClient);
	}

	@Test
	public void backendDownUsesTheCacheFile() throws Exception {
		Utilities.setCacheJsonFile(app, "{\"categories\": [{\"title\": \"Cached\"}]}");
		// With the server stopped every download fails, so the launch can find Cached only through
		// the copy kept before.
		Backend.server.stop(0);
		try {
			final Activity activity = start(null);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					JSONObject json = AppsBuilderApplication.getJsonApp(activity);
					return json != null && json.toString().contains("Cached");
				}
			});
		} finally {
			// Restarted in finally so later tests find the backend again.
			Backend.main(new String[0]);
		}
	}

	@Test
	public void jsonWithoutCategoriesShowsAnError() throws Exception {
		// setProperty returns the old value, which is put back in finally.
		String served = (String) Backend.data.setProperty("1.app", "{\"name\": \"Evrotor\"}");
		try {
			final Activity activity = start(null);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "The app could not be loaded.".equals(barText(activity));
				}
			});
			// The json failed the integrity check, so it was never written to the cache.
			assertTrue(Utilities.getCacheJsonFile(app).isEmpty());
		} finally {
			Backend.data.setProperty("1.app", served);
		}
	}

	@Test
	public void storedSettings() throws Exception {
		assertTrue(app.isFirstStart(app));
		// The first-start flag reads true once and is then cleared.
		assertFalse(app.isFirstStart(app));

		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// Without the demo flag setServer leaves the server unchanged. demo is set by reflection,
		// and AppTestCase clears it before the next test.
		app.setServer(activity, "http://custom/");
		assertEquals("http://localhost:8099/", app.getServer());
		java.lang.reflect.Field demo = AppsBuilderApplication.class.getDeclaredField("demo");
		demo.setAccessible(true);
		demo.set(null, true);
		app.setServer(activity, "http://custom/");
		assertEquals("http://custom/", app.getServer());

		assertEquals(1, AppsBuilderApplication.getAppId(app));
		assertEquals("", AppsBuilderApplication.getAppsBuilderId(app));
	}
}
