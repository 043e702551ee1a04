/*
 * Shows a searchable list of sessions read through DataManager, narrowed by a track, a session
 * type and a time. These are picked in three single-choice dialogs, or the track and time come
 * from the launch Intent's content URI. onResume passes the Intent to handleIntent, which sets the
 * track and time and then loads the list. Later changes, from Enter in the search box or a
 * dialog's confirm button, call updateListData with the current search text. Each filter field is
 * paired with an offset into its slug or value array so that its dialog can preselect it. An inner
 * view binder formats the rows, and clicking a row opens that session's detail screen.
 */
package com.lormefen.swiftnav.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.util.Utils;

import java.net.URLDecoder;

public class SessionsActivity extends ListActivity implements Constants {
	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_TRACKS = 1;
	private static final int DIALOG_TYPES = 2;
	private static final int DIALOG_TIMES = 3;
	private EditText filterText = null;
	private TextView loadingMsg;
	/**
	 * Track labels for the track dialog; index i matches index i of currTrackSlugs, and
	 * currTrackOffset indexes both, with -1 meaning no item preselected.
	 */
	private CharSequence[] currTracks = null;
	private CharSequence[] currTrackSlugs = null;
	/**
	 * "view_all" means no track filter; handleIntent always sets a value before the first list
	 * load.
	 */
	private String currTrack = "";
	private int currTrackOffset = -1;
	/**
	 * An empty type means no type filter, which updateListData checks by length 0.
	 */
	private String currType = "";
	private int currTypeOffset = -1;
	private CharSequence[] currTypeSlugs = null;
	/**
	 * A negative time means all times; it is an entry of currTimeValues once one is picked in the
	 * dialog.
	 */
	private int currTime = -1;
	private int currTimeOffset = -1;
	private int[] currTimeValues = null;
	/**
	 * Written only by the row binder while it binds date headers.
	 */
	private long lastRowDate = 0;
	private SimpleCursorAdapter events;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Window features must be requested before setContentView, which is why both calls come
		// first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filtered_sessions_list);
		// ListActivity shows the android.R.id.empty view while the list has no rows, so it doubles
		// as the loading, empty and error message.
		loadingMsg = (TextView) findViewById(android.R.id.empty);	
		filterText = (EditText) findViewById(R.id.search_box);
		filterText.setHint(R.string.search_sessions_hint);
		filterText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				// Only ACTION_DOWN runs the search, so one Enter press searches once rather than
				// on both key down and key up; other keys return false and reach the EditText as
				// usual.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER: // hitting soft enter key
						updateListData(filterText.getText().toString());
						// hide keyboard
						InputMethodManager imm = (InputMethodManager) 
							getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(filterText.getWindowToken(), 0);
						// deselect the list item selected by the keyboard input
						getListView().setSelected(false);  						
						consumed = true;
						break;
					}
				}
				return consumed;
			}
		});		
		// set up time selections
		Resources res = getResources(); 
		// Indexed by the position picked in the time dialog, so session_time_ints must have one
		// entry per label in session_times.
		currTimeValues = res.getIntArray(R.array.session_time_ints);		
		// set up type selections
		TypedArray types = res.obtainTypedArray(R.array.session_type_slugs);
		// Copied into a plain array indexed by the type dialog's position, so session_type_slugs
		// must line up one to one with session_types.
		currTypeSlugs = new CharSequence[types.length()];
		for (int i=0; i < types.length(); i++) {
			currTypeSlugs[i] = types.getText(i);
		}
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (position >= 0) {
					Cursor c = (Cursor) parent.getItemAtPosition(position);
					// The row cursor must have "serverId" and "name" columns.
					int serverId = c.getInt(c.getColumnIndex("serverId"));
					String sessionName = c.getString(c.getColumnIndex("name"));
					loadSessionDetail(serverId, sessionName);
				}
			}
		});		
		// track button click event
		Button trackButton = (Button) findViewById(R.id.track_button);
		trackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The track arrays are rebuilt only when the current track is "view_all" or has no
				// underscore; otherwise the arrays built in handleIntent are reused. removeDialog
				// is needed because onCreateDialog runs once per id, and the cached dialog would
				// still show the old items.
				if (currTrack.equalsIgnoreCase("view_all") || !currTrack.contains("_")) {
					Log.d("AAPSNBC", "chose view_all track, rebuild tracks arrays");
					removeDialog(DIALOG_TRACKS);
					DataManager dMgr = new DataManager(SessionsActivity.this);
					currTracks = dMgr.getTracksArray(SessionsActivity.this, currTrack);
					currTrackSlugs = dMgr.getTrackSlugsArray(SessionsActivity.this, currTrack, false);
					// -1 when the current track is not among the new slugs, so the dialog opens
					// with nothing checked.
					currTrackOffset = findCurTrackOffset();  
				}
				showDialog(DIALOG_TRACKS);
			}
		});
		// type button click event
		Button typeButton = (Button) findViewById(R.id.type_button);
		typeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { showDialog(DIALOG_TYPES); }
		});
		// time button click event
		Button timeButton = (Button) findViewById(R.id.time_button);
		timeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { showDialog(DIALOG_TIMES); }
		});
	}
	

	@Override
	protected void onNewIntent(Intent newIntent) { setIntent(newIntent); }
	

	@Override
	public void onPause() {
		super.onPause();
		// The cursor is closed and events set to null so that updateListData does not close it a
		// second time on the next resume; failures are only logged, and cleanUp in finally runs
		// either way.
		setProgressBarIndeterminateVisibility(false);
		try {
			if(events != null) {
				events.getCursor().close();
				events = null;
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
		getWindow().setTitle(getString(R.string.sessions_view));
		// Every resume reapplies the Intent, so a track picked in the dialog is replaced by the
		// Intent's track or by "view_all". The type and, when the URI has no time, the time keep
		// their current values.
		handleIntent(getIntent());
	}	
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		setProgressBarIndeterminateVisibility(false);
		filterText = null;
		currTracks = null;
		currTrackSlugs = null;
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
				Intent intent = new Intent(SessionsActivity.this, InfoView.class);
				// The help page is shown by InfoView from a content URI naming the HTML file.
				intent.setData(Uri.parse("content://info/help_sessions.html"));
				startActivity(intent);	
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id and reuses the result, so the items and preselected
		// offset are fixed when the dialog is built; an unknown id returns null.
		AlertDialog dialog = null;
		switch(id) {
			case DIALOG_TRACKS:
				dialog = 
					new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.filterDialog))
						.setTitle(R.string.session_track_prompt)
						.setSingleChoiceItems(currTracks, currTrackOffset, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// whichButton is the clicked item's index; the bounds check
									// keeps a label list longer than the slug list from indexing
									// past currTrackSlugs.
									currTrackOffset = whichButton;
									if (currTrackOffset >= 0 && currTrackOffset < currTrackSlugs.length) {
										currTrack = (String) currTrackSlugs[currTrackOffset];
									} else {
										Log.e("AAPSNBC", "track index out of bounds: " + currTrackOffset);
									}
								}
							})
					    .setPositiveButton(R.string.popup_confirm_btn, 
					    	new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// The pick is already stored when the item is clicked, so
									// Cancel does not undo it; the new track takes effect at the
									// next list load.
									updateListData(filterText.getText().toString());
								 }
							})
					    .setNegativeButton(R.string.popup_cancel_btn, 
					    	new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) { }
							})
						.create();
				break;
			case DIALOG_TYPES:
				dialog = 
					new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.filterDialog))
						.setTitle(R.string.session_type_prompt)
						.setSingleChoiceItems(R.array.session_types, currTypeOffset, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									currTypeOffset = whichButton;
									// Not bounds-checked, which relies on the label and slug
									// arrays having equal length.
									currType = (String) currTypeSlugs[currTypeOffset];
								}
							})
					    .setPositiveButton(R.string.popup_confirm_btn, 
					    	new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									updateListData(filterText.getText().toString());
								 }
							})
					    .setNegativeButton(R.string.popup_cancel_btn, 
					    	new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) { }
							})
						.create();
				break;
			case DIALOG_TIMES:
				dialog = 
					new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.filterDialog))
						.setTitle(R.string.session_day_prompt)
						.setSingleChoiceItems(R.array.session_times, currTimeOffset, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									currTimeOffset = whichButton;
									currTime = currTimeValues[currTimeOffset];
								}
							})
					    .setPositiveButton(R.string.popup_confirm_btn, 
					    	new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									updateListData(filterText.getText().toString());
								 }
							})
					    .setNegativeButton(R.string.popup_cancel_btn, 
					    	new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) { }
							})
						.create();
				break;
	
		}
		return dialog;
	}
	
	
	/*
	 * HANDLE QUERY AND SET CURRENT TRACK
	 */
	private void handleIntent(Intent intent) {
		Uri detailUri = intent.getData();
		// With no URI, or a scheme other than "content", the track filter is reset to "view_all".
		if (detailUri == null || !detailUri.getScheme().equalsIgnoreCase("content")) {
			// if no track given, load view all
			currTrack = "view_all";
		} else {
			Log.d("AAPSNBC", "SessionsActivity path: " + detailUri.getEncodedPath());
			String tracks = detailUri.getQueryParameter("title");
			if (tracks != null) {
				// we have a track to filter by
				if (detailUri.getEncodedPath().equalsIgnoreCase("/view_track")) {
					Log.d("AAPSNBC", "load tracks: " + tracks);
					currTrack = URLDecoder.decode(tracks);
					DataManager dMgr = new DataManager(SessionsActivity.this);
					currTracks = dMgr.getTracksArray(SessionsActivity.this, currTrack);
					currTrackSlugs = dMgr.getTrackSlugsArray(SessionsActivity.this, currTrack, false);
					currTrackOffset = findCurTrackOffset(); 
				}
			}
		}
		// Time is read only from a "/view_time" path; for example ?time=abc fails to parse and
		// falls back to -1, meaning all times.
		String time = (detailUri != null) ? detailUri.getQueryParameter("time") : null;
		if (time != null) {
			// we have a time to filter by
			if (detailUri.getEncodedPath().equalsIgnoreCase("/view_time")) {
				try {
					currTime = Integer.parseInt(time);
				} catch (NumberFormatException e) {
					currTime = -1; // default for all
				}
			}
		}
		DataManager dMgr = new DataManager(this);
		dMgr.cleanUp();
		// Each load from the Intent runs with an empty search text, whatever the search box still
		// holds.
		updateListData("");
	}
	
	
	/*
	 * Find the current offset of a track within the tracks array
	 * based on the currently selected track. This is used to set
	 * the track selection dialog's default selected track.
	 * @return the index of the current track, or -1
	 */
	private int findCurTrackOffset() {
		// The match ignores case, and the first matching slug wins.
		int pos = -1;
		if (currTrackSlugs != null) {
			for (int i=0; i < currTrackSlugs.length; i++) {
				if (currTrack.equalsIgnoreCase(currTrackSlugs[i].toString())) {
					pos = i;
					break;
				}
			}
		}
		return pos;
	}
	
	
	/**
	 * Runs after each load attempt, so a query that returns no rows replaces the loading text with
	 * the no-sessions message.
	 */
	private void checkForEmpty() {
		ListAdapter lAdapter = getListView().getAdapter();
		if (null != lAdapter && lAdapter.getCount() == 0)
			loadingMsg.setText(R.string.list_empty_sessions);
	}

	
	/*
	 * Requery the list's underlying datasource and build the list's adapter.
	 * This method should be called every time we want the list to be
	 * updated with latest data from the underlying datasource.
	 */
	private void updateListData(String searchTxt) {
		DataManager dMgr = new DataManager(this);
		// When the database does not open, nothing changes and the previous list stays shown.
		if (dMgr.openPremiumReadableDB()) {
			try {
				Cursor dbCursor = null;
				// The unfiltered query runs only when all three filters are unset; any one set
				// sends all four values to the filtered query.
				if (currTrack.equalsIgnoreCase("view_all") && currType.length() == 0 && currTime < 0) {
					Log.v("AAPSNBC", "AllSessions Search");
					dbCursor = dMgr.getAllSessionsCursor(searchTxt);
				} else {
					Log.v("AAPSNBC", "Sessions Track Search");
					dbCursor = dMgr.getSessionsCursor(currTrack, currType, currTime, searchTxt);
				}
				// The cursor of the list being replaced is closed.
				if(events != null) {
					// The replaced adapter's cursor is closed before the new adapter is built;
					// events is null here after onPause has already closed it.
					events.getCursor().close();
				}
				// Maps "start" to text1, "name" to text2 and "date" to the date header; the binder
				// below overrides the text for cursor columns 2, 3 and 4.
				events = new SimpleCursorAdapter(this, R.layout.session_row, dbCursor, 
						new String[] {
							"start",
							"name",
							"date"
						},
						new int[] { 
							android.R.id.text1, 
							android.R.id.text2,
							R.id.date_header
						}
					);
				events.setViewBinder(new SessionCursorViewBinder()); 
				setListAdapter(events);
			} catch (SQLException e) {
				Log.v("AAPSNBC", "SessionsActivity sql error: " + e);
				// On failure the list is hidden and the empty view shows the error message, filled
				// with the exception's localized message.
				getListView().setVisibility(View.GONE);
				loadingMsg.setVisibility(View.VISIBLE);
				String errMsg = getString(R.string.error_loading_msg, e.getLocalizedMessage());
				loadingMsg.setText(errMsg);
			} catch (Exception ex) {
				Log.v("AAPSNBC", "SessionsActivity error: " + ex);
				getListView().setVisibility(View.GONE);
				loadingMsg.setVisibility(View.VISIBLE);
				String errMsg = getString(R.string.error_loading_msg, ex.getLocalizedMessage());
				loadingMsg.setText(errMsg);
			} finally {
				checkForEmpty();
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					dMgr.cleanUp();
				}
			}
		}
	}
		
	
	/**
	 * Launch detail session view Activity.
	 */
	private void loadSessionDetail(int serverId, String sessionTitle) { 
		Intent i = new Intent(this, SessionDetailActivity.class);
		i.setData(Uri.parse("content://session/view_detail?id=" + serverId));
		Utils.trackPageViews("/Sessions/" + sessionTitle.replace(' ', '_'));
		startActivity(i);
	}	
	
	
	private class SessionCursorViewBinder implements SimpleCursorAdapter.ViewBinder 
	{
		/**
		 * Positions in the cursor's row: title at 2, start time at 3, date at 4. Returning false
		 * lets the adapter bind the column itself.
		 */
		private static final int TITLE_COLUMN = 2;
		private static final int TIME_COLUMN = 3;
		private static final int DATE_COLUMN = 4;
		/**
		 * Kept as a field across calls: it starts false, the time and date branches set it true,
		 * and nothing sets it back.
		 */
		boolean retval = false;
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			if(cursor.isClosed())
				return false;
			else {
				if (columnIndex == TITLE_COLUMN) {
					String finalTitle = "";
					String rawTitle = cursor.getString(TITLE_COLUMN);
					finalTitle = rawTitle;
					// titles may carry a "prefix~" part which is shown with the time instead
					String[] titleNibbles = rawTitle.split("~");     
					// Examples: "Keynote~Opening Talk" shows "Opening Talk", and "A~B~C" shows
					// "B~C", everything after the first "~". split drops trailing empty parts, so
					// "Keynote~" yields one part and is shown unchanged.
					if (titleNibbles.length > 1) {
						if (titleNibbles.length == 2) {
							finalTitle = titleNibbles[1];
						} else {
							finalTitle = rawTitle.substring(titleNibbles[0].length() + 1);
						}
					}
					TextView tv = (TextView) view;
					tv.setText(finalTitle);
				} else if (columnIndex == TIME_COLUMN) {
					String rawTitle = cursor.getString(TITLE_COLUMN);
					String sessionExtraValue = "";
					String[] titleNibbles = rawTitle.split("~");     
					if (titleNibbles.length > 1) {
						// For example, "Keynote~Opening Talk" gives the time followed by "-
						// Keynote:"; a title without "~" gives the time and a trailing space.
						sessionExtraValue = "- " + titleNibbles[0] + ":";
					}
					TextView tv = (TextView) view;
					tv.setText(Utils.toSessionTime(cursor.getLong(TIME_COLUMN)) + 
							" " + sessionExtraValue);
					retval = true;
				} else if (columnIndex == DATE_COLUMN) {
					long rowDate = cursor.getLong(DATE_COLUMN);
					// the date of the row above this one, read whatever order the rows are bound in
					lastRowDate = cursor.moveToPrevious() ? cursor.getLong(DATE_COLUMN) : 0;
					cursor.moveToNext();
					// show a date header only for the first row of each day
					if (cursor.isFirst() || rowDate != lastRowDate) {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(Utils.toSessionHeaderDate(rowDate));
					} else {
						((TextView) view).setText("");
						// GONE rather than an empty text, so rows without a header take up no
						// space for it.
						view.setVisibility(View.GONE);
					}
					retval = true;
				}
				return retval;
			}
		}
	}	
}
