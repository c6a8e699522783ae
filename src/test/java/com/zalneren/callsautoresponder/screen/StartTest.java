package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.Intent;

import com.zalneren.callsautoresponder.AdsConfigurationUpdateService;
import com.zalneren.callsautoresponder.JobTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: starting the app from the launcher. */
public class StartTest extends JobTestBase {

    @Test
    public void firstStartShowsHelpOnceThenTheMainScreen() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AdsConfigurationUpdateService.class.getName(), started.getComponent().getClassName());

        Activity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        assertEquals(Help.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        Activity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(!second.isFinishing());
        assertNotNull(second.findViewById(com.zalneren.callsautoresponderlib.R.id.create_layout));
    }
}
