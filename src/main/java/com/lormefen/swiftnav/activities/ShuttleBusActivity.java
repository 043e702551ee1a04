/*
 * Shows shuttle bus information as HTML. It renders the "category_shuttle" feed's details styled
 * with transit.css, and falls back to the bundled shuttle.html when the feed is missing or its
 * HTML is 20 characters or shorter.
 */
package com.lormefen.swiftnav.activities;

import android.os.Bundle;
import android.util.Log;

import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Feed;
import com.lormefen.util.Utils;

public class ShuttleBusActivity extends HtmlViewActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false); 
		DataManager dMgr = new DataManager(this);
		if (dMgr.openDB()) {
			Feed busFeed = dMgr.getCategoryFeed("category_shuttle");
			if (busFeed != null) {
				String busHtml = Utils.webViewContent(busFeed.details, "transit.css");
				if (busHtml.length() > 20) {
					// Relative references in the HTML resolve against the app's assets folder.
					loadHtmlDataWithBasePath(busHtml, "file:///android_asset");
				} else {
					loadResourceFile("shuttle.html");
				}
			} else {
				Log.w("AAPSNBC", "Unable to query shuttle bus feed, showing default");
				loadResourceFile("shuttle.html");				
			}
			dMgr.cleanUp();
		}		
	}
}
