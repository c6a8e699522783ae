/*
 * Adds ads to the status-setting screen unless UiConst reports them removed. A banner is shown in
 * onCreate and a full-screen ad is preloaded on resume. After each successful set() the ad is
 * displayed, and fullScreenAdsLoaded tracks whether a preloaded ad is ready.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;

import com.zalneren.ad.AdHandler;
import com.zalneren.busysmstextmessagingfree.R;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.utils.Log;

public class RunStatusWithAdsActivity extends SetResponderStatus{
	private static final String TAG = "RunStatusWithAdsActivity";
    
	private AdHandler adHandler;
	private boolean fullScreenAdsLoaded = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Log.IS_LOG) Log.i(TAG, "RunStatusWithAdsActivity onCreate");
		// adHandler is created only here, so the later ad calls rely on getIsAdsRemoved giving the
		// same answer for the life of this screen.
		if(!UiConst.getIsAdsRemoved(_context)){
			adHandler = AdHandler.getInstance(this);
			adHandler.showBanner(this);
	    }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(!UiConst.getIsAdsRemoved(_context) && !fullScreenAdsLoaded){
			preloadFullScreen();
		}
	}
	
	protected void preloadFullScreen(){
		// The preload runs 200 ms later through the activity's handler instead of inside onResume
		// itself.
		mHandler.postDelayed(new Runnable() {
			
			public void run() {
				fullScreenAdsLoaded = adHandler.preloadedFullScreen(mActivity);
			}
		}, 200);
	}

	@Override
	protected boolean set() {
		boolean success = super.set();
		if(!UiConst.getIsAdsRemoved(_context) && success){
			// A shown ad is used up, so the flag is cleared and the next resume preloads again. If
			// none was shown, a preload is attempted straight away.
			if(adHandler.showAdScreen(this)){
				fullScreenAdsLoaded = false;
			}else{
				fullScreenAdsLoaded = adHandler.preloadedFullScreen(this);
			}
		}
		return success;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.run_status_with_ad;
	}
	
	
	@Override
	protected void onDestroy() {
		// adHandler stays null when ads were removed at creation.
		if(adHandler != null){
			adHandler.destroy();
		}
		super.onDestroy();
	}
	
	
}
