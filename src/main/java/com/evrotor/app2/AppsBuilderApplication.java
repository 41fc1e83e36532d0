package com.evrotor.app2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.evrotor.app2.Other.MessageBar;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application class contains useful methods to work with a web application
 *
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {
	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;
	public static final String AB_SHARED_PREFERENCES = "com.evrotor.app2.AB_SHARED_PREFERENCES";
	public final static String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
	public final static String AB_BEACONS_SERVICES = "com.evrotor.app2.intent.action.beacons_services";
	public static final String AB_SERVICES = "com.evrotor.app2.intent.action.services";
	public static final String AB_BROADCAST = "com.evrotor.app2.intent.action.broadcast";
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.evrotor.app2.PUSH_INTENT";

	public static final int MENU_LOGOUT = 16777201;
	public static final int MENU_PROFILE = 16777202;

	private static final String TAG = "AppsBuilderApplication";
	private static int APP_ID;
	private static RequestQueue requestImgQueue;
	private String server;

	private static ImageLoader mImageLoader;
	// The actual cache object
	private static ImageLoader.ImageCache mImageCache;

	// The limits for the memory cache
	private static final int MEMORY_CACHE = 4 * 1024 * 1024;

	/**
	 * Application launch mode can assume one of three states:
	 * - DEMO: the app is launched in demo mode
	 * - RELEASE: the app is launched in release mode normally
	 * - PUSH: the app is launched through PUSH notification
	 *
	 */
	public enum ABMode {
		DEMO, RELEASE, PUSH
	}

	/**
	 * OnABAuthListener for authentication callback
	 *
	 */
	public interface OnABAuthListener {
		void onAuthListener(ABResult result);
	}

		/**
		 * OnJobCompleteListener: listener to get callback when async job is done
		 *
		 */
		public interface OnJobCompleteListener {
			void callback(ABResult result);
		}

		/**
		 * ABResult: result of a async job
		 *
		 */
		public enum ABResult {
			SUCCESS, FAILED
		}

		static final class DownloadData {
			public String _result;
			public Bundle _args;
		}


	public boolean facebookSessionStarted = false;
	private boolean noLandscape;
	private static boolean demo;
	private Activity activity;
	private OnABAuthListener authCallback;
	private MediaPlayer player;

	private static JSONObject jsonApp;
	private JSONObject feeds;
	private boolean gpsEnabled;
	private boolean isLayoutTab;
	private boolean isLayoutFixedMenu;
	private boolean isLayoutTabSlide;
	private static WebView advWebView;

	public static LocationClient mLocationClient;

	/**
	 * Init services
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		/**
		 * Initialize the push services
		 */
		registerToExternalPushService(getApplicationContext());
	}

	public void registerToExternalPushService(Context context) {
		JSONObject parseInfos = getParseInfo(context);
		// getParseInfo never returns null; without stored settings it returns an empty object.
		// That takes this branch's else path, which still initializes Parse, with empty
		// credentials.
		if(parseInfos.has("application_id")) {
			Log.i(TAG, "PARSE ENABLED");
			String applicationId = parseInfos.optString("application_id");
			String clientKey = parseInfos.optString("client_key");
			Parse.initialize(context, applicationId, clientKey);

			ParseInstallation.getCurrentInstallation().put("appsbuilderid", getAppsBuilderId(getApplicationContext()));
			ParseInstallation.getCurrentInstallation().saveInBackground();
			
			Utilities.setServiceEvent(context, "parse", ParseInstallation.getCurrentInstallation().getInstallationId());
		} else {
			Log.i(TAG, "switch off parse");
			Parse.initialize(context, "", "");
		}
		
		JSONObject urbanAirshipInfos = getUrbanairshipInfo(this);
		// Urban Airship takes off only when a non-empty GCM sender is stored; an empty sender
		// leaves it untouched.
		if(urbanAirshipInfos.has("gcm_sender")) {
			if(!TextUtils.isEmpty(urbanAirshipInfos.optString("gcm_sender"))) {
				Log.i(TAG, "URBAN ENABLED");
				String gcmSender = urbanAirshipInfos.optString("gcm_sender");
				String appKey = urbanAirshipInfos.optString("app_key");
				String appSecret = urbanAirshipInfos.optString("app_secret");

				AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(context);
				options.gcmSender = gcmSender;
				options.developmentAppKey = appKey;
				options.developmentAppSecret = appSecret;
				// With inProduction false, the development key and secret set above are the ones
				// used.
				options.inProduction = false;
				options.additionalGCMSenderIds = new String[2];
				options.additionalGCMSenderIds[0] = "YOUR_GCM_SENDER_ID_1";
				options.additionalGCMSenderIds[1] = "YOUR_GCM_SENDER_ID_2";
				UAirship.takeOff(this, options);
				
				PushManager pushManager = UAirship.shared().getPushManager();
				if (pushManager != null) {
				    pushManager.setUserNotificationsEnabled(true);
				}
			}
		}
	}
	


	/**
	 * Called in the main activity of the app to set up the application and report the launch mode
	 *
	 * @param activity : activity to set
	 * @param callback : OnABModeListener implementation to get callback
	 */
	public void init(Activity activity, final AppsBuilderMain.OnABModeListener callback) {
		// A launch from a push notification reports PUSH and skips all of the setup below,
		// including the demo flag, server and app id.
		if(activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT)!=null) {
			callback.callback(ABMode.PUSH);
		} else {
			this.setAppLayoutTab(false);
			this.setAppLayoutFixedMenu(false);
			this.setAppLayoutTabSlide(false);
			this.setNoLandscape(false);
			// The demo flag must be set before the isDemoApp branch below and before any later
			// getServer call, which depends on it.
			setAppDemo(getString(R.string.demo).equals("1"));
			setServer(activity, null);
			setGpsEnabled(getString(R.string.gps).equals("1"));
			/**
			 * Retrieve user location through Google Services
			 */
			
			AppsBuilderExtra mExtra = new AppsBuilderExtra();
			mExtra.initUserLocationRetrieve(activity, this);
			
			/**
			 * Register the device to the server
			 */
			Utilities.registerDevice(activity);
			enableBluetoothNotification(getApplicationContext(), true);
			if (isDemoApp()) {
				callback.callback(ABMode.DEMO);
			} else {
				// The app_id resource must hold a decimal integer, or parseInt throws
				// NumberFormatException.
				setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
				callback.callback(ABMode.RELEASE);
			}
		}
	}
	
	/**
	 * True only when "beacons" holds an array with at least one element.
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean hasBeacons = false;
		if(getJsonApp(activity).has("beacons")) {
			JSONArray jBeacons = getJsonApp(activity).optJSONArray("beacons");
			if(jBeacons.length()>0)
				hasBeacons = true;
		}
		
		return hasBeacons;
	}
	
	/**
	 * Return the bar that show a simple message, a success message or a error message
	 *
	 * @param activity: activity from which seeks the bar
	 * @param isOverlay: passed to the bar initialization
	 *
	 */
	public MessageBar getAbMessageBar(Activity activity, boolean isOverlay) {
		MessageBar mAbMessageBar = MessageBar.getInstance(activity);
		mAbMessageBar.init(activity, isOverlay);
		
		return mAbMessageBar;
	}

	
	public static LocationClient getGoogleServicesLocationClient(Context context) {
		if(mLocationClient==null) {
			AppsBuilderExtra mExtra = new AppsBuilderExtra();
			mExtra.setUserLocationRetrieve(context);
		}
		
		return mLocationClient;
	}
	
	/**
	 * Set if is a demo app
	 *
	 * @param isDemo: if true it is a demo app
	 *
	 */
	private void setAppDemo(boolean isDemo) {
		demo = isDemo;
	}

	/**
	 * Returns if is a demo app
	 *
	 */
	public static boolean isDemoApp() {
		return demo;
	}

	/**
	 * Return the queue to download images
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		// A single queue is created lazily and shared by every activity. Its path is path_cache
		// formatted with the app id, plus "/images".
		if (requestImgQueue == null) {
			requestImgQueue = Volley.newRequestQueue(activity, String.format(activity.getString(R.string.path_cache), activity.getString(R.string.app_id))+ "/images");
		}
		return requestImgQueue;
	}

	/**
	 * Insert imagerequest in queue 
	 */
	public static void addImageRequest(Activity activity, ImageRequest imageRequest) {
		getRequestImgQueue(activity).add(imageRequest);
	}

	/**
	 * Return the ImageLoader for images download
	 */
	public static ImageLoader getImageLoader(Activity activity) {
		// The cache is created together with the loader, so both share one lifetime.
		if (mImageLoader == null) {
			/*
			 * Instantiate the cache
			 */
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);

			/*
			 * Instantiate the ImageLoader
			 */
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);

		}

		return mImageLoader;
	}

	

	/**
	 * Return if landscape visualization mode is disabled
	 *
	 */
	public boolean noLandscape() {
		return noLandscape;
	}

	public void setNoLandscape(boolean isNoLandscape) {
		noLandscape = isNoLandscape;
	}

	/**
	 * Set the gps informations usage
	 */
	private void setGpsEnabled(Boolean isEnabled) {
		gpsEnabled = isEnabled;
	}

	/**
	 * Return if GPS must be used
	 */
	public boolean getGpsEnabled() {

		return gpsEnabled;
	}


	

	/**
	 * Set or unset the button logout
	 *
	 * @param enableButton: if true the option will be enabled
	 * @param onHome: if true the button will be inflate only if is home
	 *
	 */
	public void setButtonLogout(Context context, boolean enableButton, boolean onHome) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Each value is committed separately, so the two writes are not atomic.
		editor.putBoolean("auth_buttonMenuLogout", enableButton).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", onHome).commit();
	}

	public boolean getButtonLogoutEnabled(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}

	public boolean isButtonMenuLogoutHome(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}
	
	public void enableBluetoothNotification(Context context, boolean enable) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("enabled_bluetooth_notification", enable).commit();
	}
	
	public boolean isEnabledBluetoothNotification(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("enabled_bluetooth_notification", false);
	}

	/**
	 * Return if layout is in tab mode
	 */
	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}

	public void setAppLayoutFixedMenu(Boolean fixedMenu) {
		isLayoutFixedMenu = fixedMenu;
	}

	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}

	/**
	 * Set the flag for layout type
	 *
	 * @param tab: set the layout type
	 *
	 */
	public void setAppLayoutTab(Boolean tab) {
		isLayoutTab = tab;
	}

	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}

	public void setAppLayoutTabSlide(Boolean tabSlide) {
		isLayoutTabSlide = tabSlide;
	}

	
	/**
	 * Set Urbanairship info parameters for push notification
	 *
	 * @param sender: GCM sender
	 * @param appKey: Urbanairship application key   
	 * @param appSecret: Urbanairship application secret
	 *
	 */
	static public void setUrbanairshipInfo(Context context, String sender, String appKey, String appSecret) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// JSONObject.put with a null value removes the key. So all-null arguments store "{}",
		// which registerToExternalPushService treats as disabled because gcm_sender is absent.
		if(sender==null && appKey==null && appSecret==null) {
			editor.remove("urbanairship").commit();
		}
		
		JSONObject infos = new JSONObject();
		try {
			infos.put("gcm_sender", sender);
			infos.put("app_key", appKey);
			infos.put("app_secret", appSecret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		editor.putString("urbanairship", infos.toString()).commit();
	}
	
	public JSONObject getUrbanairshipInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		JSONObject infos = null;
		try {
			infos = new JSONObject(settings.getString("urbanairship", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return infos;
	}
	
	/**
	 * Set Parse info parameters for push notification
	 *
	 * @param applicationID: Parse application id
	 * @param clientKey: Parse application key   
	 *
	 */
	static public void setParseInfo(Context context, String applicationID, String clientKey) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Clearing happens only when both values are null. If only applicationID is null,
		// "application_id" is left out of the stored JSON, and Parse stays switched off.
		if(applicationID==null && clientKey==null) {
			editor.remove("parse").commit();
		} else {
			JSONObject infos = new JSONObject();
			try {
				infos.put("application_id", applicationID);
				infos.put("client_key", clientKey);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			editor.putString("parse", infos.toString()).commit();
		}
	}
	
	public JSONObject getParseInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		JSONObject infos = null;
		try {
			infos = new JSONObject(settings.getString("parse", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
			infos = new JSONObject();
		}
		return infos;
	}

	/**
	 * Set time in milliseconds from Jan 1, 1970
	 */
	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}

	/**
	 * Get time in milliseconds from Jan 1, 1970
	 */
	public long getTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// The stored value is the moment setTimeoutAuthentication ran, in milliseconds since the
		// epoch; it reads -1 when that never happened.
		return settings.getLong("auth_timeout", -1);
	}

	/**
	 * Return if is first start
	 */
	public boolean isFirstStart(Context context) {
		// True only the first time this is called for the preference store. The call itself clears
		// the flag, so a second call returns false.
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		Boolean first = settings.getBoolean("first_start", true);
		if (first) {
			settings.edit().putBoolean("first_start", false).commit();
		}
		return first;
	}
	
	public static void setAppsBuilderId(Context context, String abId) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", abId).commit();
	}
	
	public static String getAppsBuilderId(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Returns "" when no id has been stored.
		return settings.getString("appsbuilderid", "");
	}

	/**
	 * Set the application id fetched at runtime
	 *
	 * @param id : application id
	 *
	 */
	public void setAppId(Activity activity, int id) {
		// APP_ID is static, so the value is shared by every caller in the process.
		APP_ID = id;
	}


	/**
	 * Set the server path
	 *
	 * @param _server : path to set
	 *
	 */
	public void setServer(Activity activity, String _server) {
		
		// A null or empty value falls back to the base URL. The result is persisted so that
		// getServer can restore it in demo mode.
		if(_server==null || TextUtils.isEmpty(_server)) {
			server = activity.getString(R.string.baseurl);
		} else {
			server = _server;
		}
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", server).commit();
	}

	/**
	 * Return the server path
	 */
	public String getServer() {
		// Outside demo mode the base URL resource always wins, and any stored server is ignored.
		// In demo mode the in-memory value is used first, then the persisted one, then the base
		// URL.
		if (!isDemoApp()) {
			server = getString(R.string.baseurl);
		} else if (server == null) {
			SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			server = settings.getString("server", getString(R.string.baseurl));
		}
		return server;
	}

	/**
	 * Get the application id
	 */
	public static int getAppId(Context context) {
		// 0 means no id has been set yet, and the id is then parsed from the app_id resource.
		if (APP_ID == 0) {
			APP_ID = Integer.parseInt(context.getString(R.string.app_id));
		}
		return APP_ID;
	}
	

	/**
	 * Set value for the next feed
	 *
	 * @param activity : activity in which the shared preferences are set
	 * @param feeds : feed to set
	 * @return the key under which the feed is stored
	 *
	 */
	public String setNextFeed(Activity activity, JSONObject feeds) {
		// The key is the current time in milliseconds as a string. Two calls in the same
		// millisecond get the same key, and the second feed overwrites the first.
		String key = String.valueOf(System.currentTimeMillis());
		try {
			activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
					.putString(key, feeds.toString()).commit();
		} catch (Exception ej) {
			ej.printStackTrace();
		}
		return key;
	}

	/**
	 * Return the value of the feed
	 *
	 */

	public JSONObject getFeed(Activity activity, String key) {
		// Reading a feed consumes it, because the key is removed right after the read. A missing
		// key reads as "", which fails to parse, so the method then returns null.
		String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.getString(key, "");
		activity.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
				.remove(key).commit();

		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
			feeds = null;
		}

		return feeds;
	}



	/**
	 * Set json value in shared preferences
	 *
	 * @param json : json value
	 *
	 */
	public static void setJsonApp(Context context, JSONObject json) {
		// A null json is ignored, and the previous value is kept in memory and in preferences.
		if (json != null) {
			jsonApp = json;
			SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("json", json.toString()).commit();
		}
	}

	/**
	 * Return json value of the application.
	 * If jsonApp obj is null this method tries to fetch it from cache file and
	 * save object in shared preferences
	 *
	 */
	public static JSONObject getJsonApp(Context context) {
		// The lookup order is the in-memory copy, then the "json" preference, then the cache file.
		// If parsing fails, jsonApp stays null and null is returned; setJsonApp ignores null, so
		// nothing is persisted in that case.
		if (jsonApp == null) {
			SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
			String sjson = settings.getString("json", "");
			if (TextUtils.isEmpty(sjson)) {
				sjson = Utilities.getCacheJsonFile(context);
			}

			try {
				jsonApp = new JSONObject(sjson);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// getAppId parses the app_id resource when no id is set yet, so this check fails only
			// when that resource is "0".
			if (getAppId(context) != 0) {
				setJsonApp(context, jsonApp);
			}
		}
		return jsonApp;
	}

	/**
	 * Set facebook authentication
	 *
	 * @param authenticate : set facebook authentication
	 *
	 */
	public void setFacebookPreferences(boolean authenticate) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authenticate).commit();
	}

	/**
	 * Return facebook authentication
	 */
	public boolean getFacebookAuthenticate() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("facebookAuth", false);
	}

	/**
	 * Set mailing list authentication
	 *
	 * @param registered : set mailing list authentication
	 *
	 */
	public void setMailingListRegistered(boolean registered) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", registered).commit();
	}

	/**
	 * Return mailing list authentication
	 */
	public boolean getMailingListRegistered() {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getBoolean("mailing_list", false);
	}

	/**
	 * Return an object for audio transmission
	 */
	public MediaPlayer getMediaPlayer() {
		if (player == null) {
			player = new MediaPlayer();
		}
		return player;
	}

	/**
	 * Check application integrity
	 *
	 * @param activity : current activity
	 * @param json : json to check
	 *
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject json) {
		// Integrity requires a non-empty "categories" array.
		if (json != null && json.has("categories")
				&& json.optJSONArray("categories").length() > 0) {
			return ABResult.SUCCESS;
		}
		return ABResult.FAILED;
	}

	/**
	 * Client side logout
	 *
	 * @param activity : current activity
	 * @param callback : callback listener
	 *
	 */
	public void logout(Activity activity, OnAsyncDownloadCompleteListener callback) {
		/**
		 * Client side logout
		 */
		Utilities.logout(activity, callback);
	}

	/**
	 * Check if the section is secure and if the user is registered
	 *
	 * @param activity : current activity from which manage
	 * @param view : current view
	 * @param obj : linked page
	 * @param listener : callback listener
	 * @param isHome : determine if is home
	 *
	 */
	public void checkAuthApp(final Activity activity, final View view,
			final JSONObject obj, final OnABAuthListener listener, final boolean isHome) {

		// Auth is required only when pageoption.auth exists and its "enable" is not false; a
		// missing "enable" counts as true. A NullPointerException from a missing pageoption object
		// is caught and treated as no auth.
		JSONObject mAuth = null;
		boolean mEnabled = false;
		try {
			if (obj != null && obj.has("pageoption")) {
				mAuth = obj.optJSONObject("pageoption").optJSONObject("auth");
			}
			
			if (mAuth != null) {
				mEnabled = mAuth.optBoolean("enable", true);
			}
		} catch (NullPointerException ne) {
			ne.printStackTrace();
		}
		
		if (mAuth == null || !mEnabled) {
			listener.onAuthListener(ABResult.SUCCESS);
		} else {
			prepareRunnableMainThread(activity, new Runnable() {
				public void run() {
					Utilities.checkForAppAuth(activity, view, listener, isHome);
				}
			});
		}
	}

	/**
	 * When parent is null the runnable is dropped, so any callback it would have made never fires.
	 */
	public static void prepareRunnableMainThread(final Activity parent,
			final Runnable r) {
		if (parent != null) {
			parent.runOnUiThread(r);
		}
	}


	/**
	 * Disable login option for some head menu
	 *
	 * @param activity : current activity from which manage
	 *
	 */
	public void checkForAuth(final Activity activity) {
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		try {
			JSONObject mPageoption = json.optJSONObject("pageoption");
			// The logout button is turned off only when pageoption exists without "auth". If
			// pageoption is missing, the stored setting is left as it is.
			if (mPageoption != null && !mPageoption.has("auth")) {
				setButtonLogout(activity, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Manage application mailing lists
	 *
	 * @param activity : current activity.
	 * @param listener : the callback interface is a handler for success and failure
	 *
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener listener) {
		JSONObject jMailingList = Utilities.getMailingListEnabled(activity);
		// The prompt appears only when the mailing list is enabled and the user has not already
		// answered it. Both answers set the registered flag, so it is shown once.
		if (jMailingList != null && jMailingList.optBoolean("enable", false) && !this.getMailingListRegistered()) {
			final String mailingListMessageThanks = jMailingList.optString("message_thx", "");
			final String mailingListMessage = jMailingList.optString("message", "");
			final Runnable yesClick = new Runnable() {
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					boolean erronous = false;
					EditText eText = (EditText) activity.findViewById(R.id.email);
					String txt = eText.getText().toString();
					EmailValidator ev = EmailValidator.getInstance();
					if (TextUtils.isEmpty(txt) || !ev.isValid(txt)) {
						erronous = true;
					}
					
					final MessageBar mMessageBar = getAbMessageBar(activity, false);
					
					// On an invalid email the listener is not called and the RETRY action does
					// nothing, so the flow waits for another answer.
					if (erronous) {
						mMessageBar.show(
								"Please insert a valid email.",
								"RETRY", -1, new MessageBar.OnMessageClickListener() {
									public void onMessageClick()
									{
										
									}
								});
					} else {
						// The flag is set before the request is sent, so the prompt does not come
						// back whatever the request's outcome.
						AppsBuilderApplication.this.setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);

						/**
						 * Send data
						 */
						HashMap<String, String> params = new HashMap<String, String>();
						String url = getServer() + activity.getString(R.string.mailing_list_register);
						params.put("email", txt);
						Utilities.getRemoteFile(activity, url, params, null, false);

						/**
						 * Thank the user
						 */
						mMessageBar.show(mailingListMessageThanks,
								"OK", -1, new MessageBar.OnMessageClickListener() {
									public void onMessageClick()
									{
										listener.callback(ABResult.SUCCESS);
									}
								});
					}
				}
			};

			final Runnable noClick = new Runnable() {
				public void run() {
					AppsBuilderApplication.this.setMailingListRegistered(true);
					listener.callback(ABResult.SUCCESS);
				}
			};

			prepareRunnableMainThread(activity, new Runnable() {
				public void run() {
					View loginLayout = Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity, loginLayout);
					TextView text = (TextView) loginLayout
							.findViewById(R.id.message);
					EditText emailText = (EditText) loginLayout
							.findViewById(R.id.email);
					text.setText(mailingListMessage);

					emailText.setHint("email@");
					emailText.setText("");
					emailText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailText.setVisibility(View.VISIBLE);

					Utilities.prepareRunnableAuth(activity, loginLayout,
							yesClick, noClick, false);
				}
			});

		} else {
			listener.callback(ABResult.SUCCESS);
		}
	}

	/**
	 * Advertising popup
	 *
	 * @param activity : current activity from which manage
	 * @param listener: the callback interface is a handler for success and failure
	 *
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		// Every outcome reports SUCCESS: an empty message, any exception, or the OK click. Callers
		// cannot tell whether a popup was shown.
		Utilities.hideSoftwareKeyboard(activity);

		/**
		 * Download data
		 */
		AppsBuilderApplication app = ((AppsBuilderApplication) activity.getApplication());
		String sUrl = app.getServer()
				+ String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));

		Utilities.getRemoteFile(activity, sUrl, null,
				new OnAsyncDownloadCompleteListener() {
					public void onAsyncDownloadComplete(
							DownloadData response) {
						try {
							final String sData = new JSONObject(response._result)
									.optString("message");
							if (TextUtils.isEmpty(sData)) {
								listener.callback(ABResult.SUCCESS);
							} else {
								final ViewGroup container = (ViewGroup) activity
										.findViewById(android.R.id.content);
								container.post(new Runnable() {
									public void run() {
										AppsBuilderApplication app = ((AppsBuilderApplication) activity.getApplication());
										// Inflating with container as root attaches the popup to
										// the activity's content view.
										final View mContainer = activity.getLayoutInflater()
												.inflate(R.layout.promopopup,
														container)
														.findViewById(
																R.id.promopopupContainer);
										mContainer
										.setVisibility(View.VISIBLE);
										WebView mWebView = ((WebView) mContainer
												.findViewById(R.id.content));
										TextView mButton = (TextView) mContainer
												.findViewById(R.id.mbButton);
										mButton.setText("OK");

										mButton.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												mContainer
												.setVisibility(View.INVISIBLE);
												listener.callback(ABResult.SUCCESS);
											}
										});

										// The server is passed as the base URL so that relative
										// links in the HTML resolve against it.
										mWebView.loadDataWithBaseURL(
												app.getServer(), sData,
												"text/html", "utf-8", null);
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
							listener.callback(ABResult.SUCCESS);
						}
					}
				}, false);
	}

	/**
	 * Add new content inside tree category
	 *
	 * @param activity : activity from which manage
	 * @param tree: element position
	 * @param content : json array
	 *
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> tree,
			JSONArray content) {
		// tree is a path of indexes. For example, [2, 0] walks categories[2].child, then replaces
		// the "child" array of its element 0 with content. The put comes last, so a bad index
		// changes nothing.
		if (tree != null && tree.size() != 0) {
			try {
				JSONArray jel = getJsonApp(activity).getJSONArray("categories");
				int i = 0;
				for (i = 0; i < tree.size() - 1; i++) {
					JSONObject jo = jel.getJSONObject(tree.get(i));
					jel = jo.getJSONArray("child");
				}
				jel.getJSONObject(tree.get(i)).put("child", content);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Get page element from tree structure
	 *
	 * @param activity : activity from which manage
	 * @param tree: tree structure to traverse
	 * @return the category at the given position
	 *
	 */

	public static JSONObject getABCategory(Activity activity,
			ArrayList<Integer> tree) {
		// A null or empty tree returns the whole app JSON. A path that does not resolve returns
		// null.
		JSONObject mCurrentCategory = AppsBuilderApplication.getJsonApp(activity);
		if (tree != null && tree.size() != 0) {
			try {
				JSONArray jel = mCurrentCategory.getJSONArray("categories");
				int i = 0;
				for (i = 0; i < tree.size() - 1; i++) {
					JSONObject jo = jel.getJSONObject(tree.get(i));
					jel = jo.getJSONArray("child");
				}
				mCurrentCategory = jel.getJSONObject(tree.get(i));
			} catch (NullPointerException ne) {
				ne.printStackTrace();
				mCurrentCategory = null;
			} catch (JSONException e) {
				e.printStackTrace();
				mCurrentCategory = null;
			}
		}
		return mCurrentCategory;
	}
	
	/**
	 * Facebook section
	 *
	 * @param activity : current activity
	 * @param facebookId: facebook id
	 * @param savedInstanceState: facebook bundle
	 * @param callback: the callback interface is a handler for success and failure
	 *
	 */
	public void facebookLoginClicked(Activity activity, String facebookId, Bundle savedInstanceState, OnABAuthListener callback) {
		// The activity and callback are kept for the later call() from the Facebook session. Each
		// click overwrites the ones from the previous click.
		this.activity = activity;
		authCallback = callback;
		Session session = null;

		// session was just set to null, so this block always runs.
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, this, savedInstanceState);
			}
			if (session == null) {
				session = new Session.Builder(activity).setApplicationId(facebookId).build();
			}
			Session.setActiveSession(session);
			// A session restored with a cached token is opened at once, without waiting for the
			// state checks below.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(activity).setCallback(this));
			}
		}

		if (session.getState().equals(SessionState.CREATED)
				|| session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)
				|| session.getState().equals(SessionState.CLOSED)) {
			// When offline, no open is attempted and the auth callback is not called.
			if (Utilities.isNetworkAvailable(activity)) {
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				} else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}
			} else {
				// show alert
				((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
			}
		}
	}


	/**
	 * Every session state change is routed through facebookView.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	}

	/**
	 * Only an opened session reports back. For any other state the stored auth callback is never
	 * called.
	 */
	private void facebookView(Session session) {
		if (session.isOpened()) {
			setFacebookPreferences(true);

			final Session mSession = session;
			// Token registration runs on its own thread, and success is reported at once without
			// waiting for the server. A failed or malformed profile response is ignored.
			new Thread(new Runnable() {
				public void run() {
					final AppsBuilderApplication app = ((AppsBuilderApplication) activity.getApplication());
					HashMap<String, String> mParams = new HashMap<String, String>();
					String sUrl = app.getServer() + String.format(getString(R.string.facebook_register), getAppId(activity));
					/**
					 * Register the token on the server
					 */
					mParams.put("token", mSession.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), sUrl, mParams, 
							new OnAsyncDownloadCompleteListener() {
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;
							try {
								JSONObject jResponse = new JSONObject(sResponse);
								app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {
								
							}
						}
					}, false);
				}
			}).start();

			authCallback.onAuthListener(ABResult.SUCCESS);
		} else {
			if (facebookSessionStarted && session.isClosed()) {
			}
		}
	}

	/**
	 * Client side logout
	 */
	public void onClickLogout(Activity activity)
	{
		AppsBuilderApplication app = ((AppsBuilderApplication) activity.getApplication());
		Session session = Session.getActiveSession();
		if (!session.isClosed())
		{
			// Closing also clears the cached token, and the stored Facebook flag is reset so a
			// later check reads false.
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);
		}
	}
	
	/**
	 * Init beacons
	 */
	public void beacons(
			final Activity activity, final OnJobCompleteListener callback) {
		// Without a non-empty "beacons" array the callback fires at once and the database is not
		// touched.
		if(!AppsBuilderApplication.hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		} else {
			/**
			 * Set all beacon informations in db
			 */
			JSONObject json = AppsBuilderApplication.getJsonApp(getApplicationContext());
			JSONArray jBeacons = json.optJSONArray("beacons");
			if (jBeacons != null && jBeacons.length() > 0) {
				List<Integer> mIds = new ArrayList<Integer>();
				DBBeaconsAdapter mDbHelper = new DBBeaconsAdapter(this);
				mDbHelper.open();
				// All beacons are disabled first. The loop below then rewrites each beacon from
				// the JSON with its own "enabled" value, so stored beacons missing from the JSON
				// stay disabled.
				mDbHelper.disableAllBeacons();
				/**
				 * Collect the ids already stored
				 */
				Cursor c = mDbHelper.getAllBeacons();
				while(c.moveToNext()) {
					mIds.add(c.getInt(c.getColumnIndex("_id")));
				}
				c.close();
				/**
				 * Save all beacons in local db
				 */
				for (int x=0; x<jBeacons.length();x++) {
					JSONObject mOb = jBeacons.optJSONObject(x);
					// A beacon without "id" reads as 0 and is matched or stored under id 0.
					if(mIds.contains(mOb.optInt("id"))) {
						mDbHelper.updateBeacon(
								mOb.optInt("id"), 
								mOb.optBoolean("enabled"), 
								mOb.optString("uuid"), 
								mOb.optInt("major"), 
								mOb.optInt("minor"), 
								mOb.optDouble("longitude"), 
								mOb.optDouble("latitude"), 
								mOb.optString("message"), 
								mOb.optString("redirect_url"), 
								mOb.optString("distance"), 
								mOb.optInt("timeout")
								);
					} else {
						mDbHelper.addBeacon(
								mOb.optInt("id"), 
								mOb.optBoolean("enabled"), 
								mOb.optString("uuid"), 
								mOb.optInt("major"), 
								mOb.optInt("minor"), 
								mOb.optDouble("longitude"), 
								mOb.optDouble("latitude"), 
								mOb.optString("message"), 
								mOb.optString("redirect_url"), 
								mOb.optString("distance"), 
								mOb.optInt("timeout")
								);
					}
					
				}
				mDbHelper.close();
				
				/**
				 * Verify bluetooth
				 */
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
					
					@Override
					public void callback(boolean response) {
						callback.callback(ABResult.SUCCESS);
					}
				});
			}
		}
	}
	
	public interface OnSuccessListener {
		void callback(boolean response);
	}
	
	public void setUserProfile(Context context, String mProfile) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		settings.edit().putString("user_profile", mProfile).commit();
	}
	
	public String getUserProfile(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		return settings.getString("user_profile", "");
	}
	
	public boolean enabledUserProfile(Context context) {
		String sProfile = getUserProfile(context);
		// More than three characters counts as a profile; the "" default or "{}" does not.
		if(sProfile.length()>3) {
			return true;
		} else {
			return false;
		}
	}
	
	public interface OnAsyncDownloadCompleteListener {
		public void onAsyncDownloadComplete(DownloadData response);
	}
	
	public interface OnAsyncJSONDownloadCompleteListener {
		public void onAsyncDownloadComplete(JSONObject result);
	}
	
	public interface OnAsyncDownloadQueueCompleteListener {
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue queue);
	}
	
	public interface ABSwipeToRefreshListener {
		void onRefresh();
	}
}
