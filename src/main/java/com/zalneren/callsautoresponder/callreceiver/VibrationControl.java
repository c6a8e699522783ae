package com.zalneren.callsautoresponder.callreceiver;

import android.content.Context;
import android.media.AudioManager;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.utils.Log;

/**
 * Turns vibration off while a responder works and puts it back afterwards. Saved in the settings:
 * the ringer mode in "vibrate_mode" (-1 none), and the ringer and notification vibrate settings
 * in "ringer_vibrate" and "sms_vibrate" as VIBRATION_UNDEFIND / VIBRATION_ON / VIBRATION_OFF.
 */
public class VibrationControl {

	private static final String TAG = "VibrationControl";

	/**
	 * One instance per process, built from the Context of the first getInstance call.
	 */
	private static VibrationControl _instance;

	private AudioManager audioManager;
	private SettingsHandler settingsHandler;

	public static synchronized VibrationControl getInstance(Context context) {
		if (_instance == null) {
			_instance = new VibrationControl(context);
		}
		return _instance;
	}

	private VibrationControl(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		settingsHandler = SettingsHandler.getInstance(context);
	}

	/**
	 * Saves the current ringer mode and vibrate settings.
	 */
	public void saveModeBeforeChanges() {
		saveRingerModeAndVibrate(audioManager.getRingerMode());
	}

	/**
	 * Saves the ringer mode a concurrent app reported instead of the current one (the current one
	 * when none was reported).
	 */
	public void saveForceModeBeforeChanges(int ringerMode) {
		// A negative value means no mode was reported.
		saveRingerModeAndVibrate(ringerMode < 0 ? audioManager.getRingerMode() : ringerMode);
	}

	/**
	 * Vibrate settings off, and a vibrating ringer mode (as the silenced ring stream gives)
	 * changes to silent. The ringer mode change may need Do Not Disturb access.
	 */
	@SuppressWarnings("deprecation")
	public void setVibrationOff(Context context) {
		if (Log.IS_LOG) {
			Log.i(TAG, "setVibrationOff ringerMode=" + audioManager.getRingerMode());
		}
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
		audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
		// Only vibrate mode changes; normal and silent modes are left as they are.
		if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}
	}

	/**
	 * Puts back the saved ringer mode and vibrate settings, then forgets them.
	 */
	@SuppressWarnings("deprecation")
	public void restoreVibration(Context context) {
		int ringerMode = getSavedRingerMode();
		int ringerVibrate = settingsHandler.getIntFromSettings(SettingsHandler.RINGER_VIBRATE, SettingsHandler.VIBRATION_UNDEFIND);
		int smsVibrate = settingsHandler.getIntFromSettings(SettingsHandler.SMS_VIBRATE, SettingsHandler.VIBRATION_UNDEFIND);
		if (Log.IS_LOG) {
			Log.i(TAG, "restoreVibration ringerMode=" + ringerMode + " ringerVibrate=" + ringerVibrate + " smsVibrate=" + smsVibrate);
		}
		// VIBRATION_UNDEFIND means nothing was saved, so that setting is left alone.
		if (ringerVibrate != SettingsHandler.VIBRATION_UNDEFIND) {
			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, toVibrateSetting(ringerVibrate));
		}
		if (smsVibrate != SettingsHandler.VIBRATION_UNDEFIND) {
			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, toVibrateSetting(smsVibrate));
		}
		// -1 means no ringer mode was saved.
		if (ringerMode >= 0) {
			setRingerMode(ringerMode);
		}
		// Cleared even when setRingerMode threw and was caught.
		settingsHandler.saveInSettings(SettingsHandler.VIBRATE_MODE, -1, false);
		settingsHandler.saveInSettings(SettingsHandler.RINGER_VIBRATE, SettingsHandler.VIBRATION_UNDEFIND, false);
		settingsHandler.saveInSettings(SettingsHandler.SMS_VIBRATE, SettingsHandler.VIBRATION_UNDEFIND, true);
	}

	/**
	 * The saved AudioManager ringer mode, -1 when none is saved.
	 */
	public int getSavedRingerMode() {
		return settingsHandler.getIntFromSettings(SettingsHandler.VIBRATE_MODE, -1);
	}

	@SuppressWarnings("deprecation")
	private void saveRingerModeAndVibrate(int ringerMode) {
		// Only OFF is kept apart: VIBRATE_SETTING_ONLY_SILENT is saved as VIBRATION_ON and
		// restored as VIBRATE_SETTING_ON.
		int ringerVibrate = fromVibrateSetting(audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));
		int smsVibrate = fromVibrateSetting(audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION));
		if (Log.IS_LOG) {
			Log.i(TAG, "save ringerMode=" + ringerMode + " ringerVibrate=" + ringerVibrate + " smsVibrate=" + smsVibrate);
		}
		// A second save before a restore overwrites the first, so the state before the first
		// change is lost.
		settingsHandler.saveInSettings(SettingsHandler.VIBRATE_MODE, ringerMode, false);
		settingsHandler.saveInSettings(SettingsHandler.RINGER_VIBRATE, ringerVibrate, false);
		settingsHandler.saveInSettings(SettingsHandler.SMS_VIBRATE, smsVibrate, true);
	}

	private void setRingerMode(int ringerMode) {
		try {
			audioManager.setRingerMode(ringerMode);
		} catch (SecurityException e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "setRingerMode " + ringerMode + " : " + e.getMessage());
			}
		}
	}

	private static int fromVibrateSetting(int vibrateSetting) {
		return vibrateSetting == AudioManager.VIBRATE_SETTING_OFF ? SettingsHandler.VIBRATION_OFF : SettingsHandler.VIBRATION_ON;
	}

	private static int toVibrateSetting(int vibration) {
		return vibration == SettingsHandler.VIBRATION_OFF ? AudioManager.VIBRATE_SETTING_OFF : AudioManager.VIBRATE_SETTING_ON;
	}
}
