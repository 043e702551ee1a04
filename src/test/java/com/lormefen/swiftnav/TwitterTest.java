/*
 * Drives TwitterActivity through helpers inherited from AppHarness: it waits for the search
 * results to be rendered into the info web view, checks the tweet markup, then follows tweet links
 * to open the actions dialog and checks the data of the intent each button starts. The retweet
 * path goes through a second activity, whose send button builds a tweet-intent URL. A second test
 * turns the server off and expects the failure toast instead of a page.
 */
package com.lormefen.swiftnav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.activities.TwitterActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = { RealDialogs.ManagedDialogs.class, RealDialogs.CustomView.class })
public class TwitterTest extends AppHarness {

	@Test
	public void tweetsShowAndTheirActionsOpen() {
		final TwitterActivity twitter = start(TwitterActivity.class, null);
		// Reading the page before loadDataWithBaseURL has been called would give no HTML, so the
		// test waits for the first render.
		waitFor(() -> shadowOf((android.webkit.WebView) twitter.findViewById(R.id.info_webview)).getLastLoadDataWithBaseURL() != null);
		String html = page(twitter, R.id.info_webview);
		assertTrue(html.contains("<div class=\"tweet\" guid=\"1001\">"));
		assertTrue(html.contains("Compiler lab tomorrow #ExampleNews"));
		assertTrue(html.contains("<div class=\"createdOn\">Mar 15, "));

		followLink(twitter, R.id.info_webview, "tweet:1001");
		// This one dialog is used again after later links, so the assertions below assume the
		// activity shows the same dialog rather than a new one.
		Dialog actions = ShadowDialog.getLatestDialog();
		actions.findViewById(R.id.user_page_btn).performClick();
		assertEquals("http://mobile.twitter.com/ada", startedData(twitter));
		followLink(twitter, R.id.info_webview, "tweet:1001");
		actions.findViewById(R.id.web_link_btn).performClick();
		assertEquals("http://example.com/keynote", startedData(twitter));
		followLink(twitter, R.id.info_webview, "tweet:1002");
		// Tweet 1002 carries no web link, so its button is hidden.
		assertEquals(View.GONE, actions.findViewById(R.id.web_link_btn).getVisibility());
		actions.findViewById(R.id.retweet_btn).performClick();
		Activity retweet = next(twitter);
		assertEquals("RT @grace Compiler lab tomorrow #ExampleNews",
				((android.widget.EditText) retweet.findViewById(R.id.entry_text)).getText().toString());
		retweet.findViewById(R.id.send_button).performClick();
		// The text is percent-encoded: a space gives %20, @ gives %40 and # gives %23.
		assertEquals("http://twitter.com/intent/tweet?text=RT%20%40grace%20Compiler%20lab%20tomorrow%20%23ExampleNews",
				startedData(retweet));

		twitter.findViewById(R.id.tweet_button).performClick();
		// The search term appears here without its leading #.
		assertEquals("ExampleNews", startedData(twitter));
		twitter.findViewById(R.id.reload_button).performClick();
		// Reload shows the empty view at once, and it is hidden again only when the new results
		// arrive.
		assertEquals(View.VISIBLE, twitter.findViewById(android.R.id.empty).getVisibility());
		waitFor(() -> twitter.findViewById(android.R.id.empty).getVisibility() == View.GONE);
	}

	@Test
	public void anUnreachableSearchSaysSo() {
		serverUp(false);
		start(TwitterActivity.class, null);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.show_detail_failed), ShadowToast.getTextOfLatestToast());
	}
}
