/*
 * Reads the app's content providers through the content resolver after one test sending, and
 * matches their rows against each other. The sending row gives the profile and run ids. These ids
 * then pick out the temporary profile, the run in the sent list and the run's per-number details.
 * The query helper asserts the row count of each answer and hands back only the first row.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.SettingsHandler;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The content providers answer through the content resolver with the rows the app wrote.
 * (The subscribers provider is read in KeywordSubscriptionTest after subscription SMS.)
 */
public class ContentProvidersTest extends AppTestBase {

    /** Checks the row count of the answer and gives its first row. */
    private ContentValues query(String path, int count, String selection, String... args) {
        // Every provider is reached under the same authority prefix with the path appended, so
        // "sending.mms/" plus an id asks for one row by its id.
        Cursor c = app.getContentResolver().query(Uri.parse("content://com.zalneren.busysms.free." + path),
                null, selection, args, null);
        try {
            // The path doubles as the assertion message, so a failure names the provider that
            // answered with the wrong count.
            assertEquals(path, count, c.getCount());
            ContentValues row = new ContentValues();
            // With zero rows moveToFirst is false and the returned ContentValues stays empty.
            if (c.moveToFirst()) DatabaseUtils.cursorRowToContentValues(c, row);
            return row;
        } finally {
            c.close();
        }
    }

    @Test
    public void providersAnswerWithTheRowsOfATestSendingAndTheKeywordPacks() throws Exception {
        // Keyword packs exist when has_keywords is on as the database is first opened.
        SettingsHandler.getInstance(app).saveInSettings("has_keywords", true, true);
        // One test send to this number with 1 passed. The run's status_name below is matched
        // against the name of status 1.
        StatusHandler.sentTest(app, 1, "+15551230008");
        runServices();

        ContentValues sending = query("sending.mms", 1, null);
        assertEquals("+15551230008", sending.getAsString("phone_number"));
        String profileId = sending.getAsString("profile_id");
        String runId = sending.getAsString("run_id");
        long sendingId = sending.getAsLong("_id");
        query("sending.mms/" + sendingId, 1, null);
        // An id one past the only row must match nothing, which shows the id path filters rather
        // than returning the whole table.
        query("sending.mms/" + (sendingId + 1), 0, null);

        assertEquals(profileId, query("profilers", 1, "is_temporary=?", "1").getAsString("_id"));

        ContentValues run = query("sentlist", 1, null);
        assertEquals(profileId, run.getAsString("profile_id"));
        assertEquals(runId, run.getAsString("run_id"));
        assertEquals(DbHandler.getInstance(app).getStatus(1, false).getName(), run.getAsString("status_name"));
        // The details provider gets no selection string, only two args in the order profile id,
        // then run id.
        assertEquals("+15551230008", query("sentlist/details", 1, null, profileId, runId).getAsString("phone_number"));

        // Exactly four active packs must answer; only the first row's SKU is checked for the
        // keyword prefix.
        assertTrue(query("keyword.billing", 4, "active=?", "1").getAsString("google_sku").startsWith("keywordmarketingautoresponder."));
    }
}
