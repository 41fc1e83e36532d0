/*
 * Wraps one SQLite table of beacons. open must be called before any query or write, since mDb is
 * set only there, and close releases the helper's connection. Rows are keyed by the id the caller
 * gives, and add and update share one column mapping, so both write the same fields.
 */
package com.evrotor.app2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local database of the app's beacons
 *
 */
public class DBBeaconsAdapter {
	private static final String DATABASE_NAME = "beacons.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "beacons";

	private final DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Creates the table on the first open; at version 1 there is no upgrade step.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, "
					+ "longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DBBeaconsAdapter(Context context) {
		mDbHelper = new DatabaseHelper(context);
	}

	public DBBeaconsAdapter open() {
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	public void disableAllBeacons() {
		ContentValues values = new ContentValues();
		// Booleans are stored as 0 or 1, so this sets every row's enabled to 0. A null where
		// clause matches all rows.
		values.put("enabled", false);
		mDb.update(TABLE, values, null, null);
	}

	public Cursor getAllBeacons() {
		return mDb.query(TABLE, null, null, null, null, null, null);
	}

	public long addBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
			String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
		// _id comes from the caller, not generated. insert returns the new row id, or -1 when it
		// fails, for example when that id already exists.
		values.put("_id", id);
		return mDb.insert(TABLE, null, values);
	}

	public boolean updateBeacon(int id, boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
			String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = values(enabled, uuid, major, minor, longitude, latitude, message, redirectUrl, distance, timeout);
		// True when a row with this id exists. False means the beacon is not stored yet and must
		// be added instead.
		return mDb.update(TABLE, values, "_id = ?", new String[] { String.valueOf(id) }) > 0;
	}

	private static ContentValues values(boolean enabled, String uuid, int major, int minor, double longitude, double latitude,
			String message, String redirectUrl, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirectUrl);
		values.put("distance", distance);
		values.put("timeout", timeout);
		return values;
	}
}
