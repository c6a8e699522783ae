package com.zalneren.callsautoresponder.screen;

import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalneren.callsautoresponder.callreceiver.MediaService;
import com.zalneren.callsautoresponder.callreceiver.RingerVolumeControl;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

/**
 * Tells the user that a status has ended (profiles with an alarm) and rings, looping, as a
 * ringtone. OK closes it and stops the app's own ring playback if it is on.
 */
public class AlarmDialog extends BaseActivity {

	private static final String TAG = "AlarmDialog";

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		if (Log.IS_LOG) Log.i(TAG, "initialization");
		setContentView(R.layout.alarm_dialog);
		// Playback starts as soon as the dialog is built, on the ring stream and looping, and goes
		// on until OK.
		MediaService.startMediaPlayer(_context, AudioManager.STREAM_RING, RingtoneManager.TYPE_RINGTONE, true);

		Button okButton = (Button) findViewById(R.id.btn_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// stopMediaPlayer is called only while RingerVolumeControl reports ringing.
				if (RingerVolumeControl.getInstance(_context).isRinging()) {
					if (Log.IS_LOG) Log.i(TAG, "stop ringing");
					MediaService.stopMediaPlayer(_context);
				}
				finish();
			}
		});
		return true;
	}
}
