/*
 * Robolectric tests for small reusable views: a help dialog remembered under a key, scroll views
 * that can be locked, and a list whose rows can be reordered. Each test builds its view in an
 * activity that Robolectric has taken through setup, and drives it with single-pointer touch
 * events at y=10 from touch().
 */
package com.evteren.utils.ui;

import static com.evteren.songsanddragons.TestSupport.idle;
import static com.evteren.songsanddragons.TestSupport.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evteren.utils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsViewsTest {

    /**
     * JUnit makes a new instance for each test, so every test gets a freshly set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static MotionEvent touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, 10, 0);
    }

    @Test
    public void helpDialogShowsUntilItsPositiveButton() {
        // Shown under the key "help.seen" with the negative and positive button texts given last.
        HelpDialog.show(activity, "help.seen", R.string.GEN_scenes, R.layout.empy_list, android.R.string.no, android.R.string.ok);
        AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        HelpDialog.show(activity, "help.seen", R.string.GEN_scenes, R.layout.empy_list, android.R.string.no, android.R.string.ok);
        help = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("the negative button leaves it to show again", help.isShowing());
        // Only the positive button records the key, so a later show with the same key opens
        // nothing.
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Clearing the latest dialog first makes the null check prove that no new dialog was
        // opened.
        ShadowDialog.reset();
        HelpDialog.show(activity, "help.seen", R.string.GEN_scenes, R.layout.empy_list, android.R.string.no, android.R.string.ok);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void lockableScrollViewCountsItsLocks() {
        LockableScrollView scroll = new LockableScrollView(activity);
        scroll.lock();
        scroll.lock();
        scroll.unlock();
        // Two locks and one unlock leave one lock in place, so the view is still locked.
        assertFalse(scroll.isScrollable());
        // A locked view neither intercepts nor handles a touch, so touches pass on to other views.
        assertFalse(scroll.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 5)));
        assertFalse(scroll.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5)));
        scroll.unlock();
        assertTrue(scroll.isScrollable());
        scroll.unlock();
        // Scrolling is allowed only when locks and unlocks balance; an unlock beyond that locks it
        // again.
        assertFalse("an extra unlock blocks scrolling too", scroll.isScrollable());
    }

    @Test
    public void lockableHorizontalScrollViewLocksAndSnapsToAPage() {
        LockableHorizontalScrollView scroll = new LockableHorizontalScrollView(activity);
        LinearLayout pages = new LinearLayout(activity);
        for (int i = 0; i < 3; i++) {
            // Three 400-pixel pages side by side, wider than the screen, so the view can scroll.
            pages.addView(new View(activity), new LinearLayout.LayoutParams(400, 100));
        }
        scroll.addView(pages);
        activity.setContentView(scroll);
        idle();

        scroll.setScrollable(false);
        assertFalse(scroll.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 5)));
        assertFalse(scroll.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5)));
        scroll.setScrollable(true);

        // 500 lies in the second page, and lifting the finger there starts the snap.
        scroll.scrollTo(500, 0);
        scroll.onTouchEvent(touch(MotionEvent.ACTION_UP, 5));
        // The time lets the snap scroll run to its end before the position is read.
        idleFor(1000);
        // The second page starts at 400, plus 10dp, which is 10 pixels at Robolectric's default
        // density.
        assertEquals("the second page, after one 10dp gap", 410, scroll.getScrollX());
    }

    @Test
    public void reorderListViewRefusesHeadersAndFooters() {
        ReorderListView list = new ReorderListView(activity);
        for (Runnable add : new Runnable[] { () -> list.addHeaderView(new View(activity)),
                () -> list.addFooterView(new View(activity)) }) {
            // fail() throws an AssertionError, which is not a RuntimeException, so it escapes this
            // catch whenever an add does not throw.
            try {
                add.run();
                fail();
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void reorderListViewLeavesATapToTheButtonInARow() {
        ReorderListView list = new ReorderListView(activity);
        final int[] taps = { 0 };
        // Resource id 0 is never inflated, because getView is overridden to return a Button.
        list.setAdapter(new ArrayAdapter<String>(activity, 0, List.of("Door")) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Button button = new Button(activity);
                button.setOnClickListener(v -> taps[0]++);
                return button;
            }
        });
        activity.setContentView(list);
        idle();
        // A down and up at the same point is a tap, which must reach the button's own click
        // listener once.
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20));
        list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 20));
        idle();
        assertEquals(1, taps[0]);
    }
}
