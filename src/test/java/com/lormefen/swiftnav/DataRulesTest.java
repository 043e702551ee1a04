/*
 * Checks the data layer's rules directly: when an updater may run and what a failed or cancelled
 * run leaves behind. It also checks that refreshed rows keep favorites and notes, that alerts are
 * replaced, how venue locations are looked up, and the formatting helpers. Updates go through
 * DataManager's updater factories, with Listener standing in as the calling context. A run is
 * forced again by zeroing its last-update time in the preferences file, and serverUp switches the
 * stub server between answering and failing.
 */
package com.lormefen.swiftnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;

import com.lormefen.swiftnav.activities.PeopleActivity;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.VenueLocation;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.swiftnav.models.updaters.TransitAlertsUpdater;
import com.lormefen.util.Utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class DataRulesTest extends AppHarness {

	/** A context that hears of its updates. */
	private class Listener extends ContextWrapper implements AsyncUpdater.OnUpdateListener,
			TransitAlertsUpdater.OnRssUpdateListener {
		/**
		 * One entry per finished update, in call order. Tests poll its size to know how many
		 * updates have reported, and read its entries to see whether each found changes.
		 */
		List<Boolean> heard = new ArrayList<Boolean>();

		Listener() {
			super(app);
		}

		public void updateFinished(boolean foundChanges) {
			heard.add(foundChanges);
		}

		public void updateRssFinished(boolean foundAlerts) {
			heard.add(foundAlerts);
		}
	}

	/**
	 * The same preferences file the tests use for the last-update times and the signed-in
	 * username.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("aaps_nbc_prefs", Context.MODE_PRIVATE);
	}

	@Test
	public void anUpdaterRunsOnlyWhenDueAndNotAfterAFailureOrCancel() throws Exception {
		final Listener l = new Listener();
		// update() returns true when it starts a run. Called again right after a success it
		// returns false, because the attendee update is not due yet.
		assertTrue(DataManager.getAttendeesUpdater(l).update());
		waitFor(() -> l.heard.size() == 1);
		assertEquals(Boolean.TRUE, l.heard.get(0));
		assertEquals(2, count(true, "attendees"));
		assertFalse(DataManager.getAttendeesUpdater(l).update());

		// Zeroing the stored time makes the update due again.
		prefs().edit().putLong("lastAttendeeUpdateDate", 0).commit();
		serverUp(false);
		assertTrue(DataManager.getAttendeesUpdater(l).update());
		waitFor(() -> l.heard.size() == 2);
		assertEquals(Boolean.FALSE, l.heard.get(1));
		// A failed run reports false and leaves the stored time at 0, so the next call will retry
		// instead of waiting.
		assertEquals(0, prefs().getLong("lastAttendeeUpdateDate", 0));

		serverUp(true);
		AsyncUpdater cancelled = DataManager.getAttendeesUpdater(l);
		assertTrue(cancelled.update());
		// The flag is set just after the run starts. After a second of real time and an idle main
		// looper the list must still hold two entries, so a cancelled run does not report.
		cancelled.updateCancelled = true;
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, l.heard.size());
	}

	@Test
	public void anUpdateKeepsFavoritesAndNotes() throws Exception {
		final Listener l = new Listener();
		DataManager.getAttendeesUpdater(l).update();
		waitFor(() -> l.heard.size() == 1);
		DataManager dMgr = new DataManager(app);
		dMgr.openPremiumDB();
		dMgr.saveFavorite("attendee", 5, true);
		dMgr.saveNote("attendee", 5, "met at lunch");
		dMgr.cleanUp();

		// The stub server's attendees file is edited in place and restored in the finally block,
		// so later tests see the original data even if the wait fails.
		Path attendees = data.toPath().resolve("attendees.json");
		String before = new String(Files.readAllBytes(attendees), "UTF-8");
		Files.write(attendees, before.replace("Navy Labs", "Navy Research").getBytes("UTF-8"));
		try {
			prefs().edit().putLong("lastAttendeeUpdateDate", 0).commit();
			DataManager.getAttendeesUpdater(l).update();
			waitFor(() -> l.heard.size() == 2);
		} finally {
			Files.write(attendees, before.getBytes("UTF-8"));
		}
		dMgr.openPremiumDB();
		// The changed company proves the row was refreshed; the favorite and note still being
		// there proves the refresh keeps user data on that row.
		assertEquals("Navy Research", dMgr.getAttendee(5).company);
		assertTrue(dMgr.getAttendee(5).favorite);
		assertEquals("met at lunch", dMgr.getNotes("attendee", 5).get(0).body);
		assertEquals(2, count(true, "attendees"));
	}

	@Test
	public void storedRowsShowWhenTheServerIsDown() {
		final PeopleActivity first = start(PeopleActivity.class, null);
		waitFor(() -> rows(first) == 2);
		// With the time reset and the server failing, a freshly started list must still show the
		// two rows stored earlier.
		prefs().edit().putLong("lastAttendeeUpdateDate", 0).commit();
		serverUp(false);
		final PeopleActivity again = start(PeopleActivity.class, null);
		assertEquals(2, rows(again));
		assertEquals("Grace Hopper", rowText(again, 0, com.lormefen.aaps_nbc.R.id.text1));
	}

	@Test
	public void anRssUpdateReplacesTheAlerts() {
		final Listener l = new Listener();
		DataManager.getAlertsUpdater(l, "airport").update();
		waitFor(() -> l.heard.size() == 1);
		// The second airport run is forced. The table must then hold exactly the feed's two
		// alerts, so a rerun replaces rows rather than adding to them.
		prefs().edit().putLong("lastAirportUpdateDate", 0).commit();
		DataManager.getAlertsUpdater(l, "airport").update();
		waitFor(() -> l.heard.size() == 2);
		assertEquals(Boolean.TRUE, l.heard.get(1));
		DataManager dMgr = new DataManager(app);
		dMgr.openDB();
		Cursor c = dMgr.getAlertsCursor("airport", "title");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("DL 88 to Atlanta", c.getString(c.getColumnIndex("title")));
		assertEquals("Departs 11:15 AM, delayed 20 minutes", c.getString(c.getColumnIndex("body")));
		assertEquals("http://airport.example/flights/dl88", c.getString(c.getColumnIndex("url")));
		c.close();
	}

	@Test
	public void boothsAreFoundByNumberAndRoomsByName() {
		// The home screen's first start is what puts the databases in place before the lookups
		// below.
		launch();
		DataManager dMgr = new DataManager(app);
		dMgr.openPremiumDB();
		VenueLocation booth = dMgr.getLocationByName("Booth 101", true, "");
		assertEquals(0, booth.floor);
		assertEquals(200, booth.xCoord);
		assertEquals(150, booth.yCoord);
		// With the second argument true the booth number decides the match: a name with a
		// different leading word still finds booth 202, on floor 1.
		assertEquals(1, dMgr.getLocationByName("tabletop 202", true, "").floor);
		assertEquals(480, dMgr.getLocationByName("room 1b", false, "room").yCoord);
		// A bare number with the room prefix finds nothing, and neither does a booth number that
		// doesn't exist.
		assertNull(dMgr.getLocationByName("101", true, "room"));
		assertNull(dMgr.getLocationByName("Booth 999", true, ""));
	}

	@Test
	public void sessionTimesTwitterDatesAndLinks() {
		// The helpers format in the default time zone, so it is pinned to UTC for repeatable
		// strings.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		assertEquals("9:30 PM", Utils.toSessionTime(1805146200000L));
		assertEquals("Monday, March 15", Utils.toSessionHeaderDate(1805146200000L));
		assertEquals("Mar 15, 9:05 AM", Utils.parseTwitterDate("Mon, 15 Mar 2027 09:05:00 +0000"));
		// Text that doesn't parse as a date is returned unchanged.
		assertEquals("yesterday", Utils.parseTwitterDate("yesterday"));
		assertEquals("https://x.example/a?b=1", Utils.findUrlInString("see https://x.example/a?b=1 now"));
		assertNull(Utils.findUrlInString("no link here"));
	}
}
