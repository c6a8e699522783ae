/*
 * Lets other components read the profilers table and nothing else. query runs a strict
 * SQLiteQueryBuilder over ProfilersTbl.TABLE_NAME on the database from DbHandler. It then
 * registers the request URI for change notification and returns the open cursor, which the caller
 * closes. insert, update and delete always throw SQLException, and getType reports one directory
 * MIME type built from the authority.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.zalneren.utils.Log;

public class ProfileContentProvider extends ContentProvider {
    private static final String contentProviderURL =
    "content://com.zalneren.busysms.free.profilers";
    public static final Uri CONTENT_URI = Uri.parse(contentProviderURL);
	private static final String authorities = "com.zalneren.busysms.free.profilers";
	private static final String TAG = "ProfileContentProvider";

	@Override
	public boolean onCreate() {
		// Calls DbHandler.getInstance once at provider start, before any query. Returning true
		// tells the system the provider started.
		DbHandler.getInstance(getContext());
		return true;
	}

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (Log.IS_LOG) Log.i(TAG, "start query uri=" + uri.toString());
        SQLiteDatabase db = DbHandler.getInstance(getContext()).getDb();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(ProfilersTbl.TABLE_NAME);
        // Strict mode makes the builder check the caller's selection, so text that would escape
        // its own where clause is rejected.
        qb.setStrict(true);
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets the same type, vnd.android.cursor.dir/ followed by the authority, because
        // the provider serves only a collection of rows.
        return "vnd.android.cursor.dir/" + authorities;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are refused by throwing, so callers get an exception rather than a quiet 0 or
        // null.
        throw new SQLException("Read-only access is allowed");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new SQLException("Read-only access is allowed");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new SQLException("Read-only access is allowed");
    }

}
