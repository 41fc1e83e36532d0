/*
 * Helpers built on one download call, getRemoteFile. It fetches a URL on a fresh background
 * thread, posting form fields when given, and hands the body to a listener on the main thread.
 * Device registration, service events, login and logout build their URLs from the app's server and
 * app id and all go through it. The app json is cached in one file under the cache directory. The
 * login helpers inflate, style and wire a shared login view, which checkForAppAuth drives.
 */
package com.evrotor.app2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evrotor.app2.AppsBuilderApplication.DownloadData;
import com.evrotor.app2.AppsBuilderApplication.OnABAuthListener;
import com.evrotor.app2.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.evrotor.app2.AppsBuilderApplication.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Helpers shared by the application and its screens: backend calls, cache file, login layout
 *
 */
public class Utilities {
	private static final String TAG = "Utilities";

	/**
	 * Queue of file downloads
	 */
	public static class FileRequestQueue {
	}

	/**
	 * Download a remote file off the main thread; the listener gets the body on the main thread
	 *
	 * @param url : file to download
	 * @param params : form fields to post, null for a GET
	 * @param listener : may be null
	 * @param useCache : every caller passes false
	 *
	 */
	public static void getRemoteFile(Context context, final String url, final HashMap<String, String> params,
			final OnAsyncDownloadCompleteListener listener, boolean useCache) {
		// One new thread per call, with no queue or limit, so calls can finish in any order.
		new Thread(new Runnable() {
			public void run() {
				// Created before the try so the listener always gets an object, even when the
				// connection or read fails and _result keeps its initial value.
				final DownloadData data = new DownloadData();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					if (params != null) {
						StringBuilder body = new StringBuilder();
						for (Map.Entry<String, String> param : params.entrySet()) {
							// Fields are joined in the map's iteration order, each key and value
							// URL-encoded. For example {q=a b} gives q=a+b, and a null value
							// becomes the text null via String.valueOf.
							body.append(body.length() > 0 ? "&" : "")
									.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
									.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
						}
						// Asking for output turns the request into a POST. The body must be
						// written before getInputStream sends the request.
						connection.setDoOutput(true);
						connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
					}
					// getInputStream throws for error statuses too, so an error response ends in
					// the catch just like a network failure.
					data._result = read(connection.getInputStream());
				} catch (IOException e) {
					Log.e(TAG, "Download failed: " + url, e);
				}
				if (listener != null) {
					// Posted to the main looper so listeners may touch views. This runs after both
					// success and failure.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							listener.onAsyncDownloadComplete(data);
						}
					});
				}
			}
		}).start();
	}

	private static String read(InputStream in) throws IOException {
		// The \A delimiter matches only the start of input, so the whole stream is one token. An
		// empty stream has no token and gives an empty string.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String s = scanner.hasNext() ? scanner.next() : "";
		in.close();
		return s;
	}

	/**
	 * The downloaded body as json, empty when there is none or it is not json
	 */
	static JSONObject parse(DownloadData response) {
		try {
			return new JSONObject(response._result);
		} catch (Exception e) {
			// Any exception, such as a null or non-object body, yields a fresh empty object, so
			// the callers' opt reads return their defaults instead of throwing.
			return new JSONObject();
		}
	}

	/**
	 * Register the device to the server and keep the id that it gives
	 */
	public static void registerDevice(final Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("device", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
		String url = app.getServer() + String.format(activity.getString(R.string.register_device), AppsBuilderApplication.getAppId(activity));
		getRemoteFile(activity, url, params, new OnAsyncDownloadCompleteListener() {
			public void onAsyncDownloadComplete(DownloadData response) {
				String id = parse(response).optString("appsbuilderid");
				// optString gives an empty string when the key is missing or the download failed,
				// so a failed registration leaves the stored id unchanged.
				if (id.length() > 0) {
					AppsBuilderApplication.setAppsBuilderId(activity, id);
				}
			}
		}, false);
	}

	/**
	 * Report to the server the id that an external service gave
	 */
	public static void setServiceEvent(Context context, String service, String id) {
		AppsBuilderApplication app = (AppsBuilderApplication) context.getApplicationContext();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("service", service);
		params.put("id", id);
		// Sends an empty id when the device has not registered yet, since getAppsBuilderId then
		// returns an empty string, as LaunchTest.storedSettings expects.
		params.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(context));
		String url = app.getServer() + String.format(context.getString(R.string.service_event), AppsBuilderApplication.getAppId(context));
		// No listener, so the server's answer is dropped.
		getRemoteFile(context, url, params, null, false);
	}

	private static File cacheJsonFile(Context context) {
		// The app_id resource fills the path_cache format, giving a per-app folder inside the
		// cache directory that holds app.json.
		return new File(context.getCacheDir(), String.format(context.getString(R.string.path_cache), context.getString(R.string.app_id)) + "/app.json");
	}

	/**
	 * Return the app json kept in the cache file, "" when there is none
	 */
	public static String getCacheJsonFile(Context context) {
		try {
			// A missing file throws FileNotFoundException, an IOException, so it also yields the
			// empty string.
			return read(new FileInputStream(cacheJsonFile(context)));
		} catch (IOException e) {
			return "";
		}
	}

	public static void setCacheJsonFile(Context context, String json) {
		File file = cacheJsonFile(context);
		// mkdirs creates the per-app folder on the first write; FileWriter cannot create a missing
		// parent.
		file.getParentFile().mkdirs();
		try {
			// FileWriter truncates, so the file holds only the last json written. A write error is
			// only logged.
			FileWriter writer = new FileWriter(file);
			writer.write(json);
			writer.close();
		} catch (IOException e) {
			Log.e(TAG, "Cache file not written", e);
		}
	}

	/**
	 * Return the mailing list options of the app json, null when there are none
	 */
	public static JSONObject getMailingListEnabled(Activity activity) {
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		return json == null ? null : json.optJSONObject("mailing_list");
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Add the login layout to the activity's content, once, and return its root
	 */
	public static View inflateLoginView(Activity activity) {
		View login = activity.findViewById(R.id.login);
		if (login == null) {
			// With a root given, inflate attaches the layout and returns the root, not the login
			// view, so the view is looked up again.
			activity.getLayoutInflater().inflate(R.layout.login, (ViewGroup) activity.findViewById(android.R.id.content));
			login = activity.findViewById(R.id.login);
		}
		login.setVisibility(View.VISIBLE);
		// Brought to front so it lies over whatever was added to the content before it.
		login.bringToFront();
		return login;
	}

	/**
	 * Show the layout as a dialog over the content, which it keeps from touches
	 */
	public static void prepareDialogStyle(Activity activity, View view) {
		// ARGB colour: alpha 0xDD is about 87% opaque black, dimming the content behind.
		view.setBackgroundColor(0xDD000000);
		// A clickable view consumes touches, so taps do not reach the content below.
		view.setClickable(true);
	}

	/**
	 * Wire the layout's buttons: yes runs yes, no hides the layout and runs no
	 *
	 * @param showPassword : if true the password field is shown
	 *
	 */
	public static void prepareRunnableAuth(Activity activity, final View layout, final Runnable yes, final Runnable no, boolean showPassword) {
		// setOnClickListener replaces the earlier listener, so wiring the shared login layout
		// again drops the runnables from before.
		layout.findViewById(R.id.password).setVisibility(showPassword ? View.VISIBLE : View.GONE);
		layout.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// yes leaves the layout visible and lets its runnable decide when to hide it, so a
				// failed login keeps the form up for another try.
				yes.run();
			}
		});
		layout.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				layout.setVisibility(View.GONE);
				no.run();
			}
		});
	}

	/**
	 * Ask for a login, unless one is stored, before the protected view is shown
	 */
	public static void checkForAppAuth(final Activity activity, final View view, final OnABAuthListener listener, final boolean isHome) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// Any stored value other than -1 counts as a valid login and skips the form. The listener
		// is then called synchronously.
		if (app.getTimeoutAuthentication(activity) != -1) {
			listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
			return;
		}
		if (view != null) {
			// INVISIBLE hides the protected view but keeps its space in the layout until login
			// succeeds.
			view.setVisibility(View.INVISIBLE);
		}
		final View loginLayout = inflateLoginView(activity);
		prepareDialogStyle(activity, loginLayout);
		((TextView) loginLayout.findViewById(R.id.message)).setText("This section is protected: please log in.");
		final EditText email = (EditText) loginLayout.findViewById(R.id.email);
		final EditText password = (EditText) loginLayout.findViewById(R.id.password);
		// Cleared on every call because the login layout is shared and reused.
		email.setText("");
		email.setHint("email@");
		email.setVisibility(View.VISIBLE);
		password.setText("");
		prepareRunnableAuth(activity, loginLayout, new Runnable() {
			public void run() {
				hideSoftwareKeyboard(activity);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("email", email.getText().toString());
				params.put("password", password.getText().toString());
				params.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
				String url = app.getServer() + String.format(activity.getString(R.string.auth_login), AppsBuilderApplication.getAppId(activity));
				getRemoteFile(activity, url, params, new OnAsyncDownloadCompleteListener() {
					public void onAsyncDownloadComplete(DownloadData response) {
						// A missing success key, as after a failed download, counts as false.
						if (parse(response).optBoolean("success")) {
							// The login is stored first so later checks skip the form; then the
							// logout button is shown.
							app.setTimeoutAuthentication(activity);
							app.setButtonLogout(activity, true, isHome);
							loginLayout.setVisibility(View.GONE);
							if (view != null) {
								view.setVisibility(View.VISIBLE);
							}
							listener.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
						} else {
							app.getAbMessageBar(activity, true).show("Wrong email or password.", "OK", -1, null);
						}
					}
				}, false);
			}
		}, new Runnable() {
			public void run() {
				listener.onAuthListener(AppsBuilderApplication.ABResult.FAILED);
			}
		}, true);
	}

	/**
	 * Forget the stored login and log out on the server
	 */
	public static void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		// commit writes the removal synchronously, so the stored login is gone before the server
		// call starts.
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove("auth_timeout").commit();
		app.setButtonLogout(activity, false, false);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appsbuilderid", AppsBuilderApplication.getAppsBuilderId(activity));
		String url = app.getServer() + String.format(activity.getString(R.string.auth_logout), AppsBuilderApplication.getAppId(activity));
		getRemoteFile(activity, url, params, callback, false);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, and so false.
		return info != null && info.isConnected();
	}

	/**
	 * Report whether Bluetooth is there and on
	 */
	public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter is null on devices without Bluetooth. The listener is called at once,
		// on the caller's thread.
		listener.callback(adapter != null && adapter.isEnabled());
	}
}
