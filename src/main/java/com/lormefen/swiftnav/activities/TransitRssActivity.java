/*
 * Shows the rows of one alert table from the local database as a two-line title/body list.
 * handleIntent handles three cases: search queries, a view action that forwards a single URL, and
 * a content URI naming the table. The content URI sets the table and title, loads the layout and
 * starts the alerts updater. If an update starts, the list fills when updateRssFinished reports
 * alerts; otherwise it fills at once from stored rows. Each refresh closes the previous adapter's
 * cursor before swapping adapters, and onDestroy closes the last one and cancels the updater.
 */
package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.updaters.TransitAlertsUpdater;

public class TransitRssActivity extends ListActivity implements TransitAlertsUpdater.OnRssUpdateListener,Constants {

	private static final int MENU_HELP = 1;
	private static final int MENU_SEARCH = 0;
	private TransitAlertsUpdater fetchResults;
	/**
	 * This title stays in place when the id names none of the airport, traffic or transit tables.
	 */
	private String sectionTitle = "Transit Alerts";
	/**
	 * The default is "airport", so search and item clicks work for intents that do not set a
	 * table, such as search intents.
	 */
	private String alertTableName = "airport";
	/**
	 * This field is assigned only in the content-URI branch of handleIntent, from the layout's
	 * empty view; the error handlers and checkForEmpty write to it.
	 */
	private TextView loadingMsg;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The feature is requested before handleIntent because handleIntent may call
		// setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		handleIntent(getIntent());
	}

	/**
	 * @see android.app.Activity#onNewIntent(android.content.Intent)
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		// Replacing the stored intent makes later getIntent calls return the new one.
		setIntent(newIntent);
		Log.d("AAPSNBC","newIntent in transit Search");
		// Get the intent, verify the action and get the query
		handleIntent(newIntent);
	}
	@Override
	public void onPause(){
		super.onPause();
		setProgressBarIndeterminateVisibility(false);
	}
	@Override
	public void onResume(){
		super.onResume();
		// The title is applied again on each resume because handleIntent may have changed
		// sectionTitle since the last one.
		getWindow().setTitle(sectionTitle);		
	}
    @Override
    public void onDestroy() {
        super.onDestroy();
		setProgressBarIndeterminateVisibility(false);
		if(fetchResults != null){
			fetchResults.updateCancelled = true;
			fetchResults.closeDB();
		}
		// The cast works because every adapter this activity sets is a SimpleCursorAdapter.
		if(getListAdapter() != null) {
			((SimpleCursorAdapter) getListAdapter()).getCursor().close();
		}
    }
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.transit_menu, menu);
        return true;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
	    switch (item.getItemId()) {
	        case R.id.transit_search_menu:
	            // onSearchRequested may refuse, for tables other than airport, but the item still
	            // counts as handled.
	            onSearchRequested();
	            handled = true;
	            break;
	        case R.id.transit_help_menu:
	            Log.d("AAPSNBC","Show help");
	            handled = true;
	            break;
	        case R.id.transit_menu_main:
	        	this.finish();
	            handled = true;
	            break;
	        default:
	            handled = super.onOptionsItemSelected(item);
	    }
	    return handled;
	}
	//Display the detailed alert information
	@Override
    protected void onListItemClick (ListView l, View v, int position, long id) {
		// Only airport rows react to clicks. The row's url column is opened and this activity
		// finishes; values of 10 characters or fewer, or null, are only logged.
		if(alertTableName.equalsIgnoreCase("airport")) {
			Cursor clickedObj = (Cursor)l.getItemAtPosition(position);
			
			// we have a list of open URL items if we can show view details when there is a http:// URL
			String detailUrl = clickedObj.getString(clickedObj.getColumnIndex("url"));
			if(detailUrl != null && detailUrl.length() > 10 ){
		        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(detailUrl) );
				startActivity(i);
				finish();
			} else {
				Log.e("AAPSNBC","bad url: "+detailUrl);
			}
		}
    }
	//Handle ACTION_SEARCH for search results, ACTION_VIEW to open a single URL and content Uris for a feed list
	private void handleIntent(Intent intent) {
		Uri detailUri = intent.getData();
		// The checks run in order: search action first, then view action, and only then the
		// content-URI scheme.
		if(android.content.Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String userTxt = intent.getStringExtra(SearchManager.QUERY);
            queryListData(userTxt);
        }  else if (Intent.ACTION_VIEW.equals(intent.getAction())){
        	if(detailUri != null){      			
				// We got an intent to open the URL of a single item
				if(detailUri.toString() != null && detailUri.toString().length() > 10 ){
			        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(detailUri.toString()) );
					startActivity(i);
					finish();
				}			
			}else {
				Log.e("AAPSNBC","no URL to show for single RSS item");
			}
        } else if(detailUri != null && detailUri.getScheme().equalsIgnoreCase("content")) {
        	Log.d("AAPSNBC","found content Intent");
    		String tableName = detailUri.getQueryParameter("id");
    		// Both the id parameter and the exact /view_feed path are required. For the URI built
    		// by TransitMenu, tableName becomes "airport" and the title "Airport Departures".
    		if(tableName != null && detailUri.getEncodedPath().equalsIgnoreCase("/view_feed")){
    			this.alertTableName = tableName;
    			if(alertTableName.equalsIgnoreCase("airport")){
    				sectionTitle = "Airport Departures";
    			} else if (alertTableName.equalsIgnoreCase("traffic")){
    				sectionTitle = "Traffic Alerts";
    			} else if(alertTableName.equalsIgnoreCase("transit")) {
    				sectionTitle = "MBTA Alerts";
    			}
    			setContentView(R.layout.white_list);
    			loadingMsg = (TextView)findViewById(android.R.id.empty);
    			Log.d("AAPSNBC","get alerts updater");
    			fetchResults = DataManager.getAlertsUpdater(this,alertTableName);
    			// If there is no updater, or no update starts, the list is filled right away from
    			// rows already stored.
    			if((fetchResults != null) && (fetchResults.update())) {
    				setProgressBarIndeterminateVisibility(true);
    		    } else {
    		    	updateListData();
    		    }
    		}
        } else {
			Log.e("AAPSNBC","Can't get RSS feed to show from the Intent");
        }
    }
	/* Provide a search screen for a Transit RSS table if applicable for this RSS Table
	 * @see android.app.Activity#onSearchRequested()
	 */
	@Override
	public boolean onSearchRequested() {
		boolean searchAllowed = false;
		if(alertTableName.equalsIgnoreCase("airport")){
			searchAllowed = true;
			Bundle transitBundle = new Bundle();
			// The table name goes into the app-data bundle under "table". The remaining arguments
			// give no initial query and ask for a local search, not a global one.
			transitBundle.putString("table", alertTableName);
			startSearch(null, false, transitBundle, false);
		}		  
		// Returning false for other tables means no search UI is shown.
		return searchAllowed;		
	}
	/* 
	 * @see com.lormefen.swiftnav.models.updaters.TransitAlertsUpdater.OnRssUpdateListener#updateRssFinished(boolean)
	 */
	@Override
	public void updateRssFinished(boolean foundAlerts) {
		Log.d("AAPSNBC","finished RSS at " + SystemClock.elapsedRealtime());
		setProgressBarIndeterminateVisibility(false);
		// The list is reloaded only when alerts were found; otherwise the current list stays as it
		// is.
		if(foundAlerts){
			updateListData();
		}
	}
	/**
	 * used to update loading message only, if no rows are found
	 */
	private void checkForEmpty() {
		// The loading text is replaced only when an adapter exists and has zero rows.
		if (getListView().getAdapter() != null && getListView().getAdapter().getCount() == 0) {
			loadingMsg.setText(R.string.list_empty);
		}
	}
	//Update list of search results
	private void queryListData(String query) {
		if (!query.startsWith("http://")) {
			DataManager dMgr = new DataManager(this);
			Log.d("AAPSNBC", "queryListData()");
			if (dMgr.openDB()) {
				Log.v("AAPSNBC", "opened DB for RSS list");
				try {
					Cursor dbCursor = dMgr.getAlertsSearchCursor(alertTableName, query, "title");

					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						// Before Honeycomb, the activity takes over the cursor's deactivate and
						// requery steps across its lifecycle.
						startManagingCursor(dbCursor);
					}
					// the cursor of the list being replaced is closed
					if(getListAdapter() != null) {
						((SimpleCursorAdapter) getListAdapter()).getCursor().close();
					}
					// The title and body columns map to text1 and text2. SimpleCursorAdapter also
					// requires the cursor to have an _id column.
					ListAdapter adapter = new SimpleCursorAdapter(this,
							R.layout.transit_rss_row, dbCursor,
							new String[] { "title", "body" }, new int[] {
									R.id.text1, R.id.text2 });

					setListAdapter(adapter);

				} catch (SQLException sqle) {
					Log.v("AAPSNBC", "TransitRssActivity sql error: " + sqle);
					// On any failure the list is hidden and the loading view shows the exception's
					// message in error_loading_msg.
					getListView().setVisibility(View.GONE);
					loadingMsg.setVisibility(View.VISIBLE);
					loadingMsg.setText(getString(R.string.error_loading_msg,
							sqle.getLocalizedMessage()));
				} catch (Exception e) {
					Log.v("AAPSNBC", "TransitRssActivity error: " + e);
					getListView().setVisibility(View.GONE);
					loadingMsg.setVisibility(View.VISIBLE);
					loadingMsg.setText(getString(R.string.error_loading_msg,
							e.getLocalizedMessage()));
				} finally {
					// This runs after errors too, and then releases the DataManager.
					checkForEmpty();
					dMgr.cleanUp();
				}
			} else {
				Log.e("AAPSNBC", "unable to open the database");
			}
		}		
	}
	//Update the list of alerts
	private void updateListData() {
		// This works like queryListData but loads every row of the table. If openDB fails, nothing
		// is logged and the list stays unchanged.
		DataManager dMgr = new DataManager(this);
		Log.d("AAPSNBC", "updateListData()");
		if( dMgr.openDB()) {
			Log.v("AAPSNBC","opened DB for RSS list");
			try{
				Cursor dbCursor = dMgr.getAlertsCursor(alertTableName,"title");

				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					startManagingCursor(dbCursor);
				} 
				// the cursor of the list being replaced is closed
				if(getListAdapter() != null) {
					((SimpleCursorAdapter) getListAdapter()).getCursor().close();
				}
				ListAdapter adapter = new SimpleCursorAdapter(this,
						R.layout.transit_rss_row, dbCursor, new String[] {"title","body"},
						new int[] {R.id.text1,R.id.text2});

				setListAdapter(adapter);
	
			}catch (SQLException sqle){
				Log.v("AAPSNBC","TransitRssActivity sql error: " + sqle);
				getListView().setVisibility(View.GONE);
				loadingMsg.setVisibility(View.VISIBLE);
				loadingMsg.setText(getString(R.string.error_loading_msg, sqle.getLocalizedMessage()));
			}
			catch(Exception e) {
				Log.v("AAPSNBC","TransitRssActivity error: " + e);
				getListView().setVisibility(View.GONE);
				loadingMsg.setVisibility(View.VISIBLE);
				loadingMsg.setText(getString(R.string.error_loading_msg,e.getLocalizedMessage()));
			}
			finally {
				checkForEmpty();
				dMgr.cleanUp();
			}
		}
	}
}
