/*
 * Shows a two-row list and starts the screen for the tapped row, recording a page view first. Row
 * positions follow the order of items, so SPONSORS_IDX and TWITTER_IDX must match that order.
 */
package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.activities.search.SearchVenueActivity;
import com.lormefen.util.Utils;

/**
 * The Basics menu: the sponsors search and the Twitter feed.
 */
public class BasicsMenu extends ListActivity implements Constants {
	private static final int SPONSORS_IDX = 0;
	private static final int TWITTER_IDX = 1;
	private String[] items = { "Sponsors", "Twitter Feed" };

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.transit_menu);
		setListAdapter(new ArrayAdapter<String>(this, R.layout.transit_row, R.id.label, items));
	}

	@Override
	protected void onListItemClick(ListView parent, View v, int position, long id) {
		Intent i = null;
		// A position with no case leaves i null, so nothing starts. A new row needs both an entry
		// in items and a case here.
		switch (position) {
		case SPONSORS_IDX:
			Utils.trackPageViews("/Basics/Sponsors");
			i = new Intent(this, SearchVenueActivity.class);
			break;
		case TWITTER_IDX:
			Utils.trackPageViews("/Basics/Twitter");
			i = new Intent(this, TwitterActivity.class);
			break;
		}
		if (i != null) {
			startActivity(i);
		}
	}
}
