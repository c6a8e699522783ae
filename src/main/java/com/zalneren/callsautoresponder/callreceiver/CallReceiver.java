package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.utils.Log;

/**
 * Turns the phone states into StatusHandler actions: RINGING → ringAction; OFFHOOK after ringing
 * (answered) → stopCallingAction; IDLE after ringing without an answer → missedCallAction; IDLE
 * after an answered incoming call → incomingCallEnded. Calls without ringing (outgoing) are
 * ignored. The receiver is made for every broadcast, so the call in progress is kept in static
 * fields and in the settings (the process may die during a call).
 */
public class CallReceiver extends BroadcastReceiver {

	private static final String TAG = "CallReceiver";

	private static final String CALL_RINGING = "call_receiver_ringing";
	private static final String CALL_ANSWERED = "call_receiver_answered";
	private static final String CALL_NUMBER = "call_receiver_number";

	/**
	 * False in a fresh process. The first state change then restores the call in progress from the
	 * settings.
	 */
	private static boolean loaded = false;
	private static boolean ringing;
	private static boolean answered;
	private static String number;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			return;
		}
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		if (Log.IS_LOG) {
			Log.i(TAG, "onReceive state=" + state + " incomingNumber=" + incomingNumber);
		}
		onCallState(context, state, incomingNumber);
	}

	/**
	 * Synchronized so that two broadcasts never interleave their reads and writes of the static
	 * call state.
	 */
	private static synchronized void onCallState(Context context, String state, String incomingNumber) {
		SettingsHandler settingsHandler = SettingsHandler.getInstance(context);
		if (!loaded) {
			ringing = settingsHandler.getBooleanFromSettings(CALL_RINGING, false);
			answered = settingsHandler.getBooleanFromSettings(CALL_ANSWERED, false);
			number = settingsHandler.getStringFromSettings(CALL_NUMBER, null);
			loaded = true;
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "onCallState before: ringing=" + ringing + " answered=" + answered + " number=" + number);
		}

		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			// The state may come twice, once without the number.
			boolean newCall = !ringing;
			// A repeat fills the number only if it is still empty. Example: the first RINGING
			// comes without a number and the second brings "5551234". ringAction then runs twice,
			// the second time with the number.
			boolean newNumber = TextUtils.isEmpty(number) && !TextUtils.isEmpty(incomingNumber);
			if (newCall) {
				ringing = true;
				answered = false;
				number = incomingNumber;
			} else if (newNumber) {
				number = incomingNumber;
			}
			// Saved before StatusHandler runs, so the call state is on disk even if the process
			// dies inside the handler.
			save(settingsHandler);
			if (newCall || newNumber) {
				StatusHandler.ringAction(context, number);
			}

		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			// OFFHOOK without ringing first is an outgoing call and is ignored. A second OFFHOOK
			// does not stop the sound again.
			if (ringing && !answered) {
				answered = true;
				save(settingsHandler);
				// The call was answered: stop the sound or vibration the app plays for it.
				StatusHandler.stopCallingAction(context);
			}

		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			if (ringing) {
				// Copied before the reset so the handler gets the ended call's number. The cleared
				// state is saved before the handler runs.
				String callNumber = number;
				boolean wasAnswered = answered;
				ringing = false;
				answered = false;
				number = null;
				save(settingsHandler);
				if (wasAnswered) {
					StatusHandler.incomingCallEnded(context, callNumber);
				} else {
					StatusHandler.missedCallAction(context, callNumber);
				}
			}
		}
	}

	private static void save(SettingsHandler settingsHandler) {
		settingsHandler.saveInSettings(CALL_RINGING, ringing, false);
		settingsHandler.saveInSettings(CALL_ANSWERED, answered, false);
		settingsHandler.saveInSettings(CALL_NUMBER, number, true);
	}
}
