/*
 * Tests the beacon sync into the local database, the location client and image loading over HTTP.
 * The beacon helper stores a json on the application, runs app.beacons and collects each
 * completion in results. storedBeacons reads the table back as compact text. The image test serves
 * one small PNG from a local server, so both the loader and the request queue download a real
 * image.
 */
package com.evrotor.app2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Beacons, location and images
 */
public class DeviceTest extends AppTestCase {
	/**
	 * Holds callback values in arrival order. JUnit makes a new instance per test, so each test
	 * starts empty.
	 */
	private final List<Object> results = new ArrayList<Object>();

	private void beacons(Activity activity, String json) throws Exception {
		AppsBuilderApplication.setJsonApp(app, new JSONObject(json));
		app.beacons(activity, new AppsBuilderApplication.OnJobCompleteListener() {
			public void callback(AppsBuilderApplication.ABResult result) {
				results.add(result);
			}
		});
	}

	private String storedBeacons() {
		DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
		Cursor c = db.getAllBeacons();
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			// Each row becomes id, on or off, message and a semicolon, e.g. 1 on Hello;. enabled
			// is read as an int because booleans are stored as 0 or 1.
			rows.append(c.getInt(c.getColumnIndex("_id"))).append(c.getInt(c.getColumnIndex("enabled")) == 1 ? " on " : " off ")
					.append(c.getString(c.getColumnIndex("message"))).append(';');
		}
		c.close();
		db.close();
		return rows.toString();
	}

	@Test
	public void beaconsFollowTheAppJson() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		beacons(activity, "{\"beacons\": []}");
		// An empty beacons array still completes, with exactly one callback.
		assertEquals(1, results.size());

		beacons(activity, "{\"beacons\": [{\"id\": 1, \"enabled\": true, \"message\": \"Hello\"}, {\"id\": 2, \"enabled\": true, \"message\": \"Offers\"}]}");
		assertEquals("1 on Hello;2 on Offers;", storedBeacons());
		beacons(activity, "{\"beacons\": [{\"id\": 1, \"enabled\": true, \"message\": \"Welcome\"}]}");
		// Beacon 2 is missing from the new json, so it stays stored but is turned off, while
		// beacon 1 is updated in place.
		assertEquals("1 on Welcome;2 off Offers;", storedBeacons());
		assertEquals(3, results.size());
	}

	@Test
	public void locationComesFromTheDevice() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(41.89);
		location.setLongitude(12.49);
		location.setTime(System.currentTimeMillis());
		// The shadow location manager supplies the fix, which the location client then reports as
		// its last location. The zero delta demands exact values.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		Location last = AppsBuilderApplication.getGoogleServicesLocationClient(app).getLastLocation();
		assertEquals(41.89, last.getLatitude(), 0);
		assertEquals(12.49, last.getLongitude(), 0);
	}

	@Test
	public void imagesLoadOverHttp() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		final byte[] image = png.toByteArray();
		// Port 0 lets the system pick a free port, which is read back below for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, image.length);
				exchange.getResponseBody().write(image);
				exchange.close();
			}
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/logo.png";
		try {
			Activity activity = Robolectric.buildActivity(Activity.class).get();
			AppsBuilderApplication.getImageLoader(activity).get(url, new ImageLoader.ImageListener() {
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					// The loader first answers at once with no bitmap while the download runs, so
					// only a real bitmap is counted.
					if (response.getBitmap() != null) {
						results.add(response.getBitmap().getWidth());
					}
				}

				public void onErrorResponse(VolleyError error) {
					results.add(error);
				}
			});
			// The different query string keeps this request from being served by the loader's
			// cache. A maximum size of 0, 0 decodes the image unscaled, so the height stays 4.
			AppsBuilderApplication.addImageRequest(activity, new ImageRequest(url + "?request", new Response.Listener<Bitmap>() {
				public void onResponse(Bitmap bitmap) {
					results.add(bitmap.getHeight());
				}
			}, 0, 0, null, null));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return results.size() == 2;
				}
			});
			// Width 6 comes from the loader and height 4 from the request. An error would also
			// count toward two results, but fails this check.
			assertTrue(results.contains(6) && results.contains(4));
		} finally {
			server.stop(0);
		}
	}
}
