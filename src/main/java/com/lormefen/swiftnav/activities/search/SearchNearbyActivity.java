/*
 * Shows business search results as a list and opens a chosen business either as a detail screen or
 * as a pin on the nearby map. ACTION_SEARCH intents fetch a cursor from DataManager and bind it
 * through a SimpleCursorAdapter whose BusinessCursorViewBinder fills each row and sets its click
 * listeners. ACTION_VIEW intents carry "id/premium" or just "id"; the business is looked up, the
 * matching activity is started and this one finishes. The DataManager and the last result cursor
 * are released in onDestroy.
 */
package com.lormefen.swiftnav.activities.search;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.activities.BusinessDetailActivity;
import com.lormefen.swiftnav.activities.NearbyActivity;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Business;
import com.lormefen.util.Utils;

public class SearchNearbyActivity extends ListActivity {

	private static final String TAG = "SearchNearby";
	/**
	 * Created lazily by either intent path and released in onDestroy.
	 */
	private DataManager dMgr = null;
	private TextView emptyMsg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.white_list);

		emptyMsg = (TextView) findViewById(android.R.id.empty);

		handleIntent(getIntent());

	}

	@Override
	public void onNewIntent(Intent newIntent) {
		setIntent(newIntent);
		handleIntent(newIntent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (getListAdapter() != null)
			((SimpleCursorAdapter) getListAdapter()).getCursor().close();
		if (dMgr != null)
			dMgr.cleanUp();
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			doSearchQuery(intent);
		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			// handle a result-list click
			Business bus = null;
			boolean isPremium = false;
			Uri uri = intent.getData();
			if (uri != null) {
				int busId = 0;
				// "42/1" gives business 42 as premium, "42/0" gives it as non-premium, and a bare
				// "42" yields one element, so it is parsed whole in the else branch.
				String dataArray[] = uri.toString().split("/");
				if (dataArray != null  && dataArray.length > 1) {
					try {
						busId = Integer.parseInt(dataArray[0]);
						if (Integer.parseInt(dataArray[1]) > 0)
							isPremium = true;
					} catch (NumberFormatException e) {
						Log.d(TAG, "unable to parse business id from " + uri);
					}
				} else {
					try {
						busId = Integer.parseInt(uri.toString());
					} catch (NumberFormatException e) {
						Log.d(TAG, "unable to parse business id from " + uri);
					}
				}
				// A parse failure leaves busId at 0, so it ends here with only a log entry.
				if (busId > 0) {
					if(dMgr == null)
						dMgr = new DataManager(this);
					if(dMgr.openDB()) {
						bus = dMgr.getBusiness(busId);
						dMgr.cleanUp();
					} else {
						Log.e(TAG, "can't open DataManager");
					}

				} else {
					Log.e(TAG, "can't get a business ID from provider");
				}
			}
			if (bus != null) {
				if (isPremium) {
					// Spaces become underscores in the tracked path: "Blue Cafe" gives
					// /Nearby/Blue_Cafe.
					Utils.trackPageViews("/Nearby/" + bus.title.replace(' ', '_'));
					showPremiumBusiness(bus.serverId);
				} else
					showNearbyLocation(bus.serverId, bus.latitude, bus.longitude);
			}
			// Finishes even when no business was found, so a view intent never leaves this list on
			// screen.
			finish();
		} else {
			Log.e(TAG, "Unknown action: " + intent.getAction());
		}
	}

	/**
	 * Only the message text is set here; ListActivity shows the android.R.id.empty view whenever
	 * the adapter has no rows.
	 */
	private void checkForEmpty() {
		if (getListView().getAdapter().getCount() == 0)
			emptyMsg.setText(R.string.search_list_empty);
	}

	private void doSearchQuery(Intent searchIntent) {
		// Reads from getIntent(), which onNewIntent has already replaced, so it matches
		// searchIntent.
		String query = getIntent().getStringExtra(SearchManager.QUERY);

		if(dMgr == null)
			dMgr = new DataManager(this);
		if(dMgr.openDB()) {
			Cursor cursor = dMgr.getSearchedBusinessCursor(query);

			/*
			 * managed cursors are deprecated APIs in Honeycomb and newer
			 */
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				startManagingCursor(cursor);

			/*
			 * the cursor of the results being replaced is closed
			 */
			if (getListAdapter() != null)
				((SimpleCursorAdapter) getListAdapter()).getCursor().close();

			/*
			 * create our result cursor adapter
			 */
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(SearchNearbyActivity.this,
					R.layout.nearby_search_row, cursor, new String[]{
							"title",
							"subtitle",
							"premium",
							"serverId"},
							new int[]{
							android.R.id.text1, 
							android.R.id.text2, 
							R.id.more_button, R.id.red_pin});
			// Maps title, subtitle, premium and serverId to four row views; the binder handles
			// each one.
			adapter.setViewBinder(new BusinessCursorViewBinder());
			setListAdapter(adapter);

			checkForEmpty();
		} else {
			Log.e(TAG, "Unable to open searched DB");
		}
	}

	private void showNearbyLocation(int id, int latitude, int longitude) {
		Intent intent = new Intent(this, NearbyActivity.class);
		intent.setData(Uri.parse("content://nearby/view_pin?id=" + id + "&lat="
				+ latitude + "&long=" + longitude));
		startActivity(intent);
	}

	private void showPremiumBusiness(int id) {
		Intent intent = new Intent(this, BusinessDetailActivity.class);
		intent.setData(Uri.parse("content://nearby/view_detail?id=" + id));
		startActivity(intent);
	}

	/**
	 * Premium businesses open the detail screen; others open a pin on the nearby map.
	 */
	private void handleNearbyRowClick(int id, boolean premium, int lat, int lng) {
		if (premium) {
			showPremiumBusiness(id);
		} else {
			showNearbyLocation(id, lat, lng);
		}
	}

	/**
	 * The column indices are fixed positions, so they must match the column order of
	 * getSearchedBusinessCursor; latitude and longitude are looked up by name when a row is
	 * clicked.
	 */
	private class BusinessCursorViewBinder implements SimpleCursorAdapter.ViewBinder {
		private static final int TITLE_COLUMN = 2;
		private static final int SUBTITLE_COLUMN = 3;
		private static final int PREMIUM_COLUMN = 6;
		private static final int ID_COLUMN = 1;

		boolean retval = false;

		@Override
		public boolean setViewValue(View view, final Cursor cursor, int columnIndex) {
			final int thisId = cursor.getInt(ID_COLUMN);
			// the cursor moves on while binding other rows, so remember this row
			final int rowPosition = cursor.getPosition();
			final boolean premium;
			// Only a stored value of exactly 1 counts as premium.
			if (cursor.getInt(PREMIUM_COLUMN) == 1)
				premium = true;
			else
				premium = false;

			if (columnIndex == TITLE_COLUMN) {
				TextView tv = (TextView) view;
				tv.setText(cursor.getString(TITLE_COLUMN));
				((View) tv.getParent()).setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Moves the cursor back to this row so latitude and longitude come from
						// it.
						cursor.moveToPosition(rowPosition);
						handleNearbyRowClick(thisId, premium,
								cursor.getInt(cursor.getColumnIndex("latitude")),
								cursor.getInt(cursor.getColumnIndex("longitude")));

					}
				});
				retval = true;
			} else if (columnIndex == SUBTITLE_COLUMN) {
				TextView tv = (TextView) view;
				tv.setText(cursor.getString(SUBTITLE_COLUMN));
				retval = true;
			} else if (columnIndex == PREMIUM_COLUMN) {
				// Non-premium rows hide the button with GONE, so it takes no space.
				if (premium) // only set the listener if premium
				{
					view.setVisibility(View.VISIBLE);
					view.setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showPremiumBusiness(thisId);
						}
					});
				} else {
					view.setVisibility(View.GONE);
				}
				retval = true;
			} else if (columnIndex == ID_COLUMN) {
				// The pin view gets the same click handling as the title's parent view.
				view.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cursor.moveToPosition(rowPosition);
						handleNearbyRowClick(thisId, premium,
								cursor.getInt(cursor.getColumnIndex("latitude")),
								cursor.getInt(cursor.getColumnIndex("longitude")));
					}
				});
				retval = true;
			}
			return retval;
		}

	}
}
