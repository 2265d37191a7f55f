/*
 * Horizontal scroll view whose touch handling can be switched off through setScrollable. On
 * release, it snaps to a page boundary worked out from the width of the first child of its single
 * content group, plus a density-scaled margin between pages. While unlocked, down and move events
 * go to the superclass, but the release is handled here instead.
 */
package com.evteren.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.evteren.utils.UtilConstants;

public class LockableHorizontalScrollView extends HorizontalScrollView {

	private boolean mScrollable = true;

	public LockableHorizontalScrollView(final Context context) {
		super(context);
	}

	public LockableHorizontalScrollView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public LockableHorizontalScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		// Returns false when locked, when the event is null or when the superclass throws, so the
		// children keep the touch.
		boolean result = false;

		if(mScrollable && ev != null) {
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
			if(mScrollable) {
				result = super.onTouchEvent(ev);
			}
			break;
		case MotionEvent.ACTION_UP:
			if(mScrollable) {
				final ViewGroup root = (ViewGroup) getChildAt(0);

				if(root == null) {
					result = super.onTouchEvent(ev);//nothing to do...
					break;
				}

				final int scrollX = getScrollX();
				final View firstChild = root.getChildAt(0);

				final int childWidth;
				if(firstChild == null) {
					final DisplayMetrics metrics = getResources().getDisplayMetrics();
					childWidth = metrics.widthPixels;
				} else {
					childWidth = firstChild.getWidth();
				}

				final int scrollableWidth = root.getWidth();
				int index = 1;
				int x = childWidth;
				final int spacing = (int) (UtilConstants.MARGIN_SIZE_DP * getResources().getDisplayMetrics().density);

				// Counts pages of childWidth until it passes scrollX or the content width; for
				// example, childWidth 300 and scrollX 700 end with index 3.
				while((x < scrollX) && (x < scrollableWidth)) {
					index++;
					x += childWidth;
				}

				int newScrollX = (index - 1) * spacing;
				// Continuing that example with spacing s: 700 is below 600 + 150, so the target is
				// 600 + 2s; at scrollX 800 the target would be 900 + 3s.
				if(scrollX < (((index - 1) * childWidth) + (childWidth / 2))) {
					newScrollX += (index - 1) * childWidth;
				} else {
					newScrollX += (index * childWidth) + spacing;
				}

				smoothScrollTo(newScrollX, 0);
				//prevent any changes in scrollX after releasing
			} else {
				result = super.onTouchEvent(ev);
				break;
			}
			break;
		default:
			result = super.onTouchEvent(ev);
			break;
		}

		return result;
	}

	public void setScrollable(final boolean scrollable) {
		mScrollable = scrollable;
	}

	public boolean isScrollable() {
		return mScrollable;
	}
}
