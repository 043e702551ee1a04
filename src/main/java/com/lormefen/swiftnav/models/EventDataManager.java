/*
 * Reads the signed-in user name from the app's private preferences, the same file in which
 * AsyncUpdater keeps its last-update times.
 */
package com.lormefen.swiftnav.models;

import android.content.Context;

/**
 * The signed-in user of the event. Signing in is a service of the event's site that this app
 * doesn't hold: it leaves the user name in the app's preferences under "username".
 */
public class EventDataManager {

	/** The signed-in user name for an event (-1: the current one), "" when nobody is signed in. */
	public static String username(Context ctx, int eventId) {
		// A missing key yields the empty-string default, so a user who never signed in comes back
		// as "".
		return ctx.getSharedPreferences("aaps_nbc_prefs", Context.MODE_PRIVATE).getString("username", "");
	}
}
