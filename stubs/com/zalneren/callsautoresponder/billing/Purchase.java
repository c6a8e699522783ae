// Stand-in for the app's in-app billing helper classes (Google Play billing): one purchased item.
// Only the stand-in IabHelper makes it, for a SKU a test set as owned.
package com.zalneren.callsautoresponder.billing;

public class Purchase {

    private final String mSku;
    private final String mDeveloperPayload;

    Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "Purchase: sku=" + mSku + " payload=" + mDeveloperPayload;
    }
}
