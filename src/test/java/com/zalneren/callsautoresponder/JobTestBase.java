package com.zalneren.callsautoresponder;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.telephony.SmsManager;

import com.zalneren.backend.BackendServer;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.utils.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the manifest's Application under Robolectric, the backend stand-in running,
 * and helpers that run what the app starts (Android runs started services; Robolectric only records
 * them). The app keeps singletons in static fields; they are cleared after each test so the next
 * test's Application starts from a clean state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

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

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(Log.class, "mContext", app);
        // The Application's onCreate logged through Log's context of the previous test, which made
        // SettingsHandler again on that test's preferences.
        ReflectionHelpers.setStaticField(SettingsHandler.class, "_instance", null);
        ReflectionHelpers.setStaticField(Log.class, "_settings", SettingsHandler.getInstance(app));
        BackendServer.start();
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
        for (int i = 0; i < 100; i++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            runService(intent);
        }
    }

    /** Runs one service for the intent; an IntentService's own thread is drained while the main looper keeps going. */
    protected Service runService(Intent intent) throws Exception {
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        if (service instanceof IntentService) {
            final Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            final Throwable[] failure = new Throwable[1];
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
                throw new AssertionError(cls.getSimpleName() + " failed on its thread", failure[0]);
            }
        }
        idle();
        return service;
    }
}
