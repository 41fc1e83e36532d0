/*
 * Runs the whole app once in Robolectric as a user would, printing what happens rather than
 * asserting anything. It fakes a GPS fix, launches the package's launcher activity from its launch
 * intent, then calls run() after each click or call so that downloads finishing on other threads
 * can post back to the main looper. Each step is chosen by which views are visible, checked with
 * shown, so a promo popup or mailing-list prompt that never appears is simply skipped.
 */
package com.evrotor.app2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in its host as a user would: Robolectric launches the manifest's launcher
 * activity, then the user answers the promo popup and the mailing-list prompt, opens a
 * protected page and logs in with Facebook. Not one of the tests; run it with the backend
 * stand-in running (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private Activity activity;

	@Test
	public void start() throws Exception {
		// Sends the app's Log output to the console alongside the == lines.
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(41.8902);
		location.setLongitude(12.4924);
		location.setTime(System.currentTimeMillis());
		// simulateLocation makes this the GPS provider's last known location, which the location
		// line near the end prints back.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		System.out.println("== the device is at " + location.getLatitude() + ", " + location.getLongitude());
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		System.out.println("== launching " + launcher.getComponent().getClassName());
		// The class is loaded by the name the launch intent gives, so whichever activity is the
		// launcher is started, with that intent; asSubclass throws ClassCastException if it is not
		// an Activity.
		activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		// Lets the start-up downloads finish before their results are printed.
		run();
		System.out.println("== getJsonApp: " + AppsBuilderApplication.getJsonApp(activity));
		System.out.println("== cache file: " + Utilities.getCacheJsonFile(activity).length() + " characters");
		System.out.println("== appsbuilder id: " + AppsBuilderApplication.getAppsBuilderId(activity));

		if (shown(R.id.promopopupContainer)) {
			System.out.println("== promo popup shown; the user clicks OK");
			activity.findViewById(R.id.mbButton).performClick();
			run();
		}
		if (shown(R.id.login)) {
			// -Demail=... replaces the default address.
			String email = System.getProperty("email", "reader@example.com");
			System.out.println("== mailing list asks: " + ((TextView) activity.findViewById(R.id.message)).getText() + "; the user types " + email);
			((EditText) activity.findViewById(R.id.email)).setText(email);
			activity.findViewById(R.id.yes).performClick();
			run();
			System.out.println("== message bar: " + ((TextView) activity.findViewById(R.id.mbMessage)).getText() + "; the user clicks OK");
			// The prompt's listener is called only after the thank-you bar's action is clicked, so
			// that click belongs to the flow.
			activity.findViewById(R.id.mbAction).performClick();
			run();
		}
		// A bar still up, such as a warning, is printed but left open.
		if (shown(R.id.messageBar)) {
			System.out.println("== message bar: " + ((TextView) activity.findViewById(R.id.mbMessage)).getText());
		}
		// Prints every beacon row: column 0 is labelled as the beacon and column 1 as enabled, and
		// message is looked up by its column name.
		DBBeaconsAdapter db = new DBBeaconsAdapter(activity).open();
		Cursor c = db.getAllBeacons();
		while (c.moveToNext()) {
			System.out.println("== beacon " + c.getInt(0) + ", enabled " + c.getInt(1) + ": " + c.getString(c.getColumnIndex("message")));
		}
		c.close();
		db.close();
		System.out.println("== location: " + AppsBuilderApplication.getGoogleServicesLocationClient(activity).getLastLocation());

		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		AppsBuilderApplication.OnABAuthListener listener = new AppsBuilderApplication.OnABAuthListener() {
			public void onAuthListener(AppsBuilderApplication.ABResult result) {
				System.out.println("== auth: " + result);
			}
		};
		System.out.println("== the user opens the protected page Members");
		// Category 1 is the protected page; a null page is passed because nothing here needs
		// hiding.
		app.checkAuthApp(activity, null, AppsBuilderApplication.getJsonApp(activity).getJSONArray("categories").getJSONObject(1), listener, true);
		run();
		// First a wrong password, then the one from -Dpassword or "secret"; any bar left up is
		// dismissed so the next try starts with the prompt alone.
		for (String password : new String[] { "wrong", System.getProperty("password", "secret") }) {
			System.out.println("== login asks: " + ((TextView) activity.findViewById(R.id.message)).getText() + "; the user types member@example.com, " + password);
			((EditText) activity.findViewById(R.id.email)).setText("member@example.com");
			((EditText) activity.findViewById(R.id.password)).setText(password);
			activity.findViewById(R.id.yes).performClick();
			run();
			if (shown(R.id.messageBar)) {
				System.out.println("== message bar: " + ((TextView) activity.findViewById(R.id.mbMessage)).getText() + "; the user clicks OK");
				activity.findViewById(R.id.mbAction).performClick();
			}
		}
		// A timeout other than -1 means the login is kept.
		System.out.println("== login kept: " + (app.getTimeoutAuthentication(activity) != -1) + "; the user logs out");
		app.logout(activity, null);
		// No run() comes between, so this shows only what logout changed before returning.
		System.out.println("== login kept: " + (app.getTimeoutAuthentication(activity) != -1));
		System.out.println("== the user logs in with Facebook");
		app.facebookLoginClicked(activity, "fb-app", null, listener);
		run();
		System.out.println("== user profile: " + app.getUserProfile(activity));
	}

	private boolean shown(int id) {
		View view = activity.findViewById(id);
		// A view the app never added is null and counts as not shown.
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	/**
	 * Let the app work for a second, its downloads ending on other threads
	 */
	private static void run() throws InterruptedException {
		// A hundred rounds of a 10 ms sleep and 10 ms of main-looper time: the sleep lets other
		// threads finish, and idleFor runs what they posted and any timers due in that span.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}
}
