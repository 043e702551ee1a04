/*
 * Exercises the people list and person detail screens against attendee data that a background
 * update stores. Each test first waits until the list holds its two rows; later screens, detail
 * pages and favorites depend on those stored rows. The tests cover filtering by typed text and by
 * a search intent, the links, notes and favorite state in a person's HTML page, and leaving a
 * detail screen while its update thread is still running.
 */
package com.lormefen.swiftnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.activities.PeopleActivity;
import com.lormefen.swiftnav.activities.PersonDetailActivity;
import com.lormefen.swiftnav.activities.SessionsMenuActivity;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AttendeesTest extends AppHarness {

	/**
	 * Starts the list and blocks until the background update has filled it with both rows, so
	 * callers always see stored attendees.
	 */
	private PeopleActivity people() {
		final PeopleActivity people = start(PeopleActivity.class, null);
		waitFor(() -> rows(people) == 2);
		return people;
	}

	@Test
	public void theListFiltersAsYouTypeAndOpensAPerson() {
		PeopleActivity people = people();
		assertEquals("Grace Hopper", rowText(people, 0, R.id.text1));
		// The cursor is kept so the test can check that filtering closes the cursor it replaces
		// rather than leaving it open.
		Cursor unfiltered = ((CursorAdapter) people.getListAdapter()).getCursor();
		((EditText) people.findViewById(R.id.search_box)).setText("lovelace");
		// Only text was set and no key or search action was sent, so the list must refilter on the
		// text change itself.
		assertEquals(1, rows(people));
		assertTrue(unfiltered.isClosed());
		assertEquals("Analytical Engines", rowText(people, 0, R.id.text2));
		clickRow(people, 0);
		assertEquals("content://person/view_detail?id=3", startedData(people));
	}

	@Test
	public void searchIntentAppliesItsQueryAndMainCloses() {
		ActivityController<Activity> c = start(new Intent(app, PeopleActivity.class));
		final PeopleActivity people = (PeopleActivity) c.get();
		waitFor(() -> rows(people) == 2);
		// The search intent reaches the already running activity through pause, newIntent and
		// resume, as a repeat search would on a device.
		c.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "navy")).resume();
		assertEquals(1, rows(people));
		assertEquals("Grace Hopper", rowText(people, 0, R.id.text1));
		// Menu item 1 is expected to close the screen.
		shadowOf(people).clickMenuItem(1);
		assertTrue(people.isFinishing());
	}

	@Test
	public void detailShowsSessionsLinksNotesAndFavorite() {
		people();
		// The person's page links to sessions, so the session rows must be stored first; the test
		// waits for all three.
		start(SessionsMenuActivity.class, null);
		waitFor(() -> count(true, "sessions") == 3);
		PersonDetailActivity ada = start(PersonDetailActivity.class, "content://person/view_detail?id=3");
		String html = page(ada, R.id.web_view);
		assertTrue(html.contains("<h1>Ada Lovelace</h1>"));
		assertTrue(html.contains("swift://session?id=10\">Opening Keynote"));
		assertTrue(html.contains("swift://session?id=11\">Lab~Building Compilers"));
		assertTrue(html.contains("class=\"webbutton\" onClick=\"parent.location='http://ada.example.com'"));
		assertTrue(html.contains("user_twitter_feed('member_tweets', 60, 'ada')"));
		followLink(ada, R.id.web_view, "swift://session?id=10");
		assertEquals("content://session/view_detail?id=10", startedData(ada));

		// A fresh detail screen is started for the favorite and note checks so they begin from a
		// newly built page.
		ada = start(PersonDetailActivity.class, "content://person/view_detail?id=3");
		View fav = ada.findViewById(R.id.favorite_button);
		fav.performClick();
		assertEquals(View.GONE, fav.getVisibility());
		// The note is written with angle brackets and must come back HTML-escaped, so user text
		// cannot turn into page markup.
		writeNote(ada, "Ask about <engines>");
		assertTrue(page(ada, R.id.web_view).contains("<div class=\"note\">Ask about &lt;engines&gt;</div>"));

		// Starting the screen once more shows that the favorite was stored, not just hidden in the
		// clicked view.
		ada = start(PersonDetailActivity.class, "content://person/view_detail?id=3");
		assertEquals(View.GONE, ada.findViewById(R.id.favorite_button).getVisibility());
	}

	@Test
	public void leavingAPersonBeforeItsUpdateReportsIsQuiet() throws InterruptedException {
		// The list is filled first so the detail screen has a stored attendee while its own update
		// starts in the background.
		people();
		Robolectric.buildActivity(PersonDetailActivity.class, new Intent(app, PersonDetailActivity.class)
				.setData(Uri.parse("content://person/view_detail?id=3"))).create().start().resume().pause().stop().destroy();
		// Every thread whose class name begins with AsyncUpdater's name, which includes its nested
		// classes, is joined so the update ends after the activity is destroyed. Idling then
		// delivers the late result, and the test passes only if that delivery does not throw.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(AsyncUpdater.class.getName())) {
				t.join();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
