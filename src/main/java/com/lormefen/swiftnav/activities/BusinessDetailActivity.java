/*
 * Loads one business from the basic database by the id in the intent data and shows it as an HTML
 * page through HtmlViewActivity. Its title and subtitle are escaped; its details are inserted as
 * given.
 */
package com.lormefen.swiftnav.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.Business;

/**
 * Shows one nearby business: content://nearby/view_detail?id=N
 */
public class BusinessDetailActivity extends HtmlViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false);
		DataManager dMgr = new DataManager(this);
		Business bus = dMgr.openDB() ? dMgr.getBusiness(detailId()) : null;
		// The shared connections close here because bus already holds its fields. A missing row or
		// a failed open gives the load-failed page.
		dMgr.cleanUp();
		if (bus == null) {
			showDetail(null, null);
		} else {
			showDetail(bus.title, "<h2>" + TextUtils.htmlEncode(bus.title) + "</h2>"
					+ (bus.subtitle != null ? "<p>" + TextUtils.htmlEncode(bus.subtitle) + "</p>" : "")
					+ (bus.details != null ? bus.details : ""));
		}
	}
}
