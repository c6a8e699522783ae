// Stand-in for the platform MMS app's transaction classes (com.android.mms.transaction), written for
// this app: how often and after what wait a failed MMS send is tried again.
package com.android.mms.transaction;

public class DefaultRetryScheme {

    /** The wait before each retry, in milliseconds; one entry per allowed retry. */
    private static final long[] WAITING_INTERVALS = {
            60 * 1000L,
            5 * 60 * 1000L,
            15 * 60 * 1000L,
            60 * 60 * 1000L
    };

    private final int mRetriedTimes;

    /** retriedTimes: how many retries were made so far (negative counts as none). */
    public DefaultRetryScheme(int retriedTimes) {
        mRetriedTimes = Math.max(retriedTimes, 0);
    }

    public int getRetryLimit() {
        return WAITING_INTERVALS.length;
    }

    /** The wait before the next retry. */
    public long getWaitingInterval() {
        return WAITING_INTERVALS[Math.min(mRetriedTimes, WAITING_INTERVALS.length - 1)];
    }
}
