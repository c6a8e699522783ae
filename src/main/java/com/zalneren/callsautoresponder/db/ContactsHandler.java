/*
 * Answers questions about the device's contacts by querying the contacts provider through one
 * shared ContentResolver. For a phone number it gives the contact's display name or whether a
 * contact exists; for a lookup key it gives the contact's numbers. isContactHasNumber builds on
 * getPhoneNumbersByLookup and compares the numbers one by one. Empty input returns null, false or
 * an empty list without any query. A failed query is logged and yields null, false or the numbers
 * read so far.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * Reads the phone's contacts (ContactsContract). Contacts in the app's lists are kept by lookup
 * key.
 */
public class ContactsHandler {

    private static final String TAG = "ContactsHandler";

    private static ContactsHandler _instance = null;

    private ContentResolver _contentResolver;

    /**
     * Synchronized so that concurrent first calls build only one instance. The application context
     * keeps the singleton from holding the calling component's context.
     */
    public static synchronized ContactsHandler getInstance(Context context) {
        if (_instance == null) {
            _instance = new ContactsHandler(context.getApplicationContext());
        }
        return _instance;
    }

    private ContactsHandler(Context context) {
        _contentResolver = context.getContentResolver();
    }

    /**
     * The display name of the contact with that number, or null when the number is not a contact.
     */
    public String getContactDisplayNameByPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        // Uri.encode escapes characters such as '+' and '#' that would otherwise be read as URI
        // syntax and change the lookup.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor c = null;
        try {
            c = _contentResolver.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            // When several contacts share the number, only the first match is used.
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getContactDisplayNameByPhoneNumber exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    public boolean isContactExist(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor c = null;
        try {
            c = _contentResolver.query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
            // Uses getCount rather than moveToFirst: any match at all makes the number a contact.
            boolean exist = c != null && c.getCount() > 0;
            if (Log.IS_LOG) Log.i(TAG, "isContactExist " + phoneNumber + " : " + exist);
            return exist;
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "isContactExist exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    /**
     * Whether one of the numbers of the contact with that lookup key is the phone number.
     */
    public boolean isContactHasNumber(String lookupKey, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        for (String number : getPhoneNumbersByLookup(lookupKey)) {
            // PhoneNumberUtils.compare ignores formatting, so a stored "555-0100" and an incoming
            // "5550100" count as the same number.
            if (PhoneNumberUtils.compare(number, phoneNumber)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The phone numbers of the contact with that lookup key; empty when it has none.
     */
    public ArrayList<String> getPhoneNumbersByLookup(String lookupKey) {
        ArrayList<String> numbers = new ArrayList<String>();
        if (TextUtils.isEmpty(lookupKey)) {
            return numbers;
        }
        Cursor c = null;
        try {
            // The lookup key is bound as a selection argument rather than being built into the
            // selection string.
            c = _contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                    ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY + "=?", new String[]{lookupKey}, null);
            while (c != null && c.moveToNext()) {
                String number = c.getString(0);
                // Null or empty numbers are dropped, so isContactHasNumber never compares against
                // them.
                if (!TextUtils.isEmpty(number)) {
                    numbers.add(number);
                }
            }
        } catch (Exception e) {
            if (Log.IS_LOG) Log.e(TAG, "getPhoneNumbersByLookup exception : " + e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return numbers;
    }
}
