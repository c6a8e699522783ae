/*
 * Checks the notification shown while a responder profile runs. It is ongoing, names the status,
 * opens the activate-profile screen, and is removed when the profile is removed. It also checks
 * that activateProfile on its own starts nothing.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ongoing responder notification while a responder status is on. */
public class NotificationTest extends AppTestBase {

    @Test
    public void responderOnPostsTheOngoingNotificationAndOffRemovesIt() throws Exception {
        DbHandler db = DbHandler.getInstance(app);
        int profileId = db.getProfilersTbl().getDefaultProfileId();
        // The status name is read before activation so the expected notification text can be
        // built.
        String statusName = db.getProfile(profileId, false).getStatus().getName();
        activate(profileId);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The responder notification is looked up under id 1.
        Notification n = shadowOf(nm).getNotification(1);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The string resource holds a %s placeholder, filled with the status name.
        assertEquals(app.getString(R.string.notification).replace("%s", statusName),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        // Only the last of the content intent's saved intents is checked against the
        // activate-profile class.
        assertEquals(CallsAutoresponderApplication.getActivateProfileClass(app).getName(),
                opens[opens.length - 1].getComponent().getClassName());

        StatusHandler.removeProfile(app, profileId);
        runServices();
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void aProfileNotSetActiveIsNotStarted() throws Exception {
        // The default profile is not set active here, so activateProfile leaves no current profile
        // (-1) and posts no notification.
        StatusHandler.activateProfile(app, DbHandler.getInstance(app).getProfilersTbl().getDefaultProfileId());
        runServices();
        assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(1));
    }
}
