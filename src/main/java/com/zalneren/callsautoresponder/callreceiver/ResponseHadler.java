package com.zalneren.callsautoresponder.callreceiver;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.TagHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponder.response.CustomSmsUsageMonitor;
import com.zalneren.callsautoresponder.response.SendMmsService;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the message of one sending_mms_v2 row: SMS text through SmsManager, MMS by leaving the
 * row pending for the MMS transaction service. Runs on the caller's worker thread.
 */
public class ResponseHadler {

	private static final String TAG = "ResponseHadler";

	private static final Uri SMS_SENT_URI = Uri.parse("content://sms/sent");

	/**
	 * @param msgType 1 SMS text, any other value MMS
	 * @param sendingId _id of the sending row
	 */
	public static void sendResponse(Context context, int msgType, long sendingId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "sendResponse msgType=" + msgType + " sendingId=" + sendingId);
		}
		DbHandler dbHandler = DbHandler.getInstance(context);
		SendingMessagesTbl sendingTbl = dbHandler.getSendingMessagesTbl();
		SendingMmsMessage sendingMsg = sendingTbl.getSendingMessage(sendingId);
		if (sendingMsg == null) {
			if (Log.IS_LOG) {
				Log.i(TAG, "sendResponse no sending row " + sendingId + ". Return.");
			}
			return;
		}
		// Only rows still waiting are sent; a row cancelled or set to error meanwhile (profile
		// turned off) stays as it is.
		int status = sendingMsg.getStatus();
		if (status != SendingMessagesTbl.STATUS_SENDING && status != SendingMessagesTbl.STATUS_IN_PROCESS) {
			if (Log.IS_LOG) {
				Log.i(TAG, "sendResponse row " + sendingId + " has status " + status + ". Not sent.");
			}
			return;
		}

		if (msgType == 1) {
			sendSms(context, dbHandler, sendingMsg);
		} else {
			// TransactionServiceL sends every pending MMS row.
			sendingTbl.setStatus(sendingId, SendingMessagesTbl.STATUS_SENDING);
			SendMmsService.sendMms(context);
		}
	}

	private static void sendSms(Context context, DbHandler dbHandler, SendingMmsMessage sendingMsg) {
		long sendingId = sendingMsg.getId();
		SendingMessagesTbl sendingTbl = dbHandler.getSendingMessagesTbl();
		String phone = sendingMsg.getPhoneNumber();
		Message message = dbHandler.getMessagesTbl().getMessageById(sendingMsg.getMessageId());
		// Tags are filled in for this recipient. A message that no longer exists gives null text,
		// and the row is set to error.
		String text = message == null ? null : TagHandler.replaceTags(context, message.getMessageText(), phone);
		if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(text)) {
			if (Log.IS_LOG) {
				Log.i(TAG, "sendSms empty phone=" + phone + " or text. Error.");
			}
			sendingTbl.setStatus(sendingId, SendingMessagesTbl.STATUS_ERROR);
			return;
		}

		// Responders (types 1 and 3) may have a limit on how long a reply waits.
		int statusType = sendingMsg.getStatusType();
		boolean isResponder = (statusType == 1) || (statusType == 3);
		// A false result fails the row. It is not retried here.
		if (!CustomSmsUsageMonitor.getInstance(context).waitForSending(isResponder)) {
			if (Log.IS_LOG) {
				Log.i(TAG, "sendSms SMS limit: not sent, sendingId=" + sendingId);
			}
			sendingTbl.setStatus(sendingId, SendingMessagesTbl.STATUS_ERROR);
			return;
		}

		try {
			SmsManager smsManager = getSmsManager(context, dbHandler, sendingMsg.getProfileId());
			ArrayList<String> parts = divideMessage(smsManager, text);
			// divideMessage splits at the per-message limit. For example, a 200-character GSM text
			// gives two parts (153 + 47). A single part goes out as a plain text message.
			if (parts != null && parts.size() > 1) {
				// No sent or delivery intents are passed, so STATUS_SENT means only that
				// SmsManager accepted the request.
				smsManager.sendMultipartTextMessage(phone, null, parts, null, null);
			} else {
				smsManager.sendTextMessage(phone, null, text, null, null);
			}
			sendingTbl.setStatus(sendingId, SendingMessagesTbl.STATUS_SENT);
			if (Log.IS_LOG) {
				Log.i(TAG, "sendSms sent to " + phone + " parts=" + (parts == null ? 0 : parts.size()));
			}
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "sendSms error : " + e.getMessage(), e);
			}
			sendingTbl.setStatus(sendingId, SendingMessagesTbl.STATUS_ERROR);
			return;
		}

		// Reached only after a successful hand-off, because every failure above returns first.
		if (UiConst.getSaveSmsInNative(context)) {
			saveInNative(context, phone, text);
		}
		// Test messages are not counted and do not update the widget.
		if (!sendingMsg.isTestMessage()) {
			StatusHandler.incrementAndUpdateWidget(context, sendingId);
		}
	}

	/**
	 * The SIM whose number the profile's settings name ("replay_from_number", dual SIM mode), else
	 * the default SMS manager.
	 */
	private static SmsManager getSmsManager(Context context, DbHandler dbHandler, int profileId) {
		// Choosing a SIM needs SubscriptionManager and getSmsManagerForSubscriptionId, which need
		// LOLLIPOP_MR1.
		if (Build.VERSION.SDK_INT >= UiConst.LOLLIPOP_MR1) {
			SettingsHandler.Data settData = dbHandler.getSettingsTbl().getData(profileId);
			if (settData == null) {
				// Falls back to the default settings profile when this profile has no settings
				// row.
				settData = dbHandler.getSettingsTbl().getData(SettingsHandler.DEFAULT_SETTINGS_PROFILE_ID);
			}
			if (settData != null && settData.dualSimModeOn && !TextUtils.isEmpty(settData.replayFromNumber)) {
				try {
					List<SubscriptionInfo> siList = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
					if (siList != null) {
						// The first matching SIM wins. A SIM whose number is not stored (getNumber
						// null) never matches, and the default manager is used.
						for (SubscriptionInfo next : siList) {
							if (next != null && next.getNumber() != null
									&& PhoneNumberUtils.compare(settData.replayFromNumber, next.getNumber())) {
								if (Log.IS_LOG) {
									Log.i(TAG, "getSmsManager subscriptionId=" + next.getSubscriptionId());
								}
								return SmsManager.getSmsManagerForSubscriptionId(next.getSubscriptionId());
							}
						}
					}
				} catch (SecurityException e) {
					if (Log.IS_LOG) {
						Log.e(TAG, "getSmsManager no phone state permission : " + e.getMessage());
					}
				}
			}
		}
		return SmsManager.getDefault();
	}

	/**
	 * SmsManager.getDefault() asks the SMS service for the preferred subscription before dividing,
	 * so from Android 7 the manager of the default SMS subscription divides for it.
	 */
	private static ArrayList<String> divideMessage(SmsManager smsManager, String text) {
		// Only the default manager is redirected. A manager chosen for a SIM divides for itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && smsManager == SmsManager.getDefault()) {
			return SmsManager.getSmsManagerForSubscriptionId(SmsManager.getDefaultSmsSubscriptionId()).divideMessage(text);
		}
		return smsManager.divideMessage(text);
	}

	/**
	 * Stores the sent SMS in the system SMS store ("save_sms_in_native"). From KitKat only the
	 * default SMS app may write there, so the insert may be refused.
	 */
	private static void saveInNative(Context context, String phone, String text) {
		try {
			ContentValues values = new ContentValues();
			values.put(Telephony.Sms.ADDRESS, phone);
			values.put(Telephony.Sms.BODY, text);
			values.put(Telephony.Sms.DATE, System.currentTimeMillis());
			// Stored as already read, so it does not show as a new message.
			values.put(Telephony.Sms.READ, 1);
			values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
			// A refused insert is only logged; the row stays SENT.
			context.getContentResolver().insert(SMS_SENT_URI, values);
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "saveInNative error : " + e.getMessage());
			}
		}
	}
}
