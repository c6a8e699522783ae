// Stand-in for the platform MMS app's transaction classes (com.android.mms.transaction), written for
// this app's TransactionServiceL: told when an Observable (a Transaction) has finished.
package com.android.mms.transaction;

public interface Observer {
    void update(Observable observable);
}
