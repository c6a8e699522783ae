package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.widget.TextView;

import com.zalneren.callsautoresponderlib.R;

/**
 * Small UI helpers: week-day chips, time padding, the speech-rate seek bar and the keyword pack
 * texts.
 */
public class UiUtils {

    /**
     * Seek bar progress 0..100 maps to speech rate 0.5..1.5; the default rate 1.0 sits at 50.
     */
    private static final float SPEECH_RATE_MIN = 0.5f;
    /**
     * For example, progress 37 gives 0.5 + 37 × 0.01 = 0.87.
     */
    private static final float SPEECH_RATE_PER_PROGRESS = 0.01f;

    private Resources _resources;

    public UiUtils(Context context) {
        _resources = context.getResources();
    }

    /**
     * Shows week day dayIndex (0 = Sunday .. 6 = Saturday) of days as chosen or not; a disabled
     * day does not take clicks.
     */
    public void setDayOfWeekRepeated(TextView[] days, int dayIndex, boolean repeated, boolean disabled) {
        TextView day = days[dayIndex];
        day.setSelected(repeated);
        // A disabled day keeps showing whether it is chosen.
        day.setEnabled(!disabled);
        if (repeated) {
            day.setBackgroundColor(_resources.getColor(R.color.toolbar_bg));
            day.setTextColor(_resources.getColor(R.color.text_on_dark));
        } else {
            day.setBackgroundColor(Color.TRANSPARENT);
            day.setTextColor(_resources.getColor(R.color.text_primary));
        }
    }

    /**
     * Two digits, e.g. 5 gives "05".
     */
    public static String pad(int c) {
        // Negatives and values of 10 or more come back as they are: -5 gives "-5" and 123 gives
        // "123".
        if (c >= 10 || c < 0) {
            return String.valueOf(c);
        }
        return "0" + c;
    }

    public static int speechRateToProgress(float speechRate) {
        // Rounding absorbs float error: 0.01f is inexact, so (1.0 − 0.5) / 0.01 can land just
        // below 50. Nothing clamps, so a rate of 2.0 gives 150, past the bar's 100.
        return Math.round((speechRate - SPEECH_RATE_MIN) / SPEECH_RATE_PER_PROGRESS);
    }

    public static float progressToSpeechRate(int progress) {
        // progress is not clamped either.
        return SPEECH_RATE_MIN + progress * SPEECH_RATE_PER_PROGRESS;
    }

    /**
     * The keyword count alone ("10", or "Unlimited" for UiConst.KEYWORD_FAMILIAR_COUNT), as in
     * the keyword dashboard's count column.
     */
    public static String getKeywordsCountString(Context context, int count) {
        return getKeywordsCountString(context, count, false);
    }

    /**
     * With withWord the count is followed by "keyword(s)", e.g. "10 keywords", "unlimited
     * keywords".
     */
    public static String getKeywordsCountString(Context context, int count, boolean withWord) {
        Resources res = context.getResources();
        // Unlimited is recognised only as Integer.MAX_VALUE.
        if (count == Integer.MAX_VALUE) {
            return withWord ? res.getString(R.string.unlimited_keywords) : res.getString(R.string.unlimited_count);
        }
        if (withWord) {
            // The locale's plural rules pick the form from count, which also fills in the number.
            return res.getQuantityString(R.plurals.keywords_count, count, count);
        }
        return String.valueOf(count);
    }

    /**
     * "1 month", "12 months", or "Unlimited" for Integer.MAX_VALUE months.
     */
    public static String getMonthesPeriodString(Context context, int months) {
        return getMonthesPeriodString(context, months, R.string.unlimited_period);
    }

    /**
     * As the two-argument form, with unlimitedStrRes as the text of an unlimited period.
     */
    public static String getMonthesPeriodString(Context context, int months, int unlimitedStrRes) {
        Resources res = context.getResources();
        if (months == Integer.MAX_VALUE) {
            return res.getString(unlimitedStrRes);
        }
        return res.getQuantityString(R.plurals.months_period, months, months);
    }
}
