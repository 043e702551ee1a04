/*
 * Shows a Twitter search feed in a WebView and offers actions for each tweet. Every resume, and
 * every tap on the reload button, cancels any unfinished SearchTwitterTask and starts a new one.
 * That task fetches the search JSON off the UI thread, fills tweetHash keyed by tweet id and
 * builds an HTML fragment. onProgressUpdate hands the fragment to showTwitterSearchResults, which
 * merges it into the twitter.tmpl asset and loads the page. A tweet:<id> link in the page goes
 * through TwitterViewClient to showTweetActions, which stores the id in tweetGuid and shows a
 * managed dialog that onPrepareDialog binds to that tweet's data.
 */
package com.lormefen.swiftnav.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.lormefen.swiftnav.models.data.Tweet;
import com.lormefen.twitter.TwitterStatusActivity;
import com.lormefen.util.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Hashtable;

import net.sf.jtpl.Template;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.curiouscreature.android.util.HttpManager;
import org.curiouscreature.android.util.IOUtilities;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TwitterActivity extends Activity implements Constants, View.OnClickListener {

	/**
	 * Applied to the window title on every resume.
	 */
	private String sectionTitle = "Twitter Feed";
	private WebView webVw;
	private TextView loadingMsg;
	/**
	 * Holds the current or last search, so that a new search or onDestroy can cancel one that has
	 * not finished.
	 */
	private SearchTwitterTask searchTask;

	/**
	 * Status codes returned by doInBackground; only STATUS_NOT_LOADED makes onPostExecute show the
	 * failure toast.
	 */
	private static final int STATUS_SUCCESS = 0;
	private static final int STATUS_CANCELLED = 1;
	private static final int STATUS_NOT_LOADED = 3;
	/**
	 * Id of the managed dialog, shared by showDialog, dismissDialog and removeDialog.
	 */
	private static final int DIALOG_TWEET_ACTION = 0;

	/**
	 * Static, so every instance shares it; it is set in onCreate and read by the background task.
	 */
	private static String searchURL;

	/**
	 * Filled by SearchTwitterTask and read by prepareTweetActions, which looks up the tweet whose
	 * id is in tweetGuid.
	 */
	private Hashtable<String, Tweet> tweetHash;
	private String tweetGuid;
	private String twitterHashtag;
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.twitter_view);
		
		webVw = (WebView) findViewById(R.id.info_webview);
		loadingMsg = (TextView) findViewById(android.R.id.empty);
		
        final WebSettings webSettings = webVw.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        // Every navigation in the page passes through TwitterViewClient, which is how tweet: links
        // reach showTweetActions.
        webVw.setWebViewClient(new TwitterViewClient());

        findViewById(R.id.tweet_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTwitter();
			}
		});

        findViewById(R.id.reload_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The loading message is shown again here; loadHtmlData and
				// loadHtmlDataWithBasePath hide it once content arrives.
				loadingMsg.setVisibility(View.VISIBLE);
			    // Any unfinished search is cancelled before the field is replaced, so the older
			    // task is not left running untracked.
			    if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED)
		        	searchTask.cancel(true);

			    setProgressBarIndeterminateVisibility(true);
		        // execute() returns the same task object, hence the cast.
		        searchTask = (SearchTwitterTask) new SearchTwitterTask().execute();
			}
		});
        
        tweetHash = new Hashtable<String, Tweet>();
        try {
	        // The hashtag is URL-encoded into the query. If UTF-8 is reported unsupported, a
	        // fixed, pre-encoded query and hashtag are used instead.
	        searchURL = "http://search.twitter.com/search.json?rpp=40&q=" 
	        		+ URLEncoder.encode("ExampleNews", "UTF-8");
            // showTwitter passes this value as the data URI to TwitterStatusActivity.
            twitterHashtag = "ExampleNews";
	        } catch (UnsupportedEncodingException e) {
	        	searchURL = "http://search.twitter.com/search.json?rpp=40&q=%23DMA2010";
	            twitterHashtag = "#DMA2010";
	        }
    }
    
    /**
     * Handles the retweet and link buttons of the actions dialog. The dialog is always dismissed
     * first. A button tagged by prepareTweetActions (the retweet text) opens TwitterStatusActivity
     * with that text as its data. An untagged button only closes the dialog.
     */
    public void onClick(View v) {
    	dismissDialog(DIALOG_TWEET_ACTION);
    	if (v.getTag() != null) {
    		Log.d("ExampleApp", "retweet: " + v.getTag());
    		Intent twitterIntent = new Intent(this, TwitterStatusActivity.class);
    		twitterIntent.setData(Uri.parse((String) v.getTag()));
    		startActivity(twitterIntent);
    	}
    }

    @Override
    public void onResume() {
      super.onResume();
      // Because a fresh search starts on each resume, coming back to the screen refreshes the
      // feed.
      getWindow().setTitle(sectionTitle);
      if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED)
        	searchTask.cancel(true);

      setProgressBarIndeterminateVisibility(true);
      searchTask = (SearchTwitterTask) new SearchTwitterTask().execute();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
		// Once a task is cancelled, AsyncTask does not call its onPostExecute, so no toast or
		// spinner change reaches the destroyed activity.
		if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
			searchTask.cancel(true); 
			searchTask = null;
		}
		// Drops the managed dialog so that it is not kept after the activity is gone.
		removeDialog(DIALOG_TWEET_ACTION);
    }
	
	/**
	 * Loads the markup with no base URL, unlike loadHtmlDataWithBasePath; it is used for the
	 * empty-state message.
	 */
	public void loadHtmlData(String data) {
		loadingMsg.setVisibility(View.GONE);
		webVw.loadData(data, "text/html", "utf-8");
	}

	/**
	 * The base path lets relative references in the template resolve against the app's assets
	 * folder.
	 */
	public void loadHtmlDataWithBasePath(String data, String basePath) {
		loadingMsg.setVisibility(View.GONE);
		webVw.loadDataWithBaseURL(basePath, data, "text/html", "utf-8", null);
	}
    
	public void showTwitter() {
		Intent twitterIntent = new Intent(this, TwitterStatusActivity.class);
		twitterIntent.setData(Uri.parse(twitterHashtag));
		startActivity(twitterIntent);
	}
	
	private void showTwitterFailMessage() {
		Toast.makeText(this, R.string.show_detail_failed, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Reads the template asset in 1000-byte chunks, assigns the tweet HTML to its TWITTER variable
	 * and parses the main block. It then loads tpl.out() only if more than 20 bytes of template
	 * were read. For example, a 15-byte template leaves totalRead at 15, so the empty-state
	 * message styled by transit.css is shown instead.
	 */
	private void showTwitterSearchResults(String tweets) {
		Template tpl = null;
		int totalRead = 0;
    	try {
    		InputStream is = getAssets().open("twitter.tmpl");
    		if (is != null) {
    			byte[] bytes = new byte[1000];
    			StringBuilder sb = new StringBuilder();
    			int numRead = 0;
    			while ((numRead = is.read(bytes)) >= 0) {
    				sb.append(new String(bytes, 0, numRead));
    				totalRead += numRead;
    			}
    			is.close();

    		    tpl = new Template(sb.toString());
    		    tpl.assign("TWITTER", tweets);
    		    tpl.parse("main");
    		}
    		else {
    			Log.d("ExampleApp", "couldn't open template");
    		}
    	} catch (FileNotFoundException e) {
    		Log.e("ExampleApp", "couldn't find Twitter template");
    	} catch (IOException e) {
    		Log.e("ExampleApp", "error opening Twitter template");
    	}
		
    	// totalRead counts template bytes, not tweets. A missing asset throws
    	// FileNotFoundException before any read, which leaves totalRead at 0 and selects the
    	// empty-state branch.
    	if (totalRead > 20)
    		loadHtmlDataWithBasePath(tpl.out(), "file:///android_asset");
    	else
    		loadHtmlData(Utils.webViewContent("<p><strong>" + getString(R.string.html_load_item_empty) + "</strong></p>", "transit.css"));
	}
	
	/**
	 * Called from TwitterViewClient. The id is stored because onPrepareDialog, which runs on every
	 * show, needs it to find the tweet.
	 */
	public void showTweetActions(String tweetGuid) {
        Log.d("ExampleApp", "show dialog for tweet " + tweetGuid);
        this.tweetGuid = tweetGuid;
        showDialog(DIALOG_TWEET_ACTION);
	}
	
	/**
	 * onCreateDialog runs once per id until removeDialog is called; later shows reuse the same
	 * dialog and only re-run onPrepareDialog.
	 */
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
	    case DIALOG_TWEET_ACTION:
	        dialog = createTweetDialog();
	        break;
	    default:
	        dialog = null;
	    }
	    return dialog;
	}
	
	protected void onPrepareDialog(int id, Dialog dialog) {
	     switch(id) {
	     case DIALOG_TWEET_ACTION:
	         prepareTweetActions(dialog);
	         break;
	     default:
	         break;
	     }
	 }

	/**
	 * Builds only the shell of the dialog; the per-tweet labels, tags and listeners are applied in
	 * prepareTweetActions each time it is shown.
	 */
	private Dialog createTweetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Twitter actions");

		View buttonsView = LayoutInflater.from(this).inflate(R.layout.twitter_actions, null);
		Button retweetBtn = (Button) buttonsView.findViewById(R.id.retweet_btn);
		retweetBtn.setOnClickListener(this);
		Button linkBtn = (Button) buttonsView.findViewById(R.id.web_link_btn);
		linkBtn.setOnClickListener(this);

		builder.setView(buttonsView);
		builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		return builder.create();
	}
	
	/**
	 * Rebinds the buttons to the tweet named by tweetGuid. If that id is not in tweetHash, for
	 * example after a new search has cleared it, the dialog is cancelled.
	 */
	private void prepareTweetActions(final Dialog d) {
		final Tweet tweet = tweetHash.get(tweetGuid);
		if (tweet != null) {
			Button userBtn = (Button) d.findViewById(R.id.user_page_btn);
			userBtn.setText(tweet.fromUser + "'s page");
			userBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TwitterActivity.this.dismissDialog(DIALOG_TWEET_ACTION);
					TwitterActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://mobile.twitter.com/" + tweet.fromUser)));
				}
			});

			Button retweetBtn = (Button) d.findViewById(R.id.retweet_btn);
			// onClick reads this tag. For a tweet from user x with text hi, the tag is "RT @x hi".
			retweetBtn.setTag("RT @" + tweet.fromUser + " " + tweet.text);
			retweetBtn.setOnClickListener(this);

			Button linkBtn = (Button) d.findViewById(R.id.web_link_btn);
			final String foundLink = Utils.findUrlInString(tweet.text);
			if (foundLink != null && foundLink.length() > 8) {
				linkBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						TwitterActivity.this.dismissDialog(DIALOG_TWEET_ACTION);
						TwitterActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(foundLink)));
					}
				});
				linkBtn.setVisibility(View.VISIBLE);
			}
			else
				linkBtn.setVisibility(View.GONE);
		}
		else {
			Log.e("ExampleApp", "could not find tweet for guid: " + tweetGuid);
			d.cancel();
		}

	}

	private class TwitterViewClient extends WebViewClient {
	    /**
	     * Returning true means the WebView does not handle the navigation itself. tweet: ids open
	     * the actions dialog, and any other URL is loaded in the same view.
	     */
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	// links of the form "tweet:<guid>" open the actions dialog for that tweet
	    	if (url.startsWith("tweet:"))
	    		showTweetActions(url.replaceFirst("tweet:", ""));
	    	else
	    		view.loadUrl(url);
	    	return true;
	    }
	}

	/**
	 * Takes no input. It publishes the finished HTML fragment as progress and returns one of the
	 * STATUS_ codes.
	 */
	private class SearchTwitterTask extends AsyncTask<Void, String, Integer> {
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Exits early if the task was cancelled before it began running.
			if (isCancelled())
				return STATUS_CANCELLED;

			String response = null;
			HttpEntity entity = null;
			boolean succeeded = false;

			// The map is cleared first so that it holds only this search's tweets; if the search
			// fails, it stays empty.
			tweetHash.clear();

			try {
	            final HttpGet getRequest = new HttpGet(searchURL);
	            Log.d("ExampleApp", "loading twitter search: " + searchURL);

	            final HttpResponse resp = HttpManager.execute(getRequest);
	            // A response other than 200 returns before the entity is assigned, so the finally
	            // block has nothing to consume.
	            if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	                return STATUS_NOT_LOADED;
	            }

	            entity = resp.getEntity();
	            InputStream in = null;
	            OutputStream out = null;
	            try {
	                in = entity.getContent();

	                // Read the entire stream immediately
	                final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
	                // The whole response body is buffered in memory before it is decoded and
	                // parsed.
	                out = new BufferedOutputStream(dataStream, 4096);
	                IOUtilities.copy(in, out);
	                out.flush();

	                final byte[] data = dataStream.toByteArray();
	                // The bytes are decoded with the platform's default charset.
	                response = new String(data);
	                Log.d("ExampleApp", "got bytes: " + response.length());
	            } catch (IllegalArgumentException e) {
	                Log.e("ExampleApp", "Illegal url: " + searchURL);
	            } catch (IOException e) {
	                Log.e("ExampleApp", "Could not load json from " + searchURL);
	            } finally {
	                IOUtilities.closeStream(in);
	                IOUtilities.closeStream(out);
	            }
			} catch (UnknownHostException uhe) {
			    Log.e("ExampleApp", "can't reach host");
			    return STATUS_NOT_LOADED;
			} catch (IOException e) {
				Log.e("ExampleApp", "Could not load json from " + searchURL);
				return STATUS_NOT_LOADED;
			} finally {
				// Modifications to this method should ensure the entity
				// content is either fully consumed or the connection reset
				if (entity != null) {
					try {
						entity.consumeContent();
					} catch (IOException e) {
						Log.e("ExampleApp", "Could not load json from " + searchURL);
					}
				}
			}

			// The HTML fragment is built in the same loop that fills tweetHash, so each div's guid
			// matches a key in the map.
			StringBuilder sb = new StringBuilder(512);
			if (response != null && response.length() > 0) {
				try {
					JSONTokener tkn = new JSONTokener(response);
			        // more() is false when the body holds nothing but whitespace; that case is
			        // logged and returns STATUS_NOT_LOADED.
			        if (tkn.more()) {
			        	JSONObject obj = (JSONObject) tkn.nextValue();
			        	// The top-level object must hold a results array. A missing key throws
			        	// JSONException, and the search then counts as not loaded even if some
			        	// tweets were already added to tweetHash.
			        	JSONArray json = obj.getJSONArray("results");
		    	    	Log.d("ExampleApp", "found tweets: " + json.length());
						for (int i=0; i<json.length(); i++) {
							JSONObject jObj = json.getJSONObject(i);
							if (jObj != null) {
								// Tweets are keyed by their id string, so a repeated id replaces
								// the earlier map entry, although both divs are still appended.
								tweetHash.put(jObj.getString("id"), new Tweet(jObj.getString("id"), 
										jObj.getString("from_user"), jObj.getString("profile_image_url"),
										Utils.parseTwitterDate(jObj.getString("created_at")), 
										jObj.getString("text")));
								// The id, image URL, user and text are HTML-encoded before they go
								// into the markup; the parsed date is inserted as it is.
								sb.append("<div class=\"tweet\" guid=\"" + TextUtils.htmlEncode(jObj.getString("id")) + "\">");
								sb.append("<img class=\"avatar\" src=\"" + TextUtils.htmlEncode(jObj.getString("profile_image_url")) + "\"/>");
								sb.append("<div class=\"content\">");
								sb.append("<span class=\"fromUser\">" + TextUtils.htmlEncode(jObj.getString("from_user")) + "</span> ");
								sb.append("<span class=\"text\">" + TextUtils.htmlEncode(jObj.getString("text")) + "</span>");
								sb.append("<div class=\"createdOn\">" + Utils.parseTwitterDate(jObj.getString("created_at")) + "</div>");
								sb.append("</div></div>");
							}
						}
					    // Sends the fragment to onProgressUpdate on the UI thread, once per
					    // search. An empty results array still publishes an empty fragment and
					    // counts as success.
					    publishProgress(sb.toString());
				        succeeded = true;
			        }
			        else 
				    	Log.w("ExampleApp", "no items found in returned JSON");
				} catch (JSONException je) {
					Log.e("ExampleApp", "error parsing Twitter JSON: " + je.getMessage());
				}

				return succeeded ? STATUS_SUCCESS : STATUS_NOT_LOADED;
			}
			else
				return STATUS_NOT_LOADED;
		}

		@Override
		protected void onProgressUpdate(String... tweets) {
			StringBuilder str = new StringBuilder(1024);
			for (String aTweet: tweets)
				str.append(aTweet);
			showTwitterSearchResults(str.toString());
		}

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            // The toast appears only for a not-loaded result from a task that was not cancelled;
            // the spinner is hidden in every case.
            if (!isCancelled() && status == STATUS_NOT_LOADED)
            	showTwitterFailMessage();
            setProgressBarIndeterminateVisibility(false);
        }		
	}
}
