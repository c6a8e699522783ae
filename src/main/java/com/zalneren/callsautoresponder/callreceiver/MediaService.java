/*
 * Runs as a started service driven by three intent actions that its static helpers build: play a
 * default sound through the music stream, vibrate, or stop everything. After each command the
 * service keeps running only while a MediaPlayer or a repeating call vibration is active, and
 * otherwise stops itself. The music volume is raised before playback and restored from the saved
 * setting when the player is released, so raising and restoring stay paired through stopPlayer.
 * The static ringing flag lets other code ask whether a call ringtone is playing.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.utils.Log;

/**
 * Plays the default ringtone or notification sound, and vibrates, while the responder keeps the
 * ring and notification streams silent (emergency contacts, vibration-only profiles, unhandled
 * keyword SMS). The sound goes through the music stream, raised for the time of the playback;
 * its volume before is kept in "tmp_music_volume".
 */
public class MediaService extends Service {

	private static final String TAG = "MediaService";

	private static final String ACTION_PLAY = "com.zalneren.callsautoresponder.ACTION_MEDIA_PLAY";
	private static final String ACTION_VIBRATE = "com.zalneren.callsautoresponder.ACTION_MEDIA_VIBRATE";
	private static final String ACTION_STOP = "com.zalneren.callsautoresponder.ACTION_MEDIA_STOP";

	private static final String EXTRA_STREAM = "stream";
	private static final String EXTRA_RINGTONE_TYPE = "ringtone_type";
	private static final String EXTRA_LOOP = "loop";
	private static final String EXTRA_IS_CALL = "is_call";

	/**
	 * Patterns alternate wait and vibrate in milliseconds: the call one waits 0, vibrates 1000,
	 * pauses 1000; the SMS one vibrates 500, pauses 200, vibrates 500.
	 */
	private static final long[] CALL_VIBRATE_PATTERN = {0, 1000, 1000};
	private static final long[] SMS_VIBRATE_PATTERN = {0, 500, 200, 500};

	/** True while a ringtone (ringtoneType 1) plays for a call. */
	private static volatile boolean ringing = false;

	private MediaPlayer mediaPlayer;
	private Vibrator vibrator;
	/**
	 * Set only for the repeating call vibration; the one-shot SMS vibration ends on its own and
	 * does not keep the service alive.
	 */
	private boolean vibrating = false;
	private AudioManager audioManager;
	private SettingsHandler settingsHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		if (Log.IS_LOG) {
			Log.i(TAG, "onCreate");
		}
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		settingsHandler = SettingsHandler.getInstance(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (Log.IS_LOG) {
			Log.i(TAG, "onStartCommand action=" + action);
		}
		if (ACTION_PLAY.equals(action)) {
			play(intent.getIntExtra(EXTRA_STREAM, AudioManager.STREAM_RING),
					intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE),
					intent.getBooleanExtra(EXTRA_LOOP, false));
		} else if (ACTION_VIBRATE.equals(action)) {
			vibrate(intent.getBooleanExtra(EXTRA_IS_CALL, false));
		} else {
			// A null intent or an unknown action, as well as ACTION_STOP, stops playback and
			// vibration.
			stopAll();
		}
		// An SMS vibration leaves vibrating false, so with no sound playing the service stops at
		// once; the short pattern still runs because cancel() is called only for a call vibration.
		if (mediaPlayer == null && !vibrating) {
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	private void play(int stream, int ringtoneType, boolean loop) {
		// Stopping the earlier sound first also restores the music volume before it is raised
		// again.
		stopPlayer();
		Uri uri = RingtoneManager.getDefaultUri(ringtoneType);
		if (uri == null) {
			if (Log.IS_LOG) {
				Log.i(TAG, "play no default sound for type " + ringtoneType);
			}
			return;
		}
		// The catch below restores the volume if the player cannot be set up or started.
		raiseMusicVolume(stream);
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(this, uri);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setLooping(loop);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if (Log.IS_LOG) {
						Log.i(TAG, "playback completed");
					}
					// Completion only comes when looping is off; the service then ends unless a
					// call vibration still runs.
					stopPlayer();
					if (!vibrating) {
						stopSelf();
					}
				}
			});
			player.prepare();
			player.start();
			mediaPlayer = player;
			// A notification sound leaves the flag false, as stopPlayer already cleared it.
			ringing = (ringtoneType == RingtoneManager.TYPE_RINGTONE);
			if (Log.IS_LOG) {
				Log.i(TAG, "play stream=" + stream + " ringtoneType=" + ringtoneType + " loop=" + loop);
			}
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "play error : " + e.getMessage(), e);
			}
			player.release();
			restoreMusicVolume();
		}
	}

	private void vibrate(boolean isCall) {
		if (vibrator == null) {
			return;
		}
		if (isCall) {
			// Repeats from index 0 until stopped.
			vibrator.vibrate(CALL_VIBRATE_PATTERN, 0);
			vibrating = true;
		} else {
			vibrator.vibrate(SMS_VIBRATE_PATTERN, -1);
		}
	}

	/**
	 * Sets the music stream to the volume the silenced stream had before the responder (scaled to
	 * the music range), or to its maximum when that volume is unknown or 0.
	 */
	private void raiseMusicVolume(int stream) {
		// The pre-playback music volume is saved only once: while a value of 0 or more is stored,
		// a second play keeps the original instead of the already raised level.
		if (settingsHandler.getIntFromSettings(SettingsHandler.TMP_MUSIC_VOLUME, -1) < 0) {
			settingsHandler.saveInSettings(SettingsHandler.TMP_MUSIC_VOLUME,
					audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), true);
		}
		int musicMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int streamMax = audioManager.getStreamMaxVolume(stream);
		int savedVolume = RingerVolumeControl.getInstance(this).getSavedVolume(this, stream);
		int volume = musicMax;
		if (savedVolume > 0 && streamMax > 0) {
			// Example: saved ring volume 5 of max 7 with music max 15 gives 5*15/7 = 10 by integer
			// division; Math.max keeps a tiny ratio from rounding down to 0.
			volume = Math.max(1, savedVolume * musicMax / streamMax);
		}
		try {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		} catch (SecurityException e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "raiseMusicVolume error : " + e.getMessage());
			}
		}
	}

	private void restoreMusicVolume() {
		int tmpVolume = settingsHandler.getIntFromSettings(SettingsHandler.TMP_MUSIC_VOLUME, -1);
		if (tmpVolume >= 0) {
			try {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, tmpVolume, 0);
			} catch (SecurityException e) {
				if (Log.IS_LOG) {
					Log.e(TAG, "restoreMusicVolume error : " + e.getMessage());
				}
			}
			// Storing -1 marks that nothing is pending, so the next raise saves a fresh level.
			settingsHandler.saveInSettings(SettingsHandler.TMP_MUSIC_VOLUME, -1, true);
		}
	}

	private void stopPlayer() {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				if (Log.IS_LOG) {
					Log.e(TAG, "stopPlayer : " + e.getMessage());
				}
			}
			mediaPlayer.release();
			mediaPlayer = null;
			restoreMusicVolume();
		}
		// Cleared even when no player exists, so isRinging() is false after any stop.
		ringing = false;
	}

	private void stopAll() {
		stopPlayer();
		if (vibrator != null && vibrating) {
			vibrator.cancel();
		}
		vibrating = false;
	}

	@Override
	public void onDestroy() {
		if (Log.IS_LOG) {
			Log.i(TAG, "onDestroy");
		}
		stopAll();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static boolean isRinging() {
		return ringing;
	}

	/**
	 * @param stream the silenced stream the sound stands for (ring or notification)
	 * @param ringtoneType RingtoneManager.TYPE_RINGTONE (1) or TYPE_NOTIFICATION (2)
	 */
	public static void startMediaPlayer(Context context, int stream, int ringtoneType, boolean loop) {
		if (Log.IS_LOG) {
			Log.i(TAG, "startMediaPlayer stream=" + stream + " ringtoneType=" + ringtoneType + " loop=" + loop);
		}
		Intent intent = new Intent(context, MediaService.class);
		intent.setAction(ACTION_PLAY);
		intent.putExtra(EXTRA_STREAM, stream);
		intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
		intent.putExtra(EXTRA_LOOP, loop);
		context.startService(intent);
	}

	/**
	 * A repeating vibration for a call (until stopMediaPlayer), a short one for an SMS.
	 */
	public static void startVibrate(Context context, boolean isCall) {
		if (Log.IS_LOG) {
			Log.i(TAG, "startVibrate isCall=" + isCall);
		}
		Intent intent = new Intent(context, MediaService.class);
		intent.setAction(ACTION_VIBRATE);
		intent.putExtra(EXTRA_IS_CALL, isCall);
		context.startService(intent);
	}

	/**
	 * Stops playback and vibration and puts the music volume back.
	 */
	public static void stopMediaPlayer(Context context) {
		if (Log.IS_LOG) {
			Log.i(TAG, "stopMediaPlayer");
		}
		Intent intent = new Intent(context, MediaService.class);
		intent.setAction(ACTION_STOP);
		context.startService(intent);
	}
}
