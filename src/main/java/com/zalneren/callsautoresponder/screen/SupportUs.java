/*
 * Wires three buttons. Rate and share each send a tracking event, set the "done_share_us" flag in
 * settings and close the screen. Later only tracks and closes, leaving the flag unset so the
 * screen can be shown again.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.view.View;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.utils.MarketHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

/**
 * Asks the user to rate the app or share it. Once either is done the profile list stops showing
 * this screen ("done_share_us").
 */
public class SupportUs extends BaseActivity {
	private static final String TAG = "SupportUs";

	@Override
	protected boolean initialization(Bundle savedInstanceState) {
		setContentView(R.layout.support_us);
		initToolBar(R.string.menu_rate_us, R.drawable.ic_home_white, false);

		findViewById(R.id.btn_rate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rate();
			}
		});
		findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
		findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTrackEvent(UiConst.TR_CATEGORY_UI, UiConst.TR_ACTION_BUTTON_PRESS, UiConst.TR_LABEL_RATE_LATER);
				finish();
			}
		});
		return true;
	}

	private void rate() {
		if (Log.IS_LOG) Log.i(TAG, "rate");
		sendTrackEvent(UiConst.TR_CATEGORY_UI, UiConst.TR_ACTION_BUTTON_PRESS, UiConst.TR_LABEL_RATE);
		// The flag is saved before the market opens, so it stays set even when openMarket throws.
		// That failure is only logged, and the screen still closes.
		mSettings.saveInSettings(SettingsHandler.DONE_SHARE_US, true, true);
		try {
			new MarketHandler(_context).openMarket();
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "Error open market : " + e.getMessage(), e);
		}
		finish();
	}

	private void share() {
		if (Log.IS_LOG) Log.i(TAG, "share");
		sendTrackEvent(UiConst.TR_CATEGORY_UI, UiConst.TR_ACTION_BUTTON_PRESS, UiConst.TR_LABEL_SHARE);
		// Share sets the tell-a-friend flag as well as the done flag, while rate sets only the
		// done flag.
		mSettings.saveInSettings(SettingsHandler.DONE__TELL_A_THREND, true, false);
		mSettings.saveInSettings(SettingsHandler.DONE_SHARE_US, true, true);
		onInviteClicked();
		finish();
	}
}
