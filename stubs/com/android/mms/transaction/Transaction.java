// Stand-in for the platform MMS app's transaction classes (com.android.mms.transaction), written for
// this app's TransactionServiceL: one MMS operation. When done it sets its state to SUCCESS or
// FAILED and notifies its observers.
package com.android.mms.transaction;

import android.content.Context;

import java.io.IOException;

public abstract class Transaction extends Observable {

    /**
     * Only the send type is defined here; the platform class also has the notification, retrieve
     * and read-report types.
     */
    public static final int SEND_TRANSACTION = 2;

    protected final Context mContext;
    protected final TransactionState mTransactionState = new TransactionState();
    /** Names what the transaction works on; equal ids of the same class are the same work. */
    protected String mId;

    private final int mServiceId;
    private TransactionSettings mTransactionSettings;

    public Transaction(Context context, int serviceId, TransactionSettings settings) {
        mContext = context;
        mServiceId = serviceId;
        mTransactionSettings = settings;
    }

    public abstract void process() throws IOException;

    public abstract int getType();

    @Override
    public TransactionState getState() {
        return mTransactionState;
    }

    public boolean isEquivalent(Transaction transaction) {
        return getClass().equals(transaction.getClass())
                && mId != null && mId.equals(transaction.mId);
    }

    public int getServiceId() {
        return mServiceId;
    }

    public TransactionSettings getConnectionSettings() {
        return mTransactionSettings;
    }

    public void setConnectionSettings(TransactionSettings settings) {
        mTransactionSettings = settings;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": serviceId=" + mServiceId + " id=" + mId
                + " state=" + mTransactionState.getState();
    }
}
