/*
 * Takes the SMS-received broadcast and turns its PDUs into SmsMessage objects, through the
 * Telephony helper from KitKat or by hand before that. It joins the bodies by originating address
 * in the order the senders first appear. Then it calls StatusHandler.smsAction once per sender
 * with the joined text.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.zalneren.utils.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands every received SMS to StatusHandler.smsAction. The parts of a multipart SMS come in one
 * broadcast and are joined per sender.
 */
public class SmsReceiver extends BroadcastReceiver {

	private static final String TAG = "SmsReceiver";

	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action, or a null intent, is ignored.
		if (intent == null || !SMS_RECEIVED_ACTION.equals(intent.getAction())) {
			return;
		}
		SmsMessage[] messages = getMessages(intent);
		if (messages == null) {
			if (Log.IS_LOG) {
				Log.i(TAG, "onReceive no messages.");
			}
			return;
		}
		// Insertion order keeps senders as first seen. For PDUs A1, B1, A2 it builds A as "A1A2"
		// and B as "B1", and calls smsAction for A and then for B.
		LinkedHashMap<String, StringBuilder> bodies = new LinkedHashMap<String, StringBuilder>();
		for (SmsMessage message : messages) {
			if (message == null) {
				continue;
			}
			String from = message.getOriginatingAddress();
			String body = message.getMessageBody();
			StringBuilder buf = bodies.get(from);
			if (buf == null) {
				buf = new StringBuilder();
				bodies.put(from, buf);
			}
			// A part with a null body still creates the sender's entry, so smsAction can get empty
			// text.
			if (body != null) {
				buf.append(body);
			}
		}
		for (Map.Entry<String, StringBuilder> next : bodies.entrySet()) {
			if (Log.IS_LOG) {
				Log.i(TAG, "onReceive SMS from=" + next.getKey() + " text=" + next.getValue());
			}
			StatusHandler.smsAction(context, next.getKey(), next.getValue().toString());
		}
	}

	private static SmsMessage[] getMessages(Intent intent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return Telephony.Sms.Intents.getMessagesFromIntent(intent);
		}
		Bundle extras = intent.getExtras();
		// Before KitKat the raw PDUs are read from the "pdus" extra. A missing bundle or a missing
		// array gives null, which onReceive treats as no messages.
		Object[] pdus = extras == null ? null : (Object[]) extras.get("pdus");
		if (pdus == null) {
			return null;
		}
		// The PDU format string from the broadcast, used only by the two-argument parse from
		// Android M.
		String format = extras.getString("format");
		SmsMessage[] messages = new SmsMessage[pdus.length];
		for (int i = 0; i < pdus.length; i++) {
			messages[i] = createFromPdu((byte[]) pdus[i], format);
		}
		return messages;
	}

	@SuppressWarnings("deprecation")
	private static SmsMessage createFromPdu(byte[] pdu, String format) {
		// From M the format-aware parse is used; earlier releases only have the one-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return SmsMessage.createFromPdu(pdu, format);
		}
		return SmsMessage.createFromPdu(pdu);
	}
}
