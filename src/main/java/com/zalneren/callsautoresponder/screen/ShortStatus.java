/*
 * Shows a short summary of the active responder profile: its status name, remaining time and
 * number of sent replies, with buttons to turn it off, open the profiles list or close. With no
 * active profile it opens the first app screen and reports failed initialization. A RefreshHandler
 * message re-posts itself every UiConst.MIN_TO_MILISEC milliseconds to update the remaining time.
 * The view is updated only while the activity is in the foreground, and onResume updates it at
 * once. onDestroy ends the cycle by clearing timeHandler.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.busysmstextmessagingfree.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class ShortStatus extends BaseActivity {
	
	protected static final int REFRESH_TIME = 1;
	
	private static final String TAG = "ShortStatus";
	
	/**
	 * Stays -1 when settings hold no RESPONDER_END_TIME.
	 */
	long endTime = -1;
	
	private TextView timeDurationView;
	
	private Handler timeHandler;
	
	/**
	 * Lets the handler skip view updates while paused, though it still keeps rescheduling.
	 */
	protected boolean inForeground = false;

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		if (Log.IS_LOG) Log.i(TAG, "initialization");
		setContentView(R.layout.short_status);
		TextView statusNameView = (TextView) findViewById(R.id.status_name);
		timeDurationView = (TextView) findViewById(R.id.time_duration);
		ImageView durationImageView = (ImageView) findViewById(R.id.duration_img);
		TextView durationTextView   = (TextView) findViewById(R.id.duration_text);
		TextView messagesCountView  = (TextView) findViewById(R.id.messages_count);
		Button   offBtn = (Button) findViewById(R.id.btn_off);
		Button   appBtn = (Button) findViewById(R.id.btn_app);
		Button   cancelBtn = (Button) findViewById(R.id.btn_cancel);
		boolean isInitialized = true;

		final int activeProfileId = StatusHandler.getCurrentRespProfileId(_context);
		// -1 means no profile is active, so nothing is shown and the app's first screen opens
		// instead.
		if (activeProfileId == -1){
			CallsAutoresponderApplication.openFirstAppScreen(_context);
			isInitialized = false;
		} else {
			DbHandler dbHandler = DbHandler.getInstance(_context);
			timeHandler = new RefreshHandler();
			
			Status status = dbHandler.getProfile(activeProfileId, false).getStatus();
			String widgetStatus = getString(R.string.widget_status);
			// Puts the status name in place of the REPL_STR placeholder in the localized text.
			widgetStatus = widgetStatus.replace(UiConst.REPL_STR, status.getName());
			statusNameView.setText(widgetStatus);
			
			endTime = SettingsHandler.getInstance(_context)
					.getLongFromSettings(SettingsHandler.RESPONDER_END_TIME, -1);
			// The first timed update comes one interval after creation, and onResume fills the
			// text meanwhile.
			timeHandler.sendEmptyMessageDelayed(REFRESH_TIME, UiConst.MIN_TO_MILISEC);
			
			int count = StatusHandler.getRespondCounter(_context);
			String messagesCountText = getString(R.string.sent_messages_count_txt);
			messagesCountText = messagesCountText.replace(UiConst.REPL_STR, String.valueOf(count));
			messagesCountView.setText(messagesCountText);
			
			offBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Marks the profile inactive in the database before removing it from
					// StatusHandler, then closes.
					DbHandler.getInstance(_context).getProfilersTbl().setActive(activeProfileId, false);
					StatusHandler.removeProfile(_context, activeProfileId);
					finish();
				}
			});
			
			appBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CallsAutoresponderApplication.openProfilesListScreen(_context, true);
					finish();
				}
			});
			
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}

		// Returns false only when no profile was active.
		return isInitialized;
	}
	
	public void initTimeDescription(){
		String duration = Utils.getDurationString(this, endTime);
		// A null duration leaves the previous text in place.
		if (duration != null){
			timeDurationView.setText(duration);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		inForeground = true;
		initTimeDescription();
	}

	@Override
	protected void onPause() {
		super.onPause();
		inForeground = false;
	}

	@Override
	protected void onDestroy() {
		// A message still pending is handled once more but cannot repost, because the handler
		// checks for null.
		timeHandler = null;
		super.onDestroy();
	}
	
	protected class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (Log.IS_LOG) Log.i(TAG, "handleMessage " + msg.what);
			switch (msg.what) {
			case REFRESH_TIME:
				// Only the time text changes, and the status name and message count stay as set at
				// creation.
				if (inForeground){
					initTimeDescription();
				}
				if (timeHandler != null){
					timeHandler.sendEmptyMessageDelayed(REFRESH_TIME, UiConst.MIN_TO_MILISEC);
				}
				break;
			}
		}
	}

}
