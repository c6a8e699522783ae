package com.zalneren.callsautoresponder.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.utils.Log;

/**
 * The MMS access point (MMSC, proxy, port): kept in settings, read from the device's APN table,
 * and the SIM operator's mcc/mnc used to look it up.
 */
public class APNHelper {

	private static final String TAG = "APNHelper";

	/**
	 * The APN rows of the current carrier (Telephony.Carriers, read only on old releases).
	 */
	private static final Uri CURRENT_APN_URI = Uri.parse("content://telephony/carriers/current");
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_MMSC = "mmsc";
	private static final String COLUMN_MMSPROXY = "mmsproxy";
	private static final String COLUMN_MMSPORT = "mmsport";
	private static final String APN_TYPE_MMS = "mms";
	private static final String APN_TYPE_ALL = "*";
	private static final int MCC_LENGTH = 3;

	/**
	 * One instance per process. It holds the application context, so an activity passed in is not
	 * kept.
	 */
	private static APNHelper _instance = null;

	private Context _context;

	public static synchronized APNHelper getInstance(Context context) {
		if (_instance == null) {
			_instance = new APNHelper(context);
		}
		return _instance;
	}

	private APNHelper(Context context) {
		Context appContext = context.getApplicationContext();
		// getApplicationContext can return null for some contexts; the given context is kept then.
		_context = appContext != null ? appContext : context;
	}

	/**
	 * The APN saved in settings; empty when none is saved.
	 */
	public Apn getMmsApnFromSettings() {
		SettingsHandler settings = SettingsHandler.getInstance(_context);
		Apn apn = new Apn(settings.getStringFromSettings(SettingsHandler.APN_MMSC, UiConst.EMPTY_STR),
				settings.getStringFromSettings(SettingsHandler.APN_MMSPROXY, UiConst.EMPTY_STR),
				settings.getStringFromSettings(SettingsHandler.APN_MMSPORT, UiConst.EMPTY_STR));
		if (Log.IS_LOG) {
			Log.i(TAG, "getMmsApnFromSettings " + apn);
		}
		return apn;
	}

	/**
	 * The MMS APN of the current carrier from the device's APN table, or null.
	 */
	public Apn getMmsApnFromDb() {
		Cursor cursor = null;
		try {
			cursor = _context.getContentResolver().query(CURRENT_APN_URI,
					new String[] { COLUMN_TYPE, COLUMN_MMSC, COLUMN_MMSPROXY, COLUMN_MMSPORT }, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String type = cursor.getString(0);
					// The first row that serves MMS and has any of the three values wins. Rows
					// with all three empty are passed over.
					if (isMmsType(type)) {
						Apn apn = new Apn(cursor.getString(1), cursor.getString(2), cursor.getString(3));
						if (!apn.isEmpty()) {
							if (Log.IS_LOG) {
								Log.i(TAG, "getMmsApnFromDb " + apn);
							}
							return apn;
						}
					}
				}
			}
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "getMmsApnFromDb error : " + e.getMessage());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	private static boolean isMmsType(String types) {
		if (TextUtils.isEmpty(types)) {
			// A row with no type is treated as MMS, as is "*".
			return true;
		}
		for (String type : types.split(UiConst.DELIM)) {
			String t = type.trim();
			// Each listed type is trimmed first. "mms" matches in any case, "*" only exactly.
			if (APN_TYPE_MMS.equalsIgnoreCase(t) || APN_TYPE_ALL.equals(t)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * {mcc, mnc} of the SIM operator, or null when unknown.
	 */
	public String[] getOperatorIdentifyerProperties() {
		TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		String simOperator = tm != null ? tm.getSimOperator() : null;
		if (Log.IS_LOG) {
			Log.i(TAG, "getOperatorIdentifyerProperties simOperator=" + simOperator);
		}
		// The first three characters are the MCC and the rest the MNC: "12345" gives {"123",
		// "45"}. Three characters or fewer, including an empty value, give null.
		if (simOperator == null || simOperator.length() <= MCC_LENGTH) {
			return null;
		}
		return new String[] { simOperator.substring(0, MCC_LENGTH), simOperator.substring(MCC_LENGTH) };
	}

	/**
	 * MMS access point values.
	 */
	public static class Apn {
		private String mmsc;
		private String mmsProxy;
		private String mmsPort;

		public Apn() {
			this(UiConst.EMPTY_STR, UiConst.EMPTY_STR, UiConst.EMPTY_STR);
		}

		public Apn(String mmsc, String mmsProxy, String mmsPort) {
			this.mmsc = mmsc;
			this.mmsProxy = mmsProxy;
			this.mmsPort = mmsPort;
		}

		/**
		 * True when MMSC, proxy and port are all empty.
		 */
		public boolean isEmpty() {
			return TextUtils.isEmpty(mmsc) && TextUtils.isEmpty(mmsProxy) && TextUtils.isEmpty(mmsPort);
		}

		public String getMMSC() {
			return mmsc;
		}

		public void setMMSC(String mmsc) {
			this.mmsc = mmsc;
		}

		public String getMmsProxy() {
			return mmsProxy;
		}

		public void setMmsProxy(String mmsProxy) {
			this.mmsProxy = mmsProxy;
		}

		public String getMmsPort() {
			return mmsPort;
		}

		public void setMmsPort(String mmsPort) {
			this.mmsPort = mmsPort;
		}

		/**
		 * Saves the three values ("" for none) under the APN settings keys.
		 */
		public void saveInSettings(SettingsHandler settings) {
			// Null values are stored as "", so reading back gives an empty string rather than
			// null.
			settings.saveInSettings(SettingsHandler.APN_MMSC, mmsc == null ? UiConst.EMPTY_STR : mmsc, false);
			settings.saveInSettings(SettingsHandler.APN_MMSPROXY, mmsProxy == null ? UiConst.EMPTY_STR : mmsProxy, false);
			settings.saveInSettings(SettingsHandler.APN_MMSPORT, mmsPort == null ? UiConst.EMPTY_STR : mmsPort, true);
		}

		@Override
		public String toString() {
			return "Apn mmsc=" + mmsc + " proxy=" + mmsProxy + " port=" + mmsPort;
		}
	}
}
