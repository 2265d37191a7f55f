/*
 * Exercises the fog-of-war map view under Robolectric with real pixel drawing. Each test builds a
 * 200x200 view through shown(), renders it into a bitmap with pixel() to see whether the map
 * colour or fog covers a point, and drives it with synthetic touch events from touch(). setUp
 * makes AsyncTask work run inline on the calling thread, so loading and saving finish before the
 * next assertion, and scale() reads the private transformation matrix by reflection to check zoom.
 */
package com.evteren.utils.ui;

import static com.evteren.songsanddragons.TestSupport.idle;
import static com.evteren.songsanddragons.TestSupport.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * NATIVE graphics mode makes drawing produce real pixels, which the getPixel comparisons depend
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {

    /**
     * The colour a point has when the map shows through with no fog over it.
     */
    private static final int IMAGE_COLOR = 0xFF3366CC;
    private File map;
    private File data;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        map = image("maps/keep.png", 200);
        // Mask directory in the app's files dir; saveMask writes the mask there under the map's
        // file name.
        data = new File(RuntimeEnvironment.getApplication().getFilesDir(), "masks");
    }

    /**
     * Measuring and laying out at exactly 200x200 before loadImage gives the view its size before
     * the image arrives.
     */
    private static MapView shown(File map, File data) throws Exception {
        MapView view = new MapView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        view.loadImage(map.getPath(), data);
        return view;
    }

    /**
     * Draws the whole view into a fresh bitmap on every call, so each pixel reflects the current
     * fog state.
     */
    private static int pixel(MapView view, int x, int y) {
        Bitmap screen = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        return screen.getPixel(x, y);
    }

    /**
     * Reads xy as x,y pairs with pointer ids 0 to n-1; a trailing odd value is dropped because
     * count is length / 2.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state, buttons, device, edge flags,
        // source and flags all 0 and precision 1.
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float scale(MapView view) {
        float[] values = new float[9];
        ReflectionHelpers.<Matrix>getField(view, "mTransformationMatrix").getValues(values);
        // MSCALE_X is the horizontal zoom factor of the view's matrix.
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void erasedFogIsSavedAsAMaskAndRevealedAgainOnReload() throws Exception {
        MapView view = shown(map, data);
        assertNotEquals("fog over the map", IMAGE_COLOR, pixel(view, 100, 100));

        // Returns true here, meaning touches now paint the mask instead of panning.
        assertTrue(view.toggleMaskPainting());
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 100));
        // The drag runs along y=100 from x=20 to 180, so it clears (100,100), while (100,20), 80
        // pixels above, stays fogged.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 180, 100));
        assertEquals("the drag erases the fog", IMAGE_COLOR, pixel(view, 100, 100));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 180, 100));
        assertNotEquals(IMAGE_COLOR, pixel(view, 100, 20));

        // The reload on the same view must come after the save, because it reads the mask back
        // from the file.
        view.saveMask(data);
        assertTrue(new File(data, "keep.png").exists());
        view.loadImage(map.getPath(), data);
        assertEquals("the same view reloads it too", IMAGE_COLOR, pixel(view, 100, 100));
        assertNotEquals(IMAGE_COLOR, pixel(view, 100, 20));
        MapView reloaded = shown(map, data);
        assertEquals("revealed parts stay clear", IMAGE_COLOR, pixel(reloaded, 100, 100));
        assertNotEquals(IMAGE_COLOR, pixel(reloaded, 100, 20));

        // Resetting brings the fog back over the whole map and deletes the saved mask file.
        reloaded.resetMask(data);
        assertNotEquals(IMAGE_COLOR, pixel(reloaded, 100, 100));
        assertFalse(new File(data, "keep.png").exists());
    }

    @Test
    public void fogStatesShowDimOrHideTheFog() throws Exception {
        MapView view = shown(map, data);
        // Read before any state is set, so it shows the view's default fog state.
        int fresh = pixel(view, 50, 50);
        view.setFogOfWarState(MapView.FOG_OF_WAR_SHOWN);
        int shown = pixel(view, 50, 50);
        assertEquals("a new view shows its fog", shown, fresh);
        view.setFogOfWarState(MapView.FOG_OF_WAR_TRANSPARENT);
        int dimmed = pixel(view, 50, 50);
        view.setFogOfWarState(MapView.FOG_OF_WAR_HIDDEN);

        assertEquals(IMAGE_COLOR, pixel(view, 50, 50));
        // The transparent state must differ both from full fog and from the bare map.
        assertNotEquals(shown, dimmed);
        assertNotEquals(IMAGE_COLOR, dimmed);
    }

    @Test
    public void gesturesZoomWithinLimitsAndManyFingersAct() throws Exception {
        MapView view = shown(map, data);
        // A view with no image loaded does not consume touches.
        assertFalse("nothing loaded, nothing taken", new MapView(RuntimeEnvironment.getApplication())
                .onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10)));
        final int[] fourFingerTouches = { 0 };
        view.setMultiTouchCallback(() -> fourFingerTouches[0]++);

        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 90, 100));
        // The pointer index 1 is shifted into the action bits, so this is the second finger going
        // down.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 90, 100, 110, 100));
        Thread.sleep(250);
        // The fingers go from 20 pixels apart to 200, a tenfold spread, so the check only needs
        // more than double.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 100, 200, 100));
        assertTrue("a pinch zooms in", scale(view) > 2);
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 100));
        idle();
        // Even the tenfold spread must leave the scale at or below 10.
        assertTrue("zoom stays within ten times", scale(view) <= 10);

        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // Four pointers going down in one event must call the multi-touch callback exactly once.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 10, 10, 20, 20, 30, 30, 40, 40));
        idle();
        assertEquals(1, fourFingerTouches[0]);
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 10, 10));

        view.setFogOfWarState(MapView.FOG_OF_WAR_SHOWN);
        int shown = pixel(view, 50, 50);
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // Five pointers change the drawn fog from the shown state rather than counting as a
        // four-finger touch.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 10, 10, 20, 20, 30, 30, 40, 40, 50, 50));
        idle();
        assertNotEquals("five fingers dim the fog", shown, pixel(view, 50, 50));
    }
}
