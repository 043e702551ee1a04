/*
 * Shows the transportation overview HTML stored in the database feed "category_overview". It falls
 * back to the bundled transit.html when the feed is missing or its wrapped HTML is too short.
 */
package com.lormefen.swiftnav.activities;

import android.os.Bundle;
import android.util.Log;

import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Feed;
import com.lormefen.util.Utils;

/**
 * This Activity shows the information for City Transportation
 *
 */
public class TransportActivity extends HtmlViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,false);
		DataManager dMgr = new DataManager(this);
		if(dMgr.openDB()){
			Feed transFeed  = dMgr.getCategoryFeed("category_overview");
			if(transFeed != null){
				String transHtml = Utils.webViewContent(transFeed.details, "transit.css");
				// Content of 20 characters or fewer counts as empty. The asset base path lets
				// transit.css and other relative links load from assets.
				if(transHtml.length() > 20){
					loadHtmlDataWithBasePath(transHtml, "file:///android_asset");					
				} else {
					loadResourceFile("transit.html");
				}
			} else {
				Log.w("AAPSNBC","Unable to query Transportation feed, showing default");
				loadResourceFile("transit.html");
			}
			// If openDB fails, no page is loaded.
			dMgr.cleanUp();
		}

    }

}
