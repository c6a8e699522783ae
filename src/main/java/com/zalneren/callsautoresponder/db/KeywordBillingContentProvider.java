/*
 * Exposes the keywordiabilling table to other components as a content provider that can only be
 * queried. query builds a strict SQLiteQueryBuilder over the database from DbHandler and runs it
 * with the caller's projection, selection, arguments and sort order. It then registers the request
 * URI for change notifications on the cursor it returns. Every other provider operation does
 * nothing and returns 0 or null.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.zalneren.utils.Log;

public class KeywordBillingContentProvider extends ContentProvider {
    private static final String contentProviderURL = "content://com.zalneren.busysms.free.keyword.billing";
    public static final Uri CONTENT_URI = Uri.parse(contentProviderURL);
    private static final String authorities = "com.zalneren.busysms.free.keyword.billing";
    private static final String TAG = "KeywordContentProvider";

    @Override
    public int delete(Uri arg0, String arg1, String[] arg2) {
        return 0;
    }

    @Override
    public String getType(Uri arg0) {
        return null;
    }

    @Override
    public Uri insert(Uri arg0, ContentValues arg1) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (Log.IS_LOG) Log.i(TAG, "start query uri=" + uri.toString());
        SQLiteDatabase db = DbHandler.getInstance(getContext()).getDb();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("keywordiabilling");
        // Strict mode has SQLiteQueryBuilder check the caller's selection before running it, so a
        // selection that would escape its own where clause is rejected.
        qb.setStrict(true);
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Observers of this URI are told to requery when notifyChange is called on it. The cursor
        // is returned open, and the caller must close it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri arg0, ContentValues arg1, String arg2, String[] arg3) {
        return 0;
    }
}
