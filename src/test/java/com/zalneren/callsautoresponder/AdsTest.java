package com.zalneren.callsautoresponder;

import android.app.AlarmManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalneren.backend.BackendServer;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.screen.SetProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: the ads configuration load and its next load; the banner of the profiles list. */
public class AdsTest extends JobTestBase {

    @Test
    public void startUpLoadsTheAdsConfigurationAndSchedulesTheNextLoad() throws Exception {
        runServices();
        assertEquals(1, configRequests());
        ScheduledAlarm next = adsAlarm();
        assertNotNull(next);
        assertNear(System.currentTimeMillis() + 43200000L, next.getTriggerAtMs());

        shadowAlarms().fireAlarm(next);
        runServices();
        assertEquals(2, configRequests());

        SettingsHandler.getInstance(app).saveInSettings("first_run", false, true);
        SetProfileActivity profiles = Robolectric.buildActivity(SetProfileActivity.class).setup().get();
        assertTrue(hasAdText(profiles.getWindow().getDecorView()));
    }

    /** No load while ads are removed; a failed load is retried after the error interval. */
    @Test
    public void removedAdsLoadNothingAndAFailedLoadRetriesSooner() throws Exception {
        SettingsHandler.getInstance(app).saveInSettings("remove_ads", true, true);
        runServices();
        assertEquals(0, configRequests());
        assertNull(adsAlarm());

        SettingsHandler.getInstance(app).saveInSettings("remove_ads", false, true);
        BackendServer.stop();
        AdsConfigurationUpdateService.loadAdsConfiguration(app);
        runServices();
        assertNear(System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, adsAlarm().getTriggerAtMs());
    }

    private static void assertNear(long expected, long actual) {
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) < 60000);
    }

    private static int configRequests() {
        int n = 0;
        for (BackendServer.Request r : BackendServer.requests()) {
            if ("/ads/config.json".equals(r.path)) n++;
        }
        return n;
    }

    private ShadowAlarmManager shadowAlarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ScheduledAlarm adsAlarm() {
        for (ScheduledAlarm a : shadowAlarms().getScheduledAlarms()) {
            if (UpdateAdsReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                return a;
            }
        }
        return null;
    }

    private static boolean hasAdText(View view) {
        if (view instanceof TextView && "Ad".contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasAdText(((ViewGroup) view).getChildAt(i))) return true;
            }
        }
        return false;
    }
}
