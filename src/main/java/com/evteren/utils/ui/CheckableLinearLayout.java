/*
 * Keeps a checked flag and feeds it into the drawable state. setChecked and toggle change the flag
 * and call refreshDrawableState. That call reaches onCreateDrawableState, which adds state_checked
 * while the flag is set.
 */
package com.evteren.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A list row that the list's choice mode can check; its background selector shows the checked
 * state.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked;

	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChecked(boolean checked) {
		// An unchanged value returns early and skips a needless drawable refresh.
		if (checked != mChecked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// The one extra slot reserves room for state_checked, because mergeDrawableStates writes
		// into this array rather than growing it.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked) {
			mergeDrawableStates(state, CHECKED_STATE_SET);
		}
		return state;
	}
}
