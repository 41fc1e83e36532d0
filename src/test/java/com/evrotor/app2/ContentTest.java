/*
 * Checks the category tree lookups on a stored app json, and that a feed handed to the next screen
 * can be read only once.
 */
package com.evrotor.app2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Category tree and feed hand-over
 */
public class ContentTest extends AppTestCase {

	@Test
	public void categoryTree() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		JSONObject json = new JSONObject("{\"categories\": [{\"title\": \"News\", \"child\": [{\"title\": \"Today\"}]}, {\"title\": \"Shop\"}]}");
		AppsBuilderApplication.setJsonApp(activity, json);

		// An empty path returns the root json itself. [0, 0] walks categories[0] and then its
		// child[0], giving Today. [1, 0] is null because Shop has no child array.
		assertSame(json, AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>()));
		assertEquals("Today", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 0))).getString("title"));
		assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(1, 0))));

		// Adding content at [0, 0] makes Noon the first child of Today, reachable as [0, 0, 0].
		app.addContentToTree(activity, new ArrayList<Integer>(Arrays.asList(0, 0)), new JSONArray("[{\"title\": \"Noon\"}]"));
		assertEquals("Noon", AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>(Arrays.asList(0, 0, 0))).getString("title"));
	}

	@Test
	public void feedIsHandedOverOnce() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		String key = app.setNextFeed(activity, new JSONObject("{\"feed\": \"rss\"}"));
		assertEquals("rss", app.getFeed(activity, key).getString("feed"));
		// Reading the feed removes it from the shared preferences, so the key now reads empty and
		// a second getFeed returns null.
		assertEquals("", activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(key, ""));
		assertNull(app.getFeed(activity, key));
	}
}
