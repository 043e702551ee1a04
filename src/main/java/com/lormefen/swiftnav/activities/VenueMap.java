/*
 * Displays one floor-map bitmap inside a FloormapView, with an optional red pin at a booth
 * position given by the starting intent. handleIntent stores a requested floor and pin in newFloor
 * and newPinLoc, and onResume passes them through loadCorrectFloormap to loadNewFloor. Switching
 * floors tears down the old view and bitmap, then posts newFloorLoader 100 ms later;
 * finishFloorLoad decodes the new bitmap and attaches a fresh view. The view calls back onDraw to
 * paint the map and pin, while the activity, as a Runnable on mHandler, invalidates the view every
 * second while resumed. A sponsors update also runs, with a title-bar spinner shown until
 * updateFinished.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.activities.search.SearchVenueActivity;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.VenueLocation;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.swiftnav.views.FloormapView;

import java.util.List;

/**
 * Shows the venue floor maps with an optional booth pin.
 */
public class VenueMap extends Activity implements AsyncUpdater.OnUpdateListener, FloormapView.OnDrawListener,
		Runnable, Constants {

	/**
	 * Static and decoded in onCreate, then set to null in onDestroy; onDraw skips the pin whenever
	 * this is null.
	 */
	private static Bitmap pinBitmap;
	private Bitmap mBitmap;
	private FloormapView scrollView;
	private List<VenueLocation> locList = null;
	private AsyncUpdater fetchResults;
	/**
	 * -1 means no floor is shown, yet or since its view was torn down. loadNewFloor only tears
	 * down the old view and bitmap when this is 0 or more.
	 */
	private int currentFloor = -1;
	/**
	 * Pin position in unscaled map-bitmap pixels for the floor shown; null means no pin is drawn.
	 */
	private float[] boothPinLoc = null;
	private float screenDpiFactor = 1.0f;
	private Handler mHandler = new Handler();

	/**
	 * Pending floor request, with -1 meaning none; finishFloorLoad reads it and resets it to -1
	 * once the floor is attached.
	 */
	private int newFloor = -1;
	private float[] newPinLoc = null;
	/*
	 * menu items
	 */
	private static final int MENU_SEARCH = 0;
	private static final int MENU_FLOOR_0 = Menu.FIRST;
	private static final int MENU_FLOOR_1 = Menu.FIRST + 1;
	private static final int MENU_FLOOR_2 = Menu.FIRST + 2;
	private static final int MENU_FLOOR_3 = Menu.FIRST + 3;

	private int currentMenuFilter = MENU_FLOOR_0;

	/**
	 * Draw filter that sets bitmap filtering, so the map and pin are smoothed when scaled.
	 */
	private static final PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0,
			Paint.FILTER_BITMAP_FLAG);
	/**
	 * Draw filter that clears bitmap filtering again once onDraw is done.
	 */
	private static final PaintFlagsDrawFilter remfil = new PaintFlagsDrawFilter(
			Paint.FILTER_BITMAP_FLAG, 0);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView; it lets setProgressBarIndeterminateVisibility show the
		// title-bar spinner.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.venue_view);

		pinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mappin_red);

		handleIntent(getIntent());

	}

	@Override
	public void onNewIntent(Intent newIntent) {
		setIntent(newIntent);
		Log.d("AAPSNBC", "newIntent in Venue: " + newIntent.getData());
		handleIntent(newIntent);

	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d("VenueMap", "onResume()");

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Display density, such as 1.5 on a 240 dpi screen, passed to each new FloormapView.
		screenDpiFactor = metrics.density;

		loadCorrectFloormap();

		fetchResults = DataManager.getSponsorsUpdater(this);
		// update() returning true means a fetch started; updateFinished hides the spinner when it
		// ends.
		if (fetchResults.update()) {
			setProgressBarIndeterminateVisibility(true);
		} else {
			Log.d("AAPSNBC", "no need for Sponsors update yet");
		}
		// Restarts the one-second redraw loop that onPause stops, but only if a floor is already
		// attached; on a first launch the bitmap arrives later through the delayed loader.
		if (scrollView != null && mBitmap != null && mHandler != null) {
			mHandler.post(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mHandler != null)
			mHandler.removeCallbacks(this);
		if (scrollView != null)
			scrollView.clearAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		pinBitmap = null;
		mBitmap = null;
		if (fetchResults != null) {
			// Marks the running update as cancelled before its database is closed.
			fetchResults.updateCancelled = true;
			fetchResults.closeDB();
		}

	}

	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent(VenueMap.this, SearchVenueActivity.class);
		startActivity(intent);
		return true;
	}

	/**
	 * For a content URI with path /view_pin and query floor=1&x=120&y=340, this sets newFloor 1
	 * and newPinLoc {120, 340}. A negative floor, a missing URI or a non-content scheme clears
	 * both. A content URI without a floor parameter or with another path leaves them unchanged.
	 */
	private void handleIntent(Intent intent) {
		Uri detailUri = intent.getData();
		if (detailUri != null && detailUri.getScheme().equalsIgnoreCase("content")) {
			String floorString = detailUri.getQueryParameter("floor");
			if (floorString != null
					&& detailUri.getEncodedPath().equalsIgnoreCase("/view_pin")) {
				int floor = Integer.parseInt(floorString);
				if(floor >= 0) {
					Log.d("AAPSNBC", "load new VenueMap floor: " + floorString);
					newFloor = floor;
					
					int xCoord = Integer.parseInt(detailUri.getQueryParameter("x"));
					int yCoord = Integer.parseInt(detailUri.getQueryParameter("y"));
				
					// Both coordinates must be positive; x=0 with y=50 gives no pin.
					if(xCoord > 0 && yCoord > 0) {
						newPinLoc = new float[]{xCoord, yCoord}; 
					} else {
						Log.d("AAPSNBC", "no coordinates: " + detailUri.getQueryParameter("x") + "," + detailUri.getQueryParameter("y"));
						newPinLoc = null;
					}

				} else {

					Log.d("AAPSNBC", "no floor or not correct path: " + detailUri.getEncodedPath());
					newFloor = -1;
					newPinLoc = null;
				}

				return;
			}
		} else {
			Log.d("AAPSNBC", "no intent or not in correct format");
			if (detailUri != null)
				Log.d("AAPSNBC", "   URI scheme: " + detailUri.getScheme());
			newFloor = -1;
			newPinLoc = null;
			return;
		}

	}

	/**
	 * Priority: a pending request first, then floor 0 if nothing is shown, otherwise the current
	 * floor again, which only clears the pin without reloading.
	 */
	private void loadCorrectFloormap() {

		if (newFloor > -1) {
			// find our new coords
			if (newPinLoc != null)
				loadNewFloor(newFloor, newPinLoc[0], newPinLoc[1]);
			else
				loadNewFloor(newFloor, 0.0f, 0.0f);
		} else if (currentFloor < 0) {
			loadNewFloor(0, 0.0f, 0.0f);
		} else {
			loadNewFloor(currentFloor, 0.0f, 0.0f);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.venue_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		// Choosing the floor already shown does nothing.
		switch (item.getItemId()) {
		case R.id.maps_menu_main:
			finish();
			break;
		case R.id.floor0_menu:
			if (currentFloor != 0)
				loadNewFloor(0, 0.0f, 0.0f);
			break;
		case R.id.floor1_menu:
			if (currentFloor != 1)
				loadNewFloor(1, 0.0f, 0.0f);
			break;
		case R.id.floor_search:
			onSearchRequested();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * handler for showing floor 0.
	 * 
	 * @param v
	 */
	public void showFloor0(View v) {
		if (currentFloor != 0)
			loadNewFloor(0, 0.0f, 0.0f);
	}

	/**
	 * handler for showing floor 1.
	 * 
	 * @param v
	 */
	public void showFloor1(View v) {
		if (currentFloor != 1)
			loadNewFloor(1, 0.0f, 0.0f);
	}

	/**
	 * handler for showing floor 2.
	 * 
	 * @param v
	 */
	public void showFloor2(View v) {
		if (currentFloor != 2)
			loadNewFloor(2, 0.0f, 0.0f);
	}

	/**
	 * handler for showing floor 3.
	 * 
	 * @param v
	 */
	public void showFloor3(View v) {
		if (currentFloor != 3)
			loadNewFloor(3, 0.0f, 0.0f);
	}

	public void searchVenue(View view) {
		onSearchRequested();
	}

	/**
	 * On the same floor, only the pin changes: both coordinates below 0.01 clear it, and otherwise
	 * the view zooms to it. On another floor, the old floor is torn down, the request is stored as
	 * pending and the load is deferred.
	 */
	private void loadNewFloor(int floorNum, float xCoord, float yCoord) {

		Log.d("AAPSNBC", "Load floor " + floorNum);
		if(currentFloor == floorNum) {
			if(xCoord < 0.01f && yCoord < 0.01f) {
				boothPinLoc = null;
			} else {
				// map our new XY coords
				boothPinLoc = new float[]{xCoord, yCoord};
				scrollView.zoomToPoint(xCoord, yCoord);
			}
		} else { // full floor reload

			LinearLayout scrollHolder = (LinearLayout) findViewById(R.id.venue_map_scroll);
			// cleanup old stuff
			if (currentFloor >= 0) {
				// Teardown happens only when a floor is shown; setting currentFloor to -1 keeps a
				// second call from recycling the bitmap twice.
				if(mHandler != null)
					mHandler.removeCallbacks(this); 
				scrollView.onCleanUp();
				scrollHolder.removeAllViews();
				mBitmap.recycle();
				mBitmap = null;
				currentFloor = -1;
			}

			newFloor = floorNum;
			if(xCoord > 0.1f && yCoord > 0.1f) {
				// map our new XY coords
				newPinLoc = new float[]{xCoord, yCoord};
			} else {
				Log.d("AAPSNBC", "no coordinates in loadNewFloor");
				newPinLoc = null;
			}
			// newFloorLoader reads newFloor and newPinLoc when it runs, not when it is posted.
			new Handler().postDelayed(new newFloorLoader(), 100);
		}
		
	}

	/**
	 * inScaled=false keeps the bitmap at its stored pixel size, so pin coordinates match bitmap
	 * pixels on any density. Floors other than 0 and 1 leave mBitmap null, so no view is attached
	 * and currentFloor stays -1.
	 */
	private void finishFloorLoad() {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;
		switch (newFloor) {
		case 0:
			mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.floor0, opt);
			break;
		case 1:
			mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.floor1, opt);
			break;
		default:
			Log.e("AAPSNBC", "unknown floor requested: " + newFloor);
		}

		int xCoord = 0;
		int yCoord = 0;
		if(newPinLoc != null) {
			// Truncates toward zero: 120.7 becomes 120.
			xCoord = (int) newPinLoc[0];
			yCoord = (int) newPinLoc[1];
		}
		if (mBitmap != null) {
			LinearLayout scrollHolder = (LinearLayout) findViewById(R.id.venue_map_scroll);

			scrollView = new FloormapView(this, 0.5f, screenDpiFactor);
			// The view receives the bitmap size and calls back this activity's onDraw.
			scrollView.setOnDrawListener(this, mBitmap.getWidth(), mBitmap.getHeight());
			scrollHolder.addView(scrollView);
			// currentFloor takes a floor only after its bitmap is decoded and its view is attached.
			currentFloor = newFloor;
			// Clearing the request makes the next onResume reload currentFloor instead of
			// replaying the pin.
			newFloor = -1;

			if (xCoord > 0.01f && yCoord > 0.01f) {

				Log.d("AAPSNBC", "try to zoom to our new pin");
				// map our new XY coords
				boothPinLoc = new float[]{xCoord, yCoord};
				scrollView.zoomToPoint(xCoord, yCoord);

			} else {
				// no pin on the newly loaded floor
				boothPinLoc = null;
				scrollView.setInitialView(currentFloor);
			}

		} else {
			Log.e("VenueMap", "error loading floormap bitmap");
		}
	}

	@Override
	public void updateFinished(boolean foundChanges) {

		Log.d("AAPSNBC", "updated JSON for sponsors: " + foundChanges);
		// turn off progress bar
		setProgressBarIndeterminateVisibility(false);

	}

	/**
	 * Reposts itself every 1000 ms while a view exists; removeCallbacks in onPause and during
	 * floor teardown ends the loop.
	 */
	@Override
	public void run() {

		if (scrollView != null) {
			scrollView.invalidate();
			mHandler.postDelayed(this, 1000);
		}

	}

	/**
	 * The view's matrix places the map; the pin reuses that matrix shifted by its position times
	 * zoomLevel. A pin at (100, 200) at zoom 2 is shifted by (200, 400), so it keeps the map's
	 * scale.
	 */
	@Override
	public void onDraw(Canvas canvas, Matrix matrix, float zoomLevel) {
		canvas.setDrawFilter(setfil);
		canvas.drawBitmap(mBitmap, matrix, null);
		if (pinBitmap != null && boothPinLoc != null) {

			matrix.postTranslate(boothPinLoc[0] * zoomLevel, boothPinLoc[1] * zoomLevel);
			canvas.drawBitmap(pinBitmap, matrix, null);
		}

		canvas.setDrawFilter(remfil);
	}
	
	/**
	 * Runs finishFloorLoad from the handler after the delay set in loadNewFloor.
	 */
	private class newFloorLoader implements Runnable {
		@Override
		public void run() {
			finishFloorLoad();
		}
	}
}
