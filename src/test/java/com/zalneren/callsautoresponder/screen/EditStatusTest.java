package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.zalneren.callsautoresponder.JobTestBase;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: creating and editing a responder status from the main screen's "create". */
public class EditStatusTest extends JobTestBase {

    @Test
    public void createStatusWithTaggedMessageSendTestOpenListsAndSave() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
        SettingsHandler.getInstance(app).saveInSettings("first_run", false, true);
        SettingsHandler.getInstance(app).saveInSettings("can_add_delete_statuses", true, true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.create_layout).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(EditResponderStatus.class.getName(), open.getComponent().getClassName());
        EditStatus edit = Robolectric.buildActivity(EditResponderStatus.class, open).setup().get();

        edit.findViewById(R.id.add_status).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.new_status_name)).setText("Lunch");
        clickAndIdle(add, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Lunch", ((EditText) edit.findViewById(R.id.set_name)).getText().toString());
        EditText message = edit.findViewById(R.id.assign_msg);
        message.setText("At lunch, ");
        message.setSelection(message.length());
        edit.findViewById(R.id.add_tag).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("At lunch, #NAME#", message.getText().toString());

        edit.findViewById(R.id.btn_send_test).performClick();
        AlertDialog test = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(test).getView()).setText("5551234");
        clickAndIdle(test, DialogInterface.BUTTON_POSITIVE);
        runServices();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5551234", sms.getDestinationAddress());
        assertEquals("At lunch, ", sms.getText());

        int statusId = -1;
        int[][] lists = {{R.id.emergency, 1}, {R.id.personalized, 2}, {R.id.block, -1}};
        Class<?>[] screens = {EditContactList.class, PersonalizedContactList.class, BlockList.class};
        for (int i = 0; i < lists.length; i++) {
            edit.findViewById(lists[i][0]).performClick();
            Intent list = shadowOf(edit).getNextStartedActivity();
            assertEquals(screens[i].getName(), list.getComponent().getClassName());
            assertEquals(lists[i][1], list.getIntExtra("list_type", -1));
            if (i > 0) assertEquals(statusId, list.getIntExtra("status_id", -2));
            statusId = list.getIntExtra("status_id", -2);
        }

        ((EditText) edit.findViewById(R.id.set_name)).setText("Lunch break");
        edit.findViewById(R.id.btn_save).performClick();
        idle();
        assertTrue(edit.isFinishing());
        Status saved = DbHandler.getInstance(app).getStatusesTbl().getStatus(statusId);
        assertEquals("Lunch break", saved.getName());
        Message text = DbHandler.getInstance(app).getMessagesTbl().getMessageById(saved.getMsgId());
        assertEquals("At lunch, #NAME#", text.getMessageText());
    }

    static void clickAndIdle(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }
}
