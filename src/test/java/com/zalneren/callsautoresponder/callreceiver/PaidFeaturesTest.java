package com.zalneren.callsautoresponder.callreceiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;

import com.android.mms.transaction.TransactionServiceL;
import com.zalneren.callsautoresponder.JobTestBase;
import com.zalneren.callsautoresponder.billing.IabHelper;
import com.zalneren.callsautoresponder.data.*;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.response.SendMmsService;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.*;
import java.util.*;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19, 20, 21: the sender, MMS and read-aloud purchases, each set paid by the test. */
public class PaidFeaturesTest extends JobTestBase {

    private static final String FROM = "+15551234567";
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void reset() {
        TimeZone.setDefault(savedZone);
        IabHelper.setOwnedSkusForTest(new ArrayList<String>());
    }

    @Test
    public void senderStatusSendsToItsListAtItsTime() throws Exception {
        buy("has.sender");
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        DbHandler db = DbHandler.getInstance(app);
        int statusId = (int) db.getStatusesTbl().createNewStatus("Weekly news", 2);
        int msgId = (int) db.getMessagesTbl().insertMessage(1, "Meeting at five", statusId);
        db.getStatusesTbl().updateStatus(statusId, "Weekly news", msgId, null, -1, false, false, false, false, false);
        db.getContactListsTbl().addContact(statusId, 3, "+15550001111", "Ann", -1);
        db.getContactListsTbl().addContact(statusId, 3, "+15550002222", "Bob", -1);

        // set for an hour from now; the clock then moves on by an hour (see ScheduleTest)
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        Profile p = ScheduleTest.profileIn(db.getStatusesTbl().getStatus(statusId), 1, 1);
        db.getProfilersTbl().save(app, p);
        db.getProfilersTbl().setActive(p.getId(), true);
        StatusHandler.activateProfile(app, p.getId());
        runServices();
        ScheduledAlarm start = ScheduleTest.alarm(app, 5000 + p.getId());
        assertEquals(p.getStartTimeMillis(), start.getTriggerAtMs());
        assertEquals("[]", sentRows(p.getId()));
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(start);
        idle();
        runServices();

        assertEquals("[+15550001111 2, +15550002222 2]", sentRows(p.getId()));
        assertEquals("Meeting at five", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(2));
    }

    @Test
    public void wapPushOfAnMmsGetsAnMmsReplyThroughTheTransactionService() throws Exception {
        buy("mms");
        DbHandler db = DbHandler.getInstance(app);
        Status status = db.getStatusesTbl().getFirstStatus(1);
        db.getMessagesTbl().updateMessage(status.getMsgId(), 2, "Busy");
        File pic = new File(app.getFilesDir(), "pic.png");
        java.nio.file.Files.write(pic.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        db.getAttachmentsTbl().addNewAttachment(status.getMsgId(), 1, "pic.png", Uri.fromFile(pic).toString());
        int profileId = startResponder();

        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        push.setType("application/vnd.wap.mms-message");
        push.putExtra("data", notificationInd());
        // Robolectric registers manifest receivers by their actions alone, so a typed intent
        // reaches none of them: it is handed to the receiver as the system would.
        new WapPushReceivedBroadcastReceiver().onReceive(app, push);
        runServices();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitFor(() -> sms.getLastSentMultimediaMessageParams() != null);
        assertEquals("[" + FROM + " 5]", sentRows(profileId));
    }

    /** The MMSC's answer to a sent MMS: none means a retry later, up to the limit; OK marks it sent. */
    @Test
    public void failedMmsIsRetriedUntilTheLimitAndAnOkAnswerMarksItSent() throws Exception {
        DbHandler db = DbHandler.getInstance(app);
        Status status = db.getStatusesTbl().getFirstStatus(1);
        long id = db.getSendingMessagesTbl().addForSending(1, 1, 1, status.getName(), null, 2, FROM, status.getMsgId());
        SendMmsService.sendMms(app);
        runServices();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitFor(() -> sms.getLastSentMultimediaMessageParams() != null);

        sentResult(sms, null);
        waitFor(() -> ScheduleTest.alarmFor(app, TransactionServiceL.class) != null);
        assertEquals(1, db.getSendingMessagesTbl().getSendingMessage(id).getRetryIndex());
        long wait = ScheduleTest.alarmFor(app, TransactionServiceL.class).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(wait > 55000 && wait <= 60000);

        db.getSendingMessagesTbl().updateRetry(id, 4, 0, 0);
        sentResult(sms, null);
        waitFor(() -> db.getSendingMessagesTbl().getSendingMessage(id).getStatus() == 3);
        db.getSendingMessagesTbl().setStatus(id, 5);
        // m-send-conf, response status OK
        sentResult(sms, new byte[]{(byte) 0x8C, (byte) 0x81, (byte) 0x98, 'T', 0, (byte) 0x8D, (byte) 0x90, (byte) 0x92, (byte) 0x80});
        waitFor(() -> db.getSendingMessagesTbl().getSendingMessage(id).getStatus() == 2);
    }

    @Test
    public void incomingSmsIsReadAloud() throws Exception {
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "tts.engine";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        int profileId = startResponder();
        DbHandler db = DbHandler.getInstance(app);
        SettingsHandler.Data settings = db.getSettingsTbl().getData(-10L);
        settings.needTextToSpeech = true;
        db.getSettingsTbl().save(profileId, settings);
        shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS");

        receiveSms("Hello");
        assertNull("read aloud without the purchase", ShadowTextToSpeech.getLastTextToSpeechInstance());

        buy("tts");
        receiveSms("Call me");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        idle();
        assertEquals(app.getString(R.string.received_sms_from) + FROM + app.getString(R.string.text_is) + " Call me",
                tts.getLastSpokenText());
    }

    /** Buys sku as the app learns of it: billing reports it owned when the menu is loaded. */
    private void buy(String sku) throws Exception {
        IabHelper.setOwnedSkusForTest(Arrays.asList(sku));
        DynamicMenuService.updateDynamicMenuData(app, null);
        runServices();
    }

    /** Turns the default responder profile on as the profiles list does; returns its id. */
    private int startResponder() throws Exception {
        int id = DbHandler.getInstance(app).getProfilersTbl().getDefaultProfileId();
        DbHandler.getInstance(app).getProfilersTbl().setActive(id, true);
        StatusHandler.activateProfile(app, id);
        runServices();
        assertEquals(id, StatusHandler.getCurrentRespProfileId(app));
        return id;
    }

    /** A 3GPP SMS-DELIVER from FROM, text in UCS-2. */
    private void receiveSms(String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[]{0, 4, 11, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7, 0, 8, 0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0});
        byte[] ud = text.getBytes("UTF-16BE");
        pdu.write(ud.length);
        pdu.write(ud);
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        idle();
        runServices();
    }

    /** An m-notification-ind from FROM: type, transaction id, version, from, class, size, expiry, location. */
    private static byte[] notificationInd() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] from = (FROM + "/TYPE=PLMN\0").getBytes();
        b.write(new byte[]{(byte) 0x8C, (byte) 0x82, (byte) 0x98, 'T', 0, (byte) 0x8D, (byte) 0x90, (byte) 0x89, (byte) (from.length + 1), (byte) 0x80});
        b.write(from);
        b.write(new byte[]{(byte) 0x8A, (byte) 0x80, (byte) 0x8E, 1, 100, (byte) 0x88, 4, (byte) 0x81, 2, 0x0E, 0x10, (byte) 0x83});
        b.write("http://mmsc/1\0".getBytes());
        return b.toByteArray();
    }

    /** Fires the last MMS's sent intent as the system does, with the MMSC's response. */
    private void sentResult(ShadowSmsManager sms, byte[] response) throws Exception {
        Intent fillIn = new Intent();
        if (response != null) fillIn.putExtra("android.telephony.extra.MMS_DATA", response);
        sms.getLastSentMultimediaMessageParams().getSentIntent().send(app, -1, fillIn);
        idle();
        runServices();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            Thread.sleep(10);
        }
    }

    /** "phone status" of the profile's sending rows. */
    private String sentRows(int profileId) {
        ArrayList<String> rows = new ArrayList<String>();
        Cursor c = DbHandler.getInstance(app).getDb().rawQuery(
                "select phone_number, status from sending_mms_v2 where profile_id=? order by phone_number",
                new String[]{String.valueOf(profileId)});
        while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getInt(1));
        c.close();
        return rows.toString();
    }

    /** The phone's contacts, each with one number, which is also its lookup key. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            if ("/data/phones".equals(uri.getPath())) c.addRow(new Object[]{args[0]});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
