/*
 * Tests the transit screens: the transit menu's five fixed rows, the shuttle and transport pages
 * with and without feed data, and the airport alerts list. Feeds and alerts come from background
 * updates, so tests wait on table counts or list rows. Where the server is off or rows are
 * inserted directly, the screens must fall back to bundled asset pages or show only what the
 * database holds.
 */
package com.lormefen.swiftnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.activities.ShuttleBusActivity;
import com.lormefen.swiftnav.activities.TransitMenu;
import com.lormefen.swiftnav.activities.TransitRssActivity;
import com.lormefen.swiftnav.activities.TransportActivity;
import com.lormefen.swiftnav.models.DataManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class TransitTest extends AppHarness {

	@Test
	public void theFiveRowsOpenAlertsPagesAndLinks() {
		TransitMenu menu = start(TransitMenu.class, null);
		// Rows 3 and 4 build their pages from the two feed rows, so the wait makes sure both are
		// stored first.
		waitFor(() -> count(false, "feeds") == 2);
		clickRow(menu, 0);
		// Row 0 opens the airport feed screen, rows 1 and 2 open outside pages, and rows 3 and 4
		// open in-app pages built from feed data.
		assertEquals("content://transit/view_feed?id=airport", startedData(menu));
		clickRow(menu, 1);
		assertEquals("http://www.sdmts.com/index.asp", startedData(menu));
		clickRow(menu, 2);
		assertEquals("http://traffic.calit2.net/sd/1.jsp", startedData(menu));
		clickRow(menu, 3);
		assertTrue(page(next(menu), R.id.web_view).contains("Route A: Harbor Hotel"));
		clickRow(menu, 4);
		assertTrue(page(next(menu), R.id.web_view).contains("Trolley: Convention Center stop"));
	}

	@Test
	public void withoutFeedsOrWithEmptyOnesTheBundledPagesShow() {
		// With the server down no feed rows arrive, so both screens load their bundled asset page.
		serverUp(false);
		WebView shuttle = (WebView) start(ShuttleBusActivity.class, null).findViewById(R.id.web_view);
		assertEquals("file:///android_asset/shuttle.html", shadowOf(shuttle).getLastLoadedUrl());
		WebView transit = (WebView) start(TransportActivity.class, null).findViewById(R.id.web_view);
		assertEquals("file:///android_asset/transit.html", shadowOf(transit).getLastLoadedUrl());

		SQLiteDatabase db = DataManager.openDatabase(app, false);
		// Empty and NULL details count as no feed, so both screens must still fall back to the
		// bundled pages.
		db.execSQL("INSERT INTO feeds (category, details, updated) VALUES ('category_shuttle', '', 1), ('category_overview', NULL, 1)");
		db.close();
		shuttle = (WebView) start(ShuttleBusActivity.class, null).findViewById(R.id.web_view);
		assertEquals("file:///android_asset/shuttle.html", shadowOf(shuttle).getLastLoadedUrl());
		transit = (WebView) start(TransportActivity.class, null).findViewById(R.id.web_view);
		assertEquals("file:///android_asset/transit.html", shadowOf(transit).getLastLoadedUrl());
	}

	@Test
	public void airportAlertsOpenTheirLinksAndSearchNarrowsThem() {
		ActivityController<Activity> c = start(new Intent(app, TransitRssActivity.class)
				.setData(android.net.Uri.parse("content://transit/view_feed?id=airport")));
		final TransitRssActivity alerts = (TransitRssActivity) c.get();
		waitFor(() -> rows(alerts) == 2);
		assertEquals("DL 88 to Atlanta", rowText(alerts, 0, R.id.text1));
		// The search request must be accepted before a search intent is delivered.
		assertTrue(alerts.onSearchRequested());
		// The query narrows the two alerts down to the single one matching it.
		c.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "on time")).resume();
		assertEquals(1, rows(alerts));
		assertEquals("UA 512 to Denver", rowText(alerts, 0, R.id.text1));
		clickRow(alerts, 0);
		assertEquals("http://airport.example/flights/ua512", startedData(alerts));
	}

	@Test
	public void anAirportAlertWithoutALinkOpensNothing() {
		SQLiteDatabase db = DataManager.openDatabase(app, false);
		db.execSQL("INSERT INTO airport (title, body) VALUES ('AS 30 to Seattle', 'Departs 9:10 AM')");
		db.close();
		// Setting the last update time to now keeps the update from being due, so the inserted row
		// is what the list shows.
		app.getSharedPreferences("aaps_nbc_prefs", Context.MODE_PRIVATE).edit().putLong("lastAirportUpdateDate", System.currentTimeMillis()).commit();
		TransitRssActivity alerts = start(TransitRssActivity.class, "content://transit/view_feed?id=airport");
		clickRow(alerts, 0);
		// A row without a link starts nothing and leaves the list open.
		assertNull(shadowOf(alerts).getNextStartedActivity());
		assertFalse(alerts.isFinishing());
	}
}
