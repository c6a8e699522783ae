/*
 * Sends SMS to a working keyword profile and checks the replies, the keyword dashboard, buying
 * packs, and the warning and shutdown when keywords go over quota. It also covers the subscription
 * screens and their subscribe and unsubscribe keywords. keywordsOnAndWorkingProfile builds a
 * type-3 status with its message and keywords and saves a profile on it that started a minute ago
 * and runs for an hour. It then activates that profile. Purchases are stubbed through
 * IabHelper.setOwnedSkusForTest, and subscriber state is read back through the subscribers content
 * provider by subscribed(). Several tests run AsyncTask work inline so screens and saves finish
 * before they are checked.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.billing.IabHelper;
import com.zalneren.callsautoresponder.data.GeneralSubscriptionData;
import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

import static com.zalneren.callsautoresponder.screen.Screens.latest;
import static com.zalneren.callsautoresponder.screen.Screens.latestMessage;
import static com.zalneren.callsautoresponder.screen.Screens.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Keyword responder, keyword dashboard, buying keyword packs, rewards (flag has_keywords).
 * Subscription messages and subscribers (flag has_subscription; subscription SMS reach the
 * app through the keyword SMS path, so has_keywords and a working keyword profile as well).
 */
public class KeywordSubscriptionTest extends AppTestBase {

    /** has_keywords on (before the database is first opened, the keyword tables are made) and a keyword profile working. */
    private void keywordsOnAndWorkingProfile(String keywords, String reply) throws Exception {
        SettingsHandler.getInstance(app).saveInSettings("has_keywords", true, true);
        DbHandler db = db();
        // The status is created with 3, the same type that hasWorkingNow(3) looks for.
        int statusId = (int) db.getStatusesTbl().createNewStatus("Shop", 3);
        int msgId = (int) db.getMessagesTbl().insertMessage(1, reply, statusId);
        // The update attaches the new message and the comma-separated keywords to the status. The
        // remaining arguments are set to -1 and false.
        db.getStatusesTbl().updateStatus(statusId, "Shop", msgId, keywords, -1, false, false, false, false, false);
        Profile p = profileIn(db.getStatusesTbl().getStatus(statusId), -1, 60);
        db.getProfilersTbl().save(app, p);
        activate(p.getId());
        // The profile has to be working now; every SMS assertion below depends on it.
        assertTrue(db.getProfilersTbl().hasWorkingNow(3));
    }

    private DbHandler db() {
        return DbHandler.getInstance(app);
    }

    @Test
    public void keywordSmsGetsReplyDashboardListsPacksBuyingNeedsPayment() throws Exception {
        keywordsOnAndWorkingProfile("Price, Hours", "Open 9 to 5");
        sms("+15551230001", "hours");
        // "hours" matches the keyword "Hours", so the reply is the profile's message addressed to
        // the sender.
        assertEquals("+15551230001: Open 9 to 5", reply());

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        KeywordDashboard dashboard = Robolectric.buildActivity(KeywordDashboard.class).setup().get();
        idle();
        // The subscriptions table holds two child rows, and the empty-list view is hidden.
        assertEquals(2, ((TableLayout) dashboard.findViewById(R.id.subscriptions_table)).getChildCount());
        assertEquals(View.GONE, dashboard.findViewById(R.id.empty_list).getVisibility());
        dashboard.findViewById(R.id.btn_buy_additional_keywords).performClick();
        assertEquals(BuyKeywords.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        BuyKeywords buy = Robolectric.buildActivity(BuyKeywords.class).setup().get();
        ListView packs = buy.findViewById(R.id.packs_list);
        // Four packs are listed.
        assertEquals(4, packs.getAdapter().getCount());
        int tenPack = 1;  // ids 2..5 are listed: the familiar month, then 10, 50 and 100 keywords
        // Position 1 in a list of ids 2 to 5 is id 3, the 10-keyword pack.
        shadowOf(packs).performItemClick(tenPack);
        idle();
        // With no owned SKU the purchase fails, and the current subscriptions stay at the one
        // there was before.
        assertEquals(app.getString(R.string.billing_keyword_subscription_failed), latestMessage());
        assertEquals(1, db().getKeywordSubscriptionsTbl().getCurrentSubscriptions().size());

        // Once this SKU is marked owned the same click succeeds, and the newest current
        // subscription has billing id 3.
        IabHelper.setOwnedSkusForTest(Arrays.asList("keywordmarketingautoresponder.keywords.10"));
        shadowOf(packs).performItemClick(tenPack);
        idle();
        assertEquals(app.getString(R.string.billing_keyword_subscription_sucess), latestMessage());
        ArrayList<KeywordBillingData> current = db().getKeywordSubscriptionsTbl().getCurrentSubscriptions();
        assertEquals(3, current.get(current.size() - 1).getBillingId());

        RewardsKeywords rewards = Robolectric.buildActivity(RewardsKeywords.class).setup().get();
        // The rewards screen shows some invite bonus text, and its close button finishes it.
        assertTrue(((TextView) rewards.findViewById(R.id.invite_bonus_text)).getText().length() > 0);
        rewards.findViewById(R.id.btn_close).performClick();
        assertTrue(rewards.isFinishing());
    }

    @Test
    public void keywordMatchIsWholeWordTrimmedAnyCaseAndOncePerInterval() throws Exception {
        keywordsOnAndWorkingProfile("Price, Hours", "Open 9 to 5");
        sms("+15551230002", "hour");
        // "hour" is not a whole keyword, so there is no reply.
        assertNull(reply());
        // Surrounding spaces and upper case still match "Price".
        sms("+15551230002", "  PRICE ");
        assertEquals("+15551230002: Open 9 to 5", reply());
        // The same number matching again inside the interval gets no second reply, even for a
        // different keyword.
        sms("+15551230002", "hours");
        assertNull(reply());
        // Another number is answered at once, so the limit is per sender.
        sms("+15551230003", "Hours");
        assertEquals("+15551230003: Open 9 to 5", reply());
    }

    /**
     * Over the paid keywords (the built-in pack's trial has ended) a keyword profile still answers and
     * warns; back within them the warning goes; KEYWORD_WARNING_INTERWAL days after the warning began
     * every keyword profile is turned off, and the profiles list tells of it once.
     */
    @Test
    public void overQuotaKeywordProfileWarnsThenIsTurnedOffAfterTheInterval() throws Exception {
        keywordsOnAndWorkingProfile("Price, Hours", "Open 9 to 5");
        SettingsHandler settings = SettingsHandler.getInstance(app);
        // day is one day in ms. Setting the built-in pack's start KEYWORD_TRIAL_PERIOD + 1 days
        // back puts the trial one day past its end.
        long day = UiConst.DAY_TO_MILISEC, now = System.currentTimeMillis();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        settings.saveInSettings(SettingsHandler.BUILD_IN_KEYWORDS_START_TIME, now - (UiConst.KEYWORD_TRIAL_PERIOD + 1) * day, true);
        sms("+15551230007", "hours");
        assertEquals("+15551230007: Open 9 to 5", reply());
        // Over quota, the profile still answers, shows notification 3 and records a warning start
        // no earlier than now.
        assertNotNull(shadowOf(nm).getNotification(3));
        assertTrue(settings.getLongFromSettings(SettingsHandler.WARNING_TIME_START, 0L) >= now);

        // Moving the start to now brings the keywords back within quota. Notification 3 goes, and
        // WARNING_TIME_START is reset to 0.
        settings.saveInSettings(SettingsHandler.BUILD_IN_KEYWORDS_START_TIME, now, true);
        sms("+15551230008", "hours");
        assertEquals("+15551230008: Open 9 to 5", reply());
        assertNull(shadowOf(nm).getNotification(3));
        assertEquals(0L, settings.getLongFromSettings(SettingsHandler.WARNING_TIME_START, -1L));

        settings.saveInSettings(SettingsHandler.BUILD_IN_KEYWORDS_START_TIME, now - (UiConst.KEYWORD_TRIAL_PERIOD + 1) * day, true);
        // With the trial over again and the warning started KEYWORD_WARNING_INTERWAL days ago, the
        // interval has passed. This SMS gets no reply, and the keyword profile stops working and
        // becomes inactive. Notification 3 goes and notification 4 appears.
        settings.saveInSettings(SettingsHandler.WARNING_TIME_START, now - UiConst.KEYWORD_WARNING_INTERWAL * day, true);
        sms("+15551230009", "hours");
        assertNull(reply());
        assertFalse(db().getProfilersTbl().hasWorkingNow(3));
        assertFalse(db().getProfilersTbl().getProfilesByType(3).get(0).getIsActive());
        assertNull(shadowOf(nm).getNotification(3));
        assertNotNull(shadowOf(nm).getNotification(4));

        // The first launch of the profiles list shows no start-up dialogs; the next two may.
        for (int i = 0; i < 3; i++) {
            Robolectric.buildActivity(SetProfileActivity.class).setup();
            idle();
        }
        // Counts the shown AlertDialogs whose message is the turn-off text. Exactly one over the
        // three launches means the user is told once.
        int turnOffDialogs = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && app.getString(R.string.keyword_turn_off_msg).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) turnOffDialogs++;
        }
        assertEquals(1, turnOffDialogs);
    }

    /** Adds the subscription through EditSubscriptionMessage's add dialog; returns the screen. */
    private EditSubscriptionMessage addSubscription(String name, String subscribe, String unsubscribe) {
        // A fresh screen is built each time. Its add dialog is filled and confirmed with a fixed
        // offer message, and the screen is returned so its list can be checked.
        EditSubscriptionMessage offers = Robolectric.buildActivity(EditSubscriptionMessage.class).setup().get();
        offers.findViewById(R.id.btn_add).performClick();
        AlertDialog dialog = latest();
        ((EditText) dialog.findViewById(R.id.subscription_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.subscribe_keywords)).setText(subscribe);
        ((EditText) dialog.findViewById(R.id.unsubscribe_keywords)).setText(unsubscribe);
        ((EditText) dialog.findViewById(R.id.offer_message)).setText("Weekly news from the shop");
        ok();
        return offers;
    }

    /** subscribed of the phone's row as SubscribersContentProvider answers it; null without a row. */
    private Integer subscribed(String phone) {
        // Only the subscribed column is asked for, matched on the phone number. It reads 1 after a
        // subscribe and 0 after an unsubscribe.
        Cursor c = app.getContentResolver().query(Uri.parse("content://com.zalneren.busysms.free.subscribers"), new String[]{"subscribed"},
                "phone_number=?", new String[]{phone}, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void subscriptionScreensSaveAndOnlyWholeKeywordsSubscribeOrUnsubscribe() throws Exception {
        SettingsHandler.getInstance(app).saveInSettings("has_subscription", true, true);
        // has_subscription is on, and AsyncTask work runs inline so the editor's save finishes
        // within the click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The subscription status editor opens with its add-name dialog already showing, so the
        // name is typed there.
        EditSubscriptionMsgStatus edit = Robolectric.buildActivity(EditSubscriptionMsgStatus.class).setup().get();
        ((EditText) latest().findViewById(R.id.new_status_name)).setText("Weekly news");
        ok();
        ((EditText) edit.findViewById(R.id.assign_msg)).setText("Sale on Friday");
        edit.findViewById(R.id.btn_save).performClick();
        idle();
        // The saved status is the first one of type 4, and it carries the name and message typed
        // above.
        Status saved = db().getStatusesTbl().getStatusData(4).get(0);
        assertEquals("Weekly news", saved.getName());
        assertEquals("Sale on Friday", db().getMessagesTbl().getMessageById(saved.getMsgId()).getMessageText());

        Subscription texts = Robolectric.buildActivity(Subscription.class).setup().get();
        ((EditText) texts.findViewById(R.id.legal_text)).setText("Msg rates apply");
        ((EditText) texts.findViewById(R.id.privacy_policy_link)).setText("https://example.com/p");
        texts.findViewById(R.id.btn_save).performClick();
        ArrayList<GeneralSubscriptionData> general = db().getGeneralSubscriptionTbl().getSubscriptions(-1);
        // The legal text is stored as the type-4 message and the privacy link as the type-7
        // keyword of the general subscription rows.
        assertEquals("Msg rates apply", GeneralSubscriptionData.getMessageByType(general, 4));
        assertEquals("https://example.com/p", GeneralSubscriptionData.getKeywordByType(general, 7));

        EditSubscriptionMessage offers = addSubscription("Newsletter", "join, news", "stop");
        assertEquals(1, ((ListView) offers.findViewById(R.id.subscriptions_list)).getAdapter().getCount());

        keywordsOnAndWorkingProfile("Price", "Open 9 to 5");
        // "Join" subscribes the number, so its row reads 1. "stop" sets it to 0 without removing
        // the row.
        sms("+15551230004", "Join");
        assertEquals(1, (int) subscribed("+15551230004"));
        sms("+15551230004", "stop");
        assertEquals(0, (int) subscribed("+15551230004"));

        // Only whole keywords count, trimmed and in any case; "stop" unsubscribes from both offers.
        addSubscription("Offers", "deals", "stop, quit");
        sms("+15551230005", "joi");
        // "joi" is only part of "join", so no subscriber row is created at all.
        assertNull(subscribed("+15551230005"));
        // " NEWS" joins the first offer, and "deals" joins the second.
        sms("+15551230005", " NEWS");
        sms("+15551230006", "deals");
        assertEquals(Arrays.asList("+15551230005"), db().getSubscribersTbl().getSubscribedPhones(1));
        assertEquals(Arrays.asList("+15551230006"), db().getSubscribersTbl().getSubscribedPhones(2));
        sms("+15551230006", "STOP");
        // "STOP" is an unsubscribe keyword of the second offer, so that number leaves it and reads
        // 0. The first offer's subscriber, who never sent stop, stays.
        assertEquals(0, db().getSubscribersTbl().getSubscribedPhones(2).size());
        assertEquals(0, (int) subscribed("+15551230006"));
        assertEquals(Arrays.asList("+15551230005"), db().getSubscribersTbl().getSubscribedPhones(1));
    }
}
