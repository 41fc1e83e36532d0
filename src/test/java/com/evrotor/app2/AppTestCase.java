/*
 * Base for the Robolectric tests. The backend server is started once and kept running across test
 * classes. Before each test, the static state of the application and the push and social libraries
 * is wiped, then the test's application is picked up. waitFor lets a test block on work that ends
 * on a download thread and reaches the main looper by a posted callback.
 */
package com.evrotor.app2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.Session;
import com.parse.ParseReset;
import com.urbanairship.UAirship;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Backend;

/**
 * The app as Robolectric starts it for each test, with the backend stand-in running
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected AppsBuilderApplication app;

	@BeforeClass
	public static void startBackend() throws Exception {
		// Started only when absent; tests that stop it restart it themselves.
		if (Backend.server == null) {
			Backend.main(new String[0]);
		}
	}

	@Before
	public void setUp() throws Exception {
		// static fields outlive a test in Robolectric's class loader
		for (Class<?> c : new Class<?>[] { AppsBuilderApplication.class, UAirship.class, Session.class }) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					// int fields get 0, boolean fields false, and all others null.
					field.set(null, field.getType() == int.class ? (Object) 0 : field.getType() == boolean.class ? (Object) false : null);
				}
			}
		}
		app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		ParseReset.reset();
	}

	/**
	 * The message bar's text, null when it is not shown
	 */
	protected static String barText(Activity activity) {
		View bar = activity.findViewById(R.id.messageBar);
		return bar == null || bar.getVisibility() != View.VISIBLE ? null
				: ((TextView) bar.findViewById(R.id.mbMessage)).getText().toString();
	}

	/**
	 * Run the main looper, its clock in step, until the condition holds, as the downloads end on
	 * other threads
	 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 400 rounds of 10 ms, about four seconds of real and looper time. The real sleep
		// lets download threads run, and idleFor runs the callbacks they posted.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// Asserts once more so a timeout fails the test instead of passing silently.
		assertTrue(condition.call());
	}
}
