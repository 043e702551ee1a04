/*
 * Tests the sessions screens with times pinned to UTC, so day headers and times come out the same
 * everywhere. sessions() waits until the track menu shows two tracks and a fresh unfiltered list
 * shows all three sessions, then returns another fresh list. choose() drives a filter dialog: it
 * presses the button, picks an item in the latest alert dialog, confirms, and idles the main
 * looper so the list has requeried before the next assertion.
 */
package com.lormefen.swiftnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CursorAdapter;
import android.widget.EditText;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.activities.SessionsActivity;
import com.lormefen.swiftnav.activities.SessionsMenuActivity;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SessionsTest extends AppHarness {

	@Before
	public void utc() {
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	private SessionsActivity sessions() {
		final SessionsMenuActivity menu = start(SessionsMenuActivity.class, null);
		waitFor(() -> rows(menu) == 2);
		// Each poll starts a new SessionsActivity, so the wait ends once a freshly opened list
		// sees all three stored sessions.
		waitFor(() -> rows(start(SessionsActivity.class, null)) == 3);
		return start(SessionsActivity.class, null);
	}

	@Test
	public void aTrackListsItsSessionsUnderDayHeaders() {
		final SessionsMenuActivity menu = start(SessionsMenuActivity.class, null);
		waitFor(() -> rows(menu) == 2);
		assertEquals("Design", rowText(menu, 0, R.id.text1));
		waitFor(() -> rows(start(SessionsActivity.class, null)) == 3);
		// Row 1 is the second track, and its list holds that track's two sessions.
		clickRow(menu, 1);
		SessionsActivity track = (SessionsActivity) next(menu);
		assertEquals(2, rows(track));
		// Rows are built one at a time. Both show a day header because their days differ.
		View first = track.getListAdapter().getView(0, null, track.getListView());
		View second = track.getListAdapter().getView(1, null, track.getListView());
		assertEquals("Monday, March 15", ((android.widget.TextView) first.findViewById(R.id.date_header)).getText());
		assertEquals("Tuesday, March 16", ((android.widget.TextView) second.findViewById(R.id.date_header)).getText());
		assertEquals("Building Compilers", rowText(track, 1, android.R.id.text2));
		assertEquals("10:30 AM - Lab:", rowText(track, 1, android.R.id.text1));
		SessionsActivity all = start(SessionsActivity.class, null);
		// Row 2 is built before row 1, as when scrolling back up. Row 1 shares its day with row 0,
		// so its header must stay hidden even when built out of order.
		all.getListAdapter().getView(2, null, all.getListView());
		View backUp = all.getListAdapter().getView(1, null, all.getListView());
		assertEquals(View.GONE, backUp.findViewById(R.id.date_header).getVisibility());
		clickRow(track, 0);
		WebView detail = (WebView) next(track).findViewById(R.id.web_view);
		// The keynote's page is checked through the last loadDataWithBaseURL call on its web view.
		assertTrue(shadowOf(detail).getLastLoadDataWithBaseURL().data.contains("Opening Keynote</h2><p>Monday, March 15, 9:00 AM, Ballroom A"));
		clickRow(track, 1);
		Activity lab = next(track);
		assertEquals("Building Compilers", lab.getTitle());
		assertTrue(page(lab, R.id.web_view).contains("<h2>Building Compilers</h2><p>Tuesday, March 16, 10:30 AM - Lab, Room 1B"));
		shadowOf(track).clickMenuItem(R.id.session_help_menu);
		assertEquals("content://info/help_sessions.html", startedData(track));
	}

	private static void choose(SessionsActivity s, int button, int item) {
		s.findViewById(button).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(item);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void trackTypeDayAndSearchNarrowTheList() {
		SessionsActivity s = sessions();
		assertEquals(3, rows(s));
		// Kept to check that changing a filter closes the cursor it replaces.
		Cursor shown = ((CursorAdapter) s.getListAdapter()).getCursor();
		choose(s, R.id.type_button, 2); // workshop
		assertEquals(1, rows(s));
		assertTrue(shown.isClosed());
		// Each dialog sets one filter while the others stay in force: day 1 leaves two sessions,
		// adding the design track leaves one, and switching to day 2 leaves none.
		choose(s, R.id.type_button, 0); // all types
		choose(s, R.id.time_button, 1); // day 1
		assertEquals(2, rows(s));
		choose(s, R.id.track_button, 1); // design
		assertEquals(1, rows(s));
		assertEquals("Designing for Phones", rowText(s, 0, android.R.id.text2));
		choose(s, R.id.time_button, 2); // day 2
		assertEquals(0, rows(s));
		choose(s, R.id.time_button, 0); // every day
		choose(s, R.id.track_button, 0); // all tracks
		assertEquals("All Tracks", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
		assertEquals(3, rows(s));
		choose(s, R.id.track_button, 2); // engineering
		EditText search = (EditText) s.findViewById(R.id.search_box);
		search.setText("keynote");
		// The query runs when Enter is dispatched, not on typing, and it combines with the
		// engineering track chosen just before.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(1, rows(s));
		search.setText("nothing like it");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(0, rows(s));
		// With no match, the empty view shows the sessions-specific message.
		assertEquals(s.getString(R.string.list_empty_sessions),
				((android.widget.TextView) s.findViewById(android.R.id.empty)).getText());
	}
}
