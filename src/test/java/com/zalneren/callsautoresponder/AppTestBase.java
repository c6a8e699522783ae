package com.zalneren.callsautoresponder;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.zalneren.backend.BackendServer;
import com.zalneren.callsautoresponder.billing.IabHelper;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.utils.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app tests: the manifest's Application under Robolectric, the backend stand-in running,
 * and helpers that run what the app starts (Android runs started services; Robolectric only records
 * them) and act as Android or the user would. The app keeps singletons in static fields; they are
 * cleared after each test so the next test's Application starts from a clean state; a purchase a
 * test set and a time zone it moved are undone as well.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Class name and static field of each singleton the app keeps; all are set to null after every
     * test. A new static singleton in the app needs a row here, or its state leaks into the next
     * test.
     */
    private static final String[][] SINGLETONS = {
        {"com.zalneren.callsautoresponder.db.DbHandler", "_instance"},
        {"com.zalneren.callsautoresponder.data.SettingsHandler", "_instance"},
        {"com.zalneren.callsautoresponder.db.ContactsHandler", "_instance"},
        {"com.zalneren.callsautoresponder.response.CustomSmsUsageMonitor", "_instance"},
        {"com.zalneren.callsautoresponder.callreceiver.VibrationControl", "_instance"},
        {"com.zalneren.callsautoresponder.callreceiver.RingerVolumeControl", "_instance"},
        {"com.zalneren.callsautoresponder.callreceiver.NotificationHandler", "instance"},
        {"com.zalneren.callsautoresponder.utils.APNHelper", "_instance"},
        {"com.zalneren.ad.AdHandler", "_instance"},
        {"com.zalneren.callsautoresponder.callreceiver.StatusHandler", "settingsHandler"},
        {"com.zalneren.callsautoresponder.callreceiver.StatusHandler", "lastState"},
        {"com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication", "sTelephonyManager"},
    };

    protected Application app;
    /**
     * JUnit makes a new instance per test, so this is the zone before the test ran.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // Set before SettingsHandler is made again, so Log and the new instance both use this
        // test's Application.
        ReflectionHelpers.setStaticField(Log.class, "mContext", app);
        // The Application's onCreate logged through Log's context of the previous test, which made
        // SettingsHandler again on that test's preferences.
        ReflectionHelpers.setStaticField(SettingsHandler.class, "_instance", null);
        ReflectionHelpers.setStaticField(Log.class, "_settings", SettingsHandler.getInstance(app));
        BackendServer.start();
        // The server outlives a single test; dropping old requests lets counts such as
        // configRequests() start at zero.
        BackendServer.clearRequests();
        // SmsManager.getDefault() is one instance for all tests; its shadow keeps the last sends.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        sms.clearLastSentMultipartTextMessageParams();
        sms.clearLastSentMultimediaMessageParams();
        // FileProvider keeps the paths of the first test's data directory.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @After
    public void clearSingletons() throws Exception {
        // An empty list, so a purchase made by buy() is not owned in the next test.
        IabHelper.setOwnedSkusForTest(new ArrayList<String>());
        TimeZone.setDefault(savedZone);
        // Closed while the handler can still be reached; once the field is nulled nothing holds
        // the database.
        DbHandler.getInstance(app).getDb().close();
        for (String[] field : SINGLETONS) {
            ReflectionHelpers.setStaticField(Class.forName(field[0]), field[1], null);
        }
        ReflectionHelpers.setStaticField(Class.forName("com.zalneren.callsautoresponder.callreceiver.CallReceiver"), "loaded", false);
        // WriteLogService starts itself once for buffered lines; a test that didn't run it leaves that pending.
        Class<?> writeLog = Class.forName("com.zalneren.callsautoresponder.service.WriteLogService");
        ReflectionHelpers.setStaticField(writeLog, "writeStarted", false);
        ReflectionHelpers.<java.util.List<?>>getStaticField(writeLog, "bufferedLines").clear();
        ReflectionHelpers.<java.util.List<?>>getStaticField(writeLog, "bufferedDates").clear();
        // Log keeps the Application it was given; the next test's Application logs before startApp,
        // and through an old context would make SettingsHandler again on this test's preferences.
        ReflectionHelpers.setStaticField(Log.class, "mContext", null);
        ReflectionHelpers.setStaticField(Log.class, "_settings", null);
    }

    /** Lets the main looper run what is posted to it (broadcasts to manifest receivers among them). */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every service the app has started, and those they start, until none is left. */
    protected void runServices() throws Exception {
        // At most 100 rounds, so a chain of services that keeps starting more ends here; it ends
        // without failing.
        for (int i = 0; i < 100; i++) {
            // Idling first lets posted broadcasts start their services before the next one is
            // taken.
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            runService(intent);
        }
    }

    /** Runs one service for the intent; an IntentService's own thread is drained while the main looper keeps going. */
    protected Service runService(Intent intent) throws Exception {
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Flags 0 and start id 1, as for a first start.
        Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        if (service instanceof IntentService) {
            final Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            final Throwable[] failure = new Throwable[1];
            // The handler's thread is drained on its own thread, while this one keeps idling the
            // main looper every 10 ms, so work the handler posts back to the main thread and waits
            // for can finish.
            Thread drain = new Thread(() -> {
                try {
                    shadowOf(looper).idle();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            });
            drain.start();
            while (drain.isAlive()) {
                idle();
                drain.join(10);
            }
            // On a phone an exception on the service's thread ends the app.
            if (failure[0] != null) {
                // Rethrown here so the test fails instead of the error staying on the drain
                // thread.
                throw new AssertionError(cls.getSimpleName() + " failed on its thread", failure[0]);
            }
        }
        idle();
        return service;
    }

    /** The permissions the app asks for before it answers calls and SMS. */
    protected void grantAnswerPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
    }

    /** Turns the profile on as the profiles list does: marked active, then StatusHandler's ACTION_ON run; returns its id. */
    protected int activate(int profileId) throws Exception {
        // Same order as the profiles list: marked active in the table first, then StatusHandler is
        // started.
        DbHandler.getInstance(app).getProfilersTbl().setActive(profileId, true);
        StatusHandler.activateProfile(app, profileId);
        runServices();
        return profileId;
    }

    /** Turns the default responder profile on; returns its id. */
    protected int activateDefault() throws Exception {
        return activate(DbHandler.getInstance(app).getProfilersTbl().getDefaultProfileId());
    }

    /** A profile of the status by date (repeat type 1), from now + fromMinutes to now + toMinutes; not saved. */
    protected static Profile profileIn(Status status, int fromMinutes, int toMinutes) {
        Profile p = new Profile();
        p.setStatus(status);
        p.setSenderType(1);
        // Only hour and minute go into the times; the dates come from the millis. At 23:50,
        // profileIn(s, -10, 20) gives 23:40 to 00:10 ending the next day.
        Calendar start = Calendar.getInstance(), end = Calendar.getInstance();
        start.add(Calendar.MINUTE, fromMinutes);
        end.add(Calendar.MINUTE, toMinutes);
        p.setStartTime(Utils.getTimeString(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE)));
        p.setEndTime(Utils.getTimeString(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE)));
        Utils.setStartEndDaysToProfile(p, new long[]{start.getTimeInMillis(), end.getTimeInMillis()});
        return p;
    }

    /** Buys sku as the app learns of it: billing reports it owned when the menu is loaded. */
    protected void buy(String sku) throws Exception {
        // Replaces the owned list, so only this sku is owned afterwards.
        IabHelper.setOwnedSkusForTest(Arrays.asList(sku));
        DynamicMenuService.updateDynamicMenuData(app, null);
        runServices();
    }

    /** The SMS-received broadcast Android sends for an SMS from the number: one 3gpp SMS-DELIVER PDU. */
    protected void sms(String from, String text) throws Exception {
        byte[] submit = SmsMessage.getSubmitPdu(null, from, text, false).encodedMessage;
        // SMS-SUBMIT: first octet, reference, address (length, type, digits), PID, DCS, user data.
        int userDataAt = 6 + (submit[2] + 1) / 2;
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);    // no service centre address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        pdu.write(submit, 2, userDataAt - 2); // address, PID, DCS
        pdu.write(new byte[]{0x42, 0x10, 0x10, 0x21, 0, 0, 0}); // service centre time stamp
        pdu.write(submit, userDataAt, submit.length - userDataAt);
        // The broadcast goes out as the app itself, so the app needs the permission a receiver may
        // ask of the SMS sender.
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        // Delivers the broadcast first; the services its receiver starts run after.
        idle();
        runServices();
    }

    /** "number: text" of the last SMS sent since the last look, or null; clears it. */
    protected static String reply() {
        // The shadow keeps only the last send, so with two replies between looks the first is
        // lost.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams params = sms.getLastSentTextMessageParams();
        sms.clearLastSentTextMessageParams();
        return params == null ? null : params.getDestinationAddress() + ": " + params.getText();
    }

    /** The alarm whose PendingIntent has that request code, or null. */
    protected ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The first matching alarm is returned.
            if (shadowOf(a.operation).getRequestCode() == requestCode) return a;
        }
        return null;
    }

    /** The alarm whose PendingIntent goes to that component, or null. */
    protected ScheduledAlarm alarmFor(Class<?> component) {
        for (ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (component.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) return a;
        }
        return null;
    }

    /** Rings the alarm as AlarmManager would, and runs what it starts. */
    protected void fire(ScheduledAlarm alarm) throws Exception {
        // Fires the PendingIntent; idling delivers it, then the services it started run.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        idle();
        runServices();
    }

    /** The bodies of the requests the backend stand-in got for that path, oldest first. */
    protected static List<String> requestsTo(String path) {
        List<String> bodies = new ArrayList<String>();
        for (BackendServer.Request r : BackendServer.requests()) {
            if (path.equals(r.path)) bodies.add(r.body);
        }
        return bodies;
    }
}
