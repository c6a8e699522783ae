package com.zalneren.callsautoresponder.callreceiver;

import android.content.Context;
import android.media.AudioManager;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.utils.Log;

/**
 * Silences the ring and notification streams while a responder works and puts the volumes back
 * afterwards. The volumes before the change are kept in the settings ("ringer_volume",
 * "sms_volume"), since StatusHandler is made again for every start; -1 means none saved.
 */
public class RingerVolumeControl {

	/**
	 * Tag for this class's log lines.
	 */
	private static final String TAG = "RingerVolumeControl";

	/**
	 * One instance per process, built from the Context of the first getInstance call; contexts
	 * passed later are not used for it.
	 */
	private static RingerVolumeControl _instance;

	private AudioManager audioManager;
	private SettingsHandler settingsHandler;

	public static synchronized RingerVolumeControl getInstance(Context context) {
		if (_instance == null) {
			_instance = new RingerVolumeControl(context);
		}
		return _instance;
	}

	private RingerVolumeControl(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		settingsHandler = SettingsHandler.getInstance(context);
	}

	/**
	 * Stores the volume to restore later for that stream (may be one a concurrent app reported).
	 */
	public void saveVolume(Context context, int stream, int volume) {
		if (Log.IS_LOG) {
			Log.i(TAG, "saveVolume stream=" + stream + " volume=" + volume);
		}
		settingsHandler.saveInSettings(getKey(stream), volume, true);
	}

	public int getVolumeAndSave(Context context, int stream) {
		int volume = audioManager.getStreamVolume(stream);
		saveVolume(context, stream, volume);
		return volume;
	}

	/**
	 * Sets the stream to 0. Silencing the ring stream can need Do Not Disturb access from Android
	 * 7; without it the volume stays as it is.
	 */
	public void setSilenceVolume(Context context, int stream, int currentVolume) {
		if (Log.IS_LOG) {
			Log.i(TAG, "setSilenceVolume stream=" + stream + " currentVolume=" + currentVolume);
		}
		setStreamVolume(stream, 0);
	}

	/**
	 * Puts back the saved volume of the stream, then forgets it, so a later restore can't bring
	 * back an old value.
	 */
	public void restoreVolume(Context context, int stream) {
		int volume = getSavedVolume(context, stream);
		if (Log.IS_LOG) {
			Log.i(TAG, "restoreVolume stream=" + stream + " savedVolume=" + volume);
		}
		// A negative value means nothing is saved, so a restore without a save, or a second
		// restore, leaves the volume as it is.
		if (volume >= 0) {
			setStreamVolume(stream, volume);
			// Reset even when setStreamVolume threw and was caught, so a failed restore is not
			// tried again.
			saveVolume(context, stream, -1);
		}
	}

	public int getSavedVolume(Context context, int stream) {
		return settingsHandler.getIntFromSettings(getKey(stream), -1);
	}

	/**
	 * True while MediaService plays the ringtone for a call.
	 */
	public boolean isRinging() {
		return MediaService.isRinging();
	}

	private void setStreamVolume(int stream, int volume) {
		try {
			// Flags 0: no volume panel is shown and no sound is played for the change.
			audioManager.setStreamVolume(stream, volume, 0);
		} catch (SecurityException e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "setStreamVolume stream=" + stream + " volume=" + volume + " : " + e.getMessage());
			}
		}
	}

	/**
	 * Callers pass the ring or the notification stream.
	 */
	private static String getKey(int stream) {
		// Any stream other than STREAM_RING uses the notification key, so two such streams would
		// share one saved value.
		return stream == AudioManager.STREAM_RING ? SettingsHandler.RINGER_VOLUME : SettingsHandler.SMS_VOLUME;
	}
}
