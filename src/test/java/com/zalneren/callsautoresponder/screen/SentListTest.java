/*
 * Tests the sent-messages screen using two missed-call replies, only the first of which gets past
 * a one-SMS limit. The runs list counts messages by state, and tapping a run lists its messages.
 * Resends of all failed messages or of one go through StatusHandler service actions. setLimit
 * writes the limit settings and then makes CustomSmsUsageMonitor re-read them, so the limit must
 * be lifted before the resend runs, or the resent message would hit it again.
 */
package com.zalneren.callsautoresponder.screen;

import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;

import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.response.CustomSmsUsageMonitor;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.zalneren.callsautoresponder.screen.Screens.fromMainScreen;
import static com.zalneren.callsautoresponder.screen.Screens.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sent list with its runs, a run's messages and the resend of failed ones. */
public class SentListTest extends AppTestBase {

    @Test
    public void runsAreCountedByStateAndFailedMessagesAreResent() throws Exception {
        SentList screen = openWithOneSentAndOneFailedReply();
        ListView runs = (ListView) screen.findViewById(R.id.sent_list);
        assertEquals(1, runs.getAdapter().getCount());
        // Before the resend the counts are (0, 1, 1, 0, 0); after it they are (0, 2, 0, 0, 0),
        // showing that the failed message moved from the third count to the second.
        assertTrue(runs.getAdapter().getItem(0).toString().endsWith(app.getString(R.string.sent_list_counts, 0, 1, 1, 0, 0)));

        // The run's messages; resend the failed one once the limit is lifted.
        shadowOf(runs).performItemClick(0);
        // Tapping the run lists its two messages and shows the resend button because one of them
        // failed.
        assertEquals(2, ((ListView) screen.findViewById(R.id.details_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_resend_failed).getVisibility());
        setLimit(false);
        screen.findViewById(R.id.btn_resend_failed).performClick();
        // Peeking confirms the tap queued ACTION_RESEND before runServices executes it.
        assertEquals(StatusHandler.ACTION_RESEND, shadowOf(app).peekNextStartedService().getAction());
        runServices();
        assertEquals("5550002", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(2, DbHandler.getInstance(app).getSendingMessagesTbl().getSendingMessage(2).getStatus());
        // The open screen shows the new counts.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_resend_failed).getVisibility());
        assertTrue(runs.getAdapter().getItem(0).toString().endsWith(app.getString(R.string.sent_list_counts, 0, 2, 0, 0, 0)));
    }

    @Test
    public void onlyAFailedMessageOffersItsOwnResend() throws Exception {
        SentList screen = openWithOneSentAndOneFailedReply();
        shadowOf((ListView) screen.findViewById(R.id.sent_list)).performItemClick(0);
        ListView details = (ListView) screen.findViewById(R.id.details_list);
        // Resetting first means a null latest dialog proves that tapping the delivered message
        // opened none.
        ShadowAlertDialog.reset();
        shadowOf(details).performItemClick(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        setLimit(false);
        shadowOf(details).performItemClick(1);
        // Tapping the failed message opens a confirmation; its positive button queues
        // ACTION_RESEND_ONE.
        ok();
        assertEquals(StatusHandler.ACTION_RESEND_ONE, shadowOf(app).peekNextStartedService().getAction());
        runServices();
        assertEquals("5550002", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(2, DbHandler.getInstance(app).getSendingMessagesTbl().getSendingMessage(2).getStatus());
    }

    /**
     * The default responder on with at most one SMS a day and replies waiting at most a second; two
     * missed calls: the first caller gets the reply, the second's fails on the limit and isn't
     * counted. The sent list is opened from the main screen's "reports".
     */
    private SentList openWithOneSentAndOneFailedReply() throws Exception {
        setLimit(true);
        activateDefault();
        for (String number : new String[]{"5550001", "5550002"}) {
            // Each missed call is processed fully before the next, so the first reply uses the
            // single allowed SMS and the second fails on the limit.
            StatusHandler.missedCallAction(app, number);
            runServices();
        }
        assertEquals("5550001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The respond counter stays at 1 because the failed reply is not counted.
        assertEquals(1, StatusHandler.getRespondCounter(app));
        return Robolectric.buildActivity(SentList.class, fromMainScreen(app, R.id.reports, SentList.class)).setup().get();
    }

    private void setLimit(boolean on) {
        SettingsHandler settings = SettingsHandler.getInstance(app);
        settings.saveInSettings(SettingsHandler.HAS_SMS_LIMIT, on, false);
        settings.saveInSettings(SettingsHandler.SMS_LIMIT, 1, false);
        // 86400000 milliseconds is one day, so the limit is one SMS per day.
        settings.saveInSettings(SettingsHandler.SMS_LIMIT_PERIOD, 86400000L, false);
        settings.saveInSettings(SettingsHandler.HAS_SMS_RESPONDER_MAX_WAIT_TIME, on, false);
        settings.saveInSettings(SettingsHandler.SMS_RESP_MAX_PERIOD, 1, true);
        // The monitor holds its own copy of these settings, so it re-reads them here; without this
        // the new values would not apply.
        CustomSmsUsageMonitor.getInstance(app).initSettings();
    }
}
