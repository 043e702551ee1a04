/*
 * Serves the search dialog's business suggestions as a read-only provider. Queries go to
 * DataManager, and every write method throws UnsupportedOperationException.
 */
package com.lormefen.swiftnav.activities.search;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lormefen.swiftnav.models.DataManager;

/**
 * Search suggestions over the nearby businesses. A suggestion's intent data is "serverId/premium",
 * which SearchNearbyActivity reads when one is picked.
 */
public class NearbySuggestionProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String query = uri.getLastPathSegment();
		// The typed text arrives as the last path segment. With nothing typed, the URI ends in the
		// suggestion query path itself, so that case becomes an empty query that matches every
		// title.
		if (query == null || SearchManager.SUGGEST_URI_PATH_QUERY.equals(query)) {
			query = "";
		}
		DataManager dMgr = new DataManager(getContext());
		// The cursor is returned open for the caller to read. The result is null when the basic
		// database can't be opened.
		return dMgr.openDB() ? dMgr.getBusinessSuggestions(query) : null;
	}

	@Override
	public String getType(Uri uri) {
		return SearchManager.SUGGEST_MIME_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
