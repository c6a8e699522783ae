// Stand-in for the platform MMS app's transaction classes (com.android.mms.transaction), written for
// this app's TransactionServiceL: the MMS connection settings of a Transaction. Every caller here
// passes null, as SmsManager.sendMultimediaMessage takes the MMSC from the carrier, so it holds
// nothing.
package com.android.mms.transaction;

/**
 * Empty, unlike the platform class, which holds MMSC and proxy settings.
 */
public class TransactionSettings {
}
