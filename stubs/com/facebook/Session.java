/*
 * Stand-in for the Facebook SDK 3 Session, a sign-in service that is not rebuilt here:
 * opening a session signs in at once with a token of its own and reports OPENED to the
 * callback; closing it clears the token. Only the members that the app calls.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {
	private static final String TOKEN_KEY = "com.facebook.Session.token";
	private static Session activeSession;

	private final String applicationId;
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private String applicationId;

		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * A session whose token was kept in the bundle, loaded and not yet opened; null without one
	 */
	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		if (bundle == null || bundle.getString(TOKEN_KEY) == null) {
			return null;
		}
		Session session = new Session(null);
		session.accessToken = bundle.getString(TOKEN_KEY);
		session.state = SessionState.CREATED_TOKEN_LOADED;
		return session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * allowLoginUI is ignored and the session opens at once, unlike the Facebook SDK, which may
	 * show its login activity and reports OPENED only after the user signs in.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Builder(activity).build();
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		if (accessToken == null) {
			// The token is made here from the application id and a random UUID; the SDK gets a
			// real one from Facebook.
			accessToken = "token-" + applicationId + "-" + UUID.randomUUID();
		}
		state = SessionState.OPENED;
		if (request.callback != null) {
			request.callback.call(this, state, null);
		}
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		state = SessionState.CLOSED;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
