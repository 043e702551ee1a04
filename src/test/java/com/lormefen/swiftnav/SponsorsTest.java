package com.lormefen.swiftnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.activities.BasicsMenu;
import com.lormefen.swiftnav.activities.PeopleActivity;
import com.lormefen.swiftnav.activities.SponsorActivity;
import com.lormefen.swiftnav.activities.search.SearchVenueActivity;
import com.lormefen.swiftnav.models.DataManager;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SponsorsTest extends AppHarness {

	private SponsorActivity acme() {
		launch();
		final PeopleActivity people = start(PeopleActivity.class, null);
		waitFor(() -> rows(people) == 2);
		BasicsMenu basics = start(BasicsMenu.class, null);
		clickRow(basics, 0);
		final SearchVenueActivity search = (SearchVenueActivity) next(basics);
		waitFor(() -> rows(search) == 2);
		((EditText) search.findViewById(R.id.search_box)).setText("101");
		// Typing the booth number alone must narrow the sponsor list to one row.
		assertEquals(1, rows(search));
		assertEquals("Acme Corp", rowText(search, 0, R.id.text1));
		clickRow(search, 0);
		return (SponsorActivity) next(search);
	}

	@Test
	public void searchByBoothOpensTheSponsorWithItsReps() {
		SponsorActivity acme = acme();
		String html = page(acme, R.id.web_view);
		assertTrue(html.contains("value=\"Ada Lovelace\""));
		assertTrue(html.contains("value=\"Grace Hopper\""));
		assertTrue(html.contains("class=\"req1button\""));
		assertTrue(html.contains("<strong>Expertise:</strong> Tools"));
		// The link carries both an attendee id and a name, but only the id, 5, reaches the started
		// detail intent.
		followLink(acme, R.id.web_view, "swift://attendee?id=5&name=Grace_Hopper");
		assertEquals("content://person/view_detail?id=5", startedData(acme));

		acme = start(SponsorActivity.class, "content://sponsor/view_detail?id=7");
		writeNote(acme, "Demo at 3");
		assertTrue(page(acme, R.id.web_view).contains("<div class=\"note\">Demo at 3</div>"));

		// The true flag opens the database holding the sponsors table, unlike the false flag used
		// for feeds and alerts elsewhere.
		SQLiteDatabase db = DataManager.openDatabase(app, true);
		db.execSQL("INSERT INTO sponsors (serverId, name, details) VALUES (9, 'Quiet Co', '<p>No booth yet.</p>')");
		db.close();
		// A sponsor inserted without a booth still gets its details shown.
		assertTrue(page(start(SponsorActivity.class, "content://sponsor/view_detail?id=9"), R.id.web_view).contains("<p>No booth yet.</p>"));
	}

	@Test
	public void theMapButtonPinsTheBooth() {
		SponsorActivity acme = acme();
		followLink(acme, R.id.web_view, "swift://venue_map?id=acme");
		// The booth found earlier on floor 0 at 200 by 150 comes back as the pin's floor, x and y.
		assertEquals("content://venue/view_pin?floor=0&x=200&y=150", startedData(acme));
	}

	@Test
	public void requestsNeedASignedInUserAndReachTheServer() throws Exception {
		SponsorActivity acme = acme();
		followLink(acme, R.id.web_view, "swift://req_meeting?id=acme");
		// No username is stored yet, so the meeting request is refused with the failure toast.
		assertEquals(acme.getString(R.string.request_failed_msg), ShadowToast.getTextOfLatestToast());

		// Storing a username in the preferences file is what counts as signed in for the request
		// flow.
		app.getSharedPreferences("aaps_nbc_prefs", Context.MODE_PRIVATE).edit().putString("username", "ada").commit();
		followLink(acme, R.id.web_view, "swift://req_literature?id=acme");
		final Activity send = next(acme);
		((EditText) send.findViewById(R.id.entry_text)).setText("Please send the catalog");
		send.findViewById(R.id.send_button).performClick();
		// Sending runs off the main thread, so the test waits until the send screen finishes
		// before reading the toast.
		waitFor(() -> send.isFinishing());
		assertEquals(send.getString(R.string.message_sent_msg), ShadowToast.getTextOfLatestToast());
		// The stored messages file is read back to confirm the request's type, the sponsor id
		// behind the page, the username and the typed text.
		String stored = new String(Files.readAllBytes(data.toPath().resolve("messages.json")), "UTF-8");
		assertTrue(stored.contains("\"type\": \"req_literature\""));
		assertTrue(stored.contains("\"sponsor_id\": \"7\""));
		assertTrue(stored.contains("\"username\": \"ada\""));
		assertTrue(stored.contains("\"message\": \"Please send the catalog\""));
	}
}
