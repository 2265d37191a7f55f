/*
 * A FrameLayout whose intercept hook always returns true.
 */
package com.evteren.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Takes every touch from its children, so the touch listener set on this layout sees the whole
 * gesture and can hand it on itself.
 */
public class InterceptFrameLayout extends FrameLayout {

	public InterceptFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Because this already returns true for ACTION_DOWN, no child receives any event of the
		// gesture. All of it goes to this layout's own touch handling.
		return true;
	}
}
