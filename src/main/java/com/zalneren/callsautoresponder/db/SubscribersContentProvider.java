/*
 * Exposes the SubscribersTbl table read-only, passing the caller's projection, selection,
 * arguments and sort order straight to a database query; insert, update and delete always throw
 * SQLException.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.zalneren.utils.Log;

public class SubscribersContentProvider extends ContentProvider {
	private static final String TAG = "SubscribersContentProvider";
	private static final String contentProviderURL = "content://com.zalneren.busysms.free.subscribers";
	private static final String authorities = "com.zalneren.busysms.free.subscribers";

	public static final Uri CONTENT_URI = Uri.parse(contentProviderURL);

	@Override
	public boolean onCreate() {
		DbHandler.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (Log.IS_LOG) {
			Log.i(TAG, "start query uri=" + uri.toString());
		}

		// No UriMatcher is used, so every URI given to this provider, whatever its path, queries
		// the whole table, limited only by the caller's selection; a null sortOrder leaves row
		// order to SQLite.
		Cursor c = DbHandler.getInstance(getContext())
				.getDb()
				.query(
						SubscribersTbl.TABLE_NAME, 
						projection, 
						selection, 
						selectionArgs, 
						null, null,
						sortOrder
						);
		// Change notifications are tied to the exact URI that was queried.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new SQLException("Read-only access is allowed");
	}

	@Override
	public String getType(Uri url) {
		// The same directory type is returned for every URI.
		return "vnd.android.cursor.dir/com.zalneren.busysms.free.subscribers";
	}
}
