/*
 * Covers the responder-status editor opened from the main screen's create entry. It adds a status
 * by name, inserts a tag into the message, sends a test reply, opens the three per-status lists
 * and saves. It also checks the refusals for an empty or taken name and an empty message, and that
 * the default profile's status can't be deleted. The tests control where AsyncTask work runs
 * through ShadowPausedAsyncTask: one runs it inline, and another queues it so a save can be held
 * part way and then released. The last test checks the saved state of an MMS message.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static com.zalneren.callsautoresponder.screen.Screens.clickAndIdle;
import static com.zalneren.callsautoresponder.screen.Screens.fromMainScreen;
import static com.zalneren.callsautoresponder.screen.Screens.latest;
import static com.zalneren.callsautoresponder.screen.Screens.latestMessage;
import static com.zalneren.callsautoresponder.screen.Screens.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating and editing a responder status from the main screen's "create". */
public class EditStatusTest extends AppTestBase {

    @Test
    public void createStatusWithTaggedMessageSendTestOpenListsAndSave() throws Exception {
        grantAnswerPermissions();
        SettingsHandler.getInstance(app).saveInSettings("can_add_delete_statuses", true, true);
        // Runnable::run makes each AsyncTask run at once on the calling thread, so saves and the
        // test send finish within the click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // The editor is built from the intent that the main screen's create layout starts, not
        // from a bare intent.
        Intent open = fromMainScreen(app, R.id.create_layout, EditResponderStatus.class);
        EditStatus edit = Robolectric.buildActivity(EditResponderStatus.class, open).setup().get();

        edit.findViewById(R.id.add_status).performClick();
        ((EditText) latest().findViewById(R.id.new_status_name)).setText("Lunch");
        ok();
        assertEquals("Lunch", ((EditText) edit.findViewById(R.id.set_name)).getText().toString());
        EditText message = edit.findViewById(R.id.assign_msg);
        message.setText("At lunch, ");
        // The cursor moves to the end, so the first tag in the list is inserted after the typed
        // text, giving "At lunch, #NAME#".
        message.setSelection(message.length());
        edit.findViewById(R.id.add_tag).performClick();
        shadowOf(latest()).clickOnItem(0);
        assertEquals("At lunch, #NAME#", message.getText().toString());

        edit.findViewById(R.id.btn_send_test).performClick();
        ((EditText) shadowOf(latest()).getView()).setText("5551234");
        ok();
        runServices();
        // The sent test text has the tag left out, so the reply to 5551234 is "At lunch, " alone.
        assertEquals("5551234: At lunch, ", reply());

        Class<?>[] screens = {EditContactList.class, PersonalizedContactList.class, BlockList.class};
        // Each list is checked by its class name joined to its list_type extra, -1 when there is
        // none, for example "...EditContactList1", "...PersonalizedContactList2" and
        // "...BlockList-1".
        int[] views = {R.id.emergency, R.id.personalized, R.id.block}, types = {1, 2, -1};
        int statusId = -1;
        for (int i = 0; i < 3; i++) {
            edit.findViewById(views[i]).performClick();
            Intent list = shadowOf(edit).getNextStartedActivity();
            assertEquals(screens[i].getName() + types[i], list.getComponent().getClassName() + list.getIntExtra("list_type", -1));
            // All three lists must get the same status_id. The first pass only records it, and the
            // later passes compare against it.
            assertTrue(i == 0 || statusId == list.getIntExtra("status_id", -2));
            statusId = list.getIntExtra("status_id", -2);
        }

        ((EditText) edit.findViewById(R.id.set_name)).setText("Lunch break");
        edit.findViewById(R.id.btn_save).performClick();
        idle();
        // The save finishes the editor. The saved status is then read back by the id the lists
        // were given, with the renamed name and the tagged message.
        assertTrue(edit.isFinishing());
        Status saved = DbHandler.getInstance(app).getStatusesTbl().getStatus(statusId);
        assertEquals("Lunch break", saved.getName());
        assertEquals("At lunch, #NAME#", DbHandler.getInstance(app).getMessagesTbl().getMessageById(saved.getMsgId()).getMessageText());
    }

    @Test
    public void emptyOrDuplicateNameAndEmptyMessageAreRefused() {
        SettingsHandler.getInstance(app).saveInSettings("can_add_delete_statuses", true, true);
        int statuses = DbHandler.getInstance(app).getStatusesTbl().getStatusData(1).size();
        EditStatus edit = Robolectric.buildActivity(EditResponderStatus.class).setup().get();

        edit.findViewById(R.id.add_status).performClick();
        ok();
        // An empty name is refused with a message. OK on that message returns to the add dialog,
        // which is recognised by its title.
        assertEquals(app.getString(R.string.edit_status_no_empty_name), latestMessage());
        ok();
        assertEquals(app.getString(R.string.add_status_title), shadowOf(latest()).getTitle().toString());
        // A name already held by the first status is refused, and the number of statuses stays as
        // at the start.
        String taken = DbHandler.getInstance(app).getStatusesTbl().getFirstStatus(1).getName();
        ((EditText) latest().findViewById(R.id.new_status_name)).setText(taken);
        ok();
        assertEquals(app.getString(R.string.edit_status_duplicate_name), latestMessage());
        assertEquals(statuses, DbHandler.getInstance(app).getStatusesTbl().getStatusData(1).size());

        ((EditText) edit.findViewById(R.id.assign_msg)).setText("");
        edit.findViewById(R.id.btn_save).performClick();
        idle();
        // An empty message blocks the save, and the editor stays open.
        assertEquals(app.getString(R.string.set_status_empty_message), latestMessage());
        assertFalse(edit.isFinishing());

        // The default profile's status can't be deleted; a new one can.
        edit.findViewById(R.id.delete_status).performClick();
        assertEquals(app.getString(R.string.delete_active_status), latestMessage());
        edit.findViewById(R.id.add_status).performClick();
        ((EditText) latest().findViewById(R.id.new_status_name)).setText("Spare");
        ok();
        assertEquals("Spare", ((EditText) edit.findViewById(R.id.set_name)).getText().toString());
        // A status added just now can be deleted. The OK that follows confirms it, and the count
        // returns to the starting number.
        edit.findViewById(R.id.delete_status).performClick();
        ok();
        assertEquals(statuses, DbHandler.getInstance(app).getStatusesTbl().getStatusData(1).size());
    }

    @Test
    public void backThenSaveKeepsTheScreenUntilTheEditsAreSavedAndReturnsTheStatus() {
        List<Runnable> background = new ArrayList<Runnable>();
        // Queued AsyncTask work is collected instead of run, so the save stays pending until the
        // list is run by hand.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        EditStatus edit = Robolectric.buildActivity(EditResponderStatus.class).setup().get();
        ((EditText) edit.findViewById(R.id.set_name)).setText("Away");
        edit.onBackPressed();
        // The negative button of the dialog shown on back is the path this test saves by.
        clickAndIdle(latest(), DialogInterface.BUTTON_NEGATIVE);
        // A collection while the save waits for its thread loses nothing.
        System.gc();
        assertFalse(edit.isFinishing());
        // Only after the queued work runs does the editor finish. It starts no activity and
        // instead returns a result whose status_id points at the new "Away" status.
        background.forEach(Runnable::run);
        idle();
        assertTrue(edit.isFinishing());
        assertNull(shadowOf(edit).getNextStartedActivity());
        int statusId = shadowOf(edit).getResultIntent().getIntExtra("status_id", -1);
        assertEquals("Away", DbHandler.getInstance(app).getStatusesTbl().getStatus(statusId).getName());
    }

    @Test
    public void savedStateOfAnMmsMessageCarriesItsAttachmentWithoutFileDescriptors() throws Exception {
        buy("mms");
        DbHandler db = DbHandler.getInstance(app);
        Status status = db.getStatusesTbl().getFirstStatus(1);
        // The first status's message is given type 2 and the text "Busy", then one attachment with
        // a file URI.
        db.getMessagesTbl().updateMessage(status.getMsgId(), 2, "Busy");
        db.getAttachmentsTbl().addNewAttachment(status.getMsgId(), 1, null, "file:///sdcard/clip.mp4");
        ActivityController<EditResponderStatus> edit = Robolectric.buildActivity(EditResponderStatus.class).setup();
        Bundle state = new Bundle();
        // The controller writes the instance state into the bundle, where saved_att_length counts
        // the one attachment.
        edit.saveInstanceState(state);
        assertEquals(1, state.getInt("saved_att_length"));
        // Android refuses a saved state that says it holds file descriptors.
        assertFalse(state.hasFileDescriptors());
    }
}
