package com.zalneren.callsautoresponder.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.billing.IabHelper;
import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the purchases billing reports as owned: the feature of every billing menu row whose SKU
 * is owned is turned on. Features not owned are left as they are, so what the build has by
 * default (the responder, for example) stays.
 */
public class IaBillingService extends IntentService {

	private static final String TAG = "IaBillingService";

	private static final String ACTION_CHECK_IABILLING = "com.zalneren.callsautoresponder.ACTION_CHECK_IABILLING";

	public IaBillingService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Only the check action is handled; any other intent is ignored.
		if (intent == null || !ACTION_CHECK_IABILLING.equals(intent.getAction())) {
			return;
		}
		Context context = getApplicationContext();
		List<String> ownedSkus = IabHelper.getOwnedSkus(context);
		if (Log.IS_LOG) {
			Log.i(TAG, "checkIaBilling ownedSkus=" + ownedSkus);
		}
		// With no owned SKUs nothing changes. Features are only ever turned on here, never off.
		if (ownedSkus == null || ownedSkus.isEmpty()) {
			return;
		}
		ArrayList<MenuData> billingData = DbHandler.getInstance(context).getMenuTbl().getIaBillingData();
		for (MenuData next : billingData) {
			applyOwned(context, next, ownedSkus);
			// Rows that share a name are grouped as submenus of the first one.
			if (next.getSubmenu() != null) {
				for (MenuData sub : next.getSubmenu()) {
					// The submenu list may hold the head row itself, which was already applied
					// above.
					if (sub != next) {
						applyOwned(context, sub, ownedSkus);
					}
				}
			}
		}
	}

	private void applyOwned(Context context, MenuData menuData, List<String> ownedSkus) {
		String sku = menuData.getSku();
		String feature = menuData.getAppFeature();
		// Rows without a SKU or without a feature name are skipped.
		if (!TextUtils.isEmpty(sku) && !TextUtils.isEmpty(feature) && ownedSkus.contains(sku)) {
			if (Log.IS_LOG) {
				Log.i(TAG, "owned sku=" + sku + " feature=" + feature);
			}
			UiConst.updateUiConstByBillingName(context, feature, true);
		}
	}

	public static void checkIaBilling(Context context) {
		if (Log.IS_LOG) {
			Log.i(TAG, "checkIaBilling");
		}
		Intent intent = new Intent(context, IaBillingService.class);
		intent.setAction(ACTION_CHECK_IABILLING);
		context.startService(intent);
	}
}
