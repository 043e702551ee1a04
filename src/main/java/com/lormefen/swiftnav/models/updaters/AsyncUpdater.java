/*
 * Brings one table of a local SQLite database up to date from the event's server. update() checks
 * the last-update time kept in preferences under prefKey and, when it is due, starts a thread.
 * That thread runs fetch, opens the database through DataManager, runs store inside a transaction,
 * and then records the new time. The result is posted back to the main thread, where finished
 * passes it to the listener. Subclasses change the parsing by overriding store and change the
 * callback by overriding finished.
 */
package com.lormefen.swiftnav.models.updaters;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lormefen.swiftnav.models.DataManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.curiouscreature.android.util.HttpManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fetches one collection from the event's server on a background thread and stores its records
 * by serverId. Only the record's own keys are written, so the phone's columns (favorite) and the
 * notes stay. The listener hears of it on the main thread unless the update was cancelled.
 */
public class AsyncUpdater {

	public interface OnUpdateListener {
		void updateFinished(boolean foundChanges);
	}

	public static final String SERVER_URL = "http://demo.example/";
	/** Data older than this is due for an update. */
	public static final long UPDATE_INTERVAL = 30 * 60 * 1000L;

	/**
	 * Public so a screen that is going away can set it; it stops the store step if set before the
	 * database opens, and it suppresses the callback if set before that callback runs.
	 */
	public boolean updateCancelled = false;
	protected Context context;
	protected String table;
	private OnUpdateListener listener;
	private boolean premium;
	private String path;
	private String prefKey;
	private SQLiteDatabase db;

	public AsyncUpdater(Context context, OnUpdateListener listener, boolean premium, String table,
			String path, String prefKey) {
		// Keeps the application context rather than an activity's, so a thread that outlives the
		// screen holds no activity.
		this.context = context.getApplicationContext();
		this.listener = listener;
		this.premium = premium;
		this.table = table;
		this.path = path;
		this.prefKey = prefKey;
	}

	/**
	 * Starts the fetch when the last update is older than UPDATE_INTERVAL.
	 * @return true when a fetch started
	 */
	public boolean update() {
		final SharedPreferences prefs = context.getSharedPreferences("aaps_nbc_prefs", Context.MODE_PRIVATE);
		final long since = prefs.getLong(prefKey, 0);
		final long now = System.currentTimeMillis();
		// UPDATE_INTERVAL is 1,800,000 ms. An update 10 minutes ago gives 600,000 < 1,800,000, so
		// nothing starts. A key never written reads as 0, so the first call always fetches.
		if (now - since < UPDATE_INTERVAL) {
			return false;
		}
		new Thread() {
			public void run() {
				boolean changes = false;
				try {
					// A path without a slash, such as "events.json", gets "?since=" plus the last
					// update time, so the server can send only newer records. A path such as
					// "rss/airport.xml" is fetched whole.
					String body = fetch(SERVER_URL + path + (path.contains("/") ? "" : "?since=" + since));
					db = DataManager.openDatabase(context, premium);
					if (db != null && !updateCancelled) {
						changes = store(db, body);
						// The time is saved only after store returns. A failed fetch, an unopened
						// database or a cancel therefore leaves the old time, and the next
						// update() tries again.
						prefs.edit().putLong(prefKey, now).commit();
					}
				} catch (Exception e) {
					// Any failure, network or parsing, only logs; changes stays false and the
					// listener still hears of it.
					Log.e("AAPSNBC", "update of " + table + " failed: " + e);
				} finally {
					// Runs on success and failure alike, so the connection opened for this update
					// is always released before the callback.
					closeDB();
				}
				final boolean found = changes;
				// The listener touches views, so its call is posted to the main looper instead of
				// running on this worker thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (!updateCancelled) {
							finished(found);
						}
					}
				});
			}
		}.start();
		return true;
	}

	/**
	 * Synchronized because both the worker thread and other callers can reach db; it sets db to
	 * null, so a second call does nothing.
	 */
	public synchronized void closeDB() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	protected void finished(boolean foundChanges) {
		listener.updateFinished(foundChanges);
	}

	/**
	 * The body is read before the status check, so the response is fully consumed either way. Any
	 * status other than 200 becomes an IOException that update() logs.
	 */
	protected static String fetch(String url) throws IOException {
		HttpResponse resp = HttpManager.execute(new HttpGet(url));
		String body = EntityUtils.toString(resp.getEntity(), "UTF-8");
		if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException(url + ": " + resp.getStatusLine());
		}
		return body;
	}

	/**
	 * Writes the records (a JSON array, or one object) into the table.
	 * @return true when any record was written
	 */
	protected boolean store(SQLiteDatabase db, String body) throws Exception {
		Object json = new JSONTokener(body).nextValue();
		// A single object is wrapped in a one-element array, so the loop below handles both
		// shapes.
		JSONArray records = json instanceof JSONObject ? new JSONArray().put(json) : (JSONArray) json;
		// LIMIT 0 returns no rows but still gives the table's column names, which decide below
		// which JSON keys get written.
		Cursor c = db.rawQuery("SELECT * FROM " + table + " LIMIT 0", null);
		List<String> columns = Arrays.asList(c.getColumnNames());
		c.close();
		db.beginTransaction();
		try {
			for (int i = 0; i < records.length(); i++) {
				JSONObject rec = records.getJSONObject(i);
				ContentValues values = new ContentValues();
				Iterator<String> keys = rec.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					Object v = rec.get(key);
					// Keys the table lacks are dropped, so extra server fields can't make the
					// insert fail. _id is the local row key and favorite belongs to the user, so
					// the server never overwrites either.
					if (!columns.contains(key) || key.equals("_id") || key.equals("favorite")) {
						continue;
					} else if (v == JSONObject.NULL) {
						values.putNull(key);
					} else if (v instanceof Boolean) {
						// SQLite has no boolean type, so true and false are stored as 1 and 0.
						values.put(key, ((Boolean) v) ? 1 : 0);
					} else if (v instanceof Double) {
						values.put(key, (Double) v);
					} else if (v instanceof Number) {
						// Integer JSON values such as Integer or Long are widened to long; Double
						// was taken above so that fractions are not cut off.
						values.put(key, ((Number) v).longValue());
					} else {
						values.put(key, v.toString());
					}
				}
				// Every record must carry serverId. Without it getInt throws, and the transaction
				// ends unsuccessful, so no record of this batch is kept.
				String[] id = { String.valueOf(rec.getInt("serverId")) };
				// Update-then-insert: when no row has this serverId, update reports 0 rows and a
				// new row is inserted. Otherwise the existing row keeps the columns the record
				// didn't send.
				if (db.update(table, values, "serverId = ?", id) == 0) {
					db.insert(table, null, values);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// True for any non-empty answer, even when every value was already the same.
		return records.length() > 0;
	}
}
