/*
 * Application startup for the ad-supported build: after the shared startup it marks the app as
 * showing ads, turns on the custom logger only in debug mode, stores the bundled AdMob banner and
 * interstitial unit ids, and then starts the service that fetches the remote ad configuration. The
 * local ids are saved before that service is started.
 */
package com.zalneren.busysmstextmessagingfree;

import android.content.Context;

import com.zalneren.ad.AdHandler;
import com.zalneren.ad.provider.AdMobProvider;
import com.zalneren.callsautoresponder.AdsConfigurationUpdateService;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.utils.Log;

import java.util.HashMap;

public class CallsAutoresponderFreeApplication extends CallsAutoresponderApplication {

	private static final String TAG = "CallsAutoresponderFreeApplication";
	
	@Override
	public void onCreate() {
		super.onCreate();
		hasAds = true;
		Context context = getApplicationContext();
		if(UiConst.getIsDebug(context)){
			Log.init(context);
		}
		loadApplayAdConfig(context);
		AdsConfigurationUpdateService.loadAdsConfiguration(context);
	}

	
	/**
	 * Each map holds a single entry keyed by the AdMob provider name, one for banners and one for
	 * full-screen ads; nothing is saved when the user has removed ads.
	 */
	private void loadApplayAdConfig(Context context) {
		
		Log.i(TAG, "Load applay ads configaration.");
		String admobMediationUnitId = context.getResources().getString(R.string.admob_mediation_unit_id);
		String admobMediationInterstatialAppId = context.getResources().getString(R.string.admob_mediation_interstatial_app_id);
		
		HashMap<String, String> bannerIds = new HashMap<String, String>();
		bannerIds.put(AdMobProvider.getProviderName(), admobMediationUnitId);
		
		HashMap<String, String> fullScrIds = new HashMap<String, String>();
		fullScrIds.put(AdMobProvider.getProviderName(), admobMediationInterstatialAppId);
		
		if(!UiConst.getIsAdsRemoved(context)){
			AdHandler.getInstance(context).saveProviderIdsCont(context, bannerIds, fullScrIds);
		}
	}
	
	
}
