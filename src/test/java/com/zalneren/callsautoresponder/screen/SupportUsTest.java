/*
 * Robolectric tests of SupportUs, its trigger and the two feedback forms.
 * profilesListOpensSupportUs starts the profile list activity and drains every activity start it
 * queued, reporting whether one was SupportUs. The test uses it to find that only the 8th start
 * opens SupportUs, and that none does once rating or sharing has been done. sendForm fills a
 * FeatureRequest or BugReport form and checks that an empty description sends nothing, while a
 * filled-in one finishes the screen and posts to /server/message.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zalneren.backend.BackendServer;
import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Support us (rate, share, every 8th start of the profiles list), feature request and bug report. */
public class SupportUsTest extends AppTestBase {

    /** Starts the profiles list as the app does; true when it opened SupportUs. */
    @SuppressWarnings("unchecked")
    private boolean profilesListOpensSupportUs() {
        // The activity class is only known at run time, so the cast is unchecked, hence the
        // warning suppression.
        Robolectric.buildActivity((Class<Activity>) CallsAutoresponderApplication.getActivateProfileClass(app)).setup();
        boolean supportUs = false;
        Intent next;
        // Drains every queued start, so intents from one call never leak into the next one's
        // answer.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // Implicit intents have no component, so they are skipped rather than dereferenced.
            supportUs |= next.getComponent() != null && next.getComponent().getClassName().equals(SupportUs.class.getName());
        }
        return supportUs;
    }

    @Test
    public void everyEighthStartShowsSupportUsUntilRatedOrShared() throws Exception {
        SettingsHandler settings = SettingsHandler.getInstance(app);
        settings.saveInSettings("first_run", false, true);
        settings.saveInSettings("hamper_dlg", true, true);
        for (int i = 1; i < 8; i++) {
            // Starts 1 to 7 open no SupportUs; the start number is in the message so a failure
            // shows which one.
            assertEquals("start " + i, false, profilesListOpensSupportUs());
        }
        assertTrue(profilesListOpensSupportUs());

        SupportUs rate = Robolectric.buildActivity(SupportUs.class).setup().get();
        rate.findViewById(R.id.btn_rate).performClick();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Rating opens the store page for this app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertTrue(rate.isFinishing());
        // Rating also records done_share_us and finishes the screen.
        assertTrue(settings.getBooleanFromSettings("done_share_us", false));

        SupportUs share = Robolectric.buildActivity(SupportUs.class).setup().get();
        share.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing opens a chooser that wraps an ACTION_SEND intent whose text includes the package
        // name.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));

        // Once done, the eighth start shows it no more.
        settings.saveInSettings("count_share_us", 7, true);
        // The count is set to 7 so that this start is the 8th, yet with done_share_us set
        // SupportUs no longer opens.
        assertEquals(false, profilesListOpensSupportUs());
    }

    /** An empty description sends nothing; filled in, the form goes to the server. */
    private void sendForm(Class<? extends FeatureRequest> screen) throws Exception {
        // Clears the request log, so requestsTo sees only this form's posts.
        BackendServer.clearRequests();
        FeatureRequest form = Robolectric.buildActivity(screen).setup().get();
        ((EditText) form.findViewById(R.id.feedback_user_name)).setText("ann");
        ((EditText) form.findViewById(R.id.feedback_user_email)).setText("ann@example.com");
        form.findViewById(R.id.btn_send).performClick();
        runServices();
        // With no description the screen stays open, and no post reaches the server even after
        // services run.
        assertTrue(!form.isFinishing());
        assertTrue(requestsTo("/server/message").isEmpty());
        ((EditText) form.findViewById(R.id.feedback_description)).setText("dark theme");
        form.findViewById(R.id.btn_send).performClick();
        // With a description the screen finishes on the click, and the post goes out when services
        // run.
        assertTrue(form.isFinishing());
        runServices();
    }

    @Test
    public void featureRequestAndBugReportReachTheServer() throws Exception {
        sendForm(FeatureRequest.class);
        String bodies = requestsTo("/server/message").toString();
        // The msg value is URL-encoded, so the pair appears as featureDescription%3Ddark+theme.
        assertTrue(bodies, bodies.contains("type=feature&msg=") && bodies.contains(URLEncoder.encode("featureDescription=dark theme", "UTF-8")));
        sendForm(BugReport.class);
        // sendForm cleared the log, so only the bug report's post is listed here.
        bodies = requestsTo("/server/message").toString();
        assertTrue(bodies, bodies.contains("type=bug&msg=") && bodies.contains(URLEncoder.encode("bugDescription=dark theme", "UTF-8")));
    }
}
