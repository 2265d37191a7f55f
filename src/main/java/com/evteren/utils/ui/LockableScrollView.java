/*
 * Vertical scroll view that stops scrolling while any lock is held: lock and unlock adjust a
 * counter, and both touch handlers check isScrollable before handing events to the superclass.
 */
package com.evteren.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class LockableScrollView extends ScrollView {

	private boolean mScrollable = true;
	private int mLockCount = 0;

	public LockableScrollView(final Context context) {
		super(context);
	}

	public LockableScrollView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public LockableScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Each lock needs a matching unlock; scrolling resumes only when the count returns to exactly
	 * zero.
	 */
	public void lock() {
		mLockCount++;
	}

	public void unlock() {
		mLockCount--;
	}

	public boolean isScrollable() {
		return mLockCount == 0;
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		boolean result = false;
		
		if(isScrollable() && ev != null) {
			try {
				result = super.onInterceptTouchEvent(ev);
			} catch(Exception ignore) {
			}
		}

		return result;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		boolean result = false;

		switch(ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
			// While locked, down, move and up return false unhandled; cancel and other actions
			// still reach the superclass.
			if(isScrollable()) {
				result = super.onTouchEvent(ev);
			}
			break;
		default:
			result = super.onTouchEvent(ev);
			break;
		}

		return result;
	}
}
