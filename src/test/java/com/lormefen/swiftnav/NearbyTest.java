/*
 * Tests the nearby businesses list and its search screen once the background update has stored two
 * businesses. Clicking a plain business pins it on the list's own screen, while a premium one
 * opens a detail page. Search results and suggestion picks become view intents whose data the
 * tests compare. viewSuggestion starts the search activity with a view intent carrying suggestion
 * data and returns the data it forwarded, or null if it started nothing.
 */
package com.lormefen.swiftnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.activities.NearbyActivity;
import com.lormefen.swiftnav.activities.search.SearchNearbyActivity;

import org.junit.Test;

public class NearbyTest extends AppHarness {

	private NearbyActivity nearby() {
		final NearbyActivity nearby = start(NearbyActivity.class, null);
		waitFor(() -> rows(nearby) == 2);
		return nearby;
	}

	@Test
	public void listPinsABusinessAndOpensAPremiumOne() {
		NearbyActivity nearby = nearby();
		assertEquals("Gaslamp Grill", rowText(nearby, 0, R.id.text1));
		clickRow(nearby, 0);
		// Coordinates are shown with five decimals.
		assertEquals("Gaslamp Grill at 32.71100, -117.15980",
				((TextView) nearby.findViewById(R.id.pin_info)).getText().toString());
		clickRow(nearby, 1);
		assertTrue(page(next(nearby), R.id.web_view).contains("<h2>Harbor Cafe</h2><p>Coffee and breakfast</p>"));
	}

	@Test
	public void searchResultsAndSuggestionsLeadToTheBusiness() {
		nearby();
		SearchNearbyActivity results = (SearchNearbyActivity) start(new Intent(app, SearchNearbyActivity.class)
				.setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "grill")).get();
		assertEquals(1, rows(results));
		android.view.View row = results.getListAdapter().getView(0, null, results.getListView());
		// The result row for the pinned business hides its more button, so the pin is the way to
		// open it.
		assertEquals(android.view.View.GONE, row.findViewById(R.id.more_button).getVisibility());
		row.findViewById(R.id.red_pin).performClick();
		// Latitude and longitude travel as integers holding degrees times a million: 32.711
		// becomes 32711000 and -117.1598 becomes -117159800.
		assertEquals("content://nearby/view_pin?id=2&lat=32711000&long=-117159800", startedData(results));

		Cursor s = app.getContentResolver().query(
				Uri.parse("content://com.lormefen.aaps_nbc.nearby/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/cafe"),
				null, null, null, null);
		assertTrue(s.moveToFirst());
		assertEquals("Harbor Cafe", s.getString(s.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		String picked = s.getString(s.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		// Suggestion data has the form id/flag. A flag of 1 opens the detail page; a flag of 0 or
		// no flag opens the pin; a non-numeric id starts nothing.
		assertEquals("1/1", picked);
		assertEquals("content://nearby/view_detail?id=1", viewSuggestion(picked));
		assertEquals("content://nearby/view_pin?id=2&lat=32711000&long=-117159800", viewSuggestion("2/0"));
		assertEquals("content://nearby/view_pin?id=2&lat=32711000&long=-117159800", viewSuggestion("2"));
		assertNull(viewSuggestion("x/1"));
	}

	private String viewSuggestion(String data) {
		Activity a = start(new Intent(Intent.ACTION_VIEW, Uri.parse(data), app, SearchNearbyActivity.class)).get();
		// In every case checked here, the activity finishes after handling the view intent,
		// whether or not it forwarded anything.
		assertTrue(a.isFinishing());
		Intent started = shadowOf(a).getNextStartedActivity();
		return started == null ? null : started.getDataString();
	}
}
