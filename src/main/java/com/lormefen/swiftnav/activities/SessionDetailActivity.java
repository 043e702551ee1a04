/*
 * Loads one session from the premium database by the intent's id. It shows the session's name,
 * start date and time, prefix and room as an HTML page, followed by its stored details.
 */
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
			// a "prefix~title" name shows its title, and its prefix with the time, as the list does
			String title = session.name;
			String prefix = "";
			String[] titleNibbles = session.name.split("~");
			if (titleNibbles.length > 1) {
				// "Keynote~Open~Day" gives the title "Open~Day" and the prefix " - Keynote". "A~"
				// splits into one part, because split drops trailing empty strings, so it keeps
				// its full name. "~B" gives "B" with the prefix " - ".
				title = titleNibbles.length == 2 ? titleNibbles[1] : session.name.substring(titleNibbles[0].length() + 1);
				prefix = " - " + titleNibbles[0];
			}
			showDetail(title, "<h2>" + TextUtils.htmlEncode(title) + "</h2><p>"
					+ Utils.toSessionHeaderDate(session.start) + ", " + Utils.toSessionTime(session.start)
					+ TextUtils.htmlEncode(prefix)
					+ (session.room != null ? ", " + TextUtils.htmlEncode(session.room) : "") + "</p>"
					+ (session.details != null ? session.details : ""));
		}
	}
}
