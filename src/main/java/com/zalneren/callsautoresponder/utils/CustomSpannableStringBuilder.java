package com.zalneren.callsautoresponder.utils;

import android.text.SpannableStringBuilder;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A SpannableStringBuilder whose getSpans returns the spans in text order (by span start), so
 * attachments are saved and counted in the order they appear in the message.
 */
public class CustomSpannableStringBuilder extends SpannableStringBuilder {

	public CustomSpannableStringBuilder() {
		super();
	}

	public CustomSpannableStringBuilder(CharSequence text) {
		super(text == null ? "" : text);
	}

	@Override
	public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind) {
		T[] spans = super.getSpans(queryStart, queryEnd, kind);
		// Zero or one span needs no sorting.
		if (spans != null && spans.length > 1) {
			Arrays.sort(spans, new Comparator<T>() {
				@Override
				public int compare(T lhs, T rhs) {
					int lhsStart = getSpanStart(lhs);
					int rhsStart = getSpanStart(rhs);
					// Compares instead of subtracting, so a span that is not attached (start -1)
					// sorts first without any overflow.
					return lhsStart < rhsStart ? -1 : (lhsStart == rhsStart ? 0 : 1);
				}
			});
		}
		return spans;
	}
}
