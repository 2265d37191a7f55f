package com.evteren.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evteren.utils.R;

public class ReorderListView extends ListView {
    private ImageView mDraggingView;
    /** Position the dragged row came from, and the one now under the finger. */
    private int mDragFrom, mDragTo;
    /** The touch's distance from the dragged row's top, and that top now, in list coordinates. */
    private int mDragOffset, mDragTop;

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
        // The list takes a gesture from its rows' views only as any list does, so they get their
        // touches; a touch they leave reaches onTouchEvent, and its drag check, once.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        // Outside any item the position is negative and item is null.
        View item = getChildAt(position - getFirstVisiblePosition());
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
                    mDragFrom = mDragTo = position;
                    mDragOffset = (int) ev.getY() - item.getTop();
                }
            // ACTION_DOWN falls through here. While a row is dragged this list takes every action;
            // otherwise they reach the superclass handler.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
        }

        if (mDraggingView != null) {
            return drag(ev, position);
        }
        return super.onTouchEvent(ev);
    }

    private void createDragView(View item) {
        mDraggingView = new ImageView(getContext());
        Bitmap picture = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
        item.draw(new Canvas(picture));
        mDraggingView.setImageBitmap(picture);
        mDraggingView.setAlpha(0.7f);
        mDraggingView.layout(0, 0, picture.getWidth(), picture.getHeight());
    }

    /**
     * Moves the floating row with the finger, reports each new position under it through onDrag,
     * and on release reports the whole move through onDrop.
     */
    private boolean drag(MotionEvent ev, int position) {
        mDragTop = (int) ev.getY() - mDragOffset;
        if (position != INVALID_POSITION && position != mDragTo) {
            onDrag(mDragTo, position);
            mDragTo = position;
        }
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mDraggingView = null;
            if (action == MotionEvent.ACTION_UP) {
                onDrop(mDragFrom, mDragTo);
            }
        }
        invalidate();
        return true;
    }

    protected void onDrag(int from, int to) {
    }

    protected void onDrop(int from, int to) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDraggingView != null) {
            canvas.save();
            canvas.translate(0, mDragTop);
            mDraggingView.draw(canvas);
            canvas.restore();
        }
    }

    public static interface OrderListener {
    }
}
