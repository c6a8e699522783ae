/*
 * Serves a read-only history of sent messages from the SendingMessagesTbl table in two shapes. The
 * base URI gives one summary row per profile id and run id, with five subselects counting that
 * run's rows whose status is 1 to 5. The /details URI lists every row of one profile and run. The
 * SQL strings are built once in static initializers, query() picks one by URI and runs it as raw
 * SQL with the caller's arguments, and the public INDEX constants give callers the column
 * positions in the resulting cursors. Insert, update and delete always throw SQLException.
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

public class SentListContentProvider extends ContentProvider {
	private static final String TAG = "SentListContentProvider";
	private static final String contentProviderURL = "content://com.zalneren.busysms.free.sentlist";
	private static final String contentDetailsProviderURL = "content://com.zalneren.busysms.free.sentlist/details";
	private static final String authorities = "com.zalneren.busysms.free.sentlist";

	/**
	 * Summary select with no where, group by or order; it ends with the table alias s and a
	 * trailing space, so query() can append a where clause directly.
	 */
	public static final String GENERAL_SQL;
	public static final String GENERAL_SQL_SUFFIX;
	/**
	 * Full summary query with no where clause; columns 0 to 9 match GENERAL_SQL, and 10 and 11 are
	 * start_time and end_time.
	 */
	public static final String GENERAL_LOG_SQL;
	/**
	 * Details select with two ? placeholders, bound in order to the profile id and the run id.
	 */
	public static final String DETAILS_SQL;
	
	public static final Uri CONTENT_URI;
	public static final Uri CONTENT_DETAILS_URI;

	/**
	 * Codes returned by sUriMatcher: the bare authority path gives CODE_GENERAL and the path
	 * details gives CODE_DETAILS.
	 */
	public static final int CODE_GENERAL = 1;
	public static final int CODE_DETAILS = 2;
	
	/**
	 * Column positions in a GENERAL_SQL cursor, following its select list: 0 _id, 1 profile id, 2
	 * the COLUMN_STATUS_NAME column, 3 run id, 4 sending time, then count_1 to count_4 at 5 to 8,
	 * so the SENDING, SENT, ERROR and CANCEL counts are statuses 1, 2, 3 and 4.
	 */
	public static final int INDEX_ID = 0;
	public static final int INDEX_PROFILE_ID = 1;
	public static final int INDEX_PROFILE_NAME = 2;
	public static final int INDEX_RUN_ID = 3;
	public static final int INDEX_SENDING_COUNT = 5;
	public static final int INDEX_SENDING_TIME = 4;
	public static final int INDEX_SENT_COUNT = 6;
	public static final int INDEX_ERROR_COUNT = 7;
	public static final int INDEX_CANCEL_COUNT = 8;

	private static final UriMatcher sUriMatcher;
	static {
   		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
   		sUriMatcher.addURI(authorities, "", CODE_GENERAL);
   		sUriMatcher.addURI(authorities, "details", CODE_DETAILS);
	}

	/**
	 * Column positions in a DETAILS_SQL cursor, in the order of its select list; position 7 holds
	 * the COLUMN_MESSAGE column.
	 */
	public static final int INDEX_DETAILS_ID = 0;
	public static final int INDEX_DETAILS_PROFILE_ID = 1;
	public static final int INDEX_DETAILS_RUN_ID = 2;
	public static final int INDEX_DETAILS_SENDING_TIME = 3;
	public static final int INDEX_DETAILS_STATUS = 4;
	public static final int INDEX_DETAILS_CONT_LOOKUP = 5;
	public static final int INDEX_DETAILS_CONT_NUMBER = 6;
	public static final int INDEX_DETAILS_MESSAGE_ID = 7;
	public static final int INDEX_DETAILS_KEYWORDS = 8;
	
	/**
	 * Positions 9 to 11 apply to GENERAL_LOG_SQL: 9 is count_5, the status 5 count, which
	 * GENERAL_SQL also has at 9, and 10 and 11 are the run's first and last sending time.
	 */
	public static final int INDEX_START_TIME = 10;
	public static final int INDEX_END_TIME = 11;
	public static final int INDEX_SENDING_PROCESS_COUNT = 9;

	static {
		// Each summary row counts the rows of its own profile and run by status. Each subselect
		// filters to one status and to the outer row's profile id and run id, so its group by
		// leaves at most one group and the subselect yields one count. When a run has no row of
		// that status there is no group, and the column is NULL rather than 0.
		GENERAL_SQL = new StringBuilder()
			.append("select s.").append(SendingMessagesTbl.COLUMN_ID).append(" as _id, ")
				.append("s.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(", ")
				.append("s.").append(SendingMessagesTbl.COLUMN_STATUS_NAME).append(", ")
				.append("s.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(", ")
				.append("s.").append(SendingMessagesTbl.COLUMN_SENDING_TIME).append(", ")
				.append("( ")
					.append("select count(s1.").append(SendingMessagesTbl.COLUMN_STATUS).append(") from ").append(SendingMessagesTbl.TABLE_NAME)
						.append(" s1 ")
						.append("where s1.").append(SendingMessagesTbl.COLUMN_STATUS).append("=1 ")
						.append("and s1.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" ")
						.append("and s1.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" ")
						.append("group by ")
							.append("s1.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(", s1.").append(SendingMessagesTbl.COLUMN_RUN_ID)
							.append(", s1.").append(SendingMessagesTbl.COLUMN_STATUS)
						.append(" ")
					.append(") as count_1, ")
				.append("( ")
					.append("select count(s2.").append(SendingMessagesTbl.COLUMN_STATUS).append(") from ").append(SendingMessagesTbl.TABLE_NAME)
						.append(" s2 ")
						.append("where s2.").append(SendingMessagesTbl.COLUMN_STATUS).append("=2 ")
						.append("and s2.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" ")
						.append("and s2.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" ")
						.append("group by ")
							.append("s2.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(", s2.").append(SendingMessagesTbl.COLUMN_RUN_ID)
							.append(", s2.").append(SendingMessagesTbl.COLUMN_STATUS)
						.append(" ")
					.append(") as count_2, ")
				.append("( ")
					.append("select count(s3.").append(SendingMessagesTbl.COLUMN_STATUS).append(") from ").append(SendingMessagesTbl.TABLE_NAME)
						.append(" s3 ")
						.append("where s3.").append(SendingMessagesTbl.COLUMN_STATUS).append("=3 ")
						.append("and s3.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" ")
						.append("and s3.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" ")
						.append("group by ")
							.append("s3.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(", s3.").append(SendingMessagesTbl.COLUMN_RUN_ID)
							.append(", s3.").append(SendingMessagesTbl.COLUMN_STATUS)
						.append(" ")
					.append(") as count_3, ")
				.append("( ")
					.append("select count(s4.").append(SendingMessagesTbl.COLUMN_STATUS).append(") from ").append(SendingMessagesTbl.TABLE_NAME)
						.append(" s4 ")
						.append("where s4.").append(SendingMessagesTbl.COLUMN_STATUS).append("=4 ")
						.append("and s4.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" ")
						.append("and s4.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" ")
						.append("group by ")
							.append("s4.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(", s4.").append(SendingMessagesTbl.COLUMN_RUN_ID)
							.append(", s4.").append(SendingMessagesTbl.COLUMN_STATUS)
						.append(" ")
					.append(") as count_4, ")
				.append("( ")
					.append("select count(s5.").append(SendingMessagesTbl.COLUMN_STATUS).append(") from ").append(SendingMessagesTbl.TABLE_NAME)
						.append(" s5 ")
						.append("where s5.").append(SendingMessagesTbl.COLUMN_STATUS).append("=5 ")
						.append("and s5.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" ")
						.append("and s5.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" ")
						.append("group by ")
							.append("s5.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(", s5.").append(SendingMessagesTbl.COLUMN_RUN_ID)
							.append(", s5.").append(SendingMessagesTbl.COLUMN_STATUS)
						.append(" ")
					.append(") as count_5 ")
			.append("from ").append(SendingMessagesTbl.TABLE_NAME).append(" s ").toString();

		// Appended after any where clause: one row per profile id and run id, newest sending time
		// first. Columns outside the group by and the counts, such as _id and sending time, come
		// from one row of each group as SQLite picks it, so the order uses that row's time.
		GENERAL_SQL_SUFFIX = new StringBuilder()
			.append(" group by s.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(", s.").append(SendingMessagesTbl.COLUMN_RUN_ID)
				.append(" order by s.").append(SendingMessagesTbl.COLUMN_SENDING_TIME).append(" desc")
				.toString();
		
		// This is GENERAL_SQL and GENERAL_SQL_SUFFIX joined with no where clause, with the first and
		// last sending_time of each run added as start_time and end_time.
		GENERAL_LOG_SQL = new StringBuilder()
			.append("select s.").append(SendingMessagesTbl.COLUMN_ID).append(" as _id, ")
				.append("s.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(", ")
				.append("s.").append(SendingMessagesTbl.COLUMN_STATUS_NAME).append(", ")
				.append("s.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(", ")
				.append("s.").append(SendingMessagesTbl.COLUMN_SENDING_TIME).append(", ")
				.append("( ")
					.append("select count(s1.").append(SendingMessagesTbl.COLUMN_STATUS).append(") from ").append(SendingMessagesTbl.TABLE_NAME)
						.append(" s1 ")
						.append("where s1.").append(SendingMessagesTbl.COLUMN_STATUS).append("=1 ")
						.append("and s1.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" ")
						.append("and s1.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" ")
						.append("group by ")
							.append("s1.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(", s1.").append(SendingMessagesTbl.COLUMN_RUN_ID)
							.append(", s1.").append(SendingMessagesTbl.COLUMN_STATUS)
						.append(" ")
					.append(") as count_1, ")
				.append("( ")
					.append("select count(s2.").append(SendingMessagesTbl.COLUMN_STATUS).append(") from ").append(SendingMessagesTbl.TABLE_NAME)
						.append(" s2 ")
						.append("where s2.").append(SendingMessagesTbl.COLUMN_STATUS).append("=2 ")
						.append("and s2.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" ")
						.append("and s2.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" ")
						.append("group by ")
							.append("s2.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(", s2.").append(SendingMessagesTbl.COLUMN_RUN_ID)
							.append(", s2.").append(SendingMessagesTbl.COLUMN_STATUS)
						.append(" ")
					.append(") as count_2, ")
				.append("( ")
					.append("select count(s3.").append(SendingMessagesTbl.COLUMN_STATUS).append(") from ").append(SendingMessagesTbl.TABLE_NAME)
						.append(" s3 ")
						.append("where s3.").append(SendingMessagesTbl.COLUMN_STATUS).append("=3 ")
						.append("and s3.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" ")
						.append("and s3.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" ")
						.append("group by ")
							.append("s3.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(", s3.").append(SendingMessagesTbl.COLUMN_RUN_ID)
							.append(", s3.").append(SendingMessagesTbl.COLUMN_STATUS)
						.append(" ")
					.append(") as count_3, ")
				.append("( ")
					.append("select count(s4.").append(SendingMessagesTbl.COLUMN_STATUS).append(") from ").append(SendingMessagesTbl.TABLE_NAME)
						.append(" s4 ")
						.append("where s4.").append(SendingMessagesTbl.COLUMN_STATUS).append("=4 ")
						.append("and s4.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" ")
						.append("and s4.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" ")
						.append("group by ")
							.append("s4.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(", s4.").append(SendingMessagesTbl.COLUMN_RUN_ID)
							.append(", s4.").append(SendingMessagesTbl.COLUMN_STATUS)
						.append(" ")
					.append(") as count_4, ")
				.append("( ")
					.append("select count(s5.").append(SendingMessagesTbl.COLUMN_STATUS).append(") from ").append(SendingMessagesTbl.TABLE_NAME)
						.append(" s5 ")
						.append("where s5.").append(SendingMessagesTbl.COLUMN_STATUS).append("=5 ")
						.append("and s5.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(" ")
						.append("and s5.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" = s.").append(SendingMessagesTbl.COLUMN_RUN_ID).append(" ")
						.append("group by ")
							.append("s5.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(", s5.").append(SendingMessagesTbl.COLUMN_RUN_ID)
							.append(", s5.").append(SendingMessagesTbl.COLUMN_STATUS)
						.append(" ")
					.append(") as count_5, ")
				.append("min(s.").append(SendingMessagesTbl.COLUMN_SENDING_TIME).append(") as start_time, ")
					.append("max(s.").append(SendingMessagesTbl.COLUMN_SENDING_TIME).append(") as end_time ")
				.append("from ").append(SendingMessagesTbl.TABLE_NAME).append(" s ")
			.append(" group by s.").append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(", s.").append(SendingMessagesTbl.COLUMN_RUN_ID)
				.append(" order by s.").append(SendingMessagesTbl.COLUMN_SENDING_TIME).append(" desc")
				.toString();

		// Reads every row of one profile and run in table order, since no order by is given;
		// DETAILS_SQL is used as is, so a caller cannot add conditions or a sort.
		DETAILS_SQL =
			new StringBuilder()
				.append("select ").append(SendingMessagesTbl.COLUMN_ID).append(", ")
					.append(SendingMessagesTbl.COLUMN_PROFILE_ID).append(", ")
					.append(SendingMessagesTbl.COLUMN_RUN_ID).append(", ")
					.append(SendingMessagesTbl.COLUMN_SENDING_TIME).append(", ")
					.append(SendingMessagesTbl.COLUMN_STATUS).append(", ")
					.append(SendingMessagesTbl.COLUMN_LOOKUP).append(", ")
					.append(SendingMessagesTbl.COLUMN_PHONE_NUMBER).append(", ")
					.append(SendingMessagesTbl.COLUMN_MESSAGE).append(", ")
					.append(SendingMessagesTbl.COLUMN_KEYWORDS).append(" ")
				.append("from ").append(SendingMessagesTbl.TABLE_NAME).append(" where ")
					.append(SendingMessagesTbl.COLUMN_PROFILE_ID).append("=? AND ")
					.append(SendingMessagesTbl.COLUMN_RUN_ID).append("=?")
					.toString();

		// Parsed here in the static block, after the SQL strings, because CONTENT_URI and
		// CONTENT_DETAILS_URI are final fields declared without initializers.
		CONTENT_URI = Uri.parse(contentProviderURL);
		CONTENT_DETAILS_URI = Uri.parse(contentDetailsProviderURL);
	}

	@Override
	public boolean onCreate() {
		// Calls DbHandler.getInstance once at start-up; query() later goes through the same call
		// to reach the database.
		DbHandler.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (Log.IS_LOG) {
			Log.i(TAG, "start query uri=" + uri.toString());
		}
		Cursor c;

		// For details, selection, projection and sortOrder are ignored, and selectionArgs must
		// hold exactly two values, profile id then run id, to match the two placeholders in
		// DETAILS_SQL.
		if(sUriMatcher.match(uri) == CODE_DETAILS) {  // using parameter in SQL and SQL array for this case 
			if (Log.IS_LOG) {
				Log.i(TAG, "start DETAILS_SQL query SQL=" + DETAILS_SQL);
			}
			c = DbHandler.getInstance(getContext()).getDb()
				.rawQuery(
					DETAILS_SQL,
					selectionArgs);
		} else {
			// Every other URI, an unmatched one included, builds the summary: the caller's
			// selection becomes the where clause between GENERAL_SQL and GENERAL_SQL_SUFFIX, and
			// its ? marks are bound from selectionArgs. For example, a selection comparing
			// s.<profile column> with ? gives '... from <table> s where s.<profile column>=? group
			// by s.<profile>, s.<run> order by s.<sending time> desc'. projection and sortOrder
			// are ignored.
			StringBuilder sql = new StringBuilder(GENERAL_SQL);
			if(!TextUtils.isEmpty(selection)) {
				// No space is added around the selection, because GENERAL_SQL ends with a space
				// and GENERAL_SQL_SUFFIX starts with one.
				sql.append("where ").append(selection);
			}
			sql.append(GENERAL_SQL_SUFFIX);
			
			if (Log.IS_LOG) {
				Log.i(TAG, "start CODE_GENERAL query SQL=" + sql);
			}
			
			c = DbHandler.getInstance(getContext()).getDb()
					.rawQuery(sql.toString(), selectionArgs);
		}
		// Registers the cursor for change notifications on the URI that was queried, base or
		// details.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Insert, delete and update all throw, so this provider never changes the table.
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
		// Unlike SendingMmsContentProvider, an unmatched URI gives null here instead of an
		// exception.
		switch (sUriMatcher.match(url)) {
		case CODE_GENERAL:
			return "vnd.android.cursor.dir/com.zalneren.sentlist";
		case CODE_DETAILS:
			return "vnd.android.cursor.item/com.zalneren.sentlist/details";
		default:
			return null;
		}
	}
}
