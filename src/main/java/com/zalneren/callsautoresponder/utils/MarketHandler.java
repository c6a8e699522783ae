/*
 * Opens the app's store page. It builds a view intent from a resource URI filled with the package
 * name; when no app handles that URI, it retries with a web URL from a second resource.
 */
package com.zalneren.callsautoresponder.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

/**
 * Opens this app's store page: the store app when there is one, else the web page.
 */
public class MarketHandler {

	private static final String TAG = "MarketHandler";

	private Context _context;

	public MarketHandler(Context context) {
		_context = context;
	}

	public void openMarket() {
		String packageName = _context.getPackageName();
		// The resource is a format string whose only argument is the package name.
		String marketUri = _context.getString(R.string.market_details_uri, packageName);
		if (Log.IS_LOG) {
			Log.i(TAG, "openMarket " + marketUri);
		}
		try {
			_context.startActivity(createViewIntent(marketUri));
		} catch (ActivityNotFoundException e) {
			String webUrl = _context.getString(R.string.market_details_web_url, packageName);
			if (Log.IS_LOG) {
				Log.i(TAG, "No market app. Open " + webUrl);
			}
			_context.startActivity(createViewIntent(webUrl));
		}
	}

	private Intent createViewIntent(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		// A non-Activity context, such as a service or the application, needs
		// FLAG_ACTIVITY_NEW_TASK to start an activity.
		if (!(_context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
