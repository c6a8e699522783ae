package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponderlib.R;

import java.util.Date;

/**
 * Tags a message text can hold. They are inserted from the edit screen's tag dialog and replaced
 * with their values when the message is sent (replaceTags).
 */
public class TagHandler {

    public static final String TAG_NAME = "#NAME#";
    public static final String TAG_DATE = "#DATE#";
    public static final String TAG_TIME = "#TIME#";

    /**
     * The order of the tag dialog's items; TAGS_DESC holds their labels.
     */
    private static final String[] TAGS = {TAG_NAME, TAG_DATE, TAG_TIME};
    /**
     * This must stay the same length and order as TAGS: getTagsDesc walks TAGS_DESC, and the index
     * picked in the dialog goes to getInsertText.
     */
    private static final int[] TAGS_DESC = {R.string.tag_desc_name, R.string.tag_desc_date, R.string.tag_desc_time};

    /**
     * The tag text of dialog item which.
     */
    public static String getInsertText(int which) {
        // A which outside 0..2 throws ArrayIndexOutOfBoundsException.
        return TAGS[which];
    }

    /**
     * Labels of the tag dialog's items, index for index with getInsertText.
     */
    public static String[] getTagsDesc(Context context) {
        String[] desc = new String[TAGS_DESC.length];
        for (int i = 0; i < TAGS_DESC.length; i++) {
            desc[i] = context.getString(TAGS_DESC[i]);
        }
        return desc;
    }

    /**
     * The text with each tag replaced: the name of the contact that has phoneNumber (empty when
     * the number is not a contact), today's date and the current time.
     */
    public static String replaceTags(Context context, String text, String phoneNumber) {
        if (TextUtils.isEmpty(text)) {
            // Null comes back as null and empty as empty.
            return text;
        }
        String result = text;
        // The contact lookup runs only when the tag is present.
        if (result.contains(TAG_NAME)) {
            String name = null;
            if (!TextUtils.isEmpty(phoneNumber)) {
                name = ContactsHandler.getInstance(context).getContactDisplayNameByPhoneNumber(phoneNumber);
            }
            // replace changes every occurrence. The name goes in first, so a name that itself
            // holds #DATE# or #TIME# has those replaced too.
            result = result.replace(TAG_NAME, name == null ? "" : name);
        }
        // One Date serves both tags, so date and time agree. The formats follow the device's
        // locale and 12/24-hour setting.
        Date now = new Date();
        if (result.contains(TAG_DATE)) {
            result = result.replace(TAG_DATE, DateFormat.getDateFormat(context).format(now));
        }
        if (result.contains(TAG_TIME)) {
            result = result.replace(TAG_TIME, DateFormat.getTimeFormat(context).format(now));
        }
        return result;
    }
}
