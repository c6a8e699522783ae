package com.zalneren.callsautoresponder.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.screen.About;
import com.zalneren.callsautoresponder.utils.FileUtils;
import com.zalneren.callsautoresponderlib.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the app's log lines in the table logs(date, logs) while debug mode or the server log is
 * on, and writes that table to a file in the app folder ("logs"). com.zalneren.utils.Log calls
 * addLogLine for every line, so nothing here logs through it: lines are buffered in memory
 * and written by this service in batches, and lines logged by the service's own thread (the
 * database and file code it calls) are dropped.
 */
public class WriteLogService extends IntentService {

	private static final String TAG = "WriteLogService";

	private static final String ACTION_WRITE_LOG = "com.zalneren.callsautoresponder.ACTION_WRITE_LOG";
	private static final String ACTION_FLUSH_LOG = "com.zalneren.callsautoresponder.ACTION_FLUSH_LOG";

	private static final String LOGS_TABLE = "logs";
	private static final String COLUMN_DATE = "date";
	private static final String COLUMN_LOGS = "logs";
	private static final String WHERE_DATE_NOT_AFTER = COLUMN_DATE + "<=?";
	private static final String LOG_FILE_EXT = ".txt";
	/** Lines kept while no write has run yet; the oldest go first. */
	private static final int MAX_BUFFERED_LINES = 1000;

	/**
	 * Dates and lines are parallel lists: index i of each belongs to the same line. Both lists are
	 * guarded by locking bufferedLines.
	 */
	private static final ArrayList<Long> bufferedDates = new ArrayList<Long>();
	private static final ArrayList<String> bufferedLines = new ArrayList<String>();
	/**
	 * True while a write intent is pending, so addLogLine does not start the service for every
	 * line.
	 */
	private static boolean writeStarted = false;
	/**
	 * Set only while onHandleIntent runs. Lines logged by the database or file code on this thread
	 * are dropped, because buffering them would feed the service its own output forever.
	 */
	private static volatile Thread writerThread;

	public WriteLogService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		Context context = getApplicationContext();
		writerThread = Thread.currentThread();
		try {
			if (ACTION_WRITE_LOG.equals(intent.getAction())) {
				writeBufferedLines(context);
			} else if (ACTION_FLUSH_LOG.equals(intent.getAction())) {
				// The buffer is stored first, so the file also holds lines not yet in the table.
				writeBufferedLines(context);
				boolean written = writeLogsToFile(context);
				About.showMessage(written ? R.string.log_written_to_file : R.string.log_write_to_file_failed);
			}
		} catch (Exception e) {
			android.util.Log.e(TAG, "onHandleIntent " + intent.getAction() + " error : " + e.getMessage(), e);
		} finally {
			writerThread = null;
		}
	}

	/**
	 * Adds one log line for the logs table. Does nothing
	 * unless debug mode or the server log is on, or without any context.
	 */
	public static void addLogLine(Context context, String line) {
		// Lines logged by the writer thread are dropped here.
		if (Thread.currentThread() == writerThread) {
			return;
		}
		if (context == null) {
			context = CallsAutoresponderApplication.getContext();
			if (context == null) {
				return;
			}
		}
		// With debug mode and the server log both off, lines are not even buffered.
		if (!UiConst.getIsDebug(context) && !UiConst.getSendServerLog(context)) {
			return;
		}
		boolean needStart;
		synchronized (bufferedLines) {
			// At 1000 lines the oldest entry is removed before adding, so the buffer never exceeds
			// 1000. Both lists are trimmed together to keep their indexes aligned.
			if (bufferedLines.size() >= MAX_BUFFERED_LINES) {
				bufferedDates.remove(0);
				bufferedLines.remove(0);
			}
			bufferedDates.add(System.currentTimeMillis());
			bufferedLines.add(line);
			// Only the first line after a write starts the service; later lines wait for that run.
			needStart = !writeStarted;
			writeStarted = true;
		}
		if (needStart) {
			try {
				Intent intent = new Intent(context, WriteLogService.class);
				intent.setAction(ACTION_WRITE_LOG);
				context.startService(intent);
			} catch (Exception e) {
				synchronized (bufferedLines) {
					// If the service cannot start, the flag is reset so the next line tries again.
					// The buffered lines stay in the buffer.
					writeStarted = false;
				}
				android.util.Log.e(TAG, "sendLogToServer can't start service : " + e.getMessage());
			}
		}
	}

	/**
	 * Writes the logs table, and the lines not stored yet, to a new file in the app folder's
	 * "logs" directory and removes the written rows. The result is shown on the About screen.
	 */
	public static void flushLogToFile(Context context) {
		Intent intent = new Intent(context, WriteLogService.class);
		intent.setAction(ACTION_FLUSH_LOG);
		context.startService(intent);
	}

	private static void writeBufferedLines(Context context) {
		ArrayList<Long> dates;
		ArrayList<String> lines;
		synchronized (bufferedLines) {
			// The buffer is copied and cleared under the lock, so new lines can be added while the
			// insert runs. writeStarted is reset here, so a line added during the insert starts
			// another run.
			dates = new ArrayList<Long>(bufferedDates);
			lines = new ArrayList<String>(bufferedLines);
			bufferedDates.clear();
			bufferedLines.clear();
			writeStarted = false;
		}
		if (lines.isEmpty()) {
			return;
		}
		SQLiteDatabase db = DbHandler.getInstance(context).getDb();
		ContentValues values = new ContentValues(2);
		// One transaction for the whole batch. If anything throws, it rolls back and the batch is
		// lost, because the buffer was already cleared.
		db.beginTransaction();
		try {
			for (int i = 0; i < lines.size(); i++) {
				values.put(COLUMN_DATE, dates.get(i));
				values.put(COLUMN_LOGS, lines.get(i));
				db.insert(LOGS_TABLE, null, values);
				values.clear();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private static boolean writeLogsToFile(Context context) {
		File dir = FileUtils.getApplicationFolder(UiConst.LOG_FILES_DIR, -1);
		SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		SimpleDateFormat lineDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		// The name includes the time to the second, so each flush normally creates a new file.
		File file = new File(dir, UiConst.REPORT_FILE_NAME + fileDateFormat.format(new Date()) + LOG_FILE_EXT);

		SQLiteDatabase db = DbHandler.getInstance(context).getDb();
		Cursor c = null;
		BufferedWriter writer = null;
		// Stays -1 when the table is empty, and then nothing is deleted.
		long lastDate = -1;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			writer.write(context.getPackageName() + " " + CallsAutoresponderApplication.getVersion(context)
					+ " Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ") "
					+ Build.MANUFACTURER + " " + Build.MODEL);
			writer.newLine();
			c = db.query(LOGS_TABLE, new String[]{COLUMN_DATE, COLUMN_LOGS}, null, null, null, null, COLUMN_DATE + " asc");
			while (c.moveToNext()) {
				lastDate = c.getLong(0);
				writer.write(lineDateFormat.format(new Date(lastDate)));
				writer.write(" ");
				// String.valueOf writes "null" for a null log text instead of throwing.
				writer.write(String.valueOf(c.getString(1)));
				writer.newLine();
			}
			writer.flush();
		} catch (IOException e) {
			android.util.Log.e(TAG, "writeLogsToFile " + file + " error : " + e.getMessage());
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					android.util.Log.e(TAG, "writeLogsToFile close error : " + e.getMessage());
				}
			}
		}
		if (lastDate >= 0) {
			// Only rows up to the last date written are removed, so rows stored after the query
			// with a later date remain for the next file. An IO failure returns false before this
			// point and keeps the table.
			db.delete(LOGS_TABLE, WHERE_DATE_NOT_AFTER, new String[]{String.valueOf(lastDate)});
		}
		return true;
	}
}
