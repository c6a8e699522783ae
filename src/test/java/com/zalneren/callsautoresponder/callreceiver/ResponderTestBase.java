package com.zalneren.callsautoresponder.callreceiver;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.zalneren.callsautoresponder.AppTestBase;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;


/**
 * Base of the tests of answering calls and SMS (the free and the paid replies): the default status's
 * message is MESSAGE, its profile turned on with the reply rules, and calls as Android's phone-state
 * broadcasts. The phone's contacts come from a small ContactsContract provider.
 */
public abstract class ResponderTestBase extends AppTestBase {

    protected static final String CALLER = "5551234567";
    protected static final String STRANGER = "5559876543";
    protected static final String MESSAGE = "Busy, I will call back";

    /** Contacts as {lookup key, display name, number}. */
    private static final ArrayList<String[]> CONTACTS = new ArrayList<String[]>();

    protected DbHandler db;

    @Before
    public void setUpPhone() {
        // CONTACTS is static because the provider has no reference to the test. It is cleared so
        // one test's contacts do not reach the next.
        CONTACTS.clear();
        // The provider is registered under the ContactsContract authority so the app's contact
        // queries reach it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        grantAnswerPermissions();
        db = DbHandler.getInstance(app);
        int defaultStatusId = db.getProfilersTbl().getDefaultProfileStatusId();
        // Replies are compared against MESSAGE, so it is set as the default status's message.
        db.getMessagesTbl().updateMessage(db.getStatus(defaultStatusId, false).getMsgId(), 1, MESSAGE);
    }

    /** Reply rules as the Settings screen saves them, with no wait between replies to a number (once_in_min 0). */
    protected static SettingsHandler.Data rules() {
        SettingsHandler.Data rules = new SettingsHandler.Data();
        // 0 means each repeated call from one number within a test is answered.
        rules.onceInMin = 0;
        return rules;
    }

    /** The default profile (its status's message is MESSAGE) with its rules saved, turned on as the profiles list does; returns its id. */
    protected int turnOn(SettingsHandler.Data rules) throws Exception {
        db.getSettingsTbl().save(db.getProfilersTbl().getDefaultProfileId(), rules);
        return activateDefault();
    }

    protected static String addContact(String name, String number) {
        // The lookup key comes from the name, so names must be unique within a test.
        String lookup = "lookup-" + name;
        CONTACTS.add(new String[]{lookup, name, number});
        return lookup;
    }

    /** A call from the number: RINGING, OFFHOOK when answered, then IDLE. */
    protected void call(String number, boolean answered) throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        if (answered) {
            // Without OFFHOOK the call counts as missed.
            phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        }
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        runServices();
    }

    protected void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        app.sendBroadcast(intent);
        // Each state is delivered before the next is sent, keeping RINGING, OFFHOOK and IDLE in
        // order.
        idle();
    }

    /** The phone's contacts for ContactsHandler: phone lookup by number and numbers by lookup key. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Paths under /phone_lookup/ look up by the number in the last segment; all others
            // look up by the key in args[0], which must not be null.
            boolean byNumber = uri.getPath().startsWith("/phone_lookup/");
            for (String[] contact : CONTACTS) {
                // PhoneNumberUtils.compare lets "555-123-4567" match "5551234567".
                if (byNumber ? PhoneNumberUtils.compare(contact[2], uri.getLastPathSegment()) : contact[0].equals(args[0])) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        // Any other column gets the entry's 1-based position, since indexOf on
                        // arrays compares by identity.
                        row[i] = projection[i].equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? contact[1]
                                : projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? contact[2]
                                : CONTACTS.indexOf(contact) + 1;
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
