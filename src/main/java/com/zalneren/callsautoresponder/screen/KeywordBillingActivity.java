/*
 * Base for screens that sell keyword items through in-app billing. runInAppBilling starts a
 * purchase through mHelper and passes a listener bound to the requested billing data. The listener
 * compares the SKU returned with the one requested, records the subscription when they match, asks
 * the subclass to refresh on the UI thread and shows the result dialog.
 */
package com.zalneren.callsautoresponder.screen;

import com.zalneren.callsautoresponder.billing.IabHelper;
import com.zalneren.callsautoresponder.billing.IabResult;
import com.zalneren.callsautoresponder.billing.Purchase;
import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.utils.Log;

public abstract class KeywordBillingActivity extends BaseActivity {

	private static final String TAG = "KeywordBillingActivity";

	/**
	 * Null data returns without launching anything, and an exception from the launch is only
	 * logged, with no dialog shown.
	 */
	public void runInAppBilling(KeywordBillingData billingData) {
		if (billingData == null) {
			if (Log.IS_LOG) Log.i(TAG, "runInAppBilling billingData is NULL");
			return;
		}

		if (Log.IS_LOG) Log.i(TAG, "Launching purchase: " +  billingData.toString());
		try {
			mHelper.launchPurchaseFlow(mActivity, billingData.getGoogleSku(), 10001,
					new PurchaseFinishedListener(billingData), "busysms-free-payload");
		} catch (Exception exception) {
			if (Log.IS_LOG) Log.i(TAG, "Error Launching purchase: " + exception.getMessage());
		}
	}

	/**
	 * Called on the UI thread after a successful purchase so the subclass can reload what it
	 * shows.
	 */
	protected abstract void refresh();

	protected class PurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {

		/**
		 * Kept so the finished purchase can be matched against the SKU that was requested.
		 */
		KeywordBillingData _purchaseData;

		PurchaseFinishedListener(KeywordBillingData purchaseData) {
			if (Log.IS_LOG) Log.i(TAG, "PurchaseFinishedListener purchaseData=" + purchaseData);
			_purchaseData = purchaseData;
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (Log.IS_LOG) Log.i(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			// A failed purchase shows the failure dialog with the requested SKU and changes
			// nothing in the database.
			if (result.isFailure()) {
				if (Log.IS_LOG)
					Log.i(TAG, "Error purchasing: " + result);
				showFinishInAppBillingDialog(_purchaseData.getGoogleSku(), false);
				return;
			}

			if (Log.IS_LOG) Log.i(TAG, "Purchase successful. Returned sku=" + purchase.getSku()  + " Sended sku=" + _purchaseData.getGoogleSku());
			// The subscription is recorded and the setting saved only when the returned SKU equals
			// the requested one.
			if (purchase.getSku().equals(_purchaseData.getGoogleSku())) {
				if (Log.IS_LOG) Log.i(TAG, "Purchase " + _purchaseData.getGoogleSku() + " DONE.");
				DbHandler.getInstance(_context).getKeywordSubscriptionsTbl().addSubscriptionIfNotExist(_purchaseData.getBillingId());
				SettingsHandler.getInstance(_context).saveInSettings("", true, true);
			}
			// Checked separately from the match above, so this SKU calls setBillingActive(2,
			// false) whichever item was requested.
			if (purchase.getSku().equals("keywordmarketingautoresponder.get.familar")) {
				DbHandler.getInstance(_context).getKeywordIaBillingTbl().setBillingActive(2, false);
			}

			// Posted with runOnUiThread so the subclass's refresh runs on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
			// Any purchase that did not fail, matched or not, ends with the success dialog.
			showFinishInAppBillingDialog(_purchaseData.getGoogleSku(), true);

		}

	}

}
