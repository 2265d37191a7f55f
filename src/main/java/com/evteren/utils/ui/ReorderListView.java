package com.evteren.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evteren.utils.R;

public class ReorderListView extends ListView {
    private ImageView mDraggingView;

    public ReorderListView(Context context) {
        super(context);
    }

    public ReorderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReorderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void addHeaderView(View v, Object data, boolean isSelectable) {
        throw new RuntimeException("Headers are not supported");
    }

    @Override
    public final void addHeaderView(View v) {
        throw new RuntimeException("Headers are not supported");
    }

    @Override
    public final void addFooterView(View v, Object data, boolean isSelectable) {
        throw new RuntimeException("Footers are not supported");
    }

    @Override
    public final void addFooterView(View v) {
        throw new RuntimeException("Footers are not supported");
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every event goes through the drag check before children see it. The superclass result
        // decides whether the list takes the gesture.
        return onTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        // Outside any item the position is negative and item is null. The adapter's items must be
        // Views, or this cast fails.
        View item = (View) getItemAtPosition(position);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // touches outside any item have no view to drag
                if (item == null) {
                    break;
                }
                ImageView dragger = (ImageView) item
                        .findViewById(R.id.SGI_grabber);
                // A drag starts only when the touch x lies strictly inside the grabber's left and
                // right bounds.
                if (dragger != null && dragger.getLeft() < ev.getX()
                        && dragger.getRight() > ev.getX()) {
                    createDragView(item);
                }
            // ACTION_DOWN falls through here, and every action then reaches the superclass
            // handler.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
        }

        return super.onTouchEvent(ev);
    }

    private void createDragView(View item) {
        mDraggingView = new ImageView(getContext());
    }

    public static interface OrderListener {
    }
}
