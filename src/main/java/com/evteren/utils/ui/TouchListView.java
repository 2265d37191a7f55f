/*
 * Passes the onDrag and onDrop hooks of ReorderListView on to two optional listeners held in
 * fields. When a listener is null, its hook does nothing.
 */
package com.evteren.utils.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ReorderListView that reports its drags: DragListener each time the dragged row passes over
 * another position, DropListener once when it is released.
 */
public class TouchListView extends ReorderListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface DragListener {
		void drag(int from, int to);
	}

	private DropListener mDropListener;
	private DragListener mDragListener;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only one listener of each kind is kept, so a later call replaces the earlier one, and null
	 * detaches it.
	 */
	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	@Override
	protected void onDrag(int from, int to) {
		if (mDragListener != null) {
			mDragListener.drag(from, to);
		}
	}

	@Override
	protected void onDrop(int from, int to) {
		if (mDropListener != null) {
			mDropListener.drop(from, to);
		}
	}
}
