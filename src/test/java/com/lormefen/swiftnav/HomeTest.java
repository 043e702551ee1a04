/*
 * Covers the home screen reached by launch(). The first start must leave both databases on disk,
 * show the menu pod and eventually fetch the current event, and every home button and options menu
 * entry must open its screen. Button clicks are checked by the class name of the next started
 * intent, while menu entries are followed into the started activity so its contents can be read.
 */
package com.lormefen.swiftnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.view.View;
import android.webkit.WebView;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.activities.SplashView;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.util.Utils;

import org.junit.Test;

public class HomeTest extends AppHarness {

	@Test
	public void firstStartCopiesTheDatabasesAndFetchesTheEvents() {
		SplashView home = launch();
		assertTrue(Utils.dataBaseExists() && Utils.premDataBaseExists());
		assertEquals(View.VISIBLE, home.findViewById(R.id.menu_pod).getVisibility());
		final DataManager dMgr = new DataManager(app);
		// openDB is retried inside the wait because the events arrive from a background update
		// after launch.
		waitFor(() -> dMgr.openDB() && dMgr.currentPremiumEvent() != null);
		assertEquals("Example Conference 2027", dMgr.currentPremiumEvent().name);
		dMgr.openPremiumDB();
		assertEquals(1, dMgr.getLocationByName("Booth 202", true, "").floor);
	}

	@Test
	public void buttonsAndMenuOpenTheirScreens() {
		SplashView home = launch();
		int[] buttons = { R.id.venueButton, R.id.nearbyButton, R.id.eventsButton, R.id.transitButton,
				R.id.favButton, R.id.networkButton };
		String[] screens = { "VenueMap", "NearbyActivity", "SessionsMenuActivity", "TransitMenu",
				"FavoriteActivity", "PeopleActivity" };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			// The package part is stripped from the short class name so only the simple name is
			// compared.
			assertEquals(screens[i], shadowOf(home).getNextStartedActivity().getComponent().getShortClassName()
					.replaceAll(".*\\.", ""));
		}
		shadowOf(home).clickMenuItem(R.id.basics_menu);
		// The activity the home screen just started is taken so its two rows and their labels can
		// be read.
		ListActivity basics = (ListActivity) next(home);
		assertEquals(2, rows(basics));
		assertEquals("Sponsors", rowText(basics, 0, R.id.label));
		assertEquals("Twitter Feed", rowText(basics, 1, R.id.label));
		shadowOf(home).clickMenuItem(R.id.help_menu);
		WebView help = (WebView) next(home).findViewById(R.id.web_view);
		assertEquals("file:///android_asset/help_home.html", shadowOf(help).getLastLoadedUrl());
	}
}
