/*
 * Fetches the remote ad configuration on a background worker and schedules its next refresh.
 * loadAdsConfiguration sends an intent with the load action; onHandleIntent then applies the
 * configuration from the URL in resources through AdHandler and sets an alarm in
 * UpdateAdsReceiver, using the normal interval on success and the error interval on failure.
 * Nothing is fetched or scheduled while ads are removed.
 */
package com.zalneren.callsautoresponder;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zalneren.ad.AdHandler;
import com.zalneren.busysmstextmessagingfree.R;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.utils.HttpRequestHandler;
import com.zalneren.utils.Log;

public class AdsConfigurationUpdateService extends IntentService {

	protected final static String TAG = "AdsConfigurationUpdateService";
	protected static final String ACTION_LOAD_ADS_CONFIG = "load_ads_config";
	
	/**
	 * Set in onCreate, which runs before any onHandleIntent call, so the handler can rely on it.
	 */
	protected Context _context;
	
	protected HttpRequestHandler request = new HttpRequestHandler(); 

	public AdsConfigurationUpdateService() {
		super(TAG);
	}

	public AdsConfigurationUpdateService(String name) {
		super(name);
	}
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
        _context = getApplicationContext();		
	}


	/**
	 * IntentService queues each start intent and handles them one at a time on its worker thread,
	 * so repeated calls run the load again in turn rather than in parallel.
	 */
	public static void loadAdsConfiguration(Context context) {
		Log.i(TAG, "AdsConfigurationUpdateService.loadAdsConfiguration");
		Intent msgIntent = new Intent(context , AdsConfigurationUpdateService.class);
		msgIntent.setAction(ACTION_LOAD_ADS_CONFIG);
        context.startService(msgIntent);
		
	}
	
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null){
	        String action = intent.getAction();
	        Log.i(TAG, "onHandleIntent dynamic update ads action : "+action);
	        if(ACTION_LOAD_ADS_CONFIG.equals(action)){
	        	
	        	boolean isRemoveAds = UiConst.getIsAdsRemoved(_context);
	        	// Returning here also skips the alarm, so periodic refreshes stop until something
	        	// starts the service again.
	        	if(isRemoveAds){
					Log.i(TAG, "Ads disabled. Return from one status.");
					return;
				}
	        	
	        	
	        	AdHandler adHandler = AdHandler.getInstance(_context);
				String url = _context.getResources().getString(R.string.ads_configuration_url);
				// onHandleIntent runs on the IntentService worker thread, not the main thread, so
				// this call may block without freezing the UI.
				boolean sucess = adHandler.applayConfig(_context, url);
				if(sucess){
					UpdateAdsReceiver.setUpdateAdsAlarm(_context, adHandler.getUpdateConfigMilisecParam());
				}else{
					UpdateAdsReceiver.setUpdateAdsAlarm(_context, adHandler.getErrorUpdateConfigMilisecParam());
				}
	        }
		}
	}
	
}
