/*
 * Drives the About screen through one run: the version text, the web button's view intent, a
 * refused promo code, and the debug dialog. The debug dialog's OK turns the server log on, stores
 * the debug user name with a five-digit suffix, and sends the bug report once the services run.
 * Both hidden dialogs are reached by tapping a view seven times. tapSevenTimes does the tapping,
 * idles the looper and returns the newest AlertDialog.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.zalneren.callsautoresponder.screen.Screens.latest;
import static com.zalneren.callsautoresponder.screen.Screens.latestMessage;
import static com.zalneren.callsautoresponder.screen.Screens.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** About with its version, web link, promo code dialog and debug mode with its bug report. */
public class AboutTest extends AppTestBase {

    @Test
    public void versionWebPromoCodeAndDebugModeWithBugReport() throws Exception {
        SettingsHandler settings = SettingsHandler.getInstance(app);
        settings.saveInSettings("has_keywords", true, true);
        About about = Robolectric.buildActivity(About.class).setup().get();

        assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version_number)).getText().toString());

        about.findViewById(R.id.btn_visit_web).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(app.getString(R.string.about_url), web.getDataString());

        // Seven taps on the image open the promo code dialog. An unknown code shows the insert
        // error, leaves PROMOCODE_STR_USED empty and keeps ads on.
        AlertDialog promo = tapSevenTimes(about, R.id.about_image);
        ((EditText) promo.findViewById(R.id.promo_code)).setText("FREE-2024");
        ok();
        assertEquals(app.getString(R.string.promocode_insert_error), latestMessage());
        assertEquals("", settings.getStringFromSettings(SettingsHandler.PROMOCODE_STR_USED, ""));
        assertFalse(UiConst.getIsAdsRemoved(app));

        AlertDialog debug = tapSevenTimes(about, R.id.about_version_number);
        ((EditText) debug.findViewById(R.id.debug_user_name)).setText("ann");
        ((EditText) debug.findViewById(R.id.debug_user_email)).setText("ann@example.com");
        ((EditText) debug.findViewById(R.id.bug_description)).setText("no reply sent");
        ok();
        // the server log on, on any network (LogTest follows the lines)
        assertTrue(UiConst.getSendServerLog(app));
        // Sending by Wi-Fi only stays off, so the log is not limited to Wi-Fi.
        assertFalse(UiConst.getSendLogByWiFi(app));
        // The stored user name is the typed name followed by exactly five digits, never the typed
        // name alone.
        assertTrue(settings.getStringFromSettings("debug_user_name", "").matches("ann\\d{5}"));

        runServices();
        // The report goes out once the services run, as a request to /server/message carrying
        // type=bug and the form-encoded description, with spaces as plus signs.
        String bugs = requestsTo("/server/message").toString();
        assertTrue(bugs, bugs.contains("type=bug&msg=") && bugs.contains("no+reply+sent"));
    }

    /** Taps the view seven times, as About counts down to its dialog, and returns the dialog. */
    private static AlertDialog tapSevenTimes(About about, int viewId) {
        for (int i = 0; i < 7; i++) {
            about.findViewById(viewId).performClick();
        }
        // Idling lets the dialog opened by the last tap show before latest() picks it up.
        idle();
        return latest();
    }
}
