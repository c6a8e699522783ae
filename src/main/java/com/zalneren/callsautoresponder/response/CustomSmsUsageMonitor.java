package com.zalneren.callsautoresponder.response;

import android.content.Context;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * Gate for the SMS the app sends. With "has_sms_limit" at most "sms_limit" SMS go out in any
 * "sms_limit_period" ms; with "has_sms_wait_time" two SMS are at least "sms_min_period" seconds
 * apart. Replies of responders wait at most "sms_resp_max_period" seconds when
 * "has_sms_responder_max_wait_time" is on. The send times are kept in "sms_time_stamps", so the
 * gate survives a restart; the earliest time of the next send is worked out from them.
 */
public class CustomSmsUsageMonitor {

    private static final String TAG = "CustomSmsUsageMonitor";

    private static final String STAMPS_DELIM = ",";

    private static CustomSmsUsageMonitor _instance;

    private SettingsHandler settingsHandler;

    private boolean hasSmsLimit;
    private int smsLimit;
    private long smsLimitPeriod;
    private boolean hasSmsWaitTime;
    private int smsMinPeriod;
    private boolean hasRespMaxWaitTime;
    private int smsRespMaxPeriod;

    /** Send times in ascending order. */
    private ArrayList<Long> timeStamps = new ArrayList<Long>();
    /**
     * Wall-clock ms before which no SMS may go. 0, or any past time, means no wait.
     */
    private long timeoutEnd;

    public static synchronized CustomSmsUsageMonitor getInstance(Context context) {
        if (_instance == null) {
            _instance = new CustomSmsUsageMonitor(context);
        }
        return _instance;
    }

    private CustomSmsUsageMonitor(Context context) {
        settingsHandler = SettingsHandler.getInstance(context);
        // Must run before initSettings. initSettings calls updateTimeoutEnd, which saves
        // timeStamps, and an empty list saved first would wipe the stored stamps.
        loadTimeStamps();
        initSettings();
    }

    /**
     * Re-reads the limits. "sms_limit_period" is stored as a long, the other values as int or
     * boolean.
     */
    public synchronized void initSettings() {
        hasSmsLimit = settingsHandler.getBooleanFromSettings(SettingsHandler.HAS_SMS_LIMIT,
                SettingsHandler.DEF_HAS_SMS_LIMIT);
        smsLimit = settingsHandler.getIntFromSettings(SettingsHandler.SMS_LIMIT, SettingsHandler.DEF_SMS_LIMIT);
        smsLimitPeriod = settingsHandler.getLongFromSettings(SettingsHandler.SMS_LIMIT_PERIOD,
                SettingsHandler.DEF_SMS_LIMIT_PERIOD);
        hasSmsWaitTime = settingsHandler.getBooleanFromSettings(SettingsHandler.HAS_SMS_WAIT_TIME,
                SettingsHandler.DEF_HAS_SMS_WAIT_TIME);
        smsMinPeriod = settingsHandler.getIntFromSettings(SettingsHandler.SMS_MIN_PERIOD,
                SettingsHandler.DEF_SMS_MIN_PERIOD);
        hasRespMaxWaitTime = settingsHandler.getBooleanFromSettings(SettingsHandler.HAS_SMS_RESPONDER_MAX_WAIT_TIME,
                SettingsHandler.DEF_HAS_SMS_RESPONDER_MAX_WAIT_TIME);
        smsRespMaxPeriod = settingsHandler.getIntFromSettings(SettingsHandler.SMS_RESP_MAX_PERIOD,
                SettingsHandler.DEF_SMS_RESP_MAX_PERIOD);
        if (Log.IS_LOG) {
            Log.i(TAG, "initSettings hasSmsLimit=" + hasSmsLimit + " smsLimit=" + smsLimit
                    + " smsLimitPeriod=" + smsLimitPeriod + " hasSmsWaitTime=" + hasSmsWaitTime
                    + " smsMinPeriod=" + smsMinPeriod + " hasRespMaxWaitTime=" + hasRespMaxWaitTime
                    + " smsRespMaxPeriod=" + smsRespMaxPeriod);
        }
        // Recomputed right away so changed limits apply to the next send.
        updateTimeoutEnd(System.currentTimeMillis());
    }

    /**
     * Milliseconds until the next SMS may be sent, 0 when it may go now.
     */
    public synchronized long getWaitTime() {
        long wait = timeoutEnd - System.currentTimeMillis();
        return wait > 0 ? wait : 0;
    }

    /**
     * Records an SMS sent now.
     */
    public synchronized void onSent() {
        long now = System.currentTimeMillis();
        timeStamps.add(now);
        updateTimeoutEnd(now);
    }

    /**
     * Blocks the calling (worker) thread until an SMS may be sent and records it as sent, so two
     * senders can't take the same slot. Returns false, without waiting, when a responder reply
     * would wait longer than "sms_resp_max_period" seconds.
     */
    public boolean waitForSending(boolean isResponder) {
        // The check and onSent happen under one lock, so the slot is taken by whoever sees wait 0
        // first. The sleep is outside the lock, and after waking the loop checks again because
        // another sender may have used the slot. waited counts only time slept. For example, with
        // a 60 s maximum, 40 s already waited and a new wait of 25 s, 65 s is over 60 s, so the
        // call returns false.
        long waited = 0;
        while (true) {
            long wait;
            synchronized (this) {
                wait = getWaitTime();
                if (wait == 0) {
                    onSent();
                    return true;
                }
                if (isResponder && hasRespMaxWaitTime && smsRespMaxPeriod > 0
                        && waited + wait > smsRespMaxPeriod * 1000L) {
                    if (Log.IS_LOG) {
                        Log.i(TAG, "waitForSending wait=" + wait + " waited=" + waited
                                + " is over responder max wait " + smsRespMaxPeriod + " s.");
                    }
                    return false;
                }
            }
            if (Log.IS_LOG) {
                Log.i(TAG, "waitForSending wait " + wait + " ms");
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false, and nothing is recorded as sent.
                return false;
            }
            waited += wait;
        }
    }

    private void updateTimeoutEnd(long now) {
        pruneTimeStamps(now);
        long end = 0;
        int size = timeStamps.size();
        if (hasSmsWaitTime && smsMinPeriod > 0 && size > 0) {
            // sms_min_period is in seconds, hence * 1000. sms_limit_period is already in ms.
            end = timeStamps.get(size - 1) + smsMinPeriod * 1000L;
        }
        // With the limit reached, the next SMS waits until the oldest of the last sms_limit sends
        // leaves the period.
        if (hasSmsLimit && smsLimit > 0 && smsLimitPeriod > 0 && size >= smsLimit) {
            // Example: limit 3, period 60000 ms, stamps 10000, 20000 and 30000. The oldest of the
            // last three is 10000, so the end is 70000.
            end = Math.max(end, timeStamps.get(size - smsLimit) + smsLimitPeriod);
        }
        timeoutEnd = end;
        saveState();
    }

    /**
     * Keeps the sends still inside the limit period, and always the last one (for the minimum
     * wait).
     */
    private void pruneTimeStamps(long now) {
        // Without an active limit, every stamp up to now is dropped. Pruning stops at the first
        // stamp inside the period, so it relies on ascending order.
        long keepFrom = (hasSmsLimit && smsLimitPeriod > 0) ? now - smsLimitPeriod : now;
        // size > 1 always keeps the last send, even when it is outside the period, because the
        // minimum wait is measured from it.
        while (timeStamps.size() > 1 && timeStamps.get(0) <= keepFrom) {
            timeStamps.remove(0);
        }
    }

    private void loadTimeStamps() {
        timeStamps.clear();
        String stamps = settingsHandler.getStringFromSettings(SettingsHandler.SMS_TIME_STAMPS, "");
        if (!TextUtils.isEmpty(stamps)) {
            // Entries may have spaces around them. An entry that does not parse is skipped and is
            // dropped at the next save.
            for (String next : stamps.split(STAMPS_DELIM)) {
                try {
                    timeStamps.add(Long.valueOf(next.trim()));
                } catch (NumberFormatException e) {
                    if (Log.IS_LOG) {
                        Log.e(TAG, "Wrong sms time stamp : " + next);
                    }
                }
            }
        }
    }

    private void saveState() {
        StringBuilder buf = new StringBuilder();
        for (Long next : timeStamps) {
            if (buf.length() > 0) {
                buf.append(STAMPS_DELIM);
            }
            buf.append(next);
        }
        settingsHandler.saveInSettings(SettingsHandler.SMS_TIME_STAMPS, buf.toString(), true);
    }
}
