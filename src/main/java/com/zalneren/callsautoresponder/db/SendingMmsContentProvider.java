/*
 * Serves read-only queries over the SendingMessagesTbl table through a content URI, either for all
 * rows or for one row picked by a numeric id segment. The static UriMatcher decides which case
 * applies, and query() builds the where clause and the default order from that. Insert, update and
 * delete always throw SQLException.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.zalneren.utils.Log;

public class SendingMmsContentProvider extends ContentProvider {
	private static final String contentProviderURL = "content://com.zalneren.busysms.free.sending.mms";
	private static final String authorities = "com.zalneren.busysms.free.sending.mms";

	public static final Uri CONTENT_URI = Uri.parse(contentProviderURL);

	private static final int ALL_ROWS = 1;
	private static final int SINGLE_ROW = 2;

	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authorities, "", ALL_ROWS);
		uriMatcher.addURI(authorities, "#", SINGLE_ROW);
	}

	@Override
	public boolean onCreate() {
		DbHandler.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (Log.IS_LOG) {
			Log.i("SendingMmsContentProvider.query()", "performing a query against the SendingMms table");
		}
		String query_where;
		// Any URI that is not SINGLE_ROW, NO_MATCH included, takes the else branch and queries the
		// whole table with the caller's selection.
		if(uriMatcher.match(uri)==SINGLE_ROW) {
			// The caller's selection is kept in parentheses and the id test is ANDed onto it; with
			// no selection the clause is just "_id = <id>", e.g. "_id = 7".
			query_where = new StringBuilder(TextUtils.isEmpty(selection) ? "" : "(" + selection + ")").append(TextUtils.isEmpty(selection) ? "" : " AND ").append(SendingMessagesTbl.COLUMN_ID)
				.append(" = ").append(uri.getPathSegments().get(0)).toString();
		} else {
			query_where = new StringBuilder(TextUtils.isEmpty(selection) ? "" : selection).toString();
		}
		String order_by = sortOrder;
		// Without a sort order, rows come back by ascending id.
		if(TextUtils.isEmpty(sortOrder)) {
			order_by = SendingMessagesTbl.COLUMN_ID;
		}
		Cursor c = DbHandler.getInstance(getContext()).getDb().
			query(SendingMessagesTbl.TABLE_NAME, projection, query_where, selectionArgs, null, null, order_by);
		// Registers the cursor for change notifications on the requested URI, so observers of that
		// URI can requery.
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
	public String getType(Uri uri) {
		// Unlike query(), an unmatched URI here throws IllegalArgumentException.
		switch (uriMatcher.match(uri)) {
			case ALL_ROWS:
				return "vnd.android.cursor.dir/com.zalneren.uinbox";
			case SINGLE_ROW:
				return "vnd.android.cursor.item/messages";
			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}
}
