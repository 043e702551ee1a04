/*
 * Marks one person and one sponsor as favorites from their detail screens, then checks that the
 * favorites list shows both, the person before the sponsor, and that each row reopens its own
 * detail screen. Both source lists are started and awaited first, so the rows exist in the
 * database before anything can be marked.
 */
package com.lormefen.swiftnav;

import static org.junit.Assert.assertEquals;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.activities.FavoriteActivity;
import com.lormefen.swiftnav.activities.PeopleActivity;
import com.lormefen.swiftnav.activities.PersonDetailActivity;
import com.lormefen.swiftnav.activities.SponsorActivity;
import com.lormefen.swiftnav.activities.search.SearchVenueActivity;

import org.junit.Test;

public class FavoritesTest extends AppHarness {

	@Test
	public void listsWhatWasMarkedAndOpensIt() {
		final PeopleActivity people = start(PeopleActivity.class, null);
		final SearchVenueActivity sponsors = start(SearchVenueActivity.class, null);
		waitFor(() -> rows(people) == 2 && rows(sponsors) == 2);
		FavoriteActivity favorites = start(FavoriteActivity.class, null);
		// Nothing has been marked yet, so the list starts empty.
		assertEquals(0, rows(favorites));
		start(PersonDetailActivity.class, "content://person/view_detail?id=5").findViewById(R.id.favorite_button).performClick();
		start(SponsorActivity.class, "content://sponsor/view_detail?id=8").findViewById(R.id.favorite_button).performClick();
		// A new favorites screen is started because the earlier one queried before the marks were
		// saved.
		favorites = start(FavoriteActivity.class, null);
		assertEquals(2, rows(favorites));
		assertEquals("Grace Hopper", rowText(favorites, 0, R.id.text1));
		assertEquals("Globex", rowText(favorites, 1, R.id.text1));
		clickRow(favorites, 0);
		assertEquals("content://person/view_detail?id=5", startedData(favorites));
		clickRow(favorites, 1);
		assertEquals("content://sponsor/view_detail?id=8", startedData(favorites));
	}
}
