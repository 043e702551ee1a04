/*
 * Lists favorite attendees and sponsors from the premium database and opens the detail screen for
 * the tapped row. The cursor is built in onResume and closed in onPause, so the list is rebuilt
 * each time the screen comes back and picks up favorites changed elsewhere. The row's type and
 * serverId choose the target screen and its content URI.
 */
package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;

/**
 * Lists the attendees and sponsors marked as favorites; a row opens its detail screen.
 */
public class FavoriteActivity extends ListActivity implements Constants {
	private SimpleCursorAdapter adapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.white_list);
	}

	@Override
	public void onPause() {
		super.onPause();
		// adapter is null when the premium database didn't open in onResume.
		if (adapter != null) {
			adapter.getCursor().close();
			adapter = null;
		}
		// Closes the shared connections. The list cursor taken from them is closed just above,
		// before this call.
		new DataManager(this).cleanUp();
	}

	@Override
	public void onResume() {
		super.onResume();
		DataManager dMgr = new DataManager(this);
		if (dMgr.openPremiumDB()) {
			adapter = new SimpleCursorAdapter(this, R.layout.transit_rss_row,
					dMgr.getFavoritesCursor(), new String[] { "title", "type" },
					new int[] { R.id.text1, R.id.text2 });
			setListAdapter(adapter);
			if (adapter.getCount() == 0) {
				((TextView) findViewById(android.R.id.empty)).setText(R.string.list_empty);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = (Cursor) l.getItemAtPosition(position);
		String type = c.getString(c.getColumnIndex("type"));
		int serverId = c.getInt(c.getColumnIndex("serverId"));
		Intent i;
		if ("sponsor".equals(type)) {
			i = new Intent(this, SponsorActivity.class);
			i.setData(Uri.parse("content://sponsor/view_detail?id=" + serverId));
		} else {
			i = new Intent(this, PersonDetailActivity.class);
			i.setData(Uri.parse("content://person/view_detail?id=" + serverId));
		}
		startActivity(i);
	}
}
