package com.lormefen.swiftnav.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.lormefen.swiftnav.models.DataManager;
import com.lormefen.swiftnav.models.data.premium.Session;
import com.lormefen.util.Utils;

/**
 * Shows one session: content://session/view_detail?id=N
 */
public class SessionDetailActivity extends HtmlViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, false);
		DataManager dMgr = new DataManager(this);
		Session session = dMgr.openPremiumReadableDB() ? dMgr.getSession(detailId()) : null;
		dMgr.cleanUp();
		if (session == null) {
			showDetail(null, null);
		} else {
			showDetail(session.name, "<h2>" + TextUtils.htmlEncode(session.name) + "</h2><p>"
					+ Utils.toSessionHeaderDate(session.start) + ", " + Utils.toSessionTime(session.start)
					+ (session.room != null ? ", " + TextUtils.htmlEncode(session.room) : "") + "</p>"
					+ (session.details != null ? session.details : ""));
		}
	}
}
