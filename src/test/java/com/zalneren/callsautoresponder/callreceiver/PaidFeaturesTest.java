/*
 * Tests the paid features after buy enables each one: the scheduled sender, MMS replies and their
 * retries, and reading SMS aloud. MMS sending finishes on other threads, so waitFor polls a
 * condition and runs the main looper until it holds or 20 s pass. sentResult completes a sent MMS
 * the way the system would. sentRows reads the rows from sending_mms_v2 as "phone status" strings
 * sorted by number, so the results compare as fixed text.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.mms.transaction.TransactionServiceL;
import com.zalneren.callsautoresponder.data.*;
import com.zalneren.callsautoresponder.response.SendMmsService;
import com.zalneren.callsautoresponder.screen.EditResponderStatus;
import com.zalneren.callsautoresponder.screen.Settings;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.*;
import java.util.*;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The sender, MMS and read-aloud purchases, each set paid by the test. */
public class PaidFeaturesTest extends ResponderTestBase {

    /**
     * The sender of the incoming MMS notification and of the SMS read aloud. It is also the number
     * that MMS rows are queued for.
     */
    private static final String FROM = "+15551234567";

    @Test
    public void senderStatusSendsToItsListAtItsTime() throws Exception {
        buy("has.sender");
        int statusId = (int) db.getStatusesTbl().createNewStatus("Weekly news", 2);
        int msgId = (int) db.getMessagesTbl().insertMessage(1, "Meeting at five", statusId);
        // Links the new message to the status, so the sender sends "Meeting at five".
        db.getStatusesTbl().updateStatus(statusId, "Weekly news", msgId, null, -1, false, false, false, false, false);
        // Each contact goes both into the fake phone contacts and into the status's list, tied
        // together by the returned lookup key.
        db.getContactListsTbl().addContact(statusId, 3, addContact("Ann", "+15550001111"), "Ann", -1);
        db.getContactListsTbl().addContact(statusId, 3, addContact("Bob", "+15550002222"), "Bob", -1);

        // set for an hour from now; the clock then moves on by an hour (see ScheduleTest)
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        Profile p = profileIn(db.getStatusesTbl().getStatus(statusId), 60, 60);
        db.getProfilersTbl().save(app, p);
        activate(p.getId());
        // turned off, its alarm goes; turned on again, it is set again
        StatusHandler.removeProfile(app, p.getId());
        runServices();
        // Removing the profile leaves no alarm under 5000 plus the profile id.
        assertNull(alarm(5000 + p.getId()));
        activate(p.getId());
        ScheduledAlarm start = alarm(5000 + p.getId());
        // The re-set alarm triggers exactly at the profile's start time in milliseconds.
        assertEquals(p.getStartTimeMillis(), start.getTriggerAtMs());
        // Nothing is queued for sending before the alarm fires.
        assertEquals("[]", sentRows(p.getId()));
        // Going from GMT+2 to GMT+3 makes local wall-clock time one hour later while
        // System.currentTimeMillis stays the same.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        fire(start);

        // One row per contact on the list, sorted by number, each with status 2.
        assertEquals("[+15550001111 2, +15550002222 2]", sentRows(p.getId()));
        assertEquals("Meeting at five", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending also posts a notification under id 2.
        assertNotNull(shadowOf(nm).getNotification(2));
    }

    @Test
    public void wapPushOfAnMmsGetsAnMmsReplyThroughTheTransactionService() throws Exception {
        buy("mms");
        Status status = db.getStatusesTbl().getFirstStatus(1);
        db.getMessagesTbl().updateMessage(status.getMsgId(), 2, "Busy");
        File pic = new File(app.getFilesDir(), "pic.png");
        java.nio.file.Files.write(pic.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // The message gets one attachment, a file in the app's files dir referenced by its file
        // URI.
        db.getAttachmentsTbl().addNewAttachment(status.getMsgId(), 1, "pic.png", Uri.fromFile(pic).toString());
        int profileId = turnOn(rules());

        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        push.setType("application/vnd.wap.mms-message");
        // The MMS notification bytes go in the "data" extra together with the MMS MIME type.
        push.putExtra("data", notificationInd());
        // Robolectric registers manifest receivers by their actions alone, so a typed intent
        // reaches none of them: it is handed to the receiver as the system would.
        new WapPushReceivedBroadcastReceiver().onReceive(app, push);
        runServices();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The reply MMS goes out on another thread, so the test polls for it after the queued
        // services have run.
        waitFor(() -> sms.getLastSentMultimediaMessageParams() != null);
        // A single row for FROM, with status 5.
        assertEquals("[" + FROM + " 5]", sentRows(profileId));

        // "Send test" of the MMS message on the edit screen goes out as MMS too, not as SMS.
        sms.clearLastSentMultimediaMessageParams();
        // setup() runs the activity through its whole lifecycle before the send-test button is
        // clicked.
        Robolectric.buildActivity(EditResponderStatus.class).setup().get().findViewById(R.id.btn_send_test).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("5550400");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServices();
        waitFor(() -> sms.getLastSentMultimediaMessageParams() != null);
        // reply() stays null, so no SMS went out for the test send.
        assertNull(reply());
    }

    /** The MMSC's answer to a sent MMS: none means a retry later, up to the limit; OK marks it sent. */
    @Test
    public void failedMmsIsRetriedUntilTheLimitAndAnOkAnswerMarksItSent() throws Exception {
        Status status = db.getStatusesTbl().getFirstStatus(1);
        // A row is queued directly for FROM with the first status's message; its id is used to
        // read back the retry index and status.
        long id = db.getSendingMessagesTbl().addForSending(1, 1, 1, status.getName(), null, 2, FROM, status.getMsgId());
        SendMmsService.sendMms(app);
        runServices();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitFor(() -> sms.getLastSentMultimediaMessageParams() != null);

        // A null response adds no MMS_DATA extra, which stands for no answer from the MMSC.
        sentResult(sms, null);
        waitFor(() -> alarmFor(TransactionServiceL.class) != null);
        assertEquals(1, db.getSendingMessagesTbl().getSendingMessage(id).getRetryIndex());
        // Time left until the retry alarm. The check accepts between 55 and 60 s, which fits a
        // one-minute delay with up to 5 s of test time already gone.
        long wait = alarmFor(TransactionServiceL.class).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(wait > 55000 && wait <= 60000);

        // With the retry index raised to 4, the next failure no longer schedules a retry and the
        // row's status becomes 3.
        db.getSendingMessagesTbl().updateRetry(id, 4, 0, 0);
        sentResult(sms, null);
        waitFor(() -> db.getSendingMessagesTbl().getSendingMessage(id).getStatus() == 3);
        // The status is reset to 5, so a later change to 2 can only come from the OK answer.
        db.getSendingMessagesTbl().setStatus(id, 5);
        // m-send-conf, response status OK
        sentResult(sms, new byte[]{(byte) 0x8C, (byte) 0x81, (byte) 0x98, 'T', 0, (byte) 0x8D, (byte) 0x90, (byte) 0x92, (byte) 0x80});
        waitFor(() -> db.getSendingMessagesTbl().getSendingMessage(id).getStatus() == 2);
    }

    /** An attachment too big for memory: no MMS goes out and the row waits for a retry, as with no body. */
    @Test
    public void mmsWithAnAttachmentTooBigForMemoryIsRetriedLater() throws Exception {
        Status status = db.getStatusesTbl().getFirstStatus(1);
        File video = new File(app.getFilesDir(), "big.mp4");
        RandomAccessFile sparse = new RandomAccessFile(video, "rw");
        // 3L << 30 is 3,221,225,472 bytes (3 GiB). setLength extends the file without writing that
        // data.
        sparse.setLength(3L << 30);
        sparse.close();
        db.getAttachmentsTbl().addNewAttachment(status.getMsgId(), 1, "big.mp4", Uri.fromFile(video).toString());
        long id = db.getSendingMessagesTbl().addForSending(1, 1, 1, status.getName(), null, 2, FROM, status.getMsgId());
        SendMmsService.sendMms(app);
        runServices();
        // A retry alarm is set even though no MMS was handed to SmsManager.
        waitFor(() -> alarmFor(TransactionServiceL.class) != null);
        assertEquals(1, db.getSendingMessagesTbl().getSendingMessage(id).getRetryIndex());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams());
        // Deleted only when every assertion above passed.
        video.delete();
    }

    @Test
    public void incomingSmsIsReadAloud() throws Exception {
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "tts.engine";
        // Registers a resolvable TTS engine service, so TextToSpeech has an engine to bind to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        SettingsHandler.Data rules = rules();
        rules.needTextToSpeech = true;
        turnOn(rules);

        sms(FROM, "Hello");
        // Without the "tts" purchase, no TextToSpeech instance is created for an incoming SMS.
        assertNull("read aloud without the purchase", ShadowTextToSpeech.getLastTextToSpeechInstance());

        buy("tts");
        sms(FROM, "Call me");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow does not call the init listener itself, so the test reports a ready engine.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        // Lets the speech queued after init run before the spoken text is read.
        idle();
        assertEquals("SMS from " + FROM + ". The text is Call me", tts.getLastSpokenText());

        // With no TTS data check on the phone, ticking read-aloud in Settings offers to add it; Cancel unticks.
        shadowOf(app).checkActivities(true);
        CheckBox tick = Robolectric.buildActivity(Settings.class).setup().get().findViewById(R.id.text_to_speech);
        tick.performClick();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.missing_tts_text_dlg), shadowOf(ask).getMessage().toString());
        // The negative button is Cancel, which must leave the box unticked.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(tick.isChecked());
    }

    /** An m-notification-ind from FROM: type, transaction id, version, from, class, size, expiry, location. */
    private static byte[] notificationInd() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // FROM with its type suffix and a trailing NUL, as plain ASCII bytes.
        byte[] from = (FROM + "/TYPE=PLMN\0").getBytes();
        // The length field is the from bytes plus one: 23 + 1 = 24 for this FROM. The cast keeps
        // only the low 8 bits, so FROM must stay short.
        b.write(new byte[]{(byte) 0x8C, (byte) 0x82, (byte) 0x98, 'T', 0, (byte) 0x8D, (byte) 0x90, (byte) 0x89, (byte) (from.length + 1), (byte) 0x80});
        b.write(from);
        b.write(new byte[]{(byte) 0x8A, (byte) 0x80, (byte) 0x8E, 1, 100, (byte) 0x88, 4, (byte) 0x81, 2, 0x0E, 0x10, (byte) 0x83});
        // The location field, ending in NUL like the from value.
        b.write("http://mmsc/1\0".getBytes());
        return b.toByteArray();
    }

    /** Fires the last MMS's sent intent as the system does, with the MMSC's response. */
    private void sentResult(ShadowSmsManager sms, byte[] response) throws Exception {
        Intent fillIn = new Intent();
        // The MMSC response travels in the extra the platform uses for MMS data; with no response
        // the extra is left out.
        if (response != null) fillIn.putExtra("android.telephony.extra.MMS_DATA", response);
        // Result code -1 is Activity.RESULT_OK.
        sms.getLastSentMultimediaMessageParams().getSentIntent().send(app, -1, fillIn);
        // idle delivers the sent intent to its receiver; runServices then runs whatever service
        // that receiver started.
        idle();
        runServices();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        // The 20 s deadline makes a condition that never holds fail the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Each pass runs the main looper, so work posted from other threads gets handled
            // between checks.
            idle();
            Thread.sleep(10);
        }
    }

    /** "phone status" of the profile's sending rows. */
    private String sentRows(int profileId) {
        ArrayList<String> rows = new ArrayList<String>();
        Cursor c = db.getDb().rawQuery(
                "select phone_number, status from sending_mms_v2 where profile_id=? order by phone_number",
                new String[]{String.valueOf(profileId)});
        while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getInt(1));
        c.close();
        return rows.toString();
    }
}
