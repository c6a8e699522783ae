/*
 * Overrides performClick so that a tap on a spinner whose adapter is null or has zero items goes
 * to the listener instead. Otherwise, or when no listener is set, the normal Spinner click opens
 * the drop-down.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

import com.zalneren.utils.Log;

/**
 * A Spinner that, when tapped with nothing to choose, calls its OnEmptyClickListener instead of
 * opening an empty drop-down.
 */
public class CustomSpinner extends Spinner {

	private static final String TAG = "CustomSpinner";

	public interface OnEmptyClickListener {
		void onEmptyClick(View v);
	}

	private OnEmptyClickListener mOnEmptyClickListener;

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnEmptyClickListener(OnEmptyClickListener listener) {
		mOnEmptyClickListener = listener;
	}

	@Override
	public boolean performClick() {
		if (mOnEmptyClickListener != null && (getAdapter() == null || getAdapter().getCount() == 0)) {
			if (Log.IS_LOG) Log.i(TAG, "performClick on empty spinner");
			mOnEmptyClickListener.onEmptyClick(this);
			// Returning true marks the click as handled, so no drop-down is shown.
			return true;
		}
		return super.performClick();
	}
}
