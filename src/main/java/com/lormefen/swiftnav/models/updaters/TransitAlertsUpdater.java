/*
 * Keeps one alerts table in step with the server's RSS feed, through the fetch-and-store path of
 * AsyncUpdater. store() clears the table and then streams the XML with a pull parser. It collects
 * each item's fields into a ContentValues and inserts that when the item closes. The result goes
 * to an RSS listener instead of the base listener.
 */
package com.lormefen.swiftnav.models.updaters;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches the RSS feed of one alerts table (airport, traffic or transit) and replaces the table's
 * rows with its items: title, description and link go to title, body and url.
 */
public class TransitAlertsUpdater extends AsyncUpdater {

	public interface OnRssUpdateListener {
		void updateRssFinished(boolean foundAlerts);
	}

	private OnRssUpdateListener rssListener;

	public TransitAlertsUpdater(Context context, OnRssUpdateListener listener, String table) {
		// The preference key comes from the table name: "airport" gives "lastAirportUpdateDate".
		// The path contains a slash, so the whole feed is fetched each time. The base listener is
		// null because finished below never uses it.
		super(context, null, false, table, "rss/" + table + ".xml",
				"last" + table.substring(0, 1).toUpperCase() + table.substring(1) + "UpdateDate");
		this.rssListener = listener;
	}

	@Override
	protected void finished(boolean foundAlerts) {
		rssListener.updateRssFinished(foundAlerts);
	}

	@Override
	protected boolean store(SQLiteDatabase db, String body) throws IOException {
		int items = 0;
		db.beginTransaction();
		try {
			// The delete runs inside the transaction, so a parse error rolls it back and the
			// previous alerts stay.
			db.delete(table, null, null);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(body));
			ContentValues item = null;
			for (int ev = parser.next(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				// Only start tags and the closing item tag matter; text, other end tags and
				// whitespace are skipped.
				if (ev != XmlPullParser.START_TAG && !(ev == XmlPullParser.END_TAG && "item".equals(parser.getName()))) {
					continue;
				}
				String name = parser.getName();
				if (ev == XmlPullParser.END_TAG) {
					// A closed item is inserted with whatever it collected; fields it lacked stay
					// unset in the row.
					db.insert(table, null, item);
					item = null;
					items++;
				} else if ("item".equals(name)) {
					item = new ContentValues();
				} else if (item != null && "title".equals(name)) {
					// nextText moves the parser to the element's end tag and returns its text;
					// trim drops the whitespace around it.
					item.put("title", parser.nextText().trim());
				} else if (item != null && "description".equals(name)) {
					item.put("body", parser.nextText().trim());
				} else if (item != null && "link".equals(name)) {
					item.put("url", parser.nextText().trim());
				}
			}
			db.setTransactionSuccessful();
		} catch (XmlPullParserException e) {
			// Parse errors leave as IOException, matching the method's throws clause; AsyncUpdater
			// then logs them and reports no alerts.
			throw new IOException("bad RSS: " + e.getMessage());
		} finally {
			db.endTransaction();
		}
		// A feed with no items leaves the table empty and reports false.
		return items > 0;
	}
}
