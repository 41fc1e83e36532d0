/*
 * Stand-in for the newRequestQueue(Context, String) overload of Volley, which the served
 * Volley 1.0.19 lacks: a started queue from the served Volley's own classes, with its disk
 * cache in that folder under the app's cache folder.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

	public static RequestQueue newRequestQueue(Context context, String cacheFolder) {
		RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), cacheFolder)), new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}
}
