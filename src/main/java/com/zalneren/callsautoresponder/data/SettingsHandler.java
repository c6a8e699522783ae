/*
 * Wraps one private SharedPreferences file behind a process-wide singleton and offers typed save
 * and read pairs keyed by the string constants declared here. All writes go through one Editor
 * created in the constructor: each saveInSettings call stages a value, and nothing reaches the
 * preferences until a call passes commit=true or commit() runs, so a batch written with
 * commit=false must end with one of those. Reads go straight to the SharedPreferences object and
 * so only see applied values. The nested Data type carries per-profile responder rules and can be
 * built from defaults, from explicit arguments, from a database cursor row or as a copy;
 * getSettingsDataOld fills one from the flat preference keys instead. upgradeDefaultSettings
 * writes newer defaults into keys that are absent and then commits once.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import java.util.Set;

public class SettingsHandler {

    private static final String TAG = "SettingsHandler";

    /**
     * Created lazily by getInstance under the class lock, so the first caller's context decides
     * which preferences file is opened.
     */
    private static SettingsHandler _instance = null;

    public static final String APN_FIRST_SEARCH = "apn_search";
    public static final String APN_MMSC = "apn_mmsc";
    public static final String APN_MMSPROXY = "apn_mmsproxy";
    public static final String APN_MMSPORT = "apn_mmsport";
    public static final String FIRST_APN_CLARIFICATION = "apn_clarification";
    public static final String APN_WARNING_SHOWN = "apn_warning_shown";
    public static final String NEED_UPDATE = "need_update";
    public static final String VERSION_CODE = "ver_code";
    public static final String FIRST_RUN = "first_run";
    public static final String IS_SENDER = "has.sender";
    public static final String IS_RESPONDER = "has.responder";
    public static final String CAN_ADD_GROUP_NAME = "add.group";
    public static final String IS_SENDER_KEY = "is_sender";
    public static final String IS_RESPONDER_KEY = "is_responder";
    public static final String HAS_GROUP_MANAGEMENT_KEY = "has_group_management";
    public static final String HAS_DEFAULT_STATUS_NAME = "default.status";
    public static final String HAS_DEFAULT_STATUS_KEY = "has_default_status";
    public static final String CAN_SET_ALARM_NAME = "alarm";
    public static final String CAN_SET_ALARM_KEY = "can_set_alarm";
    public static final String CAN_ADD_DELETE_STATUSES_KEY = "can_add_delete_statuses";
    public static final String SHOW_PROFILE_DEPENDENT_TOOLTIP = "show_profile_dependent_tooltip";
    public static final String SHOW_SPECIAL_OFFER_DIALOG = "show_special_offer_dialog";
    public static final String CAN_ADD_GROUP_KEY = "can_add_group";
    public static final String SENT_INVITE_KEY = "sent_invite";
    public static final String SENT_INVITE = "sent.invite";
    public static final String HAS_KEYWORDS_KEY = "has_keywords";
    public static final String REMOVE_ADS = "remove.ads";
    public static final String REMOVE_ADS_KEY = "remove_ads";
    public static final String SHOW_NEW_IN_VERSION = "show_new_in_version";
    public static final String SHOW_SNACKBAR_STRING = "show_snackbar_string";
    public static final String DONT_SHOW_REMOVE_ADDS_REMINDER = "dont_show_remove_adds_reminder";
    public static final String COUNTER_SHOW_REMOVE_ADDS = "count_remove_adds";
    /**
     * A plain number kept beside the keys, not a preference key itself.
     */
    public static final int START_SHOW_DONT_SHOW_REMOVE_ADDS = 3;
    public static final String DONT_SHOW_SET_STATUS_REMINDER = "dont_show_set_status_reminder";

    public static final String DONT_SHOW_ACTIVATE_DESCR = "dont_show_activate_descr";
    public static final String DONT_SHOW_SENT_LIST_ACTIVATE_DESCR = "dont_show_sent_list_activate_descr";

    // / CALL SMS account
    public static final String HAS_SUBSCRIPTION_KEY = "has_subscription";
    public static final String DEFAULT_ACCOUNT_TYPE = "default_account_type";
    public static final String HAS_TAGS_KEY = "has_tags";
    public static final String HAS_MMS_NAME = "mms";
    public static final String HAS_MMS_KEY = "has_mms";
    public static final String READ_SMS_NAME = "tts";
    public static final String READ_SMS_KEY = "read_sms";
    public static final String HAS_IMPORT_EXPORT_KEY = "has_import_export";
    public static final String CURRENT_PROFILE_ID = "current_profile_id";
    public static final String CURRENT_OLD_STATUS_ID = "current_status_id";
    // default settings profile and status ID
    public static final int DEFAULT_SETTINGS_PROFILE_ID = -10;

    // / CallsAutorespondary fields
    public static final String LAST_CALL_TIME = "last_call_time";
    public static final String LAST_CALL_PHONE = "last_call_phone";
    public static final String LAST_CALL_TEXT = "last_call_text";
    public static final String LAST_CALL_ID = "last_call_id";
    public static final String LAST_CALL_ACTION = "last_call_action";
    public static final String ONLY_ONCE_REPLAY = "only_once";

    public static final String ALARM_STATUS_ID = "alarm_status_id";

    // / Device Hamper
    public static final String SHOW_HAMPER_APPS_WARNING_DLG = "hamper_dlg";

    // / help screen settings
    public static final String SHOW_HELP_SCREEN_ON_START_KEY = "show_help_scren_on_start";

    // / TMP settingsconst
    public static final String TMP_RINGER_MODE = "tmp_ringer_mode";
    public static final String TMP_MUSIC_VOLUME = "tmp_music_volume";

    // / TMP VAR for SMS timeOUT
    public static final String SMS_TIME_STAMPS = "sms_time_stamps";

    // / MAIN ACTIVITY no tabs
    public static final String USE_PROFILE_LIST_AS_HOME = "use_profiles_list_as_home";

    // / LOGGING
    public static final String IS_DEBUG_KEY = "is_debug";
    public static final String DEBUG_USER_NAME_KEY = "debug_user_name";
    public static final String DEBUG_MODE_START_TIME_KEY = "debug_mode_start_time";
    public static final String SHOW_DEBUG_LOG_TIME_DLG = "show_long_debug_dialog";
    public static final String SHOW_DEBUG_OVER_TIME_DLG = "show_debug_over_time_dialog";
    public static final String SHOW_VER_51_NEWS_DLG = "show_ver_51_upd_news_dialog";
    public static final String SEND_SERVER_LOG_KEY = "send_server_log";
    public static final String LOG_ON_WIFI = "log_on_wifi";
    public static final String SEND_LOG_BY_WIFI_KEY = "send_log_by_wifi";
    public static final String SHOW_KEYWORD_TURN_OFF_DLG = "show_keyword_turn_off_dlg";

    public static final String SHOW_LINKS_KEY = "show_links";
    public static final String SAVE_SMS_IN_NATIVE_KEY = "save_sms_in_native";
    public static final String RINGER_VOLUME = "ringer_volume";
    public static final String RINGER_VIBRATE = "ringer_vibrate";
    public static final String VIBRATE_MODE = "vibrate_mode";
    public static final String VIBRATE_OFF_ON_STATUS = "vibrate_off_on_status";
    public static final String SILENT_ON_STATUS = "silent_on_status";
    public static final String SPEECH_RATE = "speech_rate";
    public static final String SMS_VOLUME = "sms_volume";
    public static final String SMS_VIBRATE = "sms_vibrate";
    public static final String LAST_INCOMING_CALL_NUMBER = "last_incomming_call_number";
    public static final String RESPOND_COUNTER = "respond_counter";
    public static final int VIBRATION_UNDEFIND = -1;
    public static final int VIBRATION_ON = 1;
    public static final int VIBRATION_OFF = 2;
    public static final String SMS_MIN_PERIOD = "sms_min_period";
    public static final String SMS_RESP_MAX_PERIOD = "sms_resp_max_period";
    public static final String HAS_SMS_LIMIT = "has_sms_limit";
    public static final String SMS_LIMIT = "sms_limit";
    public static final String SMS_LIMIT_PERIOD = "sms_limit_period";
    public static final String HAS_SMS_WAIT_TIME = "has_sms_wait_time";
    public static final String HAS_SMS_RESPONDER_MAX_WAIT_TIME = "has_sms_responder_max_wait_time";
    public static final String SMS_TIMEOUT_END = "sms_timeout_end";
    /**
     * Name of the preferences file opened in the constructor; changing it makes every getter read
     * from a different file, so values saved under the old name are no longer seen.
     */
    private static final String ApplicationNameForSettings = "CallAR";

    public static final String COUNTER_SHARE_US = "count_share_us";
    public static final String COUNTER_TELL_A_THREND = "count_tell_a_thrend";

    public static final String DONE_SHARE_US = "done_share_us";
    public static final String DONE__TELL_A_THREND = "done_tell_a_thrend";
    public static final String INVITE_RECEIVE_BONUS_KEYWORDS_START_TIME = "invite_receive_bonus_keywords_start_time";
    public static final String INVITE_SENT_BONUS_KEYWORDS_START_TIME = "invite_send_bonus_keywords_start_time";
    public static final String PROMOCODE_STR_USED = "promo_code_used";
    public static final String PROMOCODE_KEYWORD_BILLING_ID = "promo_code_keywords_billing_id";
    public static final String PROMOCODE_KEYWORDS_START_TIME = "promo_code_keywords_start_time";
    public static final String BUILD_IN_KEYWORDS_START_TIME = "build_in_keywords_start_time";
    public static final String WARNING_TIME_START = "warninng_time_start";
    public static final String SENT_RESPOND_NUMBERS = "sent_resp_numbers";
    public static final String SENT_KEYWORDS_RESPOND_NUMBERS = "sent_keywords_resp_numbers";
    public static final String RESPONDER_END_TIME = "responder_end_time";

    public static final String CALLS_ONLY = "calls_only";
    public final static String LONGER_DIGITS = "longer_digits";
    public final static String SHORTER_DIGITS = "shorter_digits";
    public final static String CONTACT_ONLY_REPLAY = "only_contacts";
    public final static String NON_CONTACT_REPLAY = "only_non_contacts";
    public static final String SMS_ONLY = "sms_only";

    /**
     * Fallback values handed to the getters when a key is absent; the stored value always wins
     * once a key has been written.
     */
    public static final boolean DEF_CONTACTS_ONLY = false;
    public static final boolean DEF_NON_CONTACTS_ONLY = false;
    public static final boolean DEF_ONLY_ONCE_REPLAY = false;
    public static final boolean DEF_CALLS_ONLY = false;
    public static final boolean DEF_SMS_ONLY = false;
    public static final boolean DEF_SILENT = true;
    public static final boolean DEF_VIBRATE_OFF = true;
    public static final int DEF_SHORTER_DIGITS = 5;
    public static final int DEF_LONGER_DIGITS = 13;
    /**
     * The _3_1 defaults are used only by upgradeDefaultSettings, which writes them into the store
     * when the key is missing.
     */
    public static final int DEF_SHORTER_DIGITS_3_1 = 7;
    public static final int DEF_LONGER_DIGITS_3_1 = 10;
    public static final boolean DEF_SILENT_KEYWORD = true;
    public static final boolean DEF_KEYWORD_SILENT = false;
    public static final boolean DEF_TEXT_TO_SPEECH = false;
    public static final boolean DEF_DRIVING_TEXT_TO_SPEECH = true;
    public static final float DEF_SPEECH_RATE = 1.0f;
    public static final boolean DEF_VIBRATE_OFF_KEYWORD = true;
    public static final boolean DEF_HAS_SMS_WAIT_TIME = false;
    public static final boolean DEF_HAS_SMS_RESPONDER_MAX_WAIT_TIME = false;
    public static final int DEF_SMS_MIN_PERIOD = 0;
    public static final int DEF_SMS_RESP_MAX_PERIOD = 0;
    public static final boolean DEF_HAS_SMS_LIMIT = false;
    public static final int DEF_SMS_LIMIT = 0;
    public static final long DEF_SMS_LIMIT_PERIOD = 0;
    public static final boolean DEF_ONLY_PERSONILIZED = false;
    public static final boolean DEF_EVEN_ANSWERED = false;
    public static final boolean DEF_NOT_REPLAY_EMERGENCY = false;
    public static final boolean DEF_DUAL_SIM_MODE_ON = false;
    public static final boolean DEF_CONTACTS_ONLY_3_1 = true;

    /**
     * Mutable holder for one profile's reply rules with public fields and no validation; id and
     * profileId stay 0 unless the cursor or copy constructor sets them.
     */
    public static class Data {
        public int id;
        public int profileId;
        public boolean onlyContacts;
        public boolean onlyNonContacts;
        public boolean onlyOnce;
        public boolean onlyCalls;
        public boolean onlySms;
        public boolean onlyPersonilized;
        public boolean evenAnswered;
        public boolean notReplayEmergency;
        public boolean needSilent;
        public boolean needVibrateOff;
        public boolean needSilentKeyword;
        public int shorterDigits;
        public int longerDigits;
        public int onceInMin;
        public boolean needTextToSpeech;
        public float speechRate;
        public boolean dualSimModeOn;
        public String replayFromNumber;

        /**
         * Builds the default rule set; id and profileId are left at the Java default 0, and
         * onceInMin starts at 5.
         */
        public Data() {
            onlyContacts = false;
            onlyNonContacts = false;
            onlyOnce = false;
            onlyCalls = false;
            onlySms = false;
            onlyPersonilized = false;
            evenAnswered = false;
            notReplayEmergency = false;
            // Depends on application state, not a constant: when UiConst reports keywords for the
            // application context, needSilent starts false, otherwise true.
            needSilent = !UiConst.getHasKeywords(CallsAutoresponderApplication.getContext());
            needVibrateOff = true;
            needSilentKeyword = true;
            shorterDigits = DEF_SHORTER_DIGITS;
            longerDigits = DEF_LONGER_DIGITS;
            onceInMin = 5;
            needTextToSpeech = true;
            speechRate = DEF_SPEECH_RATE;
            dualSimModeOn = false;
            replayFromNumber = "";
            if (Log.IS_LOG) Log.i(TAG, "Data onlyOnce=" + onlyOnce);
        }

        /**
         * Takes values in a different order than the fields are declared (once_in_min comes right
         * after only_once), so positional callers must follow this parameter list. id and
         * profileId stay 0.
         */
        public Data(boolean only_contacts, boolean only_non_contacts,
                    boolean only_once, int once_in_min, boolean only_calls,
                    boolean only_sms, boolean only_personilized,
                    boolean even_answered, boolean not_replay_emergency,
                    boolean need_silent, boolean need_vibrate_off,
                    boolean need_silent_keyword, int shorter_digits,
                    int longer_digits, boolean need_tts, float speech_rate,
                    boolean dual_sim_mode_on, String replay_from_number
                    ) {
            onlyContacts = only_contacts;
            onlyNonContacts = only_non_contacts;
            onlyOnce = only_once;
            onlyCalls = only_calls;
            onlySms = only_sms;
            onlyPersonilized = only_personilized;
            evenAnswered = even_answered;
            notReplayEmergency = not_replay_emergency;
            needSilent = need_silent;
            needVibrateOff = need_vibrate_off;
            needSilentKeyword = need_silent_keyword;
            shorterDigits = shorter_digits;
            longerDigits = longer_digits;
            onceInMin = once_in_min;
            needTextToSpeech = need_tts;
            speechRate = speech_rate;
            dualSimModeOn = dual_sim_mode_on;
            replayFromNumber = replay_from_number;
            if (Log.IS_LOG) Log.i(TAG, "Data onlyOnce=" + onlyOnce);
        }

        /**
         * Reads the cursor's current row by fixed column index, so the query must project columns
         * in exactly this order and the caller must already have moved the cursor to a row. Index
         * 16 is never read and index 2 feeds onlyOnce. Flags are true only for the stored value 1:
         * a column holding 2 gives false. Numbers pass through unchanged, e.g. 7 in column 9 gives
         * shorterDigits 7.
         */
        public Data(Cursor cursor) {
            id = cursor.getInt(0);
            profileId = cursor.getInt(1);
            onlyContacts = cursor.getInt(3) == 1 ? true : false;
            onlyNonContacts = cursor.getInt(4) == 1 ? true : false;
            onlyOnce = cursor.getInt(2) == 1 ? true : false;
            onlyCalls = cursor.getInt(5) == 1 ? true : false;
            onlySms = cursor.getInt(6) == 1 ? true : false;
            needSilent = cursor.getInt(7) == 1 ? true : false;
            needVibrateOff = cursor.getInt(8) == 1 ? true : false;
            shorterDigits = cursor.getInt(9);
            longerDigits = cursor.getInt(10);
            needTextToSpeech = cursor.getInt(11) == 1 ? true : false;
            onlyPersonilized = cursor.getInt(12) == 1 ? true : false;
            evenAnswered = cursor.getInt(13) == 1 ? true : false;
            notReplayEmergency = cursor.getInt(14) == 1 ? true : false;
            needSilentKeyword = cursor.getInt(15) == 1 ? true : false;
            onceInMin = cursor.getInt(17);
            speechRate = cursor.getFloat(18);
            dualSimModeOn = cursor.getInt(19) == 1 ? true : false;
            replayFromNumber = cursor.getString(20);
            if (Log.IS_LOG) Log.i(TAG, "SettingsHandler.Data CTOR " + toString());
        }

        /**
         * Copies every field, id and profileId included, so the copy can be edited without
         * touching the source; the replayFromNumber reference is shared, which is harmless for an
         * immutable String.
         */
        public Data(Data obj) {
            id = obj.id;
            profileId = obj.profileId;
            onlyContacts = obj.onlyContacts;
            onlyNonContacts = obj.onlyNonContacts;
            onlyOnce = obj.onlyOnce;
            onlyCalls = obj.onlyCalls;
            onlySms = obj.onlySms;
            onlyPersonilized = obj.onlyPersonilized;
            evenAnswered = obj.evenAnswered;
            notReplayEmergency = obj.notReplayEmergency;
            needSilent = obj.needSilent;
            needVibrateOff = obj.needVibrateOff;
            shorterDigits = obj.shorterDigits;
            longerDigits = obj.longerDigits;
            needTextToSpeech = obj.needTextToSpeech;
            needSilentKeyword = obj.needSilentKeyword;
            onceInMin = obj.onceInMin;
            speechRate = obj.speechRate;
            dualSimModeOn = obj.dualSimModeOn;
            replayFromNumber = obj.replayFromNumber;
        }

        /**
         * Used by the log lines in the constructors and in getSettingsDataOld; it lists every
         * field except onceInMin.
         */
        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("SettingsData : id=").append(id)
                    .append(" profileId=").append(profileId)
                    .append(" onlyContacts=").append(onlyContacts)
                    .append(" onlyNonContacts=").append(onlyNonContacts)
                    .append(" onlyOnce=").append(onlyOnce)
                    .append(" onlyCalls=").append(onlyCalls)
                    .append(" onlySms=").append(onlySms)
                    .append(" onlyPersonilized=").append(onlyPersonilized)
                    .append(" evenAnswered=").append(evenAnswered)
                    .append(" notReplayEmergency=").append(notReplayEmergency)
                    .append(" needSilent=").append(needSilent)
                    .append(" needVibrateOff=").append(needVibrateOff)
                    .append(" shorterDigits=").append(shorterDigits)
                    .append(" longerDigits=").append(longerDigits)
                    .append(" needTextToSpeech=").append(needTextToSpeech)
                    .append(" speechRate=").append(speechRate)
                    .append(" needSilentKeyword=").append(needSilentKeyword)
                    .append(" dualSimModeOn=").append(dualSimModeOn)
                    .append(" replayFromNumber=").append(replayFromNumber);
            return buf.toString();
        }
    }

    /**
     * Starts from the no-argument Data and overwrites only some fields from flat preference keys.
     * onceInMin (5), speechRate, dualSimModeOn and replayFromNumber ("") keep the constructor's
     * values, and needTextToSpeech is forced to false even though that constructor sets true. Keys
     * that are staged but not yet applied are not seen here.
     */
    public Data getSettingsDataOld() {
        Data data = new Data();
        data.onlyContacts = getBooleanFromSettings(CONTACT_ONLY_REPLAY, DEF_CONTACTS_ONLY);
        data.onlyNonContacts = getBooleanFromSettings(NON_CONTACT_REPLAY, DEF_NON_CONTACTS_ONLY);
        data.onlyOnce = getBooleanFromSettings(ONLY_ONCE_REPLAY,  DEF_ONLY_ONCE_REPLAY);
        data.onlyCalls = getBooleanFromSettings(CALLS_ONLY, DEF_CALLS_ONLY);
        data.onlySms = getBooleanFromSettings(SMS_ONLY, DEF_SMS_ONLY);
        // Replaces the keyword-based value chosen in the Data constructor; a missing key gives
        // DEF_SILENT (true).
        data.needSilent = getBooleanFromSettings(SILENT_ON_STATUS, DEF_SILENT);
        data.needVibrateOff = getBooleanFromSettings(VIBRATE_OFF_ON_STATUS, DEF_VIBRATE_OFF);
        // With no stored key this gives 5 and 13, but once upgradeDefaultSettings has run the
        // stored 7 and 10 are returned instead.
        data.shorterDigits = getIntFromSettings(SHORTER_DIGITS, DEF_SHORTER_DIGITS);
        data.longerDigits = getIntFromSettings(LONGER_DIGITS, DEF_LONGER_DIGITS);
        data.needTextToSpeech = false;
        data.onlyPersonilized = false;
        data.evenAnswered = false;
        data.notReplayEmergency = false;
        data.needSilentKeyword = true;
        if (Log.IS_LOG) Log.i(TAG, "getSettingsData : " + data.toString());
        return data;
    }
    /**
     * Both are set once in the private constructor and never replaced; every instance method
     * assumes they are non-null.
     */
    private SharedPreferences mPrefs = null;
    /**
     * Shared by all callers, so committing from any caller also applies whatever other callers
     * staged with commit=false.
     */
    private SharedPreferences.Editor editor = null;

    // ////////////////////////////////////////
    // CONSTRUCTOR/INITIALISATION
    // ////////////////////////////////////////
    public static synchronized SettingsHandler getInstance(Context context) {
        // The method is synchronized, so concurrent first calls cannot create two instances and
        // two separate editors.
        if (_instance == null) {
            _instance = new SettingsHandler(context);
        }

        return _instance;
    }

    private SettingsHandler(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app's user id.
        mPrefs = context.getSharedPreferences(ApplicationNameForSettings, Context.MODE_PRIVATE);
        // One editor is reused for the singleton's lifetime rather than one per write, which is
        // what lets several saves be batched before a single apply.
        editor = mPrefs.edit();
    }

    /**
     * When commit is true the change goes through apply(): the in-memory preferences update at
     * once and the disk write happens asynchronously with no success result. When commit is false
     * the value stays staged and the getters do not see it yet.
     */
    public void saveInSettings(String key, boolean val, boolean commit) {
        if (Log.IS_LOG) Log.i(TAG, "saveInSettings boolean key=" + key + " val=" + val);
        editor.putBoolean(key, val);
        if (commit) {
            editor.apply();
        }
    }

    /**
     * Storing a key as one type and reading it with another getter throws ClassCastException from
     * SharedPreferences, so each key must keep one type across all callers.
     */
    public void saveInSettings(String key, int val, boolean commit) {
        if (Log.IS_LOG) Log.i(TAG, "saveInSettings int key=" + key + " val=" + val);
        editor.putInt(key, val);
        if (commit) {
            editor.apply();
        }
    }

    /**
     * Longs are stored separately from ints, so a value saved here must be read back with
     * getLongFromSettings, not getIntFromSettings.
     */
    public void saveInSettings(String key, long val, boolean commit) {
        if (Log.IS_LOG) Log.i(TAG, "saveInSettings long key=" + key + " val=" + val);
        editor.putLong(key, val);
        if (commit) {
            editor.apply();
        }
    }

    public void saveInSettings(String key, float val, boolean commit) {
        if (Log.IS_LOG) Log.i(TAG, "saveInSettings float key=" + key + " val=" + val);
        editor.putFloat(key, val);
        if (commit) {
            editor.apply();
        }
    }

    /**
     * Per the Editor contract, a null val removes the key, so later reads return the caller's
     * default.
     */
    public void saveInSettings(String key, String val, boolean commit) {
        if (Log.IS_LOG) Log.i(TAG, "saveInSettings String key=" + key + " val=" + val);
        editor.putString(key, val);
        if (commit) {
            editor.apply();
        }
    }

    /**
     * Uses apply(), not Editor.commit(), so it does not block and gives no result. It flushes
     * every pending change staged through the shared editor.
     */
    public void commit() {
        editor.apply();
    }

    /**
     * The set is handed to the editor as passed; callers should not change it afterwards.
     */
    public void saveInSettings(String key, Set<String> values, boolean commit) {
        if (Log.IS_LOG) Log.i(TAG, "saveInSettings Set<String> key=" + key + " val=" + values);
        editor.putStringSet(key, values);
        if (commit) {
            editor.apply();
        }
    }

    /**
     * Each getter returns the supplied default only when the key is absent from the applied
     * preferences; a stored value of any kind, including 0 or false, is returned as is.
     */
    public float getFloatFromSettings(String key, float dflt) {
        return mPrefs.getFloat(key, dflt);
    }

    public boolean getBooleanFromSettings(String key, boolean dflt) {
        return mPrefs.getBoolean(key, dflt);
    }

    public int getIntFromSettings(String key, int def) {
        return mPrefs.getInt(key, def);
    }


    public long getLongFromSettings(String key, long defValue) {
        return mPrefs.getLong(key, defValue);
    }

    public String getStringFromSettings(String key, String def) {
        return mPrefs.getString(key, def);
    }

    /**
     * Per the SharedPreferences contract the returned set must not be modified; copy it before
     * changing it and save the copy.
     */
    public Set<String> getStringSetFromSettings(String key, Set<String> defValues) {
        return mPrefs.getStringSet(key, defValues);
    }

    /**
     * Each check reads with the new default as the fallback, so the condition holds both when the
     * key is absent and when it already equals the new default. In practice this only fills
     * missing keys: if SHORTER_DIGITS is absent, the read yields 7 and 7 is written; if 5 is
     * stored, 5 != 7 and the key is left alone. The contact-only flag works the same way: a stored
     * false is kept, and an absent key becomes true.
     */
    public void upgradeDefaultSettings() {
        if (Log.IS_LOG) Log.i(TAG, "upgradeDefaultSettings");
        boolean contact_only = getBooleanFromSettings(CONTACT_ONLY_REPLAY,
                DEF_CONTACTS_ONLY_3_1);
        if (contact_only) {
            saveInSettings(CONTACT_ONLY_REPLAY, DEF_CONTACTS_ONLY_3_1, false);
        }
        int shorterDigits = getIntFromSettings(SHORTER_DIGITS, DEF_SHORTER_DIGITS_3_1);
        if (shorterDigits == DEF_SHORTER_DIGITS_3_1) {
            saveInSettings(SHORTER_DIGITS, DEF_SHORTER_DIGITS_3_1, false);
        }
        int longerDigits = getIntFromSettings(LONGER_DIGITS, DEF_LONGER_DIGITS_3_1);
        if (longerDigits == DEF_LONGER_DIGITS_3_1) {
            saveInSettings(LONGER_DIGITS, DEF_LONGER_DIGITS_3_1, false);
        }
        // Every save above passes commit=false so the three writes are applied together here,
        // along with anything else already staged on the shared editor.
        commit();
    }
}
