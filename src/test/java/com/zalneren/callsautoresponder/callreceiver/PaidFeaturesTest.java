package com.zalneren.callsautoresponder.callreceiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;

import com.android.mms.transaction.TransactionServiceL;
import com.zalneren.callsautoresponder.JobTestBase;
import com.zalneren.callsautoresponder.billing.IabHelper;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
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

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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
        db.getContactListsTbl().addContact(statusId, 3, "ann", "Ann", -1);
        db.getContactListsTbl().addContact(statusId, 3, "bob", "Bob", -1);

        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        Profile p = ScheduleTest.profileIn(db.getStatusesTbl().getStatus(statusId), 1, 1);
        db.getProfilersTbl().save(app, p);
        db.getProfilersTbl().setActive(p.getId(), true);
        StatusHandler.activateProfile(app, p.getId());
        runServices();
        ScheduledAlarm start = ScheduleTest.alarm(app, 5000 + p.getId());
        assertEquals(p.getStartTimeMillis(), start.getTriggerAtMs());

        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(start);
        idle();
        runServices();
        assertEquals("[+15550001111 2, +15550002222 2]", sentRows(p.getId()));
        ShadowSmsManager.TextSmsParams last = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("Meeting at five", last.getText());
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
        FileOutputStream out = new FileOutputStream(pic);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        out.close();
        db.getAttachmentsTbl().addNewAttachment(status.getMsgId(), 1, "pic.png", Uri.fromFile(pic).toString());
        int profileId = startResponder();

        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
        push.setType("application/vnd.wap.mms-message");
        push.putExtra("data", notificationInd(FROM));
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
        long id = db.getSendingMessagesTbl().addForSending(1, 1, 1, status.getName(), null, 2, "15551234567", status.getMsgId());
        SendMmsService.sendMms(app);
        runServices();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        waitFor(() -> sms.getLastSentMultimediaMessageParams() != null);

        sentResult(sms, null);
        waitFor(() -> retryAlarm() != null);
        assertEquals(1, db.getSendingMessagesTbl().getSendingMessage(id).getRetryIndex());
        assertTrue(Math.abs(retryAlarm().getTriggerAtMs() - System.currentTimeMillis() - 60000) < 5000);

        db.getSendingMessagesTbl().updateRetry(id, 4, 0, 0);
        sentResult(sms, null);
        waitFor(() -> db.getSendingMessagesTbl().getSendingMessage(id).getStatus() == 3);
        db.getSendingMessagesTbl().setStatus(id, 5);
        sentResult(sms, new byte[]{(byte) 0x8C, (byte) 0x81, (byte) 0x98, 'T', '1', 0, (byte) 0x8D, (byte) 0x90, (byte) 0x92, (byte) 0x80});
        waitFor(() -> db.getSendingMessagesTbl().getSendingMessage(id).getStatus() == 2);
    }

    @Test
    public void incomingSmsIsReadAloud() throws Exception {
        buy("tts");
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "com.example.tts";
        engine.serviceInfo.name = "com.example.tts.Engine";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        int profileId = startResponder();
        DbHandler db = DbHandler.getInstance(app);
        SettingsHandler.Data settings = db.getSettingsTbl().getData(-10L);
        settings.needTextToSpeech = true;
        db.getSettingsTbl().save(profileId, settings);

        shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS");
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{smsDeliver(FROM, "Call me")});
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        idle();
        runServices();
        // the engine reports it is ready
        ShadowTextToSpeech engineTts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engineTts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        String expected = app.getString(R.string.received_sms_from) + FROM + app.getString(R.string.text_is) + " Call me";
        assertEquals(expected, engineTts.getLastSpokenText());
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

    /** Fires the last MMS's sent intent as the system does, with the MMSC's response. */
    private void sentResult(ShadowSmsManager sms, byte[] response) throws Exception {
        Intent fillIn = new Intent();
        if (response != null) {
            fillIn.putExtra("android.telephony.extra.MMS_DATA", response);
        }
        sms.getLastSentMultimediaMessageParams().getSentIntent().send(app, -1, fillIn);
        idle();
        runServices();
    }

    /** The alarm that starts the MMS transaction service again. */
    private ScheduledAlarm retryAlarm() {
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (TransactionServiceL.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                return a;
            }
        }
        return null;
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
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getInt(1));
        }
        c.close();
        return rows.toString();
    }

    /** An m-notification-ind PDU (WAP-209) from the number. */
    private static byte[] notificationInd(String from) {
        byte[] addr = (from + "/TYPE=PLMN\0").getBytes();
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        b.write(0x8C); b.write(0x82);                                  // message type
        b.write(0x98); b.write('T'); b.write('1'); b.write(0);          // transaction id
        b.write(0x8D); b.write(0x90);                                  // version 1.0
        b.write(0x89); b.write(addr.length + 1); b.write(0x80); b.write(addr, 0, addr.length); // from
        b.write(0x8A); b.write(0x80);                                  // class personal
        b.write(0x8E); b.write(1); b.write(100);                       // size
        b.write(0x88); b.write(4); b.write(0x81); b.write(2); b.write(0x0E); b.write(0x10); // expiry 1 h
        byte[] loc = "http://mmsc/1\0".getBytes();
        b.write(0x83); b.write(loc, 0, loc.length);                    // content location
        return b.toByteArray();
    }

    /** A 3GPP SMS-DELIVER PDU from an international number, text in UCS-2. */
    private static byte[] smsDeliver(String from, String text) throws Exception {
        String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
        byte[] ud = text.getBytes("UTF-16BE");
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        b.write(0); b.write(0x04); b.write(from.length() - 1); b.write(0x91);
        for (int i = 0; i < digits.length(); i += 2) {
            b.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        b.write(0); b.write(0x08);
        b.write(new byte[]{0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00});
        b.write(ud.length); b.write(ud);
        return b.toByteArray();
    }

    /** The contacts of the sender list: lookup key to phone number. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            if ("/data/phones".equals(uri.getPath()) && args != null) {
                if ("ann".equals(args[0])) c.addRow(new Object[]{"+15550001111"});
                if ("bob".equals(args[0])) c.addRow(new Object[]{"+15550002222"});
            }
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
