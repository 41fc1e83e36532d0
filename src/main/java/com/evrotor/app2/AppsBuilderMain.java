/*
 * The application's init reports a launch mode. A push launch only shows the notification text in
 * the message bar; any other mode downloads the app json. That json is kept when whole, else the
 * copy kept before is used, and when either is usable the start steps run. Those steps run
 * strictly one after another through nested callbacks, so each begins only once the previous one
 * has called back.
 */
package com.evrotor.app2;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.evrotor.app2.AppsBuilderApplication.ABResult;
import com.evrotor.app2.AppsBuilderApplication.DownloadData;
import com.evrotor.app2.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.evrotor.app2.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

/**
 * Launcher activity: sets up the application and loads the app
 *
 */
public class AppsBuilderMain extends Activity {
	private static final String TAG = "AppsBuilderMain";

	/**
	 * OnABModeListener: listener to get the launch mode
	 *
	 */
	public interface OnABModeListener {
		void callback(AppsBuilderApplication.ABMode mode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {
			public void callback(AppsBuilderApplication.ABMode mode) {
				Log.i(TAG, "Launch mode: " + mode);
				// In push mode the text comes from the launching intent's extra. The -1 hides the
				// icon, and the null listener means OK only hides the bar.
				if (mode == AppsBuilderApplication.ABMode.PUSH) {
					app.getAbMessageBar(AppsBuilderMain.this, true).show(
							getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT), "OK", -1, null);
				} else {
					loadApp(app);
				}
			}
		});
	}

	/**
	 * Download the app json, keep it when it is whole, else use the one kept before
	 */
	private void loadApp(final AppsBuilderApplication app) {
		String url = app.getServer() + String.format(getString(R.string.get_app), AppsBuilderApplication.getAppId(this));
		Utilities.getRemoteFile(this, url, null, new OnAsyncDownloadCompleteListener() {
			public void onAsyncDownloadComplete(DownloadData response) {
				JSONObject json = Utilities.parse(response);
				// Only a json that passes the check is stored and its raw body cached. A failed
				// download parses to an empty object, which is not stored, so the earlier copy
				// survives.
				if (app.checkForIntegrity(AppsBuilderMain.this, json) == ABResult.SUCCESS) {
					AppsBuilderApplication.setJsonApp(AppsBuilderMain.this, json);
					Utilities.setCacheJsonFile(AppsBuilderMain.this, response._result);
				} else {
					json = AppsBuilderApplication.getJsonApp(AppsBuilderMain.this);
				}
				// Checked again because the fallback copy may itself be missing or broken. Only
				// FAILED stops the launch.
				if (app.checkForIntegrity(AppsBuilderMain.this, json) == ABResult.FAILED) {
					app.getAbMessageBar(AppsBuilderMain.this, true).show("The app could not be loaded.", "OK", -1, null);
				} else {
					Log.i(TAG, "App loaded: " + json);
					start(app);
				}
			}
		}, false);
	}

	/**
	 * Run the start's steps, each after the previous one's callback
	 */
	private void start(final AppsBuilderApplication app) {
		app.checkForAuth(this);
		// The ABResult each callback gets is ignored: the next step runs whatever the result, in
		// the order promoPopup, mailingList, beacons.
		app.promoPopup(this, new OnJobCompleteListener() {
			public void callback(ABResult result) {
				app.mailingList(AppsBuilderMain.this, new OnJobCompleteListener() {
					public void callback(ABResult result) {
						app.beacons(AppsBuilderMain.this, new OnJobCompleteListener() {
							public void callback(ABResult result) {
								Log.i(TAG, "Start done");
							}
						});
					}
				});
			}
		});
	}
}
