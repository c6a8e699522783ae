package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.zalneren.backend.BackendServer;
import com.zalneren.callsautoresponder.JobTestBase;
import com.zalneren.callsautoresponder.callreceiver.UpdateReceiver;
import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.service.DynamicMenuService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the app menu, its rows and its refresh from the server. */
public class MenuTest extends JobTestBase {

    @Test
    public void rowsOpenTheirScreenAndTheServerMenuUpdatesThem() throws Exception {
        Activity about = Robolectric.buildActivity(About.class).setup().get();
        about.onOptionsItemSelected(menuItem(about, "Settings"));
        assertEquals(Settings.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertNull(menuItem(about, "Visit our web site"));

        DynamicMenuService.updateDynamicMenuData(app, null);
        runServices();
        assertTrue(requested("/menu/menu.json"));
        assertTrue(rowNames().contains("Visit our web site"));
        about.onOptionsItemSelected(menuItem(about, "Visit our web site"));
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost:18089/about", link.getDataString());

        ScheduledAlarm refresh = null;
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (UpdateReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                refresh = a;
            }
        }
        assertNotNull(refresh);
        long inDays = (refresh.getTriggerAtMs() - System.currentTimeMillis()) / AlarmManager.INTERVAL_DAY;
        assertTrue("next refresh in " + inDays + " days", inDays >= 27 && inDays <= 28);
    }

    /** Country file first, the general file when the server has none; billing features this version lacks are dropped. */
    @Test
    public void menuLoadFallsBackToTheGeneralFileAndDropsUnknownFeatures() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("xx");
        DbHandler.getInstance(app).getDb().delete("iabilling", "name=?", new String[]{"alarm"});
        DynamicMenuService.updateDynamicMenuData(app, null);
        runServices();
        assertTrue(requested("/menu/menu_xx.json"));
        assertTrue(requested("/menu/menu.json"));
        ArrayList<String> names = rowNames();
        assertTrue(names.contains("What's new"));
        assertTrue(names.contains("MMS replies"));
        assertFalse(names.contains("Alarm at status end"));
    }

    /** The menu item titled title, as the activity's options menu shows it now; null if absent. */
    static MenuItem menuItem(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static boolean requested(String path) {
        for (BackendServer.Request r : BackendServer.requests()) {
            if (path.equals(r.path)) {
                return true;
            }
        }
        return false;
    }

    private ArrayList<String> rowNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (MenuData row : DbHandler.getInstance(app).getMenuTbl().getMenu()) {
            names.add(row.getName());
        }
        return names;
    }
}
