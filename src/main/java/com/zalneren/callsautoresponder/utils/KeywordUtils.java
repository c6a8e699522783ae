package com.zalneren.callsautoresponder.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.utils.Log;

/**
 * Promo codes for keyword packs. A promo code is a purchase-like grant: it is applied only when it
 * is found among the codes this build knows, and this build carries no list of codes.
 */
public class KeywordUtils {

	private static final String TAG = "KeywordUtils";

	/**
	 * True when the code is among the codes already applied ("promo_code_used", comma-separated).
	 */
	public static boolean promocodeExist(Context context, String promocode) {
		if (TextUtils.isEmpty(promocode)) {
			return false;
		}
		// Both the given code and the stored codes are trimmed, so " AB1 " matches "AB1". The
		// match is case-sensitive.
		String code = promocode.trim();
		String usedCodes = SettingsHandler.getInstance(context).getStringFromSettings(SettingsHandler.PROMOCODE_STR_USED,
				UiConst.EMPTY_STR);
		boolean exist = false;
		if (!TextUtils.isEmpty(usedCodes)) {
			// String.split treats DELIM as a regular expression.
			for (String next : usedCodes.split(UiConst.DELIM)) {
				if (next.trim().equals(code)) {
					exist = true;
					break;
				}
			}
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "promocodeExist " + code + " exist=" + exist);
		}
		return exist;
	}

	/**
	 * Applies a code and returns {keywordCount, periodMonths}, or null when the code is not valid.
	 * No code list exists in this build, so no code is valid and nothing is granted.
	 */
	public static Integer[] insertPromoCode(Context context, String promocode) {
		if (Log.IS_LOG) {
			Log.i(TAG, "insertPromoCode " + promocode + " : no such promo code.");
		}
		// Always null whatever the input, so callers always take the invalid-code path.
		return null;
	}
}
