/*
 * Adds advertising to the profile screen inherited from SetProfile when ads are not removed. It
 * shows a banner on creation, preloads a full-screen ad on resume and shows that ad after a
 * profile is successfully turned on. The afterCreate flag lets the first resume after creation
 * skip refresh().
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;

import com.zalneren.ad.AdHandler;
import com.zalneren.busysmstextmessagingfree.R;
import com.zalneren.callsautoresponder.data.UiConst;

public class SetProfileActivity extends SetProfile {
	private AdHandler adHandler;
	private boolean fullScreenAdsLoaded = false;
	/**
	 * Set in onCreate and cleared at the end of each onResume, so only the first resume after
	 * creation skips refresh().
	 */
	private boolean afterCreate = false;
	
	
	@Override
	protected int getLayoutResId() {
		return R.layout.set_profile_with_ad;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		afterCreate = true;
		if (!UiConst.getIsAdsRemoved(_context)) {
			adHandler = AdHandler.getInstance(this);
			adHandler.showBanner(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!UiConst.getIsAdsRemoved(_context) && !fullScreenAdsLoaded) {
			// Preloads only while no full-screen ad is marked loaded, which avoids repeat loads on
			// every resume.
			preloadFullScreen();
		}
		if (!afterCreate) {
			refresh();
		}
		afterCreate = false;
	}
	
	protected void preloadFullScreen(){
		mHandler.postDelayed(new Runnable(){
			public void run() {
				// Runs 200 ms later on mHandler, and the handler's result decides whether the ad
				// counts as loaded.
				fullScreenAdsLoaded = adHandler.preloadedFullScreen(SetProfile._activity);
			}
		}, 200);
	}
	
	protected void showFullScreen(){
		if (adHandler.showAdScreen(this)){
			// A shown ad is used up, so clearing the flag makes the next onResume preload a new
			// one.
			fullScreenAdsLoaded = false;
		} else {
			// When nothing was shown, a reload is requested but fullScreenAdsLoaded keeps its
			// value.
			adHandler.preloadedFullScreen(this);
		}
	}
	
	/*
	 * Turn on/off
	 */
	@Override
	protected boolean turnProfile(boolean turningOn){
		boolean succeeded = super.turnProfile(turningOn);
		if (!UiConst.getIsAdsRemoved(_context) && turningOn && succeeded)
			showFullScreen();
		return succeeded;
	}

	@Override
	protected void onDestroy() {
		// adHandler stays null when ads were already removed at creation.
		if (adHandler != null)
			adHandler.destroy();
		super.onDestroy();
	}
	
}
