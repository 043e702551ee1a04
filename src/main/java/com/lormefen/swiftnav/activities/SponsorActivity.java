/*
 * Shows one sponsor's details in a WebView filled from the sponsor_detail.tmpl asset. handleIntent
 * reads the sponsor id from a content URI, loads the sponsor from the premium database, sets the
 * title, renders the page with showSponsorHtml and then starts a sponsor updater; when that
 * updater or the note screen reports changes, updateFinished reloads the sponsor and renders
 * again. Buttons inside the page navigate through swift: links, which SponsorWebViewClient turns
 * into attendee, map or message-request screens, while the native favourite and note buttons save
 * a favourite or open NoteActivity. The sponsor field is the state that all of these steps share.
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
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lormefen.aaps_nbc.R;
import com.lormefen.swiftnav.Constants;
import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.EventDataManager;
import com.lormefen.swiftnav.models.data.VenueLocation;
import com.lormefen.swiftnav.models.data.premium.Attendee;
import com.lormefen.swiftnav.models.data.premium.Note;
import com.lormefen.swiftnav.models.data.premium.Sponsor;
import com.lormefen.swiftnav.models.updaters.AsyncUpdater;
import com.lormefen.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import net.sf.jtpl.Template;

public class SponsorActivity extends Activity implements AsyncUpdater.OnUpdateListener, Constants {


	private static final String TAG="SponsorDetail";
	private static final int DIALOG_FAVORITE = 1;
	
	/**
	 * Set by handleIntent and replaced by the reload in updateFinished; showNote, updateFinished
	 * and the swift: link handler read its fields directly.
	 */
	private Sponsor sponsor;
	private TextView loadingMsg;
	/**
	 * Applied to the window only in onResume, so a change made in updateFinished appears on the
	 * next resume.
	 */
	private String pageTitle = "Sponsor";
	private WebView webVw;
	/**
	 * Updater started by handleIntent; it reports back through updateFinished.
	 */
	private AsyncUpdater fetchResults;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.session_detail_view);
		
		webVw = (WebView) findViewById(R.id.web_view);
		WebSettings webSettings  = webVw.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(false);
		// Needed because every generated button acts through an inline onClick script, and the
		// reps button calls hide_show_reps().
		webSettings.setJavaScriptEnabled(true);
		// Sends every link click in the page to SponsorWebViewClient instead of letting the
		// WebView follow it.
		webVw.setWebViewClient(new SponsorWebViewClient());
		loadingMsg = (TextView) findViewById(android.R.id.empty);
		findViewById(R.id.favorite_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {                           
				saveFavorite(v);
			}
		});
		
		
		findViewById(R.id.note_button).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {                           
				showNote();
			}
		});

		// onNewIntent runs the same parsing, so a reused instance switches to the new sponsor.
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
		// Drops the managed favourite dialog so it is not kept for the destroyed activity.
		removeDialog(DIALOG_FAVORITE); //a bit of extra insurance
	}
	
	@Override
	 protected void onNewIntent(Intent newIntent) {
	 	 // setIntent comes first so later getIntent calls return the new intent.
	 	 setIntent(newIntent);
	 	 handleIntent(newIntent);
	 }
	
	@Override
	public void updateFinished(boolean foundChanges) {
	
		//turn off progress indicator
		Log.d("AAPSNBC","finished JSON at "+SystemClock.elapsedRealtime());
		setProgressBarIndeterminateVisibility(false);
		
		if(foundChanges) {
			DataManager dMgr = new DataManager(this);
			
			// The id is saved before sponsor is reassigned, because getSponsor may return null and
			// the id would be lost with it.
			int oldId = sponsor.serverId;
			if (dMgr.openPremiumDB()) {
				//refetch details of sponsor
				sponsor = dMgr.getSponsor(oldId);
				if(sponsor != null){
					//update title to make sure we don't have Booth twice				
					pageTitle=sponsor.booth;
					
					if(sponsor !=null && sponsor.favorite) {
						//hide the button so user doesn't try to favorite it again
						Button favButton = (Button) findViewById(R.id.favorite_button);
						if (favButton != null) {
							favButton.setVisibility(View.GONE);
						}
					}
		
					//update HTML to make sure we have all the reps
					showSponsorHtml(dMgr);
				}
				dMgr.cleanUp();
			}
		}
	}

	private void handleIntent(Intent intent) {

		// Stays -1 when the URI is missing, has another scheme or path, or lacks an id, and is set
		// back to -1 when no sponsor matches; all of these end in the error page below.
		int serverID = -1;
		Uri detailUri = intent.getData();
		// Accepted form: a content URI with path /view_detail and query id=42 gives serverID 42;
		// the authority is not checked.
		if(detailUri != null && detailUri.getScheme().equalsIgnoreCase("content")) {
			String idString = detailUri.getQueryParameter("id");
			if(idString != null && detailUri.getEncodedPath().equalsIgnoreCase("/view_detail")) {
				serverID = Integer.parseInt(idString);
				
				//  verify details
				if(serverID > 0) {
					Log.d(TAG,"SponsorActivity id: "+idString);
					
					DataManager dMgr = new DataManager(this);
					if(dMgr.openPremiumReadableDB()) {

						sponsor = dMgr.getSponsor(serverID);
						// Title rule: a booth value starting with 'Booth' or 'booth' is used as
						// is, anything else gets 'Tabletop ' in front, e.g. '12' becomes 'Tabletop
						// 12'.
						if(sponsor != null) {
							// Record the Sponsor to Google Analytics
							
							Utils.trackPageViews("/Sponsor/"+sponsor.slug);
				      		
							//clean up name a bit
							if((sponsor.booth).startsWith("Booth") || (sponsor.booth).startsWith("booth")) {
								// the database is already populated with "Booth" in it
								pageTitle=sponsor.booth;
							}else{
								// the database is not populated with "Booth" in it
								pageTitle="Tabletop "+sponsor.booth;
							}
	
							if(sponsor !=null && sponsor.favorite) {
								//hide the button so user doesn't try to favorite it again
								Button favButton = (Button) findViewById(R.id.favorite_button);
								if (favButton != null) {
									favButton.setVisibility(View.GONE);
								}
							}
	
							//update HTML to make sure we have all the reps
							showSponsorHtml(dMgr);
							// The database is released before the updater starts; updateFinished
							// later opens its own DataManager.
							dMgr.cleanUp();
							
						    // Kick off the background thread to reload
						    fetchResults = DataManager.getSponsorUpdater(this, sponsor);
							// true means a background fetch began, so the spinner enabled by
							// FEATURE_INDETERMINATE_PROGRESS in onCreate stays on until
							// updateFinished.
							if(fetchResults.update()){
								setProgressBarIndeterminateVisibility(true);
							}
						}else{
							dMgr.cleanUp();
							Log.w("SponsorDetail","Unable to find details for ID: " + serverID);
							serverID = -1;
						}
					}
				}
			}
		}

		if(serverID < 0) {
			Log.d(TAG,"serverId < 0, showing error msg");
			// The base URL is the asset folder, so relative references in the generated page
			// resolve to bundled assets.
			loadHtmlDataWithBasePath(Utils.webViewContent("<p><strong>"+getString(R.string.html_load_failed)+"</strong></p>", "transit.css"),"file:///android_asset/");
		}
	}
	
	//set up HTML display for Sponsor
	//TODO: improve Template class so that we can make this buttons work using js instead of setting name
	//and then building up the buttons here.  That will make this a whole lot shorter and easer to follow
	private void showSponsorHtml(DataManager dm) {
		
		// bytesRead ends up equal to the template's length and decides at the end between
		// rendering the template and the empty-item message; an asset of 20 bytes or fewer falls
		// back to the message.
		int bytesRead = 0;
		Template sponsorTmpl = null;
		
		try{
			InputStream is = getAssets().open("sponsor_detail.tmpl");
			if(is != null) {
				// Reads the asset in chunks of up to 1000 bytes until read() returns -1.
				byte[] buffer = new byte[1000];
				int numRead;
				StringBuilder sb = new StringBuilder();
				while((numRead = is.read(buffer)) >= 0) {
					sb.append(new String(buffer, 0, numRead));
					bytesRead += numRead;
				}
				is.close();
				sponsorTmpl = new Template(sb.toString());
	
				// The label is blank when there is no industry, so no heading shows without text
				// under it.
				if(sponsor.industry != null && sponsor.industry.length() > 0) {
					sponsorTmpl.assign("NAME", "Expertise:");
				} else {
					sponsorTmpl.assign("NAME", "");
				}
				
				// Every '_medium' is removed from the file name, e.g. 'logo_medium.png' becomes
				// 'logo.png'.
				sponsorTmpl.assign("LOGO_URL", sponsor.logoFileName.replaceAll("_medium", ""));
				
				// BLURB goes in without HTML encoding, unlike INFO and the rep names, so the
				// stored details render as markup.
				sponsorTmpl.assign("BLURB", sponsor.details);
				// INFO order: the encoded industry if present; else the booth text when it already
				// starts with Booth/booth (the capitalised case also needs blog_url); else 'Booth
				// ' plus the booth when blog_url is set, e.g. booth '12' with a blog URL gives
				// 'Booth 12'; else empty.
				if(sponsor.industry != null && sponsor.industry.length() > 0) {
					sponsorTmpl.assign("INFO", TextUtils.htmlEncode(sponsor.industry));
					
				} else if ((sponsor.blog_url != null && (sponsor.booth).startsWith("Booth")) || sponsor.booth.startsWith("booth")) {
					sponsorTmpl.assign("INFO", TextUtils.htmlEncode(sponsor.booth));
					
				} else if (sponsor.blog_url != null && sponsor.booth.length() > 0) {
					sponsorTmpl.assign("INFO", TextUtils.htmlEncode("Booth "+sponsor.booth));
					
				}else{
					sponsorTmpl.assign("INFO", "");
				}

				// numButtons counts buttons placed so far; each even count is followed by <br/>,
				// giving two per row, e.g. map, blog and web yield 'map blog<br/>web '.
				int numButtons = 0;
				
				StringBuilder linkBldr = new StringBuilder(1024);
				
				if(sponsor.booth != null && sponsor.booth.length() >0) {
					// Each button navigates by setting parent.location from an inline onClick;
					// values pass through jsAttr because they sit in a single-quoted script string
					// inside a double-quoted HTML attribute.
					linkBldr.append("&nbsp;<input type=\"button\" name=\"map_btn\" class=\"mapbutton\" onClick=\"parent.location='swift://venue_map?id=" +
							jsAttr(sponsor.slug) + "'\" />");
					numButtons++;
					linkBldr.append(" ");
				}
				
				if(sponsor.blog_url != null && sponsor.blog_url.length() > 0) {
					
					// An http: blog URL opens the external browser through SponsorWebViewClient;
					// any other scheme, https: included, loads in this WebView.
					linkBldr.append("&nbsp;<input type=\"button\" name=\"blog_btn\" class=\"blogbutton\" onClick=\"parent.location='" +
							jsAttr(sponsor.blog_url) + "'\" />");
					numButtons++;
	                if(numButtons % 2 == 0) {
	                    linkBldr.append("<br/>");
	                }else{
	                    linkBldr.append(" ");
	                } 
				}
				
	            if(sponsor.web_url != null && sponsor.web_url.length() > 0) {
	                
	                linkBldr.append("&nbsp;<input type=\"button\" name=\"web_btn\" class=\"webbutton\" onClick=\"parent.location='" +
	                        jsAttr(sponsor.web_url) + "'\" />");
	                numButtons++;
	                if(numButtons % 2 == 0) {
	                    linkBldr.append("<br/>\n");
	                }else{
	                    linkBldr.append(" ");
	                }
	            }
	            
	            // private_msg adds two buttons, meeting and literature requests, both handled as
	            // swift: links that lead to loadRequestDialog.
	            if(sponsor.private_msg) {
	                
	                linkBldr.append("&nbsp;<input type=\"button\" name=\"req1_btn\" class=\"req1button\" onClick=\"parent.location='swift://req_meeting?id=" +
	                		jsAttr(sponsor.slug) + "'\" />");
	                numButtons++;
	                if(numButtons % 2 == 0) {
	                    linkBldr.append("<br/>\n");
	                }else{
	                    linkBldr.append(" ");
	                }
	                
	                linkBldr.append("&nbsp;<input type=\"button\" name=\"req2_btn\" class=\"req2button\" onClick=\"parent.location='swift://req_literature?id=" +
	                		jsAttr(sponsor.slug) + "'\" />");

	                numButtons++;
	                if(numButtons % 2 == 0) {
	                    linkBldr.append("<br/>\n");
	                }else{
	                    linkBldr.append(" ");
	                }
	            }

				// Ids with no attendee row are skipped, but the reps toggle button is still added
				// whenever the id array is non-empty.
				if(sponsor.repIds != null && sponsor.repIds.length > 0) {
				    StringBuilder reps = new StringBuilder();
				    Attendee rep;
				    for(int i=0; i<sponsor.repIds.length; i++ ) {
				        rep = dm.getAttendee(sponsor.repIds[i]);
				        if(rep != null) {
				        	reps.append("&nbsp;<input type=\"button\" class=\"replinkbutton\" onClick=\"parent.location='");
				        	reps.append("swift://attendee?id=").append(rep.userId);
				        	// Spaces become underscores and first and last names are joined by
				        	// '_', then URI-encoded and escaped, e.g. first 'A B' and last 'C'
				        	// give 'A_B_C'.
				        	reps.append("&amp;name=").append(jsAttr(Uri.encode(rep.first_name.replace(" ", "_") + "_" + rep.last_name.replace(" ","_"))));
				        	reps.append("'\" value=\"");
				        	reps.append(TextUtils.htmlEncode(rep.first_name + " " + rep.last_name));
				        	reps.append("\" /><br/> ");
				        }
				    }
				    sponsorTmpl.assign("REPS", reps.toString());
					// This button navigates nowhere; it calls hide_show_reps() in the page to show
					// or hide the REPS block.
					linkBldr.append("&nbsp;<input type=\"button\" name=\"reps_btn\" class=\"repbutton\" onClick=\"hide_show_reps();\" />");
					numButtons++;
	                if(numButtons % 2 == 0) {
	                    linkBldr.append("<br/>\n");
	                }else{
	                    linkBldr.append(" ");
	                }
				} else {
				    sponsorTmpl.assign("REPS", "");
				}

				sponsorTmpl.assign("LINK_BUTTONS", linkBldr.toString());

				// get any notes & show them
				List<Note> notesList = dm.getNotes("sponsor", sponsor.serverId);
				if(notesList.size() > 0) {
				    StringBuilder notes = new StringBuilder(128);
				    Iterator<Note> itr = notesList.iterator();
				    while(itr.hasNext()) {
				        notes.append("<div class=\"note\">");
				        notes.append(itr.next().body);
				        notes.append("</div>");
				    }
				    sponsorTmpl.assign("NOTES", notes.toString());
				} else {
				    sponsorTmpl.assign("NOTES", "");
				}

			    // parse must run before out(), which is called below to get the filled page.
			    sponsorTmpl.parse("main");
			}else{
				Log.d(TAG,"couldn't open template");
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG,"couldn't find Sponsor template");
		} catch (NullPointerException e ) {
			Log.e(TAG,"null pointer while parsing template: " + e.getMessage());
		} catch(IOException e) {
			Log.e(TAG,"error opening Sponsor template");
		}
		
		if(bytesRead > 20) {
			try {
				loadHtmlDataWithBasePath(sponsorTmpl.out(),"file:///android_asset");
			}catch(IllegalStateException e) {
				Log.e(TAG,"error while parsing template: "+e.getMessage());
			}
		}else{
			// With a missing or short template, a plain message page is loaded through loadData,
			// which has no base URL.
			loadHtmlData(Utils.webViewContent("<p><strong>"+ getString(R.string.html_load_item_empty)+"</strong></p>", "transit.css"));
		}
		
	}
	
	/**
	 * Backslashes are escaped first so the escapes added next aren't doubled; then quote, newline
	 * and CR are escaped for a single-quoted script string and the result is HTML-encoded, e.g.
	 * O'Neil becomes O\&#39;Neil, which the attribute decodes back to O\'Neil.
	 */
	private static String jsAttr(String s) {
		return TextUtils.htmlEncode(s.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r"));
	}
	
	/**
	 * Opens NoteActivity for this sponsor with request code 0; a RESULT_OK reply reaches
	 * onActivityResult, which renders the page again.
	 */
	public void showNote() {
		Intent noteIntent = new Intent(this, NoteActivity.class);
		noteIntent.setData(Uri.parse("content://note/save_note?type=sponsor&id="+sponsor.serverId));
		startActivityForResult(noteIntent,0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked; RESULT_OK is handled like an update that found changes.
		if(resultCode == Activity.RESULT_OK) {
			Log.d("AAPSNBC","note was created, reload sponsor");
			updateFinished(true);
		}
	}
		
	
	/**
	 * Marks the favourite both in the database and in memory, so a later render keeps the button
	 * hidden, then shows the confirmation and hides the tapped button.
	 */
	public void saveFavorite(View v) {
		Log.d(TAG,"saveFavorite");
		
		DataManager dMgr = new DataManager(this);
		if(dMgr != null && sponsor != null && dMgr.openPremiumDB()) {

			if(sponsor != null) {
				dMgr.saveFavorite("sponsor", sponsor.serverId, true);
				dMgr.cleanUp();
				sponsor.favorite = true;
				// showDialog builds the dialog once through onCreateDialog and reuses it
				// afterwards; onDestroy removes it.
				showDialog(DIALOG_FAVORITE);
				v.setVisibility(View.GONE);
			}
		}
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog popup;
        // Only DIALOG_FAVORITE is known; any other id returns null.
        switch(id) {
            case DIALOG_FAVORITE:
                popup = createFavDialog();
                break;
                
            default:
                popup = null;
                break;
        }
        
        return popup;
    }
	
	private Dialog createFavDialog(){
		//set up dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Favorite");
		builder.setMessage(getString(R.string.add_favorite_sponsor_msg));
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		return builder.create();
	}
	
	// methods for handling HTML / WebView stuff
	public void loadHtmlData(String html) {
		// Both loaders hide the loading message first so it is not left above the page.
		loadingMsg.setVisibility(View.GONE);
		webVw.loadData(html, "text/html", "utf-8");
	}
	
	public void loadHtmlDataWithBasePath(String html, String path) {
		loadingMsg.setVisibility(View.GONE);
		webVw.loadDataWithBaseURL(path, html, "text/html", "utf-8", null);
	}
	
    /**
     * finish() takes this screen off the stack, so Back from the person screen skips it; the name
     * query already has underscores from the link built in showSponsorHtml.
     */
    private void loadPersonDetail(int userId, String fullName) {
        Intent i = new Intent(this, PersonDetailActivity.class);
        i.setData(Uri.parse("content://person/view_detail?id=" + userId));

        // point google analytics to this page
        Utils.trackPageViews("/Attendees/"+fullName.replace(' ', '_'));
        
        startActivity(i);
        finish();
    }
    
    private void loadRequestDialog(String req_type) {
        // A non-empty username is required, otherwise only a toast appears; req_type goes through
        // to the message screen and picks the analytics suffix, 1 for req_meeting and 2 for
        // anything else.
        if(EventDataManager.username(this, -1).length() > 0) {
            Intent i = new Intent(this, SendMessageActivity.class);
            i.setData(Uri.parse("content://message/send_msg?type="+req_type+"&id="+sponsor.serverId));
            // point google analytics to this page
            if (req_type.equals("req_meeting")){
            	Utils.trackPageViews("/Sponsor/"+sponsor.serverId+ "/Send_message/1");
            }else{
            	Utils.trackPageViews("/Sponsor/"+sponsor.serverId+ "/Send_message/2");
            }
            startActivity(i);
            finish();
        } else {
            Toast.makeText(this, R.string.request_failed_msg, Toast.LENGTH_LONG).show();
        }
    }
	
	 /**
     * our own WebViewClient that handles swift: links, opens http links in the browser
     * and loads other links in the same WebView.
     */
    private class SponsorWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The method always returns true, so the WebView never follows a link itself; swift:
            // links pick a screen by their authority.
            if(url.startsWith("swift:")) {
                Uri linkUri = Uri.parse(url);
                String idString = linkUri.getQueryParameter("id");
                
                if (idString != null && linkUri.getAuthority().equalsIgnoreCase("attendee")) {
                    int userId = Integer.parseInt(idString);
                    if(userId > 0) {
                    	Log.d(TAG,"open attendee " + userId);
                        loadPersonDetail(userId, linkUri.getQueryParameter("name"));
                    }
                } else if(idString != null && linkUri.getAuthority().equalsIgnoreCase("venue_map")) {
                	// The booth text is the location name looked up on the map; the activity
                	// finishes afterwards whether or not a location was found.
                	if(sponsor.booth!= null && sponsor.booth.length() > 0) {
                		Log.d(TAG,"show booth on the map: "+sponsor.booth);
                		DataManager dMgr = new DataManager(SponsorActivity.this);
                		if(dMgr.openPremiumDB()) {
                			VenueLocation loc = dMgr.getLocationByName(sponsor.booth, true, "");
                			if(loc != null) {
                				Utils.showVenueLocation(SponsorActivity.this, loc.floor, loc.xCoord, loc.yCoord);
                			}else{
                                Toast.makeText(SponsorActivity.this, R.string.show_detail_failed, Toast.LENGTH_SHORT).show();
                			}
                		}
                		dMgr.cleanUp();
                	}else{
                		Log.d(TAG,"sponsor has no booth, should not be showing the \"Map\" button");
                	}
                	finish();
                } else if("req_meeting".equals(linkUri.getAuthority()) || "req_literature".equals(linkUri.getAuthority())){
                   // The authority doubles as the request type, matching the req_meeting value
                   // that loadRequestDialog checks.
                   loadRequestDialog(linkUri.getAuthority());
                } else {
                	//we should never hit this
                    Log.e(TAG, "no ID or unknown swift link: "+linkUri.getAuthority());
                }
            } else if(url.startsWith("http:")) {
            		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            		startActivity(browser);

            }else{
                view.loadUrl(url);
            }
 
            return true;
        }
           
      }
}
