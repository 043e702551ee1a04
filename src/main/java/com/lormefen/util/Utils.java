/*
 * Static helpers used across the screens. They copy the bundled SQLite databases out of the
 * assets, track page views, wrap HTML bodies into whole pages, format dates in US English, open
 * the venue map at a pin and find links in text. The existence checks and copyDatabaseFile use the
 * same names from DataManager, so a copy lands where the checks look.
 */
package com.lormefen.util;

import android.app.AppGlobals;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.lormefen.swiftnav.activities.VenueMap;
import com.lormefen.swiftnav.models.DataManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the screens: the bundled databases, page tracking, HTML pages, dates and
 * links.
 */
public class Utils {

	/**
	 * A link ends at whitespace, a quote or an angle bracket, so a link inside an HTML attribute
	 * stops at its closing quote.
	 */
	private static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s\"'<>]+");

	// the checks take no context, so they ask for the running application
	private static Context app() {
		return AppGlobals.getInitialApplication();
	}

	public static boolean dataBaseExists() {
		return app().getDatabasePath(DataManager.DB_NAME).exists();
	}

	public static boolean premDataBaseExists() {
		return app().getDatabasePath(DataManager.PREMIUM_DB_NAME).exists();
	}

	/**
	 * Copies the bundled database (an asset of the same name) into the app's databases.
	 * @return false when it can't be copied
	 */
	public static boolean copyDatabaseFile(Context ctx, boolean premium) {
		// The asset and the database file share one name.
		String name = premium ? DataManager.PREMIUM_DB_NAME : DataManager.DB_NAME;
		try {
			InputStream in = ctx.getAssets().open(name);
			// The databases directory may not exist before the first database is created, so it is
			// made first.
			ctx.getDatabasePath(name).getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(ctx.getDatabasePath(name));
			byte[] buffer = new byte[8192];
			int numRead;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((numRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, numRead);
			}
			out.close();
			in.close();
			return true;
		} catch (IOException e) {
			Log.e("AAPSNBC", "unable to copy " + name + ": " + e);
			return false;
		}
	}

	public static void trackPageViews(String path) {
		GoogleAnalyticsTracker.getInstance().trackPageView(path);
	}

	/** A whole page around the body, linking the asset style sheet; "" for an empty or null body. */
	public static String webViewContent(String bodyHtml, String css) {
		// The "" lets a caller check for empty content before showing a WebView.
		if (bodyHtml == null || bodyHtml.length() == 0) {
			return "";
		}
		// css is a path under the app's assets.
		return "<html><head><meta charset=\"utf-8\"/><link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/"
				+ css + "\"/></head><body>" + bodyHtml + "</body></html>";
	}

	/** e.g. "9:30 AM" */
	public static String toSessionTime(long time) {
		// Locale.US keeps AM/PM in English on any device; the time zone is the device's default.
		return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(time));
	}

	/** e.g. "Monday, October 17" */
	public static String toSessionHeaderDate(long date) {
		return new SimpleDateFormat("EEEE, MMMM d", Locale.US).format(new Date(date));
	}

	/** Opens the venue map on a floor with a pin at x, y. */
	public static void showVenueLocation(Context ctx, int floor, int x, int y) {
		Intent intent = new Intent(ctx, VenueMap.class);
		// The floor and pin position travel as query parameters of the intent's data.
		intent.setData(Uri.parse("content://venue/view_pin?floor=" + floor + "&x=" + x + "&y=" + y));
		ctx.startActivity(intent);
	}

	/** The first http or https link in the text, or null. */
	public static String findUrlInString(String s) {
		Matcher m = URL_PATTERN.matcher(s);
		// Only the first match is returned; later links are ignored.
		return m.find() ? m.group() : null;
	}

	/** A search result's created_at ("EEE, dd MMM yyyy HH:mm:ss Z") as "Oct 17, 9:30 AM". */
	public static String parseTwitterDate(String s) {
		try {
			Date d = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(s);
			return new SimpleDateFormat("MMM d, h:mm a", Locale.US).format(d);
		} catch (ParseException e) {
			// Text that doesn't match the pattern is returned unchanged rather than failing.
			return s;
		}
	}
}
