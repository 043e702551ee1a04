/*
 * Lists session tracks from the database and, on a tap, opens SessionsActivity filtered to that
 * track's slug. onCreate starts a tracks AsyncUpdater and a sessions AsyncUpdater, showing the
 * progress spinner when either update() returns true. updateFinished, the listener callback, hides
 * the spinner and requeries the list when changes were found. The list is also requeried on every
 * resume, onPause closes its cursor, and onDestroy flags both updaters as cancelled and closes
 * their databases.
 */
package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SessionsMenuActivity extends ListActivity 
implements AsyncUpdater.OnUpdateListener, Constants 
{
	/**
	 * Owns the current tracks cursor; it is closed and set to null in onPause and before each
	 * requery.
	 */
	private SimpleCursorAdapter adapter;
	private AsyncUpdater fetchResults;
	private AsyncUpdater tracksResults;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.white_list);
		tracksResults = DataManager.getTracksUpdater(this);
		if(tracksResults.update()) 
			setProgressBarIndeterminateVisibility(true);	
		// Each updater has a field of its own, so onDestroy cancels and closes both.
		fetchResults = DataManager.getSessionsUpdater(this);
		if(fetchResults.update()) 
			setProgressBarIndeterminateVisibility(true);	
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (position >= 0) {
					Cursor c = (Cursor) parent.getItemAtPosition(position);
					// The row cursor must have a "slug" column, which is passed on as the track
					// filter.
					String trackSlug = c.getString(c.getColumnIndex("slug"));
					loadSessionsTrack(trackSlug);
				}
			}
		});		
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		setProgressBarIndeterminateVisibility(false);
		try {
			if(adapter != null) {
				// Setting adapter to null after closing tells updateListData there is no cursor
				// left to close on the next resume.
				adapter.getCursor().close();
				adapter = null;
			}
		} catch (Exception e) {
			Log.d("AAPSNBC", "error in onPause()");
		} finally {
			DataManager dMgr = new DataManager(this);
			dMgr.cleanUp();
		}
	}

	
	@Override
	public void onResume() {
		super.onResume();
		updateListData();
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		setProgressBarIndeterminateVisibility(false);
		if(fetchResults != null) {
			// The null checks cover an updater that was never assigned.
			fetchResults.updateCancelled = true;
			fetchResults.closeDB();
		}
		if(tracksResults != null) {
			tracksResults.updateCancelled = true;
			tracksResults.closeDB();
		}
	}
	
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.session_menu, menu);
		return true;
	}	
	

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
			case R.id.session_menu_main:
				finish();
				break;
			case R.id.session_help_menu:
				Utils.trackPageViews("/Sessions/Help");
				Intent intent = new Intent(SessionsMenuActivity.this, InfoView.class);
				intent.setData(Uri.parse("content://info/help_sessions.html"));
				startActivity(intent);	
				break;
			default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}	
	
	
	@Override
	public void updateFinished(boolean foundChanges) {
		// The spinner is hidden on every call, whichever updater finished; the list is requeried
		// only when foundChanges is true.
		Log.d("AAPSNBC", "finished JSON at " + SystemClock.elapsedRealtime()); 
		setProgressBarIndeterminateVisibility(false);
		if (foundChanges) 
			updateListData();
	}
	
	
	/*
	 * Uses cursor to populate list adapter.
	 * This method should be called every time we want the list to be updated with
	 * latest data from the underlying datasource.
	 */
	private void updateListData() {
		DataManager dMgr = new DataManager(this);
		if (dMgr.openPremiumDB()) {
			try {
				if (adapter != null) {
					adapter.getCursor().close();
					adapter = null;
				}
				Cursor dbCursor = dMgr.getTracksCursor("");
				adapter = new SimpleCursorAdapter(this, R.layout.track_row, dbCursor, 
						new String[] { "title" },
						new int[] {	R.id.text1 });
				setListAdapter(adapter);
			} catch (SQLException e) {
				Log.v("AAPSNBC", "SessionsMenuActivity sql error: " + e);
			} catch (Exception ex) {
				Log.v("AAPSNBC", "SessionsMenuActivity error: " + ex);
			} finally {
				dMgr.cleanUp();
			}
		}
	}
	
	
	/**
	 * Launch session list Activity filtered by session track.
	 */
	private void loadSessionsTrack(String trackSlug) {
		Intent i = new Intent(SessionsMenuActivity.this, SessionsActivity.class);
		try {
			// For example, the slug "data science" is sent as title=data+science, and
			// SessionsActivity reads it from the title parameter; the fallback replaces spaces
			// with underscores instead.
			i.setData(Uri.parse("content://sessions/view_track?title=" + URLEncoder.encode(trackSlug, "UTF-8")));
		} catch (UnsupportedEncodingException e1) {
			i.setData(Uri.parse("content://sessions/view_track?title=" + trackSlug.replace(' ', '_')));
		}
		Utils.trackPageViews("/Sessions/" + trackSlug.replace(' ', '_'));
		startActivity(i);
	}
}
