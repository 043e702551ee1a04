/*
 * Home screen activity that starts an analytics session, registers itself as click listener for
 * six image buttons, reveals the navigation pod four seconds after creation, and makes sure the
 * basic and premium databases exist by copying the bundled files and stamping their last-update
 * preferences. Each resume dispatches the queued analytics hits and, when the database opens but
 * holds no current premium event, starts an EventsUpdater whose completion calls updateFinished to
 * hide the progress indicator. Every button tap and menu choice records a page view and then
 * starts the matching activity.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.swiftnav.models.updaters.EventsUpdater;
import com.lormefen.util.Utils;

/**
 * Serves as the click listener for all six buttons and as the listener handed to the events
 * updater, so updateFinished is called back on this instance.
 */
public class SplashView extends Activity implements View.OnClickListener, AsyncUpdater.OnUpdateListener,Constants {

	// menu options
	private static final int MENU_DMA = 0;
	private static final int MENU_HELP = 1;
	private static final int MENU_ABOUT = 2;
	private static final int MENU_PRELOAD = 3;
	
	private DataManager dMgr=null;
	private AsyncUpdater fetchResults;
	private boolean foundDB = false;
	GoogleAnalyticsTracker tracker;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		
		//initialize Google Analytics
		tracker = GoogleAnalyticsTracker.getInstance();

	    // Start the tracker in manual dispatch mode...
	    tracker.startNewSession("UA-00000000-0", this);
	    // This hit is queued here and sent by the dispatch call in onResume, which runs after
	    // onCreate.
	    tracker.trackPageView("/App_loaded");

		// get views
		ImageButton venueBtn = (ImageButton) findViewById(R.id.venueButton);
		ImageButton nearbyBtn = (ImageButton) findViewById(R.id.nearbyButton);
		ImageButton eventsBtn = (ImageButton) findViewById(R.id.eventsButton);
		ImageButton transitBtn = (ImageButton) findViewById(R.id.transitButton);
		ImageButton favBtn = (ImageButton) findViewById(R.id.favButton);
		ImageButton networkBtn = (ImageButton) findViewById(R.id.networkButton);
		
		// set button listeners
		venueBtn.setOnClickListener(this);
		nearbyBtn.setOnClickListener(this);
		eventsBtn.setOnClickListener(this);
		transitBtn.setOnClickListener(this);
		favBtn.setOnClickListener(this);
		networkBtn.setOnClickListener(this);
		
		//display the navigation buttons once the logo image is hidden
		new Handler().postDelayed(new splashhandler(), 4000);
		
		//copy database over if it doesn't exist yet
	  if(!Utils.dataBaseExists()) {
	  
		  // Passing false selects the basic database; on failure foundDB stays false and no update
		  // dates are written.
		  if(!Utils.copyDatabaseFile(this, false)) {
			  Log.e("AAPSNBC","database not copied, empty one will be created");
		  }else{
			  
			  //we found the database now
			  foundDB = true;
			  //database was just copied, so set the lastUpdate values to the date of the copied data
			  SharedPreferences settings = getSharedPreferences("aaps_nbc_prefs", MODE_PRIVATE);
			  SharedPreferences.Editor editor = settings.edit();
			  // Values are epoch milliseconds in the private aaps_nbc_prefs file; commit writes
			  // them synchronously before onCreate goes on.
			  editor.putLong("lastBasicUpdateDate", 1318256000000L);
			  editor.putLong("lastBusinessUpdateDate", 1318256000000L);
			  editor.commit();
		  }
	  }else {
		  //database is already there
		  foundDB = true;
	  }
	  
	  // The premium database is checked independently of the basic one, so one copy can succeed
	  // while the other fails.
	  if(!Utils.premDataBaseExists()) {
		  //check for the premium database
		  
		  if(!Utils.copyDatabaseFile(this, true)) {
			  Log.e("AAPSNBC","premium database not copied, empty one will be created");
		  }else{
			  //premium database was just copied, so set the lastUpdate values to the date of the copied data
			  SharedPreferences settings = getSharedPreferences("aaps_nbc_prefs", MODE_PRIVATE);
			  SharedPreferences.Editor editor = settings.edit();
			  // The premium stamps share one fixed value that differs from the basic one and are
			  // kept under their own three keys.
			  editor.putLong("lastAttendeeUpdateDate", 1318516000000L);
			  editor.putLong("lastSessionUpdateDate", 1318516000000L);
			  editor.putLong("lastSponsorUpdateDate", 1318516000000L);
			  editor.commit();
		  }
	  }
	}
	  
	@Override
	protected void onDestroy() {
		super.onDestroy();
	    // Ends the session begun in onCreate.
	    tracker.stopSession();
		
	}
	  
	protected void onResume(){
		super.onResume();
	    tracker.dispatch();
		// A new DataManager is opened on every resume and released with cleanUp on both branches
		// before any updater is started.
		DataManager dMgr = new DataManager(this);
		if(dMgr.openDB()){
			// Events are fetched only while no current premium event is stored; once one exists,
			// resuming fetches nothing.
			if(dMgr.currentPremiumEvent() == null) {
				//there is no event currently pulled down, fetch the events
			    dMgr.cleanUp();
			    Log.d("AAPSNBC","starting EventsUpdater");
			    EventsUpdater fetchResults = DataManager.getEventsUpdater(this);
				if(fetchResults != null){
					// update() returning true means a fetch was started; only then is the spinner
					// turned on, and updateFinished turns it off.
					if(fetchResults.update()) {
						setProgressBarIndeterminateVisibility(true);
					}
				}
			}else {
				Log.d("AAPSNBC","Found current event");
				dMgr.cleanUp();
			}
		}else{
			Log.e("AAPSNBC","unable to open database, not updating events");
		}  
	}
  
   /**
    * foundChanges is not used here; the only effect is hiding the spinner.
    */
   public void updateFinished(boolean foundChanges) {
		Log.d("AAPSNBC","events JSON loaded");
		setProgressBarIndeterminateVisibility(false);
	}
	
   //create main menu
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.home_menu, menu);
	    return true;
	}
	
	//main menu selection action handler
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.basics_menu:
            	
            	// Record the Basics tap to Google Analytics
          		tracker.trackPageView("/Basics");
            	
            	//open basics menu listing
            	Intent intent = new Intent(this, BasicsMenu.class);
        		startActivity(intent);
        		break;
           
            case R.id.help_menu:
            	
            	// Record the Help tap to Google Analytics
          		tracker.trackPageView("/Help");
            	
            	//open help menu
            	Intent infoIntent = new Intent(this, InfoView.class);
            	infoIntent.setData(Uri.parse("content://info/help_home.html"));
    	    	startActivity(infoIntent);
    	    	break;
  
            default:
                // Items other than basics and help go to the superclass, and its result is
                // returned.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
	
	

	@Override
	public void onClick(View v) {
		// i stays null for any view id not listed, so such a click starts nothing.
		Intent i = null;
		
		switch(v.getId()) {
		case R.id.venueButton:
			
			// Record the Venue tap to Google Analytics
      		tracker.trackPageView("/Venue");
			
			i = new Intent(SplashView.this, VenueMap.class);
			break;
		case R.id.nearbyButton:
			
			// Record the Nearby tap to Google Analytics
      		tracker.trackPageView("/Nearby");
			
			i = new Intent(SplashView.this, NearbyActivity.class);
			break;
		case R.id.eventsButton:
			
			// Record the Sessions tap to Google Analytics
      		tracker.trackPageView("/Sessions/Menu");
			
			i = new Intent(SplashView.this, SessionsMenuActivity.class);
			break;
		case R.id.transitButton:
			
			// Record the Transit tap to Google Analytics
      		tracker.trackPageView("/Transit");
			
			i = new Intent(SplashView.this, TransitMenu.class);
			break;
		case R.id.favButton:
			
			// Record the Favorites tap to Google Analytics
      		tracker.trackPageView("/Favorites");
			
			i = new Intent(SplashView.this, FavoriteActivity.class);
			break;
		case R.id.networkButton:
			
			// Record the Attendees tap to Google Analytics
      		tracker.trackPageView("/Attendees");
			
			i = new Intent(SplashView.this, PeopleActivity.class);
			break;
		}
		
		if (i != null) {
			startActivity(i);
		}	
	}
	

	/**
	 * Posted from onCreate; it looks the view up when it runs, so it relies on the splash layout
	 * still being the content view.
	 */
	class splashhandler implements Runnable{
		public void run() {
			findViewById(R.id.menu_pod).setVisibility(View.VISIBLE);
		}
	}
}
