/*
 * Configures AsyncUpdater for the events table of the basic database, timing its updates under a
 * preference key of its own.
 */
package com.lormefen.swiftnav.models.updaters;

import android.content.Context;

/**
 * Fetches the events into the basic database.
 */
public class EventsUpdater extends AsyncUpdater {

	public EventsUpdater(Context context, OnUpdateListener listener) {
		super(context, listener, false, "events", "events.json", "lastEventUpdateDate");
	}
}
