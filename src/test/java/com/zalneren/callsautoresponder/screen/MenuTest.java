package com.zalneren.callsautoresponder.screen;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.*;
import android.support.v4.app.*;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListView;

import com.zalneren.backend.BackendServer;
import com.zalneren.callsautoresponder.JobTestBase;
import com.zalneren.callsautoresponder.billing.IabHelper;
import com.zalneren.callsautoresponder.callreceiver.*;
import com.zalneren.callsautoresponder.data.*;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.service.*;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the app menu and its refresh from the server. Job 18: in-app purchases (billing stand-in). */
public class MenuTest extends JobTestBase {

    @After
    public void resetBilling() {
        IabHelper.setOwnedSkusForTest(new ArrayList<String>());
    }

    @Test
    public void rowsOpenTheirScreenAndTheServerMenuUpdatesThem() throws Exception {
        About about = Robolectric.buildActivity(About.class).setup().get();
        about.onOptionsItemSelected(menuItem(about, "Settings"));
        assertEquals(Settings.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertNull(menuItem(about, "Visit our web site"));

        loadMenu();
        assertTrue(requested("/menu/menu.json"));
        assertTrue(rowNames().contains("Visit our web site"));
        about.onOptionsItemSelected(menuItem(about, "Visit our web site"));
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost:18089/about", link.getDataString());

        ScheduledAlarm refresh = ScheduleTest.alarmFor(app, UpdateReceiver.class);
        long inDays = (refresh.getTriggerAtMs() - System.currentTimeMillis()) / AlarmManager.INTERVAL_DAY;
        assertTrue("next refresh in " + inDays + " days", inDays >= 27 && inDays <= 28);
        BackendServer.clearRequests();
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(refresh);
        idle();
        runServices();
        assertTrue(requested("/menu/menu.json"));
    }

    /**
     * Country file first, the general file when the server has none; billing features this version
     * lacks are dropped; the menu without links when links are hidden.
     */
    @Test
    public void menuLoadFallsBackToTheGeneralFileDropsUnknownFeaturesAndHonoursHiddenLinks() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("xx");
        DbHandler.getInstance(app).getDb().delete("iabilling", "name=?", new String[]{"alarm"});
        loadMenu();
        assertTrue(requested("/menu/menu_xx.json"));
        assertTrue(requested("/menu/menu.json"));
        ArrayList<String> names = rowNames();
        assertTrue(names.contains("What's new"));
        assertTrue(names.contains("MMS replies"));
        assertFalse(names.contains("Alarm at status end"));

        SettingsHandler.getInstance(app).saveInSettings("show_links", false, true);
        loadMenu();
        assertTrue(requested("/menu/menu_no_links.json"));
        assertFalse(rowNames().contains("What's new"));
    }

    @Test
    public void unpaidPurchasesEndInTheFailureMessageAndUnlockNothing() throws Exception {
        loadMenu();
        About about = Robolectric.buildActivity(About.class).setup().get();
        buyFromMenu(about, "MMS replies");
        assertEquals(app.getString(R.string.billing_mms_failed), resultMessage(about));
        assertFalse(UiConst.getHasMms(app));

        // the remove-ads reminder of the profiles list, on its 8th showing
        SettingsHandler settings = SettingsHandler.getInstance(app);
        settings.saveInSettings("first_run", false, true);
        settings.saveInSettings("hamper_dlg", true, true);
        settings.saveInSettings("done_share_us", true, true);
        settings.saveInSettings("count_remove_adds", 7, true);
        SetProfileActivity profiles = Robolectric.buildActivity(SetProfileActivity.class).setup().get();
        idle();
        DialogFragment reminder = (DialogFragment) profiles.getSupportFragmentManager().findFragmentByTag("remove_adds_dialog");
        ((AlertDialog) reminder.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.billing_removeads_failed), resultMessage(profiles));
        assertFalse(UiConst.getIsAdsRemoved(app));
    }

    /** A keyword pack (keyword build: the flag is on before the database is made). */
    @Test
    public void unpaidKeywordPackEndsInTheFailureMessage() {
        SettingsHandler.getInstance(app).saveInSettings("has_keywords", true, true);
        int packsBefore = DbHandler.getInstance(app).getKeywordSubscriptionsTbl().getCurrentSubscriptions().size();
        BuyKeywords buy = Robolectric.buildActivity(BuyKeywords.class).setup().get();
        shadowOf((ListView) buy.findViewById(R.id.packs_list)).performItemClick(0);
        idle();
        assertEquals(app.getString(R.string.billing_keyword_subscription_failed), resultMessage(buy));
        assertEquals(packsBefore, DbHandler.getInstance(app).getKeywordSubscriptionsTbl().getCurrentSubscriptions().size());
    }

    @Test
    public void paidPurchaseTurnsOnTheFeatureSettings() throws Exception {
        loadMenu();
        IabHelper.setOwnedSkusForTest(Arrays.asList("mms"));
        About about = Robolectric.buildActivity(About.class).setup().get();
        buyFromMenu(about, "MMS replies");
        assertEquals(app.getString(R.string.billing_mms_sucess), resultMessage(about));
        assertTrue(UiConst.getHasMms(app));

        // purchases the billing service finds owned
        IabHelper.setOwnedSkusForTest(Arrays.asList("tts", "has.sender"));
        IaBillingService.checkIaBilling(app);
        runServices();
        assertTrue(UiConst.getReadSms(app));
        assertTrue(UiConst.getIsSender(app));
        assertFalse(UiConst.getCanSetAlarm(app));
    }

    private void loadMenu() throws Exception {
        DynamicMenuService.updateDynamicMenuData(app, null);
        runServices();
    }

    /** The menu item titled title, as the activity's options menu shows it now; null if absent. */
    private static MenuItem menuItem(FragmentActivity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
        }
        return null;
    }

    /** Picks the purchase row: its menu item, then the row in the submenu dialog. */
    private static void buyFromMenu(About about, String row) {
        about.onOptionsItemSelected(menuItem(about, row));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
    }

    private static String resultMessage(FragmentActivity activity) {
        DialogFragment result = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertdialog");
        return String.valueOf(shadowOf((AlertDialog) result.getDialog()).getMessage());
    }

    private static boolean requested(String path) {
        for (BackendServer.Request r : BackendServer.requests()) {
            if (path.equals(r.path)) return true;
        }
        return false;
    }

    private ArrayList<String> rowNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (MenuData row : DbHandler.getInstance(app).getMenuTbl().getMenu()) names.add(row.getName());
        return names;
    }
}
