/*
 * Holds the SQL for two SQLite databases, every query the screens run against them, and factories
 * for the background updaters. Each database has one static connection: openDB and openPremiumDB
 * create it on first use or after a close, and cleanUp closes both. Query methods read that
 * connection directly, so a caller must open the matching database first and close its cursors
 * before cleanUp. Opening runs a CREATE TABLE IF NOT EXISTS schema, so a new file gets its tables
 * and an existing one keeps its rows. Single-row reads return null when nothing matches.
 */
package com.lormefen.swiftnav.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.models.data.Business;
import com.lormefen.swiftnav.models.data.Event;
import com.lormefen.swiftnav.models.data.Feed;
import com.lormefen.swiftnav.models.data.VenueLocation;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.swiftnav.models.data.premium.Note;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.swiftnav.models.data.premium.Sponsor;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.swiftnav.models.updaters.EventsUpdater;
import com.lormefen.swiftnav.models.updaters.TransitAlertsUpdater;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and writes the two databases: the basic one (events, transit feeds, businesses and the
 * alert tables) and the premium one (attendees, tracks, sessions, sponsors, notes and venue
 * locations). The open databases are shared by every instance, so cleanUp on a new instance
 * closes what another one opened.
 */
public class DataManager {
	/**
	 * File names inside the app's database directory, resolved with getDatabasePath.
	 */
	public static final String DB_NAME = "aaps_nbc.db";
	public static final String PREMIUM_DB_NAME = "aaps_nbc_premium.db";
	/**
	 * The only table names that getAlertsCursor, getAlertsSearchCursor and getAlertsUpdater
	 * accept.
	 */
	public static final String[] ALERT_TABLES = { "airport", "traffic", "transit" };

	/**
	 * Run in order on each open. serverId is UNIQUE, so inserting a second row with the same
	 * server id violates the constraint. premium defaults to 0.
	 */
	private static final String[] BASIC_SCHEMA = {
		"CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY AUTOINCREMENT, serverId INTEGER UNIQUE, name TEXT, premium INTEGER DEFAULT 0, updated INTEGER)",
		"CREATE TABLE IF NOT EXISTS feeds (_id INTEGER PRIMARY KEY AUTOINCREMENT, serverId INTEGER UNIQUE, category TEXT, title TEXT, details TEXT, updated INTEGER)",
		"CREATE TABLE IF NOT EXISTS businesses (_id INTEGER PRIMARY KEY AUTOINCREMENT, serverId INTEGER UNIQUE, title TEXT, subtitle TEXT, details TEXT, latitude INTEGER, longitude INTEGER, premium INTEGER DEFAULT 0, updated INTEGER)",
		"CREATE TABLE IF NOT EXISTS airport (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, body TEXT, url TEXT)",
		"CREATE TABLE IF NOT EXISTS traffic (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, body TEXT, url TEXT)",
		"CREATE TABLE IF NOT EXISTS transit (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, body TEXT, url TEXT)"
	};
	/**
	 * speaker_ids and rep_ids hold comma-separated ids, read by getSpeakerSessions and getSponsor.
	 * favorite is 0 or 1.
	 */
	private static final String[] PREMIUM_SCHEMA = {
		"CREATE TABLE IF NOT EXISTS attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, serverId INTEGER UNIQUE, first_name TEXT, last_name TEXT, title TEXT, company TEXT, details TEXT, contact_info TEXT, photo_url TEXT, facebook_photo TEXT, linkedin_page TEXT, facebook_page TEXT, twitter_name TEXT, blog_url TEXT, web_url TEXT, co_url TEXT, favorite INTEGER DEFAULT 0, updated INTEGER)",
		"CREATE TABLE IF NOT EXISTS tracks (_id INTEGER PRIMARY KEY AUTOINCREMENT, serverId INTEGER UNIQUE, slug TEXT, title TEXT, updated INTEGER)",
		"CREATE TABLE IF NOT EXISTS sessions (_id INTEGER PRIMARY KEY AUTOINCREMENT, serverId INTEGER UNIQUE, name TEXT, track TEXT, type TEXT, day INTEGER, start INTEGER, date INTEGER, room TEXT, details TEXT, speaker_ids TEXT, updated INTEGER)",
		"CREATE TABLE IF NOT EXISTS sponsors (_id INTEGER PRIMARY KEY AUTOINCREMENT, serverId INTEGER UNIQUE, slug TEXT, name TEXT, booth TEXT, industry TEXT, logo_file_name TEXT, details TEXT, blog_url TEXT, web_url TEXT, private_msg INTEGER DEFAULT 0, rep_ids TEXT, favorite INTEGER DEFAULT 0, updated INTEGER)",
		"CREATE TABLE IF NOT EXISTS notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, item_id INTEGER, body TEXT)",
		"CREATE TABLE IF NOT EXISTS locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT, floor INTEGER, x INTEGER, y INTEGER)"
	};

	/**
	 * Static, so every DataManager shares the two connections. Null means not open.
	 */
	private static SQLiteDatabase basicDb = null;
	private static SQLiteDatabase premiumDb = null;
	private Context context;

	public DataManager(Context context) {
		// The application context lives as long as the app, so holding it here does not keep a
		// finished activity alive.
		this.context = context.getApplicationContext();
	}

	/**
	 * Opens one of the databases on its own connection, creating the file and its tables when
	 * they are missing; null when it can't be opened.
	 */
	public static SQLiteDatabase openDatabase(Context ctx, boolean premium) {
		try {
			File file = ctx.getDatabasePath(premium ? PREMIUM_DB_NAME : DB_NAME);
			// The folder that getDatabasePath names may not exist yet, and openOrCreateDatabase on
			// a File needs it.
			file.getParentFile().mkdirs();
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
			for (String sql : premium ? PREMIUM_SCHEMA : BASIC_SCHEMA) {
				db.execSQL(sql);
			}
			return db;
		} catch (SQLException e) {
			Log.e("AAPSNBC", "unable to open database: " + e);
			return null;
		}
	}

	public boolean openDB() {
		// A connection closed elsewhere is replaced, so this works after cleanUp or any other
		// close.
		if (basicDb == null || !basicDb.isOpen()) {
			basicDb = openDatabase(context, false);
		}
		// false only when openDatabase returned null.
		return basicDb != null;
	}

	public boolean openPremiumDB() {
		if (premiumDb == null || !premiumDb.isOpen()) {
			premiumDb = openDatabase(context, true);
		}
		return premiumDb != null;
	}

	/** The shared premium connection serves reads as well. */
	public boolean openPremiumReadableDB() {
		return openPremiumDB();
	}

	public void cleanUp() {
		if (basicDb != null) {
			basicDb.close();
			// Set to null so the next open call makes a new connection instead of finding a closed
			// one.
			basicDb = null;
		}
		if (premiumDb != null) {
			premiumDb.close();
			premiumDb = null;
		}
	}

	/*
	 * UPDATERS
	 */
	public static <L extends Context & AsyncUpdater.OnUpdateListener> EventsUpdater getEventsUpdater(L l) {
		// The same object serves as context and listener, as the bound on L requires both types.
		// The factories below differ only in the arguments they pass.
		return new EventsUpdater(l, l);
	}

	public static <L extends Context & AsyncUpdater.OnUpdateListener> AsyncUpdater getFeedUpdater(L l) {
		return new AsyncUpdater(l, l, false, "feeds", "feeds.json", "lastBasicUpdateDate");
	}

	public static <L extends Context & AsyncUpdater.OnUpdateListener> AsyncUpdater getBusinessesUpdater(L l) {
		return new AsyncUpdater(l, l, false, "businesses", "businesses.json", "lastBusinessUpdateDate");
	}

	public static <L extends Context & AsyncUpdater.OnUpdateListener> AsyncUpdater getAttendeesUpdater(L l) {
		return new AsyncUpdater(l, l, true, "attendees", "attendees.json", "lastAttendeeUpdateDate");
	}

	public static <L extends Context & AsyncUpdater.OnUpdateListener> AsyncUpdater getAttendeeUpdater(L l, Attendee a) {
		// Per-item updaters build the path and key from the id. An attendee with userId 7 gives
		// "attendees/7.json" and "lastAttendee7UpdateDate", so each item keeps its own key.
		return new AsyncUpdater(l, l, true, "attendees", "attendees/" + a.userId + ".json",
				"lastAttendee" + a.userId + "UpdateDate");
	}

	public static <L extends Context & AsyncUpdater.OnUpdateListener> AsyncUpdater getTracksUpdater(L l) {
		return new AsyncUpdater(l, l, true, "tracks", "tracks.json", "lastTrackUpdateDate");
	}

	public static <L extends Context & AsyncUpdater.OnUpdateListener> AsyncUpdater getSessionsUpdater(L l) {
		return new AsyncUpdater(l, l, true, "sessions", "sessions.json", "lastSessionUpdateDate");
	}

	public static <L extends Context & AsyncUpdater.OnUpdateListener> AsyncUpdater getSponsorsUpdater(L l) {
		return new AsyncUpdater(l, l, true, "sponsors", "sponsors.json", "lastSponsorUpdateDate");
	}

	public static <L extends Context & AsyncUpdater.OnUpdateListener> AsyncUpdater getSponsorUpdater(L l, Sponsor s) {
		return new AsyncUpdater(l, l, true, "sponsors", "sponsors/" + s.serverId + ".json",
				"lastSponsor" + s.serverId + "UpdateDate");
	}

	public static <L extends Context & TransitAlertsUpdater.OnRssUpdateListener> TransitAlertsUpdater getAlertsUpdater(L l, String table) {
		// The table name is checked before the updater is built, so a wrong name throws here.
		return new TransitAlertsUpdater(l, l, alertTable(table));
	}

	// table names can't be query parameters, so only the alert tables pass
	private static String alertTable(String table) {
		// "traffic" passes, while "events" throws SQLException, which is unchecked.
		if (!Arrays.asList(ALERT_TABLES).contains(table)) {
			throw new SQLException("not an alerts table: " + table);
		}
		return table;
	}

	/*
	 * BASIC DATABASE
	 */
	public Event currentPremiumEvent() {
		Event event = null;
		// Picks the most recently updated of the events marked premium, or null when none is
		// marked. Needs a successful openDB first, as every basic query reads basicDb directly.
		Cursor c = basicDb.rawQuery("SELECT name FROM events WHERE premium = 1 ORDER BY updated DESC LIMIT 1", null);
		if (c.moveToFirst()) {
			event = new Event();
			event.name = c.getString(0);
		}
		c.close();
		return event;
	}

	public Feed getCategoryFeed(String category) {
		Feed feed = null;
		// Returns the newest feed of the category; only details is filled in.
		Cursor c = basicDb.rawQuery("SELECT details FROM feeds WHERE category = ? ORDER BY updated DESC LIMIT 1",
				new String[] { category });
		if (c.moveToFirst()) {
			feed = new Feed();
			feed.details = c.getString(0);
		}
		c.close();
		return feed;
	}

	public Business getBusiness(int id) {
		Business bus = null;
		// Looked up by server id, not by _id. A missing row gives null.
		Cursor c = basicDb.rawQuery("SELECT serverId, title, subtitle, details, latitude, longitude FROM businesses WHERE serverId = ?",
				new String[] { String.valueOf(id) });
		if (c.moveToFirst()) {
			bus = new Business();
			bus.serverId = c.getInt(0);
			bus.title = c.getString(1);
			bus.subtitle = c.getString(2);
			bus.details = c.getString(3);
			bus.latitude = c.getInt(4);
			bus.longitude = c.getInt(5);
		}
		c.close();
		return bus;
	}

	/** Columns _id, serverId, title, subtitle, latitude, longitude, premium, in this order. */
	public Cursor getSearchedBusinessCursor(String query) {
		// Title and subtitle are matched against the same pattern, so "cafe" becomes "%cafe%". A
		// row with both fields null never matches, because LIKE on NULL is not true.
		String like = "%" + query + "%";
		return basicDb.rawQuery("SELECT _id, serverId, title, subtitle, latitude, longitude, premium FROM businesses WHERE title LIKE ? OR subtitle LIKE ? ORDER BY title",
				new String[] { like, like });
	}

	/** Search suggestion rows; the intent data is "serverId/premium". */
	public Cursor getBusinessSuggestions(String query) {
		// The aliases are the column names the search framework reads. serverId 17 with premium 1
		// gives the intent data "17/1". Only the title is matched, not the subtitle.
		return basicDb.rawQuery("SELECT _id, title AS suggest_text_1, subtitle AS suggest_text_2, serverId || '/' || premium AS suggest_intent_data FROM businesses WHERE title LIKE ? ORDER BY title",
				new String[] { "%" + query + "%" });
	}

	public Cursor getAlertsCursor(String table, String order) {
		// The table is checked first because its name goes into the SQL as text.
		return basicDb.query(alertTable(table), new String[] { "_id", "title", "body", "url" }, null, null, null, null, order);
	}

	public Cursor getAlertsSearchCursor(String table, String query, String order) {
		String like = "%" + query + "%";
		return basicDb.query(alertTable(table), new String[] { "_id", "title", "body", "url" },
				"title LIKE ? OR body LIKE ?", new String[] { like, like }, null, null, order);
	}

	/*
	 * PREMIUM DATABASE
	 */
	public Cursor getAttendeesCursor(String search) {
		String like = "%" + search + "%";
		// The search matches the joined name, so "Ann Lee" finds first name Ann and last name Lee.
		// If either name is NULL, the joined name is NULL and only company can match.
		return premiumDb.rawQuery("SELECT _id, serverId, first_name || ' ' || last_name AS full_name, company FROM attendees WHERE first_name || ' ' || last_name LIKE ? OR company LIKE ? ORDER BY last_name, first_name",
				new String[] { like, like });
	}

	public Attendee getAttendee(int id) {
		Attendee a = null;
		// Needs a successful openPremiumDB first, as every premium query reads premiumDb directly.
		Cursor c = premiumDb.rawQuery("SELECT serverId, first_name, last_name, favorite, details, title, company, contact_info, photo_url, facebook_photo, linkedin_page, facebook_page, twitter_name, blog_url, web_url, co_url FROM attendees WHERE serverId = ?",
				new String[] { String.valueOf(id) });
		if (c.moveToFirst()) {
			a = new Attendee();
			// The server id is stored as userId, which getAttendeeUpdater puts into its path and
			// key.
			a.userId = c.getInt(0);
			a.first_name = c.getString(1);
			a.last_name = c.getString(2);
			a.favorite = c.getInt(3) == 1;
			a.details = c.getString(4);
			a.title = c.getString(5);
			a.company = c.getString(6);
			a.contact_info = c.getString(7);
			a.photo_url = c.getString(8);
			a.facebook_photo = c.getString(9);
			a.linkedin_page = c.getString(10);
			a.facebook_page = c.getString(11);
			a.twitter_name = c.getString(12);
			a.blog_url = c.getString(13);
			a.web_url = c.getString(14);
			a.co_url = c.getString(15);
		}
		c.close();
		return a;
	}

	/** The sessions whose comma-separated speaker_ids hold this attendee. */
	public List<Session> getSpeakerSessions(int userId) {
		List<Session> list = new ArrayList<Session>();
		// Spaces are stripped and the list is wrapped in commas so ids match whole. "3, 14,15"
		// becomes ",3,14,15,", which matches "%,14,%" but not "%,1,%".
		Cursor c = premiumDb.rawQuery("SELECT serverId, name FROM sessions WHERE ',' || REPLACE(speaker_ids, ' ', '') || ',' LIKE ? ORDER BY start",
				new String[] { "%," + userId + ",%" });
		while (c.moveToNext()) {
			Session s = new Session();
			s.serverId = c.getInt(0);
			s.name = c.getString(1);
			list.add(s);
		}
		c.close();
		return list;
	}

	public Session getSession(int id) {
		Session s = null;
		Cursor c = premiumDb.rawQuery("SELECT serverId, name, start, room, details FROM sessions WHERE serverId = ?",
				new String[] { String.valueOf(id) });
		if (c.moveToFirst()) {
			s = new Session();
			s.serverId = c.getInt(0);
			s.name = c.getString(1);
			s.start = c.getLong(2);
			s.room = c.getString(3);
			s.details = c.getString(4);
		}
		c.close();
		return s;
	}

	public List<Note> getNotes(String type, int id) {
		List<Note> list = new ArrayList<Note>();
		// Ordering by _id returns notes in the order they were saved, since AUTOINCREMENT ids only
		// grow.
		Cursor c = premiumDb.rawQuery("SELECT body FROM notes WHERE type = ? AND item_id = ? ORDER BY _id",
				new String[] { type, String.valueOf(id) });
		while (c.moveToNext()) {
			Note n = new Note();
			n.body = c.getString(0);
			list.add(n);
		}
		c.close();
		return list;
	}

	public void saveNote(String type, int id, String body) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("item_id", id);
		values.put("body", body);
		// Each call adds a row and never replaces one, so one item can collect many notes.
		premiumDb.insert("notes", null, values);
	}

	/** Marks an "attendee" or a "sponsor". */
	public void saveFavorite(String type, int id, boolean favorite) {
		ContentValues values = new ContentValues();
		values.put("favorite", favorite ? 1 : 0);
		// Any type other than "sponsor" updates attendees. An id with no row changes nothing.
		premiumDb.update("sponsor".equals(type) ? "sponsors" : "attendees", values, "serverId = ?",
				new String[] { String.valueOf(id) });
	}

	/** Favorite attendees, then sponsors: _id, serverId, title, type ("attendee" or "sponsor"). */
	public Cursor getFavoritesCursor() {
		// The second SELECT takes its column names from the first, so both parts read as title and
		// type. The _id values come from two tables and can repeat, so a row is identified by
		// serverId together with type.
		return premiumDb.rawQuery("SELECT _id, serverId, first_name || ' ' || last_name AS title, 'attendee' AS type FROM attendees WHERE favorite = 1"
				+ " UNION ALL SELECT _id, serverId, name, 'sponsor' FROM sponsors WHERE favorite = 1", null);
	}

	public Cursor getTracksCursor(String search) {
		// Unlike getTracksArray, this reads the shared connection, so openPremiumDB must come
		// first.
		return premiumDb.rawQuery("SELECT _id, slug, title FROM tracks WHERE title LIKE ? ORDER BY title",
				new String[] { "%" + search + "%" });
	}

	/**
	 * Track titles for the track dialog, parallel to getTrackSlugsArray: all tracks first, then
	 * every track, whatever the current track, so the dialog can move to any of them.
	 */
	public CharSequence[] getTracksArray(Context ctx, String track) {
		// Both arrays sort tracks by title, so index i names the same track in each. Tracks Art
		// (slug art) and Bio (slug bio) give [all_tracks text, Art, Bio] and [view_all, art, bio].
		return tracksColumn(ctx, "title", ctx.getString(R.string.all_tracks));
	}

	/** Track slugs, parallel to getTracksArray ("view_all" first); the flag doesn't change the list. */
	public CharSequence[] getTrackSlugsArray(Context ctx, String track, boolean flag) {
		return tracksColumn(ctx, "slug", "view_all");
	}

	// opens its own connection, so the shared ones stay as they are
	private CharSequence[] tracksColumn(Context ctx, String column, String first) {
		List<CharSequence> list = new ArrayList<CharSequence>();
		list.add(first);
		SQLiteDatabase db = openDatabase(ctx, true);
		if (db != null) {
			// column is joined into the SQL, so it is given only the two fixed names that the
			// methods above pass.
			Cursor c = db.rawQuery("SELECT " + column + " FROM tracks ORDER BY title", null);
			while (c.moveToNext()) {
				list.add(c.getString(0));
			}
			c.close();
			db.close();
		}
		// When the database can't be opened, the array holds only the first entry.
		return list.toArray(new CharSequence[list.size()]);
	}

	/** Columns _id, serverId, name, start, date, in this order. */
	public Cursor getAllSessionsCursor(String search) {
		// "view_all", an empty type and -1 turn off every filter except the name search.
		return getSessionsCursor("view_all", "", -1, search);
	}

	/**
	 * Sessions of a track, a type and an event day (time), whose name holds the search text;
	 * "view_all", "" and -1 mean no filter on that field.
	 */
	public Cursor getSessionsCursor(String track, String type, int time, String search) {
		StringBuilder where = new StringBuilder("name LIKE ?");
		List<String> args = new ArrayList<String>();
		args.add("%" + search + "%");
		// A track of "VIEW_ALL" or "" adds no filter, because the check ignores case.
		if (!"view_all".equalsIgnoreCase(track) && track.length() > 0) {
			where.append(" AND track = ?");
			args.add(track);
		}
		if (type.length() > 0) {
			where.append(" AND type = ?");
			args.add(type);
		}
		// Any negative time skips the day filter; 0 is a real day.
		if (time >= 0) {
			where.append(" AND day = ?");
			args.add(String.valueOf(time));
		}
		// Only the fixed clauses are joined into the SQL. Every value goes through args, in the
		// same order as its placeholder.
		return premiumDb.rawQuery("SELECT _id, serverId, name, start, date FROM sessions WHERE " + where + " ORDER BY start",
				args.toArray(new String[args.size()]));
	}

	public Sponsor getSponsor(int id) {
		Sponsor s = null;
		// IFNULL turns a missing slug, booth or logo file name into "", so those fields are never
		// null. The other text fields can be.
		Cursor c = premiumDb.rawQuery("SELECT serverId, IFNULL(slug, ''), IFNULL(booth, ''), favorite, industry, IFNULL(logo_file_name, ''), details, blog_url, web_url, private_msg, rep_ids FROM sponsors WHERE serverId = ?",
				new String[] { String.valueOf(id) });
		if (c.moveToFirst()) {
			s = new Sponsor();
			s.serverId = c.getInt(0);
			s.slug = c.getString(1);
			s.booth = c.getString(2);
			s.favorite = c.getInt(3) == 1;
			s.industry = c.getString(4);
			s.logoFileName = c.getString(5);
			s.details = c.getString(6);
			s.blog_url = c.getString(7);
			s.web_url = c.getString(8);
			s.private_msg = c.getInt(9) == 1;
			// Spaces are dropped before the split, so " 4, 7" gives [4, 7], and NULL or empty
			// gives an empty array. A non-numeric id throws NumberFormatException.
			String reps = c.isNull(10) ? "" : c.getString(10).replace(" ", "");
			String[] ids = reps.length() > 0 ? reps.split(",") : new String[0];
			s.repIds = new int[ids.length];
			for (int i = 0; i < ids.length; i++) {
				s.repIds[i] = Integer.parseInt(ids[i]);
			}
		}
		c.close();
		return s;
	}

	/** Columns _id, serverId, name, booth of the sponsors whose name or booth holds the text. */
	public Cursor getSponsorsCursor(String search) {
		String like = "%" + search + "%";
		// LIKE in SQLite ignores ASCII case, so "acme" matches "ACME".
		return premiumDb.rawQuery("SELECT _id, serverId, name, booth FROM sponsors WHERE name LIKE ? OR booth LIKE ? ORDER BY name",
				new String[] { like, like });
	}

	/**
	 * Finds a venue location by name, ignoring case. A booth name such as "Booth 12" or
	 * "Tabletop 12" is looked up by its number; type, unless empty, limits the location type.
	 */
	public VenueLocation getLocationByName(String name, boolean booth, String type) {
		String key = name.trim();
		if (booth) {
			// (?i) ignores case and \s* also allows no space, so "booth 12" and "TABLETOP12" both
			// become "12".
			key = key.replaceFirst("(?i)^(booth|tabletop)\\s*", "");
		}
		VenueLocation loc = null;
		// type is bound twice. An empty type makes the first test true, so any type matches;
		// otherwise the row's type must equal it.
		Cursor c = premiumDb.rawQuery("SELECT floor, x, y FROM locations WHERE name = ? COLLATE NOCASE AND (? = '' OR type = ?)",
				new String[] { key, type, type });
		// Null when no location has that name.
		if (c.moveToFirst()) {
			loc = new VenueLocation();
			loc.floor = c.getInt(0);
			loc.xCoord = c.getInt(1);
			loc.yCoord = c.getInt(2);
		}
		c.close();
		return loc;
	}
}
