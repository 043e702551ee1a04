/*
 * Shows sponsors from the premium database filtered by the search box, requerying on every
 * keystroke, and starts a background refresh of the sponsors when created. Each requery replaces
 * the list adapter. The cursor in use is closed on pause and rebuilt on resume, and the refresh
 * callback rebuilds it only when rows changed.
 */
package com.lormefen.swiftnav.activities.search;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.activities.SponsorActivity;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;

/**
 * Searches the sponsors by name or booth as the user types; a row opens the sponsor.
 */
public class SearchVenueActivity extends ListActivity implements AsyncUpdater.OnUpdateListener, Constants {
	private EditText filterText;
	private AsyncUpdater fetchResults;
	private SimpleCursorAdapter adapter;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.people_list);
		filterText = (EditText) findViewById(R.id.search_box);
		filterText.setHint(R.string.search_sponsors_hint);
		filterText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs after each change, so typing "ab" queries twice: first with "a", then with
				// "ab".
				updateListData();
			}
		});
		fetchResults = DataManager.getSponsorsUpdater(this);
		fetchResults.update();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adapter != null) {
			adapter.getCursor().close();
			adapter = null;
		}
		new DataManager(this).cleanUp();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateListData();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// onDestroy follows onPause, so the list cursor is already closed by now; only the updater
		// is ended here.
		fetchResults.updateCancelled = true;
		fetchResults.closeDB();
	}

	public void updateFinished(boolean foundChanges) {
		if (foundChanges) {
			updateListData();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = (Cursor) l.getItemAtPosition(position);
		Intent i = new Intent(this, SponsorActivity.class);
		i.setData(Uri.parse("content://sponsor/view_detail?id=" + c.getInt(c.getColumnIndex("serverId"))));
		startActivity(i);
	}

	private void updateListData() {
		DataManager dMgr = new DataManager(this);
		if (dMgr.openPremiumDB()) {
			adapter = new SimpleCursorAdapter(this, R.layout.people_row,
					dMgr.getSponsorsCursor(filterText.getText().toString()),
					new String[] { "name", "booth" }, new int[] { R.id.text1, R.id.text2 });
			setListAdapter(adapter);
			// The empty view's text changes only when a search finds nothing.
			if (adapter.getCount() == 0) {
				((TextView) findViewById(android.R.id.empty)).setText(R.string.search_list_empty);
			}
		}
	}
}
