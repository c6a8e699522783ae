// Stand-in for the platform MMS app's transaction classes (com.android.mms.transaction), written for
// this app's TransactionServiceL: the state of a Transaction.
package com.android.mms.transaction;

/**
 * Holds no content URI, unlike the platform class.
 */
public class TransactionState {

    public static final int INITIALIZED = 0;
    public static final int SUCCESS = 1;
    public static final int FAILED = 2;

    private int mState = INITIALIZED;

    public synchronized int getState() {
        return mState;
    }

    synchronized void setState(int state) {
        mState = state;
    }
}
