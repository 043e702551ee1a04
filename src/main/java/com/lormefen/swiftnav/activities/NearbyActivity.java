/*
 * Lists nearby businesses from the basic database and starts a background refresh of them on
 * create, showing the title-bar spinner while it runs. The list is rebuilt when the refresh
 * reports changes and on each resume; its cursor is closed on each pause. Tapping a premium
 * business opens its detail page. Tapping any other business shows a pin line with its name and
 * coordinates, the same line that a view_pin intent fills in.
 */
package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Business;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;

/**
 * Lists the nearby businesses. content://nearby/view_pin?id=N&lat=..&long=.. marks one of them;
 * the street map is not drawn here, the pin line shows the business and its coordinates.
 */
public class NearbyActivity extends ListActivity implements AsyncUpdater.OnUpdateListener, Constants {
	private static final int MENU_HOME = 1;
	private static final int MENU_SEARCH = 2;
	private AsyncUpdater fetchResults;
	private SimpleCursorAdapter adapter;
	private TextView pinInfo;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// requestWindowFeature has to come before setContentView; the window rejects feature
		// requests once content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.nearby_view);
		pinInfo = (TextView) findViewById(R.id.pin_info);
		fetchResults = DataManager.getBusinessesUpdater(this);
		// The spinner turns on only when update() returns true. updateFinished turns it off again.
		if (fetchResults.update()) {
			setProgressBarIndeterminateVisibility(true);
		}
		handleIntent(getIntent());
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
	public void onNewIntent(Intent newIntent) {
		// setIntent keeps getIntent pointing at the newest intent for any later reads.
		setIntent(newIntent);
		handleIntent(newIntent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (fetchResults != null) {
			fetchResults.updateCancelled = true;
			fetchResults.closeDB();
		}
	}

	/**
	 * Called back by the updater. The spinner goes off either way, and the list is rebuilt only
	 * when rows changed.
	 */
	public void updateFinished(boolean foundChanges) {
		setProgressBarIndeterminateVisibility(false);
		if (foundChanges) {
			updateListData();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_HOME, Menu.NONE, R.string.menu_main);
		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.menu_search);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_HOME:
				finish();
				return true;
			case MENU_SEARCH:
				onSearchRequested(); // searches through SearchNearbyActivity, set in the manifest
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = (Cursor) l.getItemAtPosition(position);
		int serverId = c.getInt(c.getColumnIndex("serverId"));
		if (c.getInt(c.getColumnIndex("premium")) == 1) {
			Intent i = new Intent(this, BusinessDetailActivity.class);
			i.setData(Uri.parse("content://nearby/view_detail?id=" + serverId));
			startActivity(i);
		} else {
			showPin(serverId, c.getInt(c.getColumnIndex("latitude")), c.getInt(c.getColumnIndex("longitude")));
		}
	}

	private void handleIntent(Intent intent) {
		Uri pinUri = intent.getData();
		// The path is compared with "/view_pin" ignoring case. lat and long are integers, and a
		// missing parameter makes Integer.parseInt throw NumberFormatException.
		if (pinUri != null && "/view_pin".equalsIgnoreCase(pinUri.getEncodedPath())) {
			showPin(Integer.parseInt(pinUri.getQueryParameter("id")),
					Integer.parseInt(pinUri.getQueryParameter("lat")),
					Integer.parseInt(pinUri.getQueryParameter("long")));
		}
	}

	// latitude and longitude are in microdegrees
	private void showPin(int id, int latitude, int longitude) {
		DataManager dMgr = new DataManager(this);
		Business bus = dMgr.openDB() ? dMgr.getBusiness(id) : null;
		// A business not in the database shows as "#" plus its id. Coordinates become degrees:
		// latitude 40712776 gives 40.712776.
		pinInfo.setText(getString(R.string.nearby_pin, bus != null ? bus.title : "#" + id,
				latitude / 1E6, longitude / 1E6));
		pinInfo.setVisibility(View.VISIBLE);
	}

	private void updateListData() {
		DataManager dMgr = new DataManager(this);
		if (dMgr.openDB()) {
			// An empty query matches every business whose title or subtitle is not null, sorted by
			// title.
			adapter = new SimpleCursorAdapter(this, R.layout.people_row, dMgr.getSearchedBusinessCursor(""),
					new String[] { "title", "subtitle" }, new int[] { R.id.text1, R.id.text2 });
			setListAdapter(adapter);
			if (adapter.getCount() == 0) {
				((TextView) findViewById(android.R.id.empty)).setText(R.string.list_empty);
			}
		}
	}
}
