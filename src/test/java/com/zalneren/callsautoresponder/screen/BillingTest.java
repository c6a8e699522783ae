package com.zalneren.callsautoresponder.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.zalneren.callsautoresponder.JobTestBase;
import com.zalneren.callsautoresponder.billing.IabHelper;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponder.service.IaBillingService;
import com.zalneren.callsautoresponderlib.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: in-app purchases through the billing stand-in. */
public class BillingTest extends JobTestBase {

    @After
    public void resetBilling() {
        IabHelper.setOwnedSkusForTest(new ArrayList<String>());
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
        ListView packs = (ListView) buy.findViewById(R.id.packs_list);
        shadowOf(packs).performItemClick(0);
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

    /** Picks the purchase row: its menu item, then the row in the submenu dialog. */
    private void buyFromMenu(About about, String row) {
        about.onOptionsItemSelected(MenuTest.menuItem(about, row));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
    }

    private static String resultMessage(FragmentActivity activity) {
        DialogFragment result = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertdialog");
        return String.valueOf(shadowOf((AlertDialog) result.getDialog()).getMessage());
    }
}
