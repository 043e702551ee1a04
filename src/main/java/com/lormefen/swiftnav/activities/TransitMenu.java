/*
 * Builds the transit menu as an icon-and-label list, starts a background feed refresh with this
 * activity as its listener, and routes each tap to another screen or to an external web page. The
 * progress spinner is shown only while a refresh that update() reported as started is running;
 * updateFinished, onPause and onDestroy hide it. onDestroy also flags the updater as cancelled and
 * closes its database.
 */
package com.lormefen.swiftnav.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

public class TransitMenu extends ListActivity implements AsyncUpdater.OnUpdateListener, Constants {

	/**
	 * These index constants must match positions in items and icons, which are parallel arrays.
	 * For example, position 3 is "Shuttle Buses" with bus_icon and matches SHUTTLE_IDX.
	 */
	private static final int AIRPORT_IDX = 0;
	private static final int TRANSIT_IDX = 1;
	private static final int TRAFFIC_IDX = 2;
	private static final int SHUTTLE_IDX = 3;
	private static final int INFO_IDX = 4;
	private String[] items = { "Airport Departures", "   Metro Info", "Traffic Info",
			"Shuttle Buses", "Directions & Parking" };
	private int[] icons = {R.drawable.airport_icon, R.drawable.transit_icon,
			R.drawable.traffic_icon, R.drawable.bus_icon, R.drawable.yield_icon };
	private AsyncUpdater fetchResults;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
    	// The window feature has to be requested before setContentView, or Android rejects it.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.transit_menu);	
		setListAdapter(new ArrayAdapter<String>(this, R.layout.transit_row, R.id.label, items));
		// IconicAdapter draws each row with its icon and takes the place of the adapter set on the
		// line above.
		setListAdapter(new IconicAdapter());
		fetchResults = DataManager.getFeedUpdater(this);
		// The spinner is turned on only when update() returns true; updateFinished turns it off
		// again.
		if(fetchResults.update()) {
			setProgressBarIndeterminateVisibility(true);
	    }
	}
	@Override
	public void onPause(){
		super.onPause();
		setProgressBarIndeterminateVisibility(false);
	}
	@Override
    public void onDestroy() {
        super.onDestroy();
		setProgressBarIndeterminateVisibility(false);
		// The updater's flag is set before its database is closed.
		if(fetchResults != null){
			fetchResults.updateCancelled = true;
			fetchResults.closeDB();
		}
    }
	@Override
	public String toString() {
		return "Transit";
	}
	/* (non-Javadoc)
	 * @see com.lormefen.swiftnav.models.updaters.AsyncUpdater.OnUpdateListener#updateFinished(boolean)
	 */
	@Override
	public void updateFinished(boolean foundChanges) {
		Log.d("AAPSNBC","finished JSON at " + SystemClock.elapsedRealtime());
		setProgressBarIndeterminateVisibility(false);		
	}
    public void onListItemClick(ListView parent, View v, int position,
            long id) {
		Intent i = null;

		// Any position without a case leaves i null, so nothing is started.
		switch(position){
		case AIRPORT_IDX:
			i = new Intent(this,TransitRssActivity.class);
			// TransitRssActivity.handleIntent reads the /view_feed path and the id parameter of
			// this content URI to choose the airport table and its title.
			i.setData(Uri.parse("content://transit/view_feed?id=airport"));
			Utils.trackPageViews("/Transit/Airport");
			break;
		case TRAFFIC_IDX:
			Utils.trackPageViews("/Transit/Traffic");
			// Traffic and metro entries open an external web page in whatever app handles
			// ACTION_VIEW.
			i = new Intent(Intent.ACTION_VIEW,Uri.parse("http://traffic.calit2.net/sd/1.jsp"));
			break;
		case SHUTTLE_IDX:
			i = new Intent(this,ShuttleBusActivity.class);
			Utils.trackPageViews("/Transit/Shuttle");
			break;
		case TRANSIT_IDX:
			Utils.trackPageViews("/Transit/MTA");
			i = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.sdmts.com/index.asp"));
			break;
		case INFO_IDX:
			i = new Intent(this,TransportActivity.class);
			Utils.trackPageViews("/Transit/Overview");
			break;
		default:
			break;
		}
		if(i != null){
			startActivity(i);
		} 		
    }
	/**
	 * adapter to show a custom list layout with icon + text click-able items
	 *
	 */
	class IconicAdapter extends ArrayAdapter<String> {
		/**
		 * Passing items to the superclass makes getCount equal items.length (5), which keeps
		 * positions in range for both arrays in getView.
		 */
		IconicAdapter() {
			super(TransitMenu.this, R.layout.transit_row, items);
		}
		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			// A new row is inflated on every call; its label gets the text and a left-side icon
			// for that position.
			View row = getLayoutInflater().inflate(R.layout.transit_row,parent, false);
			TextView label=(TextView)row.findViewById(R.id.label);
			label.setText(items[position]);
			label.setCompoundDrawablesWithIntrinsicBounds(icons[position],0, 0, 0);			
			return(row);
		}
	}
}
