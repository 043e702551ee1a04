/*
 * Shows one attendee's profile as HTML in a WebView, built from a template asset filled with the
 * attendee's database record, their sessions and their notes. handleIntent reads an id from a
 * content URI, loads the record, renders it with showPersonHtml and starts an async updater.
 * updateFinished re-reads the record and renders again when changes were found, and
 * onActivityResult reuses that path after a note is saved. The attendee field is shared by
 * showNote, saveFavorite and the re-render, all of which rely on handleIntent having found a
 * record. Links clicked in the page come back through PersonWebViewClient, which opens session
 * details for swift: URLs and loads everything else in place.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.swiftnav.models.data.premium.Note;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import net.sf.jtpl.Template;

public class PersonDetailActivity extends Activity implements Constants, AsyncUpdater.OnUpdateListener {
	private static final int MENU_CLOSE = 1;
	private WebView webVw;
	private TextView loadingMsg;
	private AsyncUpdater fetchResults;
	/**
	 * Set by handleIntent and replaced by updateFinished; it is null when no record matched the
	 * id.
	 */
	private Attendee attendee;
	/**
	 * handleIntent replaces this with the attendee's full name before onResume applies it, so the
	 * name shows as the window title.
	 */
	private String pageTitle = "Sessions";
	/**
	 * Dialog id that onCreateDialog maps to the favorite confirmation.
	 */
	private static final int DIALOG_FAVORITE = 0;
	private static final int DIALOG_NOTE = 1;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be called before setContentView; it enables the spinner shown while the updater
        // runs.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.general_detail_view);
        
		// wire up web view        
        webVw = (WebView) findViewById(R.id.web_view);
        WebSettings webSettings = webVw.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(false); // TODO: we could flip this based on debugging mode
        // Needed by the link buttons' onClick handlers and by the feed script that the template
        // receives under TWITTER.
        webSettings.setJavaScriptEnabled(true);
        webVw.setWebViewClient(new PersonWebViewClient()); // ensures links don't open in the browser
        loadingMsg = (TextView) findViewById(android.R.id.empty);
        findViewById(R.id.favorite_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						saveFavorite(v);
					}
				});
        findViewById(R.id.note_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						showNote();
					}
				});
		// The page is built here rather than in onResume, so it renders once per intent;
		// onNewIntent repeats this when the activity is reused.
		handleIntent(getIntent());
    }
	
	@Override
	public void onResume() {
		super.onResume();
		getWindow().setTitle(pageTitle);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the cached favorite dialog, which onCreateDialog built only once.
		removeDialog(DIALOG_FAVORITE);
		if (fetchResults != null) {
			fetchResults.updateCancelled = true;
			fetchResults.closeDB();
		}
		if (webVw != null) {
			webVw = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent newIntent) {
		setIntent(newIntent);
		handleIntent(newIntent);
	}
	
	/*
	 * one of our async updaters finished, need to grab record and update if changes were found
	 * @see com.lormefen.swiftnav.models.updaters.AsyncUpdater.OnUpdateListener#updateFinished(boolean)
	 */
	public void updateFinished(boolean foundChanges) {
		// Runs from the updater and from onActivityResult after a note is saved.
		Log.d("EventGuide", "finished JSON at " + SystemClock.elapsedRealtime());
		setProgressBarIndeterminateVisibility(false);
		// load DB record to show detail normal way (below)
		
		if (foundChanges) {
			DataManager dMgr = new DataManager(this);
			// The id is saved first because the fresh lookup overwrites attendee and may set it to
			// null.
			int oldId = attendee.userId;
			if (dMgr.openPremiumDB()) {
				attendee = dMgr.getAttendee(oldId);
				if (attendee != null) {
					if (attendee.favorite) {
						Button favButton = (Button) findViewById(R.id.favorite_button);
						if (favButton != null) { // hide button if we find it
							favButton.setVisibility(View.GONE);
						}
					}
					
					// Reuses the open DataManager so that sessions and notes are read before
					// cleanUp.
					showPersonHtml(dMgr);
				}
				dMgr.cleanUp();
			}
		}
	}
	
	// check proper interface
	private void handleIntent(Intent intent) {
		Uri detailUri = intent.getData();
		
		// Stays at -1 unless a content URI with path /view_detail carries an id parameter.
		int serverID = -1;
		// handles everything from hyperlinks
		if (detailUri != null) {
			if (detailUri.getScheme().equalsIgnoreCase("content")) {
				String idString = detailUri.getQueryParameter("id");
				if (idString != null && detailUri.getEncodedPath().equalsIgnoreCase("/view_detail")) {
					serverID = Integer.parseInt(idString);
					if (serverID > 0) {
						Log.d("EventGuide", "PersonDetailActivity id: " + idString);
						DataManager dMgr = new DataManager(this);
						if (dMgr.openPremiumDB()) {
							attendee = dMgr.getAttendee(serverID);
							// set title to attendee name
							if (attendee != null) {
								pageTitle = attendee.first_name + " " + attendee.last_name;
								if (attendee.favorite) {
									Button favButton = (Button) findViewById(R.id.favorite_button);
									if (favButton != null) { // hide button if we find it
										favButton.setVisibility(View.GONE);
									}
								}
								
								// Renders the stored record right away; the updater may cause a
								// second render later through updateFinished.
								showPersonHtml(dMgr);
								
								// asynchronously fetch updated info and reload if necessary
								fetchResults = DataManager.getAttendeeUpdater(
										PersonDetailActivity.this, attendee);
								// A true result means a fetch started; updateFinished hides the
								// spinner again.
								if (fetchResults.update()) {
									setProgressBarIndeterminateVisibility(true);
								}
							} else {
								Log.w("EventGuide", "Unable to find details for ID: " + serverID);
							}
							dMgr.cleanUp();
						}
					}
				}
			}
		}
		
		// Traced cases: an http URI leaves -1 and shows the error page. An id of 0 passes neither
		// check and leaves the loading message up. A positive id with no record also shows no
		// error page.
		if (serverID < 0) {
			Log.d("EventGuide", "serverId < 0, showing error msg");
			// The asset base URL lets the page's relative references, such as transit.css, load
			// from the app's assets.
			loadHtmlDataWithBasePath(Utils.webViewContent("<p><strong>" + 
				getString(R.string.html_load_failed) + "</strong></p>", "transit.css"),
				"file:///android_asset/");
		}
	}
	
	/**
	 * Reads the template asset in 1000-byte chunks, assigns every placeholder, parses block main
	 * and loads the output. It needs a non-null attendee and an open dm, because sessions and
	 * notes are read through dm.
	 */
	private void showPersonHtml(DataManager dm) {
		Template tpl = null;
    	int totalRead = 0;
    	try {
    		InputStream is = getAssets().open("attendee_detail.tmpl");
	    	if ( is != null ) {
	    		// totalRead adds up the bytes so that the check after the try can tell a real
	    		// template from a missing or tiny one.
	    		byte[] bytes = new byte[1000];
	    		StringBuilder sb = new StringBuilder();
	    		int numRead = 0;
				while ((numRead = is.read(bytes)) >= 0) {
	    			sb.append(new String(bytes, 0, numRead));
	    			totalRead += numRead;
	    		}
	    		is.close();
			
	    		tpl = new Template(sb.toString());
	    		// Plain-text fields pass through htmlText, while BLURB, CONTACT and note bodies go
	    		// in as stored markup. A null field gets an empty string so that no variable is
	    		// left unassigned.
	    		tpl.assign("FIRST", htmlText(attendee.first_name));
	    		tpl.assign("LAST", htmlText(attendee.last_name));
	    		if (attendee.details != null) {
	    			tpl.assign("BLURB", attendee.details);
	    		} else {
	    			tpl.assign("BLURB", "");
	    		}
	    		if (attendee.title != null) {
	    			tpl.assign("TITLE", htmlText(attendee.title));
	    		} else {
	    			tpl.assign("TITLE", "");
	    		}
	    		if (attendee.company != null) {
	    			tpl.assign("COMPANY", htmlText(attendee.company));
	    		} else {
	    			tpl.assign("COMPANY", "");
	    		}
	    		if (attendee.contact_info != null) {
	    			tpl.assign("CONTACT", attendee.contact_info);
	    		} else {
	    			tpl.assign("CONTACT", "");
	    		}
	    		
	    		
	    		String photo = null;
	    		if (attendee.photo_url != null && attendee.photo_url.length() > 8) {
	    			if (!attendee.photo_url.startsWith("http://") && !attendee.photo_url.startsWith("https://")) {
	    				photo = "http://demo.example" + attendee.photo_url;
	    			} else {
	    				photo = attendee.photo_url;
	    			}
	    		} else if (attendee.facebook_photo != null && attendee.facebook_photo.length() > 8) {
	    			photo = attendee.facebook_photo;
	    		} else {
	    			photo = "file:///android_asset/images/person_80.png";
	    		}
	    		
	    		tpl.assign("PHOTO", htmlText(photo));
	    		
	    		StringBuilder linkBldr = new StringBuilder(256);
	    		// Counts buttons so that addLinkBtnLines can break after every second one. The
	    		// first button here skips that call, so with linkedin_page and twitter_name set,
	    		// the twitter button is number 2 and gets a <br/>.
	    		int numButtons = 0;
	    		if (attendee.linkedin_page != null && attendee.linkedin_page.length() > 8) {
	    			// linkedin_page is treated as a path after the fixed host, escaped by
	    			// jsString.
	    			linkBldr.append("&nbsp;<input type=\"button\" name=\"linked_btn\" class=\"linkedbutton\" ").
		    			append("onClick=\"parent.location='http://linkedin.com/").
		    			append(jsString(attendee.linkedin_page)).
		    			append("'\" title=\"\" />");
	    			numButtons++;
	    		}
	    		
	    		if (attendee.facebook_page != null && attendee.facebook_page.length() > 8) {
	    			linkBldr.append("&nbsp;<input type=\"button\" name=\"face_btn\" class=\"facebutton\" ").
	    				append("onClick=\"parent.location='");
	    			if (!attendee.facebook_page.startsWith("http:")) {
	    				if (!attendee.facebook_page.contains("facebook")) {
	    					linkBldr.append("http://m.facebook.com/").
	    						append(jsString(attendee.facebook_page));
	    				} else {
	    					linkBldr.append("http://").
	    						append(jsString(attendee.facebook_page));
	    				}
	    			} else {
	    				linkBldr.append(jsString(attendee.facebook_page));
	    			}
	    			linkBldr.append("'\" title=\"\" />");
	    			numButtons++;
	    			addLinkBtnLines(linkBldr, numButtons);
	    		}
	    		// Any non-empty name qualifies here, unlike the 8-character minimum for the other
	    		// links. The same name also goes into TWITTER as a feed block whose script call
	    		// gets the div id, 60 and the escaped name.
	    		if (attendee.twitter_name != null && attendee.twitter_name.length() > 0) {
    			    linkBldr.append("&nbsp;<input type=\"button\" name=\"twitter_btn\" class=\"twitterbutton\" ").
     			    	append("onClick=\"parent.location='http://mobile.twitter.com/").
     			    	append(jsString(attendee.twitter_name)).
     			    	append("'\" title=\"\" />");
	    			numButtons++;
	    			addLinkBtnLines(linkBldr, numButtons);
	    			tpl.assign("TWITTER", "<h2>Activity Feed</h2>" +
	    					"<div class=\"tweets event_group\" id=\"member_tweets\"></div>" +
	    					"<script type=\"text/javascript\">user_twitter_feed('member_tweets', 60, '" + 
	    					jsString(attendee.twitter_name) +"')</script>");
	    		} else {
	    			tpl.assign("TWITTER", "");
	    		}
	    		// isWebLink allows only http, https or values without a scheme, so a mailto: or
	    		// javascript: value gets no button.
	    		if (attendee.blog_url != null && attendee.blog_url.length() > 8 && isWebLink(attendee.blog_url)) {
	    			linkBldr.append("&nbsp;<input type=\"button\" name=\"blog_btn\" class=\"blogbutton\" ").
		    			append("onClick=\"parent.location='").
		    			append(jsString(attendee.blog_url.trim())).
		    			append("'\" title=\"\" />");
	    			numButtons++;
	    			addLinkBtnLines(linkBldr, numButtons);
	    		}
	    		if (attendee.web_url != null && attendee.web_url.length() > 8 && isWebLink(attendee.web_url)) {
	    			linkBldr.append("&nbsp;<input type=\"button\" name=\"web_btn\" class=\"webbutton\" ").
		    			append("onClick=\"parent.location='").
		    			append(jsString(attendee.web_url.trim())).
		    			append("'\" title=\"\" />");
	    			numButtons++;
	    			addLinkBtnLines(linkBldr, numButtons);
	    		} else if (attendee.co_url != null && attendee.co_url.length() > 8 && isWebLink(attendee.co_url)) {
	    			linkBldr.append("&nbsp;<input type=\"button\" name=\"web_btn\" class=\"webbutton\" ").
		    			append("onClick=\"parent.location='").
		    			append(jsString(attendee.co_url.trim())).
		    			append("'\" title=\"\" />");
	    			numButtons++;
	    			addLinkBtnLines(linkBldr, numButtons);
	    		}
	    		
	    		tpl.assign("LINKS", linkBldr.toString());
	    		
    			List<Session> sessionsList = dm.getSpeakerSessions(attendee.userId);
    			if (sessionsList.size() > 0) {
    				StringBuilder sessions = new StringBuilder(128);
    				
    				Iterator<Session> itr = sessionsList.iterator();
    				while (itr.hasNext()) {
    					sessions.append("<div class=\"session_link\">");
    					Session curSession = itr.next();
    					sessions.append("<a href=\"swift://session?id=" + curSession.serverId + "\">");
    					sessions.append(htmlText(curSession.name));
    					sessions.append("</a>");
    					sessions.append("</div>");
    				}
    				sessions.append("<p>&nbsp;</p>");
    				
    				tpl.assign("SESSIONS", sessions.toString());
    			} else {
    				Log.d("EventGuide", "no sessions for this speaker");
    				tpl.assign("SESSIONS", "");
    			}

    			// Notes are looked up under the type string "attendee", the same one that showNote
    			// and saveFavorite pass.
    			List<Note> notesList = dm.getNotes("attendee", attendee.userId);
    			if (notesList.size() > 0) {
    				StringBuilder notes = new StringBuilder(128);
    				
    				Iterator<Note> itr = notesList.iterator();
    				while (itr.hasNext()) {
    					notes.append("<div class=\"note\">");
    					Note curNote = itr.next();
    					notes.append(curNote.body);
    					notes.append("</div>");
    				}
    				tpl.assign("NOTES", notes.toString());
    			} else {
    				tpl.assign("NOTES", "");
    			}
    			
	    		// Parsing block main fills it from the values assigned above; tpl.out() returns
	    		// the result below.
	    		tpl.parse("main");
	    	} else {
	    		// need message and handle
	    		Log.d("EventGuide", "couldn't open template");
	    	}
    	} catch (FileNotFoundException e) {
    		// Each failure is only logged, and totalRead decides below what is shown.
    		Log.e("EventGuide", "couldn't find Attendee template");
    	} catch (NullPointerException e) {
    		Log.e("EventGuide", "null pointer while parsing template: " + e.getMessage());
    	} catch (IOException e) {
    		Log.e("EventGuide", "error opening Attendee template");
    	}
    	
    	// More than 20 bytes read means a template was loaded. A missing asset leaves totalRead at
    	// 0 and shows the short empty-item message instead.
    	if (totalRead > 20) {
    		try {
    			// The assets base path lets the template's relative references resolve.
    			loadHtmlDataWithBasePath(tpl.out(), "file:///android_asset");
    		} catch (IllegalStateException e) {
    			Log.e("EventGuide", "error while parsing user template: " + e.getMessage());
    		}
    	} else {
    		// TODO: ERROR handle this
    		loadHtmlData(Utils.webViewContent("<p><strong>" + 
    				getString(R.string.html_load_item_empty) + "</strong></p>", 
    				"transit.css"));
    	}
	}
	
	// HTML-encodes plain text for the template, keeping null as it is
	private static String htmlText(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
	// escapes a value for a single-quoted JavaScript string inside an HTML attribute or script
	private static String jsString(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	// a link button may only point to a web page or a relative location
	private static boolean isWebLink(String url) {
		String scheme = Uri.parse(url.trim()).getScheme();
		return scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https");
	}
	
	// every second button ends the line, otherwise just a space
	private void addLinkBtnLines(StringBuilder sb, int buttons) {
		// With 2 buttons this appends <br/>, and with 3 a space.
		if (buttons % 2 == 0) {
			sb.append("<br/>");
		} else {
			sb.append(" ");
		}
	}
	
	public void showNote() {
		Intent noteIntent = new Intent(this, NoteActivity.class);
		noteIntent.setData(Uri.parse("content://note/save_note?type=attendee&id=" + attendee.userId));
		startActivityForResult(noteIntent, 0);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK, whatever the request code, re-reads the record and renders it again so
		// that the new note appears.
		if (resultCode == RESULT_OK) {
			// note was added, reload html
			updateFinished(true);
		}
	}
	
	public void saveFavorite(View v) {
		Log.d("EventGuide", "saveFavorite");
		DataManager dMgr = new DataManager(this);
		// The attendee check makes a tap before any record has loaded do nothing.
		if (dMgr != null && attendee != null && dMgr.openPremiumDB()) {
			dMgr.saveFavorite("attendee", attendee.userId, true);
			
			dMgr.cleanUp();
			// Keeps the in-memory record in step with the saved flag.
			attendee.favorite = true;
			showDialog(DIALOG_FAVORITE);
			// Hides the button just as handleIntent does for an attendee who is already a
			// favorite.
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * showDialog builds each id only once and reuses it until removeDialog in onDestroy; unknown
	 * ids return null.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		Log.d("EventGuide", "onCreateDialog");
        Dialog dialog;
        switch(id) {
            case DIALOG_FAVORITE: 
            	dialog = createFavDialog();
            	break;
            default:
            	dialog = null;
            	break;
        }
        return dialog;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// TODO: need to unset select menu item when new activity goes active
		menu.add(Menu.NONE, MENU_CLOSE, Menu.NONE, R.string.menu_close);
		return true;
	}
	
	/* Handles item selections */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		
		switch (item.getItemId()) {
			case MENU_CLOSE:
				finish();
				break;
		}
		return true;
	}
    
    private Dialog createFavDialog() {
    	Log.d("EventGuide", "createFavDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("Favorite");
	        builder.setMessage(getString(R.string.add_favorite_person_msg));
	        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
				}
			});
        return builder.create();
    }
	
	public void loadHtmlData(String html) {
		loadingMsg.setVisibility(View.GONE); // just take down loading message for now, WebView
		// With no base URL, relative asset references can't resolve; this is used only for the
		// empty-item message.
		webVw.loadData(html, "text/html", "utf-8");
	}
	
	public void loadHtmlDataWithBasePath(String html, String path) {
		loadingMsg.setVisibility(View.GONE); // just take down loading message for now, WebView
		webVw.loadDataWithBaseURL(path, html, "text/html", "utf-8", null);
	}
	
	private void loadSessionDetail(int sessionId) {
    	Intent i = new Intent(this, SessionDetailActivity.class);
	    i.setData(Uri.parse("content://session/view_detail?id=" + sessionId));
	    Utils.trackPageViews("/Sessions/" + sessionId);
	    startActivity(i);
	    // Closing this profile means Back from the session goes to the screen that came before it.
	    finish();
    }
	
    private class PersonWebViewClient extends WebViewClient {
    	/**
    	 * Returning true for every URL keeps all navigation inside this app's handling rather than
    	 * an outside browser.
    	 */
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		if (url.startsWith("swift:")) {
    			// our own loading here
    			Log.d("EventGuide", "clicked a swift button: " + url);
    			Uri linkUri = Uri.parse(url);
    			
    			String idString = linkUri.getQueryParameter("id");
    			if (idString != null && linkUri.getAuthority().equalsIgnoreCase("session")) {
    				int sessionId = Integer.parseInt(idString);
    				if (sessionId > 0) {
    					Log.d("EventGuide", "open session " + sessionId);
    					loadSessionDetail(sessionId);
    				}
    			}
    		} else {
    			// Other URLs, including the link buttons' targets, load inside this WebView.
    			view.loadUrl(url);
    		}
            return true;
        }
    }
}
