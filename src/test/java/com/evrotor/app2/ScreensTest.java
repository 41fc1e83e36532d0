package com.evrotor.app2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evrotor.app2.AppsBuilderApplication.ABResult;
import com.evrotor.app2.AppsBuilderApplication.DownloadData;
import com.evrotor.app2.Other.MessageBar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import server.Backend;

/**
 * Message bar, promo popup, mailing list, protected sections, Facebook login
 */
public class ScreensTest extends AppTestCase {
	private Activity activity;
	/**
	 * Everything the callbacks report, in order: ABResult values from both listeners, the string
	 * "undo" from the message-bar click and the logout response body. JUnit makes a new test
	 * instance for each test, so the list starts empty each time.
	 */
	private final List<Object> results = new ArrayList<Object>();

	private final AppsBuilderApplication.OnJobCompleteListener jobListener = new AppsBuilderApplication.OnJobCompleteListener() {
		public void callback(ABResult result) {
			results.add(result);
		}
	};
	private final AppsBuilderApplication.OnABAuthListener authListener = new AppsBuilderApplication.OnABAuthListener() {
		public void onAuthListener(ABResult result) {
			results.add(result);
		}
	};

	@Before
	public void startActivity() throws Exception {
		// setup() takes the plain activity through create, start and resume before any prompt is
		// shown in it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The JSON must be set before each test, since protectedSectionAsksForALogin reads
		// categories[1] from it.
		AppsBuilderApplication.setJsonApp(app, new JSONObject(Backend.data.getProperty("1.app")));
	}

	/**
	 * The tests expect null here once the bar has been hidden.
	 */
	private String bar() {
		return barText(activity);
	}

	private void type(int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/**
	 * Holds once exactly count callbacks are recorded; because it compares with ==, an extra
	 * callback keeps it false for good.
	 */
	private Callable<Boolean> resultCount(final int count) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return results.size() == count;
			}
		};
	}

	@Test
	public void messageBarActionHidesItAndCallsBack() {
		MessageBar messageBar = app.getAbMessageBar(activity, true);
		messageBar.show("Saved", "UNDO", android.R.drawable.ic_menu_revert, new MessageBar.OnMessageClickListener() {
			public void onMessageClick() {
				results.add("undo");
			}
		});
		assertEquals("Saved", bar());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mbIcon).getVisibility());
		assertEquals("UNDO", ((TextView) activity.findViewById(R.id.mbAction)).getText().toString());
		// The action click must both hide the bar and run the listener, leaving results as [undo].
		activity.findViewById(R.id.mbAction).performClick();
		assertNull(bar());
		assertEquals("[undo]", results.toString());

		// With the flag false, icon -1 and no listener, the icon must be GONE and a click must
		// still hide the bar without failing.
		app.getAbMessageBar(activity, false).show("Done", "OK", -1, null);
		assertEquals(View.GONE, activity.findViewById(R.id.mbIcon).getVisibility());
		activity.findViewById(R.id.mbAction).performClick();
		assertNull(bar());
	}

	@Test
	public void promoPopupShowsTheBackendsHtml() throws Exception {
		app.promoPopup(activity, jobListener);
		// The popup appears only after the promo download, so the test waits for its container
		// rather than checking at once.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View popup = activity.findViewById(R.id.promopopupContainer);
				return popup != null && popup.getVisibility() == View.VISIBLE;
			}
		});
		WebView webView = (WebView) activity.findViewById(R.id.content);
		// The WebView must hold the promo HTML exactly as stored under "1.promo", and no listener
		// has fired while the popup is open.
		assertEquals(Backend.data.getProperty("1.promo"), shadowOf(webView).getLastLoadDataWithBaseURL().data);
		assertTrue(results.isEmpty());
		// mbButton closes the popup, leaving it INVISIBLE, and fires the job listener once.
		activity.findViewById(R.id.mbButton).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.promopopupContainer).getVisibility());
		assertEquals(1, results.size());

		// With an empty promo the listener must still be called, giving the second result.
		// setProperty returns the old value as an Object, hence the cast, and the finally restores
		// it because Backend.data is static and read by later tests.
		String promo = (String) Backend.data.setProperty("1.promo", "");
		try {
			app.promoPopup(activity, jobListener);
			waitFor(resultCount(2));
		} finally {
			Backend.data.setProperty("1.promo", promo);
		}
	}

	@Test
	public void mailingListAsksOnceForAValidEmail() throws Exception {
		app.mailingList(activity, jobListener);
		assertEquals("Join our mailing list", ((TextView) activity.findViewById(R.id.message)).getText().toString());
		// An invalid address leaves the prompt up, shows the warning in the bar and calls no
		// listener.
		type(R.id.email, "not an email");
		activity.findViewById(R.id.yes).performClick();
		assertEquals("Please insert a valid email.", bar());
		assertTrue(results.isEmpty());

		// A valid address hides the prompt and thanks the user at once, while the backend keeps it
		// later, hence the wait on "1.mailinglist".
		type(R.id.email, "reader@example.com");
		activity.findViewById(R.id.yes).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
		assertEquals("Thank you for joining!", bar());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return String.valueOf(Backend.data.getProperty("1.mailinglist")).contains("reader@example.com");
			}
		});
		// The listener fires only when the thank-you bar's action is clicked.
		activity.findViewById(R.id.mbAction).performClick();
		assertEquals(1, results.size());

		// A second call reports at once without any typing, making two results.
		app.mailingList(activity, jobListener);
		assertEquals(2, results.size());
	}

	@Test
	public void protectedSectionAsksForALogin() throws Exception {
		// A category JSON holding only a title reports SUCCESS at once, so a null page is
		// accepted.
		app.checkAuthApp(activity, null, new JSONObject("{\"title\": \"News\"}"), authListener, true);
		assertEquals("[SUCCESS]", results.toString());

		View page = new View(activity);
		// Category 1 of app 1 is protected: while the login is asked for, the page is INVISIBLE
		// and the password field shows.
		JSONObject members = AppsBuilderApplication.getJsonApp(app).getJSONArray("categories").getJSONObject(1);
		app.checkAuthApp(activity, page, members, authListener, true);
		assertEquals(View.INVISIBLE, page.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.password).getVisibility());
		type(R.id.email, "member@example.com");
		type(R.id.password, "wrong");
		// The backend's answer arrives later, so the test waits for the bar; the prompt stays
		// visible for another try.
		activity.findViewById(R.id.yes).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return bar() != null;
			}
		});
		assertEquals("Wrong email or password.", bar());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());

		type(R.id.password, "secret");
		// The accepted login is the second result; it shows the page again, hides the prompt and
		// enables the logout button.
		activity.findViewById(R.id.yes).performClick();
		waitFor(resultCount(2));
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
		assertTrue(app.getButtonLogoutEnabled(app));
		// While the login is kept, a third check reports at once without the prompt.
		app.checkAuthApp(activity, page, members, authListener, true);
		assertEquals(3, results.size());

		// The listener gets the raw response body, which must equal the backend's logout answer;
		// afterwards the timeout reads -1 and logout is disabled.
		app.logout(activity, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
			public void onAsyncDownloadComplete(DownloadData response) {
				results.add(response._result);
			}
		});
		waitFor(resultCount(4));
		assertEquals("{\"success\": true}", results.get(3));
		assertEquals(-1, app.getTimeoutAuthentication(app));
		assertFalse(app.getButtonLogoutEnabled(app));

		// Once logged out the prompt is back, and clicking no reports FAILED as the fifth result.
		app.checkAuthApp(activity, page, members, authListener, true);
		activity.findViewById(R.id.no).performClick();
		assertEquals(ABResult.FAILED, results.get(4));
	}

	@Test
	public void facebookLoginStoresTheProfile() throws Exception {
		app.facebookLoginClicked(activity, "fb-app", null, authListener);
		assertEquals("[SUCCESS]", results.toString());
		assertTrue(app.getFacebookAuthenticate());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.enabledUserProfile(app);
			}
		});
		// The backend's profile holds the app id as the number 1, which getString gives as "1".
		assertEquals("1", new JSONObject(app.getUserProfile(app)).getString("app"));

		app.onClickLogout(activity);
		assertFalse(app.getFacebookAuthenticate());

		// With no active network the login stops at a connection warning and reports nothing, so
		// results stays at one.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.facebookLoginClicked(activity, "fb-app", null, authListener);
		assertEquals("Check your internet connection", bar());
		assertEquals(1, results.size());
	}
}
