/*
 * Shows a filterable list of attendees from the premium database, where both the search box and
 * search intents narrow the same query. onCreate starts an async updater, and its updateFinished
 * callback reloads the list when changes were found. onResume sends the current intent through
 * handleIntent, which runs a search, forwards a view URI, or loads the list using the box's text.
 * Every reload goes through updateListData, which closes the previous adapter's cursor before
 * building a new SimpleCursorAdapter. onPause closes the cursor, and onDestroy cancels the updater
 * and closes its database.
 */
package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

public class PeopleActivity extends ListActivity implements Constants, AsyncUpdater.OnUpdateListener {
	private static final int MENU_HOME = 1;
	private static final int MENU_SEARCH = 2;
	private TextView loadingMsg;
	private ImageView image;
	/**
	 * Kept so that onDestroy can set its cancel flag and close its database.
	 */
	private AsyncUpdater fetchResults;
	private String sectionTitle = "People";
	/**
	 * Holds the one open attendee cursor, and is null whenever no cursor is open; updateListData
	 * and onPause check it before closing.
	 */
	private SimpleCursorAdapter adapter = null;
    private EditText filterText = null;
    
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        // Must be called before setContentView; it enables the title-bar spinner that is shown
        // while an update runs.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.people_list);
        
        loadingMsg = (TextView) findViewById(android.R.id.empty);
        
        filterText = (EditText) findViewById(R.id.search_box);
        filterText.addTextChangedListener(filterTextWatcher);
 
        fetchResults = DataManager.getAttendeesUpdater(PeopleActivity.this);
	    // A true result means a fetch started, so the spinner stays on until updateFinished turns
	    // it off.
	    if (fetchResults.update()) {
			setProgressBarIndeterminateVisibility(true);
		}
	}
    
    @Override
    public void onNewIntent(Intent newIntent) {
    	// Only stores the intent; the onResume that follows processes it through handleIntent.
    	setIntent(newIntent);
    	Log.d("EventGuide", "newIntent in people Search");
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	setProgressBarIndeterminateVisibility(false);
    	try {
	    	// make sure to destroy cursor, saves leaking window
	        // need to look for SQL Error in logs when this is problem
	        if (adapter != null) {
	        	adapter.getCursor().close();
	        	// Nulling the adapter lets the next updateListData skip a cursor that is already
	        	// closed.
	        	adapter = null;
	        }
    	} catch (Exception e) { // just catching any problems closing the cursor
	    	Log.d("EventGuide", "error in onPause()");
    	} finally {
    		// DB clean up doesn't hurt in finally block
	    	DataManager dMgr = new DataManager(this);
			dMgr.cleanUp();
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	getWindow().setTitle(sectionTitle);
    	// Runs on every resume, so coming back to this screen re-queries and replaces the cursor
    	// that onPause closed.
    	handleIntent(getIntent());
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	setProgressBarIndeterminateVisibility(false);
        filterText.removeTextChangedListener(filterTextWatcher);
        // close DB updater
 		if (fetchResults != null) {
 			fetchResults.updateCancelled = true;
 			fetchResults.closeDB();
 		}
    }
    
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// TODO: need to unset select menu item when new activity goes active
		menu.add(Menu.NONE, MENU_HOME, Menu.NONE, R.string.menu_main);
		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, R.string.menu_search);
		return true;
	}
	
	/* Handles item selections */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		
		// Returns true for every item, including ids that are not handled here.
		switch (item.getItemId()) {
			case MENU_HOME:
				finish();
				break;
			case MENU_SEARCH:
				onSearchRequested(); // all setup in android manifest
				break;
		}
		return true;
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter is a SimpleCursorAdapter, so the item is its cursor moved to the clicked
		// row, and columns are read from it by name.
		Cursor clickedObj = (Cursor) l.getItemAtPosition(position);
		
		int userId = clickedObj.getInt(clickedObj.getColumnIndex("serverId"));
		Log.d("EventGuide", "clicked " + userId);
		loadPersonDetail(userId, clickedObj.getString(clickedObj.getColumnIndex("full_name")));
	}
    
	private void loadPersonDetail(int userId, String fullName) {
		Intent i = new Intent(this, PersonDetailActivity.class);
		i.setData(Uri.parse("content://person/view_detail?id=" + userId));
		// Spaces become underscores in the tracked path, so "Ann Lee" gives /Attendees/Ann_Lee.
		Utils.trackPageViews("/Attendees/" + fullName.replace(' ', '_'));
		startActivity(i);
	}

	
	private void handleIntent(Intent intent) {
		Uri detailUri = intent.getData();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// FIXME: need more complex query when moving to server-side search results
			Log.d("EventGuide", "search people");
			updateListData(intent.getStringExtra(SearchManager.QUERY));

		} else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			if (detailUri != null) {
				// quick check to make sure we have a valid URL
				if (detailUri.toString() != null && detailUri.toString().length() > 10) {
					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse(detailUri.toString()));
					startActivity(i);
					finish(); // our app redirected, send this one into the ether
				}
			} else {
				Log.e("EventGuide", "no URL to show for single RSS item");
			}
		} else { // default view, load attendee list
			// Any other action lists the attendees that match what is already typed; an empty box
			// passes an empty string.
			updateListData(filterText.getText().toString());
		}
	}
    
	private void checkForEmpty() {
		// Only replaces the text when an adapter exists and has no rows; loadingMsg is the list's
		// empty view.
		if (getListView().getAdapter() != null && getListView().getAdapter().getCount() == 0) {
			loadingMsg.setText(R.string.list_empty);
		}
	}
	

	/**
	 * Callback from the updater started in onCreate.
	 */
	public void updateFinished(boolean foundChanges) {
		setProgressBarIndeterminateVisibility(false);
		if (foundChanges) {
			// Reapplies the box text rather than any search query, so after a search the list
			// returns to the box's filter.
			updateListData(filterText.getText().toString());
		}
	}
	
	// our query level filter for list adapter
	private void updateListData(String searchTxt) {
		DataManager dMgr = new DataManager(this);
		Log.d("EventGuide", "updateListData()");
		loadingMsg.setVisibility(View.VISIBLE);
		
		// If the database can't be opened, nothing changes and the previous adapter and cursor
		// stay in place.
		if (dMgr.openPremiumDB()) {
			Log.v("EventGuide", "opened DB for Attendees");
	        try {
		        // Closing the old cursor first keeps at most one cursor open across reloads.
		        if (adapter != null) {
		        	adapter.getCursor().close();
		        	adapter = null;
		        }
				Cursor dbCursor = dMgr.getAttendeesCursor(searchTxt);
				adapter = new SimpleCursorAdapter(
						this, R.layout.people_row, dbCursor, 
						new String[] {"full_name", "company"},
						new int[] {R.id.text1,R.id.text2});
				setListAdapter(adapter);
	        } catch (SQLException e) {
	        	Log.v("EventGuide", "SQL error: " + e);
	        	// On failure the list is hidden and the empty view shows the error text instead.
	        	getListView().setVisibility(View.GONE);
	            loadingMsg.setVisibility(View.VISIBLE);
	            loadingMsg.setText(getString(R.string.error_loading_msg, 
					e.getLocalizedMessage()));
	        } catch (Exception ex) {
	        	Log.v("EventGuide", "error: " + ex);
	        	getListView().setVisibility(View.GONE);
	            loadingMsg.setVisibility(View.VISIBLE);
	            loadingMsg.setText(getString(R.string.error_loading_msg, 
					ex.getLocalizedMessage()));
	        } finally {
	        	// Runs whether the query succeeded or failed.
	        	checkForEmpty();
	        	dMgr.cleanUp();
	        }
		}
	}
	
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
		        					  int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
				                  int count) {
            // Every keystroke re-queries with the whole box text, closing and replacing the cursor
            // each time.
            updateListData(s.toString());
        }
    };
}
