/*
 * Walks every help page in first-start mode. Each new Help screen is built from the intent that
 * the previous page's next button started. Each page's text and image are checked against the two
 * resource arrays at the same index. On the second page the back button is tried as well, and the
 * last page's next must open the main screen.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Paging through the help from the first start to the first app screen. */
public class HelpTest extends AppTestBase {

    @Test
    public void nextAndBackChangePagesAndFinishOpensTheMainScreen() {
        String[] texts = app.getResources().getStringArray(R.array.help_string_array);
        TypedArray images = app.getResources().obtainTypedArray(R.array.help_images_array);
        Intent intent = new Intent(app, Help.class).putExtra("first_start", true);
        // Each pass rebuilds the screen from the last intent, so the page shown follows that
        // intent's help_index.
        for (int page = 0; page < texts.length; page++) {
            Activity help = Robolectric.buildActivity(Help.class, intent).setup().get();
            assertEquals(texts[page], ((TextView) help.findViewById(R.id.help_text)).getText().toString());
            ImageView image = help.findViewById(R.id.help_img);
            assertEquals(images.getResourceId(page, 0), shadowOf(image.getDrawable()).getCreatedFromResId());
            if (page == 1) {
                help.findViewById(R.id.btn_back).performClick();
                // Back from page 1 starts page 0. That intent is taken off the queue here, so the
                // read after next gets next's intent.
                assertEquals(0, shadowOf(help).getNextStartedActivity().getIntExtra("help_index", -1));
            }
            help.findViewById(R.id.btn_next).performClick();
            assertTrue(help.isFinishing());
            intent = shadowOf(help).getNextStartedActivity();
            // Every page but the last passes on the following index and keeps first_start. The
            // last intent is checked after the loop.
            if (page < texts.length - 1) {
                assertEquals(page + 1, intent.getIntExtra("help_index", -1));
                assertTrue(intent.getBooleanExtra("first_start", false));
            }
        }
        // The typed array is recycled only once every page has been compared.
        images.recycle();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }
}
