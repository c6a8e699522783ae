// Stand-in for the platform MMS app's transaction classes (com.android.mms.transaction), written for
// this app's TransactionServiceL: the arguments of one transaction request, kept in a Bundle.
package com.android.mms.transaction;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Only type and uri are kept; the platform class also carries MMSC, proxy and push data.
 */
public class TransactionBundle {

    /** MmsReceiver puts the type under this key as an intent extra. */
    private static final String TRANSACTION_TYPE = "type";
    private static final String URI = "uri";

    private final Bundle mBundle;
    private Intent mIntent;

    public TransactionBundle(int transactionType, String uri) {
        mBundle = new Bundle();
        mBundle.putInt(TRANSACTION_TYPE, transactionType);
        mBundle.putString(URI, uri);
    }

    public TransactionBundle(Bundle bundle) {
        mBundle = bundle;
    }

    public void setIntent(Intent intent) {
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }

    /** 0 when the bundle has no type. */
    public int getTransactionType() {
        return mBundle.getInt(TRANSACTION_TYPE, 0);
    }

    /** null when the bundle has no uri. */
    public Uri getUri() {
        String uri = mBundle.getString(URI);
        return uri == null ? null : Uri.parse(uri);
    }
}
