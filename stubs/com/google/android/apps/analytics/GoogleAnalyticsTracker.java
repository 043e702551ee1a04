package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Google Analytics tracker, an outside service: it sends nothing and logs each
 * page view under the tag "Analytics".
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
		Log.i("Analytics", "session " + accountId);
	}

	public void trackPageView(String path) {
		Log.i("Analytics", "page view " + path);
	}

	/**
	 * Empty here; the real tracker sends its queued page views.
	 */
	public void dispatch() {
	}

	public void stopSession() {
	}
}
