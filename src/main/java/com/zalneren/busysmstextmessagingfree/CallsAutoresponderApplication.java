package com.zalneren.busysmstextmessagingfree;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.mms.transaction.TransactionServiceL;
import com.android.mms.util.MmsUtils;
import com.google.android.mms.pdu.PduParser;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.screen.EditKeywordRespStatus;
import com.zalneren.callsautoresponder.screen.EditResponderStatus;
import com.zalneren.callsautoresponder.screen.EditSenderStatus;
import com.zalneren.callsautoresponder.screen.EditSubscriptionMsgStatus;
import com.zalneren.callsautoresponder.screen.MainActivity;
import com.zalneren.callsautoresponder.screen.RunStatusWithAdsActivity;
import com.zalneren.callsautoresponder.screen.SetKeywordResponderStatus;
import com.zalneren.callsautoresponder.screen.SetProfile;
import com.zalneren.callsautoresponder.screen.SetProfileActivity;
import com.zalneren.callsautoresponder.screen.SetResponderStatus;
import com.zalneren.callsautoresponder.screen.SetSenderStatus;
import com.zalneren.callsautoresponder.screen.SetSubscriptionMessageStatus;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base application: holds the static application context and instance, and maps status types to
 * their screens. The static getters may run before onCreate (content providers, Log's static
 * initialiser), so they accept a null context.
 */
public class CallsAutoresponderApplication extends Application {

	private static final String TAG = "CallsAutoresponderApplication";

	/**
	 * Set in attachBaseContext and never cleared here, so these are null only before the
	 * application is attached.
	 */
	private static CallsAutoresponderApplication sInstance = null;
	private static Context sContext = null;
	/**
	 * Fetched on the first getTelephonyManager call that finds a context. It stays null and is
	 * retried while sContext is null.
	 */
	private static TelephonyManager sTelephonyManager = null;

	/**
	 * Set by the ads build after super.onCreate(), so it is still false while onCreate runs here.
	 */
	protected boolean hasAds = false;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Content providers are created before onCreate; the application itself is the context.
		sInstance = this;
		sContext = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Log.IS_LOG) {
			// sContext was set in attachBaseContext, so the package values are logged. The
			// fallbacks appear only if the lookup fails.
			Log.i(TAG, "onCreate package=" + getAppPackageName(sContext) + " version=" + getVersion(sContext));
		}
	}

	public boolean hasAds() {
		return hasAds;
	}

	public static Context getContext() {
		return sContext;
	}

	public static CallsAutoresponderApplication getApplication() {
		return sInstance;
	}

	/**
	 * Never null: falls back to UiConst.APP_PACKAGE_NAME when there is no context yet.
	 */
	public static String getAppPackageName(Context context) {
		if (context == null) {
			return UiConst.APP_PACKAGE_NAME;
		}
		String packageName = context.getPackageName();
		return packageName != null ? packageName : UiConst.APP_PACKAGE_NAME;
	}

	/**
	 * Falls back to UiConst.VERSION_NAME. Does not log: Log's static initialiser calls it.
	 */
	public static String getVersion(Context context) {
		String version = UiConst.VERSION_NAME;
		if (context != null) {
			try {
				// Any failure of the lookup, NameNotFoundException included, keeps
				// UiConst.VERSION_NAME.
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				if (info != null && info.versionName != null) {
					version = info.versionName;
				}
			} catch (Exception e) {
				version = UiConst.VERSION_NAME;
			}
		}
		return version;
	}

	/**
	 * Null for a null context, as Log's static initialiser expects.
	 */
	public static SettingsHandler getSettingsHandler(Context context) {
		if (context == null) {
			return null;
		}
		return SettingsHandler.getInstance(context);
	}

	public static TelephonyManager getTelephonyManager() {
		// Only a non-null service is cached. A call before attach returns null, and the next call
		// tries again.
		if (sTelephonyManager == null && sContext != null) {
			sTelephonyManager = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return sTelephonyManager;
	}

	/**
	 * The locale of the application's configuration, or the default locale.
	 */
	public static Locale getLocale() {
		Locale locale = null;
		if (sContext != null) {
			locale = sContext.getResources().getConfiguration().locale;
		}
		// Covers both a missing context and a configuration without a locale.
		if (locale == null) {
			locale = Locale.getDefault();
		}
		return locale;
	}

	/**
	 * Returns a new engine, or null when no text-to-speech engine is installed. Decided at once,
	 * without waiting for onInit.
	 */
	public TextToSpeech getTextToSpeech(Context context, TextToSpeech.OnInitListener listener) {
		// Lists the services that answer the TTS engine action. context must not be null. Without
		// this check a TextToSpeech would only report failure later, in onInit.
		List<ResolveInfo> engines = context.getPackageManager().queryIntentServices(
				new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0);
		if (engines == null || engines.isEmpty()) {
			if (Log.IS_LOG) {
				Log.i(TAG, "getTextToSpeech no engine installed.");
			}
			return null;
		}
		return new TextToSpeech(context, listener);
	}

	/**
	 * Lowercase country code of the SIM or network, or null when unknown.
	 */
	public String getLocationCountry() {
		String country = getCountry(this);
		if (Log.IS_LOG) {
			Log.i(TAG, "getLocationCountry country=" + country);
		}
		return country;
	}

	/**
	 * SIM country ISO, else network country ISO, lowercase; null when unknown.
	 */
	public static String getCountry(Context context) {
		if (context == null) {
			return null;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			return null;
		}
		String country = tm.getSimCountryIso();
		if (TextUtils.isEmpty(country)) {
			country = tm.getNetworkCountryIso();
		}
		if (TextUtils.isEmpty(country)) {
			return null;
		}
		// Locale.US keeps the lowercasing the same whatever the device locale is, so "US" always
		// gives "us".
		return country.toLowerCase(Locale.US);
	}

	public static boolean isLollipopAndAbove() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Keeps the digits only, so the same number gives the same key when it is blocked, looked up
	 * and throttled ("+1 (555) 123-4567" gives "15551234567"). Null or "" gives "".
	 */
	public static String geIntarnationalFormattedPhoneNumber(String phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber)) {
			return "";
		}
		StringBuilder digits = new StringBuilder(phoneNumber.length());
		// Only ASCII 0-9 are kept and '+' is dropped. So "+44 20" gives "4420" but "0044 20" gives
		// "004420", which are different keys for the same line.
		for (int i = 0; i < phoneNumber.length(); i++) {
			char c = phoneNumber.charAt(i);
			if (c >= '0' && c <= '9') {
				digits.append(c);
			}
		}
		return digits.toString();
	}

	/**
	 * Indexes into R.array.hamper_app_pkgs of the packages that are installed.
	 */
	public static ArrayList<Integer> checkInstalledApps(Context context) {
		ArrayList<Integer> found = new ArrayList<Integer>();
		// The returned indexes are positions in this array, so reordering hamper_app_pkgs changes
		// what they refer to.
		String[] pkgs = context.getResources().getStringArray(R.array.hamper_app_pkgs);
		PackageManager pm = context.getPackageManager();
		for (int i = 0; i < pkgs.length; i++) {
			try {
				// Only NameNotFoundException is caught. Any other exception ends the scan and
				// reaches the caller.
				pm.getPackageInfo(pkgs[i], 0);
				found.add(i);
				if (Log.IS_LOG) {
					Log.i(TAG, "checkInstalledApps found " + pkgs[i]);
				}
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "checkInstalledApps found count=" + found.size());
		}
		return found;
	}

	public static PduParser getPduParser(byte[] pushData) {
		return MmsUtils.getPduParser(pushData);
	}

	public static Class<?> getTransactionServiceClass() {
		return TransactionServiceL.class;
	}

	/**
	 * The action that makes TransactionServiceL scan the pending rows and send them.
	 */
	public static String getTransactionServiceSendAction() {
		return TransactionServiceL.ACTION_ONALARM;
	}

	private static boolean showAds(Context context) {
		// False before attachBaseContext, and also during onCreate because hasAds is set only
		// after super.onCreate(). In those cases the screens without ads are chosen.
		return sInstance != null && sInstance.hasAds && !UiConst.getIsAdsRemoved(context);
	}

	public static Class<?> getActivateProfileClass(Context context) {
		return showAds(context) ? SetProfileActivity.class : SetProfile.class;
	}

	public static String getActivateProfileClassName(Context context) {
		return getActivateProfileClass(context).getName();
	}

	/**
	 * Type codes are 1 responder, 2 sender, 3 keyword responder and 4 subscription. Any other
	 * value gives null, so the caller must check before building an Intent.
	 */
	public static Class<?> getEditStatusClass(int type) {
		switch (type) {
		case 1:
			return EditResponderStatus.class;
		case 2:
			return EditSenderStatus.class;
		case 3:
			return EditKeywordRespStatus.class;
		case 4:
			return EditSubscriptionMsgStatus.class;
		default:
			return null;
		}
	}

	/**
	 * Same type codes as getEditStatusClass. An unknown type gives null.
	 */
	public static Class<?> getSetStatusTimeClass(Context context, int type) {
		switch (type) {
		case 1:
			return getSetResponderStatusClass(context);
		case 2:
			return getSetSenderStatusClass(context);
		case 3:
			return getSetKeywordResponderStatusClass(context);
		case 4:
			return getSetSubscriptionMessageClass(context);
		default:
			return null;
		}
	}

	public static Class<?> getSetResponderStatusClass(Context context) {
		return showAds(context) ? RunStatusWithAdsActivity.class : SetResponderStatus.class;
	}

	public static Class<?> getSetSenderStatusClass(Context context) {
		return SetSenderStatus.class;
	}

	public static Class<?> getSetKeywordResponderStatusClass(Context context) {
		return SetKeywordResponderStatus.class;
	}

	public static Class<?> getSetSubscriptionMessageClass(Context context) {
		return SetSubscriptionMessageStatus.class;
	}

	/**
	 * True when exactly one status type is turned on.
	 */
	public static boolean isOneStatusTypeApp(Context context) {
		int count = 0;
		if (UiConst.getIsResponder(context)) count++;
		if (UiConst.getHasKeywords(context)) count++;
		if (UiConst.getIsSender(context)) count++;
		if (UiConst.getHasSubscription(context)) count++;
		// No type on, or two or more, gives false.
		return count == 1;
	}

	/**
	 * The type of a one-type app: 1 responder, 3 keywords, 2 sender, 4 subscription; -1 if none.
	 */
	public static int getOneType(Context context) {
		// The order of checks is responder, keywords, sender, subscription, not numeric order.
		// With several types on, the first one here wins: responder and keywords together give 1.
		if (UiConst.getIsResponder(context)) {
			return 1;
		} else if (UiConst.getHasKeywords(context)) {
			return 3;
		} else if (UiConst.getIsSender(context)) {
			return 2;
		} else if (UiConst.getHasSubscription(context)) {
			return 4;
		}
		// NO_VALUE when no type is turned on.
		return UiConst.NO_VALUE;
	}

	public static void openFirstAppScreen(Context context) {
		if (Log.IS_LOG) {
			Log.i(TAG, "openFirstAppScreen");
		}
		Intent intent = new Intent(context, MainActivity.class);
		// NEW_TASK is needed because context may not be an activity. CLEAR_TOP reuses a
		// MainActivity already in the task and closes the screens above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Opens the profiles list; clearTask starts it over a fresh task.
	 */
	public static void openProfilesListScreen(Context context, boolean clearTask) {
		if (Log.IS_LOG) {
			Log.i(TAG, "openProfilesListScreen clearTask=" + clearTask);
		}
		Intent intent = new Intent(context, getActivateProfileClass(context));
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
		if (clearTask) {
			// CLEAR_TASK works only together with NEW_TASK, which is always set here.
			flags |= Intent.FLAG_ACTIVITY_CLEAR_TASK;
		}
		intent.addFlags(flags);
		context.startActivity(intent);
	}
}
