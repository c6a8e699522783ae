/*
 * Holds the app's shared constants (intent extra keys, time conversions, file and folder names,
 * tracking labels and limits) and a set of feature flags. Each flag getter reads a value through
 * the SettingsHandler singleton, passing a private static field of this class as the built-in
 * default. updateUiConstByBillingName is the write path for these flags. When an in-app billing
 * feature changes, it first removes profiles that depend on a revoked feature. It then writes the
 * new value to every settings key the billing table maps to that feature, and getMsgByBillingName
 * picks the string resource that reports a billing outcome.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;

public class UiConst {
	/**
	 * Application version name.
	 */
	public static final String VERSION_NAME = "9.9.9";
	public static final String APP_PACKAGE_NAME = "com.zalneren.default";
	public static final CharSequence NEW_LINE = "\n";
	/**
	 * Derived from NEW_LINE so the char and the CharSequence cannot drift apart; both hold a
	 * single line feed.
	 */
	public static final char NEW_LINE_CHAR = NEW_LINE.charAt(0);
	public static final String PAYLOAD = "busysms-free-payload";

	public static final String APP_FOLDER_NAME = "BusySMSTextMessagingFree/";
	public static final String APP_ATTACHM_DIR = "attachments";
	public static final String NOMEDIA_FILE_NAME = "/.nomedia";

	public static final String USER_NAME_DEFAULT = "Unknown";

	public static final int IMAGE_MAX_SIZE = 120832;
	public static final int IMAGE_MAX_WIDTH = 720;
	public static final int IMAGE_MAX_HEIGHT = 1280;
	public static final int IMAGE_COMPRESSION_QUALITY = 95;

	/**
	 * Compiled-in debug default. Besides seeding getIsDebug, it directly guards every log call in
	 * this class, so those logs follow this field and not the stored setting.
	 */
	private static boolean IS_DEBUG = false;
	public static boolean SEND_SERVER_LOG = false;
	
	public static boolean SEND_LOG_BY_WIFI = true;

	/**
	 * Built-in defaults for the feature flags. Nothing in this class assigns them; each is read
	 * only as the second argument of its getter below.
	 */
	private static boolean SHOW_LINKS = true;
	private static boolean IS_RESPONDER = true;
	private static boolean IS_SENDER = false;
	private static boolean HAS_MMS = false;
	private static boolean HAS_TAGS = true;
	private static boolean CAN_ADD_DELETE_STATUSES = false;
	private static boolean SAVE_SMS_IN_NATIVE = false;
	private static boolean CAN_SET_ALARM = false;
	private static boolean HAS_DEFAULT_STATUS = false;
	private static boolean READ_SMS = false;
	private static boolean CAN_ADD_GROUP = true;
	private static boolean HAS_GROUP_MANAGEMENT = false;
	private static boolean HAS_SUBSCRIPTION = false;
	private static boolean REMOVE_ADS = false;
	private static boolean HAS_KEYWORDS = false;
	private static boolean HAS_IMPORT_EXPORT = true;
	private static boolean SHOW_HELP_SCREEN_ON_START = true;
	private static boolean SENT_INVITE = false;

	public static final int NOTIFICATION_RESPONDER_ID = 1;
	public static final int NOTIFICATION_SENDER_ID = 2;

	public static final int ALARM_RQCODE_START = 1000;
	public static final int ALARM_RQCODE_STOP = 2000;
	public static final int ALARM_RQCODE_UPDATE_MENU = 3000;
	public static final int ALARM_RQCODE_UPDATE_APP = 4000;
	public static final int ALARM_RQCODE_RUN = 5000;

	public static final String SHOW_ACTIVATE_DIALOG = "show_activate_dialog";

	public static final String EMPTY_STR = "";
	public static final String EMPTY_STRING = "";

	public static final CharSequence TAG_IMAGE = "\uFFFD";
	public static final String PROFILE_ID = "profile_id";
	public static final String RUN_ID = "run_id";
	public static final String LIST_TYPE = "list_type";
	public static final String UPDATE_TYPE = "update_type";
	public static final String FIRST_START = "first_start";
	public static final String OPEN_ADD_DIALOG = "open_add";
	public static final String SUBSCRIBTION_ID = "subscription_id";
	public static final String HELP_INDEX = "help_index";
	public static final String SUPPORT_TYPE = "support_index";

	public static final int UPDATE_MENU = 1;
	public static final int UPDATE_APPLICATION = 2;

	/**
	 * Sentinels for an absent value. updateUiConstByBillingName compares the current profile id
	 * against NO_VALUE (-1) before it touches the database.
	 */
	public static final int NO_VALUE = -1;
	public static final long NO_LONG_VALUE = -1L;
	public static final String NO_STRING_VALUE = "";
	public static final String DOT = ".";
	public static final String SPACE_STR = " ";
	public static final String HTTP_STR = "http://";
	public static final String DELIM = ",";
	public static final String REPL_STR = "%s";

	public static final int IND_TIME_HOUR = 0;
	public static final int IND_TIME_MIN = 1;
	public static final int IND_DAY_MONTH_DAY = 0;
	public static final int IND_DAY_MONTH = 1;
	public static final int IND_DAY_YEAR = 2;
	public static final String TIME_DELIM = ":";
	public static final String DAY_DELIM = ",";
	public static final String DEF_STR = " - ";

	/**
	 * Millisecond conversions: 60 * 1000 = 60000, 60 * 60000 = 3600000, 24 * 3600000 = 86400000;
	 * all fit in int.
	 */
	public static final int SEC_TO_MILISEC = 1000;
	public static final int MIN_TO_MILISEC = 60000;
	public static final int HOUR_TO_MILISEC = 3600000;
	public static final int DAY_TO_MILISEC = 86400000;

	/**
	 * EXTRA_PROFILE_ID and EXTRA_RUN_ID hold the same strings as PROFILE_ID and RUN_ID, so either
	 * constant names the same extra.
	 */
	public static final String EXTRA_PROFILE_ID = "profile_id";
	public static final String EXTRA_RUN_ID = "run_id";
	public static final String EXTRA_MESSAGE_TEXT = "message_text";
	public static final String EXTRA_NEED_SILENT_OLD = "need_silent";
	public static final String EXTRA_NEED_VIBRATE_OFF_OLD = "need_vibtare_off";
	public static final String EXTRA_TIME_FROM = "time_from";
	public static final String EXTRA_TIME_TO = "time_to";
	public static final String EXTRA_TIME_IN = "time_in";
	public static final String EXTRA_STATUS_ID = "status_id";
	public static final String EXTRA_STATUS_TYPE = "status_type";
	public static final String EXTRA_PHONE_NUMBER = "phone_number";
	public static final String EXTRA_SENT_ID = "sent_id";
	public static final String EXTRA_SENDING_MSG_ID = "sending_msg_id";

	public static final long MIN_RESPONSE_MIN_DIFF = 5;
	public static final int SEND_MMS_MSG_INTERVAL = 2000;
	/**
	 * 24 * 3600000 = 86400000 ms, one day. The next line gives 7 * 86400000 = 604800000 ms, still
	 * below Integer.MAX_VALUE (2147483647), so these int products do not overflow.
	 */
	public static final int DEBUG_MODE_WARNING_TIMEOUT = 24 * UiConst.HOUR_TO_MILISEC;
	public static final int DEBUG_MODE_OVER_TIMEOUT = 7 * UiConst.DAY_TO_MILISEC;
	public static final String LOG_FILES_DIR = "logs";
	public static final String REPORT_FILE_NAME = "report_";
	public static final String REPORT_DITAILS_FILE_NAME = "_details_";

	/**
	 * 20 * 1000 = 20000 ms.
	 */
	public static final int SAME_CALL_ACTION_DIFF = 20 * UiConst.SEC_TO_MILISEC;

	public static final String SDCARD_DIR = "/mnt/sdcard";

	public static final String TIME = "time";

	public static final int ERROR_TOAST_DURATION = 600;

	public static final float SPEACH_RATE = 1.0f;

	public static final int MAX_ATTACHMENTS_COUNT = 5;
	/**
	 * Equals the length of TAG_IMAGE, which is a single char.
	 */
	public static final int TAG_IMAGE_LENGTH = 1;
	public static final String ATTACHMENT_PREFIX_FILE = "attach";

	public static final int NOTIFICATION_KEYWORD_WARNING = 3;
	public static final int NOTIFICATION_KEYWORD_TURN_OFF = 4;

	public static final String TURN_ON = "turn_on";

	public static final int NUMBER_OF_RESIZE_ATTEMPTS = 5;

	public static final String EXPORT_LOG_FILES_DIR = "export/stat";
	public static final String EXPORT_FILES_DIR = "export";

	public static final String CSV_EXT = "csv";

	public static final String BASE64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1zzC6NygYMizUjLUclWRP0T8D9gRGjl3BUjV02NENPSdqvRGPKm1TMb8jljzBU7DS8JDH0wm4h/K7zmQK8tfvubX1UuVnIyzx401rr6ujynjNZ7AGS1ktg1+hILNJ3fWL7eAA0NEqXKOlSZfGrlzWzGDM7bA2YovyJUOLgQ+cpXUx483ZEaohOVBErHZhZEQHuMTWX147+kKiUOjjwBr+jdNL9UdjJ2UFYgn7LG1kxyrNe2kIbhP0Xn1ffFK+VpUaa6NGjaOPHJvVg0afCVTSerD2U7PBqg/MDCc5Sl8z8KgGfBeBcFnKCm2OwbggcJuU6gcVniSvwbw/OlxeQh5XQIDAQAB";

	/**
	 * The 1000L literal forces long arithmetic: 1000 * 60 * 60 * 24 * 28 = 2419200000 ms exceeds
	 * Integer.MAX_VALUE and would overflow if computed in int. The error interval on the next line
	 * is multiplied in int (86400000) and widened to long only afterwards, which is fine at that
	 * size.
	 */
	public static final long DYNAMIC_MENU_UPDATE_INTERVAL = 1000L * 60 * 60 * 24 * 28;
	public static final long DYNAMIC_MENU_ERROR_UPDATE_INTERVAL = 1000 * 60 * 60 * 24;
	public static final long GET_UPDATE_INTERVAL = 1000L * 60 * 60 * 24 * 28;

	public static final String TR_CATEGORY_ADS = "ads_action";
	public static final String TR_LABEL_STATUS_DURATION = "set_status";
	public static final String TR_ACTION_APN_INFO = "apn_info";
	public static final String TR_LABEL_APN_NOT_FOUND = "apn_not_found";
	public static final String TR_ACTION_FIND_HAMPER_APP = "find_hamper_app";
	public static final String TR_CATEGORY_INFO = "info_action";
	public static final String TR_ACTION_BUTTON_PRESS = "button_press";
	public static final String TR_ACTION_MENU_PRESS = "menu_press";

	public static final String TR_CATEGORY_INVITE = "invite_action";
	public static final String TR_ACTION_SEND_INVITE = "invite_send";

	public static final String CONCURRENT_PACKAGE = "concurrent_package";
	public static final String CONCURRENT_TYPE = "concurrent_type";

	/**
	 * Same strings as EXTRA_STATUS_ID and EXTRA_STATUS_TYPE, so the two pairs are interchangeable
	 * as keys.
	 */
	public static final String STATUS_ID = "status_id";
	public static final String STATUS_TYPE = "status_type";

	public static final String TR_CATEGORY_WARNING = "warning_action";

	public static final String TR_CATEGORY_UI = "ui_action";

	public static final String TR_LABEL_SUCESS = "sucess";
	public static final String TR_LABEL_ERROR = "error";

	public static final int COUNT_TELL_A_THREND = 7;
	public static final int COUNT_SHARE_US = 7;
	public static final int COUNT_REMOVE_ADDS = 7;

	public static final String TR_LABEL_RATE = "rate";
	public static final String TR_LABEL_RATE_LATER = "rate_later";
	public static final String TR_LABEL_SHARE = "share";
	public static final String TR_LABEL_SHARE_LATER = "share_later";

	public static final int BYTES_IN_KILO = 1024;

	public static final int COUNT_INVITATION_FOR_REMOVE_ADS = 7;

	public static final int MAX_MMS_SIZE = 604160;

	public static final int KEYWORD_TRIAL_PERIOD = 30;
	public static final int KEYWORD_WARNING_INTERWAL = 3;
	public static final int KEYWORD_FAMILIAR_PERIOD = 1;
	public static final int KEYWORD_INVITE_BONUS_PERIOD = 1;
	public static final int KEYWORD_SEND_INVITE_BONUS_COUNT = 50;
	public static final int KEYWORD_RECEIVE_INVITE_BONUS_COUNT = 10;
	/**
	 * Set to Integer.MAX_VALUE; adding any positive count to it in int arithmetic wraps to a
	 * negative number.
	 */
	public static final int KEYWORD_FAMILIAR_COUNT = Integer.MAX_VALUE;

	/**
	 * Same value as the platform constant Build.VERSION_CODES.LOLLIPOP_MR1 (Android 5.1).
	 */
	public static final int LOLLIPOP_MR1 = 22;

	/**
	 * Every getter below follows this pattern. It reads one key through the SettingsHandler
	 * singleton for the context and supplies the matching private flag as the default. Keys mix
	 * literals and SettingsHandler constants. updateUiConstByBillingName writes whatever key names
	 * the billing table stores, so a getter sees a billing change only if its key matches one of
	 * those names.
	 */
	public static boolean getIsResponder(Context context) {
		return SettingsHandler.getInstance(context).getBooleanFromSettings("is_responder", IS_RESPONDER);
	}

	public static boolean getIsSender(Context context) {
		return SettingsHandler.getInstance(context).getBooleanFromSettings("is_sender", IS_SENDER);
	}

	public static boolean getHasTags(Context context) {
		return SettingsHandler.getInstance(context).getBooleanFromSettings(SettingsHandler.HAS_TAGS_KEY, HAS_TAGS);
	}

	public static boolean getHasMms(Context context) {
		return SettingsHandler.getInstance(context).getBooleanFromSettings("has_mms", HAS_MMS);
	}

	public static boolean getCanAddDeleteStatuses(Context context) {
		return SettingsHandler.getInstance(context).getBooleanFromSettings(SettingsHandler.CAN_ADD_DELETE_STATUSES_KEY,
				CAN_ADD_DELETE_STATUSES);
	}

	public static boolean getSaveSmsInNative(Context context) {
		return SettingsHandler.getInstance(context).getBooleanFromSettings(SettingsHandler.SAVE_SMS_IN_NATIVE_KEY,
				SAVE_SMS_IN_NATIVE);
	}

	public static boolean getCanSetAlarm(Context context) {
		return SettingsHandler.getInstance(context).getBooleanFromSettings("can_set_alarm",
				CAN_SET_ALARM);
	}

	public static boolean getCanAddGroup(Context context) {
		return SettingsHandler.getInstance(context).getBooleanFromSettings("can_add_group",
				CAN_ADD_GROUP);
	}

	public static boolean getIsAdsRemoved(Context context) {
		return SettingsHandler.getInstance(context).getBooleanFromSettings("remove_ads",
				REMOVE_ADS);
	}

	/**
	 * Writes the same "remove_ads" key that getIsAdsRemoved reads.
	 */
	public static void setIsAdsRemoved(Context context, boolean value) {
		SettingsHandler.getInstance(context).saveInSettings("remove_ads",
				value, true);
	}


	public static boolean getHasSentInvite(Context context) {
		return SettingsHandler.getInstance(context).getBooleanFromSettings("sent_invite",
				SENT_INVITE);
	}

	public static boolean getHasDefaultStatus(Context context) {
		return SettingsHandler.getInstance(context).getBooleanFromSettings("has_default_status",
				HAS_DEFAULT_STATUS);
	}

	public static boolean getReadSms(Context context) {
		return SettingsHandler.getInstance(context).getBooleanFromSettings("read_sms",
				READ_SMS);
	}

	/**
	 * Float setting with SPEACH_RATE (1.0f) as its default, unlike the boolean getters around it.
	 */
	public static float getSpeechRate(Context context) {
		return SettingsHandler.getInstance(context).getFloatFromSettings(SettingsHandler.SPEECH_RATE, SPEACH_RATE);
	}

	public static boolean getShowLinks(Context context) {
		return SettingsHandler.getInstance(context).getBooleanFromSettings(SettingsHandler.SHOW_LINKS_KEY, SHOW_LINKS);
	}

	/**
	 * Settings-backed view of debug mode. getIsDebugInitValue further down returns only the
	 * compiled field and ignores settings.
	 */
	public static boolean getIsDebug(Context context) {
		return SettingsHandler.getInstance(context).getBooleanFromSettings(SettingsHandler.IS_DEBUG_KEY, IS_DEBUG);
	}

	public static boolean getSendServerLog(Context context) {
		return SettingsHandler.getInstance(context).getBooleanFromSettings(SettingsHandler.SEND_SERVER_LOG_KEY, SEND_SERVER_LOG);
	}

	public static boolean getSendLogByWiFi(Context context) {
		return SettingsHandler.getInstance(context).getBooleanFromSettings(SettingsHandler.SEND_LOG_BY_WIFI_KEY, SEND_LOG_BY_WIFI);
	}

	public static boolean getHasGroupManagement(Context context) {
		return SettingsHandler.getInstance(context).getBooleanFromSettings(SettingsHandler.HAS_GROUP_MANAGEMENT_KEY, HAS_GROUP_MANAGEMENT);
	}

	public static boolean getHasSubscription(Context context) {
		return SettingsHandler.getInstance(context).getBooleanFromSettings("has_subscription", HAS_SUBSCRIPTION);
	}

	public static boolean getHasKeywords(Context context){
		return SettingsHandler.getInstance(context).getBooleanFromSettings("has_keywords", HAS_KEYWORDS);
	}

	public static boolean hasImportExport(Context context){
		return SettingsHandler.getInstance(context).getBooleanFromSettings(SettingsHandler.HAS_IMPORT_EXPORT_KEY, HAS_IMPORT_EXPORT);
	}

	public static boolean needShowHelpScreenOnStart(Context context){
		return SettingsHandler.getInstance(context).getBooleanFromSettings(SettingsHandler.SHOW_HELP_SCREEN_ON_START_KEY, SHOW_HELP_SCREEN_ON_START);
	}

	public static boolean getIsDebugInitValue() {
		return IS_DEBUG;
	}

	/**
	 * Applies a billing feature's new enabled state; a null or empty name does nothing. On a
	 * revoke (value false), profiles tied to the feature are removed first. Then every settings
	 * key mapped to the feature is written with value, for grants and revokes alike. Example:
	 * revoking "has.sender" deletes all type-2 profiles, then sets each of that feature's mapped
	 * keys to false.
	 */
	public static void updateUiConstByBillingName(Context context, String iaBillingFeature, boolean value) {
		if (IS_DEBUG) {
			Log.i("UiConst", "updateUiConst iaBillingFeature=" + iaBillingFeature + " value=" + value);
		}
		if (!TextUtils.isEmpty(iaBillingFeature)) {
			if (IS_DEBUG) {
				Log.i("UiConst", "HAS_DEFAULT_STATUS_NAME equals=" + "default.status".equals(iaBillingFeature));
			}
			if (!value
					&& "default.status".equals(iaBillingFeature)) {
				// Read before the settings loop at the end writes anything, so it reflects the
				// state before this call; when it is off, the profile lookup is skipped.
				boolean defaultStatusWasEnabled = getHasDefaultStatus(context);
				if (IS_DEBUG) {
					Log.i("UiConst", "defaultStatusWasEnabled=" + defaultStatusWasEnabled);
				}
				if (defaultStatusWasEnabled) {
					int currentWorkingProfileId = StatusHandler
							.getCurrentRespProfileId(context);
					if (IS_DEBUG) {
						Log.i("UiConst", "currentWorkingProfileId=" + currentWorkingProfileId);
					}
					// NO_VALUE (-1) means there is no current responder profile, so there is
					// nothing to look up or remove.
					if (currentWorkingProfileId != UiConst.NO_VALUE) {
						Profile currentWorkingProfile = DbHandler
								.getInstance(context)
								.getProfile(currentWorkingProfileId, false);
						// getProfile's result is null-checked before getIsDefault. Only a profile
						// flagged as default is removed, so revoking default.status leaves an
						// ordinary current profile in place.
						if (currentWorkingProfile != null
								&& currentWorkingProfile.getIsDefault()) {
							if (IS_DEBUG) {
								Log.i("UiConst", "Remove current working default profile.");
							}
							StatusHandler.removeProfile(context,
									currentWorkingProfileId);
						}
					}
				}
			}
			if (!value
					&& "has.responder".equals(iaBillingFeature)) {
				if (IS_DEBUG) {
					Log.i("UiConst", "Disable responder.");
				}
				// Removes the current responder profile through StatusHandler first, then deletes
				// every type-1 row. The sender branch below has no current-profile step and only
				// deletes type-2 rows.
				int currentWorkingProfileId = StatusHandler
						.getCurrentRespProfileId(context);
				if (currentWorkingProfileId != UiConst.NO_VALUE) {
					StatusHandler.removeProfile(context,
							currentWorkingProfileId);
				}
				// 1 - responder profiles
				DbHandler.getInstance(context).getProfilersTbl()
						.removeByType(1);
			}
			if (!value && "has.sender".equals(iaBillingFeature)) {
				if (IS_DEBUG) {
					Log.i("UiConst", "Disable sender.");
				}
				// 2 - sender profiles
				DbHandler.getInstance(context).getProfilersTbl().removeByType(2);
			}

			// Runs after any removals above. A null result returns early, so those removals still
			// stand but no setting changes; an empty array just writes nothing.
			String[] appConsts = DbHandler.getInstance(context).getIaBillingTbl().getAppConstsByIaBilling(iaBillingFeature);
			if (appConsts == null) {
				if (IS_DEBUG) {
					Log.i("UiConst", "No app consts. Return.");
				}
				return;
			}

			// Each mapped key gets the same value, so one billing feature can switch several flags
			// at once.
			for (String appConst : appConsts) {
				SettingsHandler.getInstance(context).saveInSettings(appConst, value, true);
			}
		}
	}

	/**
	 * Returns 0 when the name is null, empty or unknown, so callers can test for 0 before using
	 * the result as a resource id. Exact names are case-sensitive equals checks. Keyword
	 * subscriptions match by prefix, so "keywordmarketingautoresponder" followed by any suffix
	 * resolves to the keyword subscription pair. isSucess chooses the success or failure string of
	 * the matched pair.
	 */
	public static int getMsgByBillingName(String iaBillingName, boolean isSucess) {
		int msgTextRes = 0;
		if (IS_DEBUG) {
			Log.i("UiConst", "getMsgByBillingName iaBillingName=" + iaBillingName + " isSucess=" + isSucess);
		}
		if (!TextUtils.isEmpty(iaBillingName)) {
			if (iaBillingName.equals("mms")) {
				msgTextRes = isSucess ? R.string.billing_mms_sucess : R.string.billing_mms_failed;
			} else if (iaBillingName.equals("alarm")) {
				msgTextRes = isSucess ? R.string.billing_alarm_sucess : R.string.billing_alrm_failed;
			} else if (iaBillingName.equals("default.status")) {
				msgTextRes = isSucess ? R.string.billing_default_sucess : R.string.billing_defult_failed;
			} else if (iaBillingName.equals("tts")) {
				msgTextRes = isSucess ? R.string.billing_readsms_sucess : R.string.billing_readsms_failed;
			} else if (iaBillingName.equals("add.group")) {
				msgTextRes = isSucess ? R.string.billing_addgroup_sucess : R.string.billing_addgroup_failed;
			} else if (iaBillingName.equals("remove.ads")) {
				msgTextRes = isSucess ? R.string.billing_removeads_sucess : R.string.billing_removeads_failed;
			} else if (iaBillingName.equals("has.sender")) {
				msgTextRes = isSucess ? R.string.billing_addsender_sucess : R.string.billing_addender_failed;
			} else if (iaBillingName.equals("has.responder")) {
				msgTextRes = isSucess ? R.string.billing_addresponder_sucess : R.string.billing_addresponder_failed;
			} else if (iaBillingName.startsWith("keywordmarketingautoresponder")) {
				msgTextRes = isSucess ? R.string.billing_keyword_subscription_sucess : R.string.billing_keyword_subscription_failed;
			}
		}
		return msgTextRes;
	}
}
