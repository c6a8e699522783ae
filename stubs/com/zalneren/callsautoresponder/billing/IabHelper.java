// Stand-in for the app's in-app billing helper (Google Play billing): no billing service is reached
// and it answers unpaid. A purchase flow ends in a failure result and no SKU is owned, unless a
// test's own call to setOwnedSkusForTest set SKUs as owned; nothing else can.
package com.zalneren.callsautoresponder.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    private static final String TAG = "IabHelper";

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    /** SKUs set as owned by a test; empty otherwise. */
    private static final ArrayList<String> ownedSkusForTest = new ArrayList<String>();

    private boolean mDisposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context) {
    }

    /** Setup needs no service here; it always succeeds. */
    public void startSetup(OnIabSetupFinishedListener listener) {
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
        }
    }

    /**
     * Answers the listener at once: a success with a Purchase of sku if a test set sku as owned,
     * else (and always once disposed) a failure without a Purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        if (Log.IS_LOG) {
            Log.i(TAG, "launchPurchaseFlow sku=" + sku + " requestCode=" + requestCode);
        }
        IabResult result;
        Purchase purchase = null;
        if (mDisposed) {
            result = new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing helper was disposed of.");
        } else if (getOwnedSkus(act).contains(sku)) {
            result = new IabResult(RESULT_OK, "Success");
            purchase = new Purchase(sku, extraData);
        } else {
            result = new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing is not available; " + sku + " was not purchased.");
        }
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
    }

    /** No purchase flow goes through an activity result here. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static List<String> getOwnedSkus(Context context) {
        synchronized (ownedSkusForTest) {
            return new ArrayList<String>(ownedSkusForTest);
        }
    }

    /** For tests only: the SKUs getOwnedSkus and launchPurchaseFlow answer as owned. */
    public static void setOwnedSkusForTest(List<String> skus) {
        synchronized (ownedSkusForTest) {
            ownedSkusForTest.clear();
            if (skus != null) {
                ownedSkusForTest.addAll(skus);
            }
        }
    }

    public void dispose() {
        mDisposed = true;
    }
}
