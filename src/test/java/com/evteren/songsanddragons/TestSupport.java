/*
 * Provides shared helpers for the Robolectric tests. freshPersistence clears static state and
 * opens a new database, and must run before any helper that calls
 * SongsDragonsPersistence.getInstance. storeScene, event, sound and image build stored data and
 * real files. The tap, swipe, drag and menu helpers drive the views and then run the main looper,
 * so posted work finishes before the assertions. The menu helpers reach the ActionBarSherlock menu
 * and its platform items by reflection.
 */
package com.evteren.songsanddragons;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.classes.BackgroundMusicList;
import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.classes.SoundEvent;
import com.evteren.songsanddragons.classes.sound.EventList;
import com.evteren.songsanddragons.classes.sound.SoundFile;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence;
import com.evteren.utils.fragments.FileExplorerFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

/** Shared set-up for the tests: a fresh database, media the player knows, menu and list clicks. */
public final class TestSupport {

    /** Forgets the process-wide state a previous test left: the persistence, the explorer's folders. */
    public static SongsDragonsPersistence freshPersistence() {
        SongsDragonsPersistence previous = ReflectionHelpers.getStaticField(SongsDragonsPersistence.class, "instance");
        // The old instance is closed only when its database is open. The singleton field is then
        // cleared, so getInstance below builds a new instance.
        if (previous != null && !previous.databaseIsNull()) {
            previous.closeDatabase();
        }
        ReflectionHelpers.setStaticField(SongsDragonsPersistence.class, "instance", null);
        // The explorer keeps its last music and image folders in static fields, and these outlive
        // a single test unless they are reset here.
        ReflectionHelpers.setStaticField(FileExplorerFragment.class, "lastDirMusic", "");
        ReflectionHelpers.setStaticField(FileExplorerFragment.class, "lastDirImage", "");
        // AsyncTask work runs inline on the calling thread, so work that the app starts in tasks
        // has finished before the test goes on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SongsDragonsPersistence persistence = SongsDragonsPersistence.getInstance();
        // The new instance gets the application context before it is returned, as BackupDatabase
        // and RestoreDatabase do before they use the persistence.
        persistence.updateDatabase(RuntimeEnvironment.getApplication());
        return persistence;
    }

    public static Scene storeScene(String name, String category, SoundEvent... events) {
        EventList list = new EventList();
        for (SoundEvent event : events) {
            list.add(event);
        }
        // The scene is stored with no image, empty background music and the given events. Callers
        // read its id from the returned object.
        Scene scene = new Scene(name, null, new BackgroundMusicList(), list, category, null);
        SongsDragonsPersistence.getInstance().getScenesTable().persist(scene);
        return scene;
    }

    public static SoundEvent event(String name, boolean autostart, boolean loop, SoundFile... files) {
        ArrayList<SoundFile> list = new ArrayList<SoundFile>();
        for (SoundFile file : files) {
            list.add(file);
        }
        // autostart and loop reach the constructor in the opposite order from this method's
        // parameters.
        return new SoundEvent(null, name, null, loop, autostart, 0, 0, 60, list, false);
    }

    /** A sound file under external storage that the player knows to last durationMs. */
    public static SoundFile sound(String relativePath, int durationMs) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Three arbitrary bytes make the file exist. They are never decoded, because the
            // shadow player answers from the media info registered next.
            out.write(new byte[] { 1, 2, 3 });
        }
        // The info is keyed by the absolute path, the same string that the returned SoundFile
        // holds, so a shadowed MediaPlayer given that path reports durationMs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // seq 1 is enough for a single file, since stored lists are renumbered on save.
        return new SoundFile(1, file.getName(), file.getAbsolutePath(), file.getParent());
    }

    /** A real PNG image under external storage. */
    public static File image(String relativePath, int size) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The fill colour does not matter; what counts is that the file decodes as a size by size
        // PNG.
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public static void idle() {
        // Runs every task on the main looper that is due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // Moves the clock forward by millis and runs the delayed tasks that fall due along the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Picks the options menu item with this title, as a tap on it would. */
    public static void clickMenu(Activity activity, int titleRes) {
        com.actionbarsherlock.view.Menu menu = absMenu(activity);
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares against the title CharSequence, which need not be a String.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                invoke(menu.getItem(i));
                return;
            }
        }
        // A missing title fails the test instead of passing silently.
        throw new AssertionError("No menu item " + title);
    }

    /** The activity's options menu as ActionBarSherlock built it, rebuilt first. */
    public static com.actionbarsherlock.view.Menu absMenu(Activity activity) {
        // Invalidating and then idling rebuilds the menu, so its items reflect the current state
        // before the field is read.
        activity.invalidateOptionsMenu();
        idle();
        return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(activity, "getSherlock"), "mMenu");
    }

    public static void invoke(MenuItem item) {
        // The item's own invoke method is called by reflection, so the menu's normal selection
        // path runs rather than a listener called directly.
        ReflectionHelpers.callInstanceMethod(item, "invoke");
    }

    /** Runs an ActionBarSherlock item through the platform item it wraps. */
    public static void invoke(com.actionbarsherlock.view.MenuItem item) {
        // mNativeItem is the platform item inside the wrapper. idle then runs whatever the
        // selection posted.
        invoke((MenuItem) ReflectionHelpers.getField(item, "mNativeItem"));
        idle();
    }

    public static View row(ListView list, int position) {
        // Child indexes count from the first visible row, so the position is shifted. A row
        // scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public static void tap(ListView list, int position) {
        // performItemClick fires the item click listener with the row view and the adapter id, as
        // a real tap does.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    public static void longPress(ListView list, int position) {
        // The long-click listener is called directly, skipping the hold a real press needs, so the
        // list must have one set.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position,
                list.getItemIdAtPosition(position));
        idle();
    }

    /** A finger pressed on the view at (x, y), moved to (x2, y2) and lifted, in the view's coordinates. */
    public static void swipe(View view, float x, float y, float x2, float y2) {
        long now = SystemClock.uptimeMillis();
        // Sends a down, moves to the midpoint and the end, and an up, 50 ms apart and sharing one
        // down time, so that they form one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, (x + x2) / 2, (y + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x2, y2, 0));
        idle();
    }

    /** Drags a row by its grabber onto another row. */
    public static void dragRow(ListView list, int from, int to) {
        View row = row(list, from);
        View grabber = row.findViewById(R.id.SGI_grabber);
        // x is the grabber's centre: for example, left 400 and width 60 give 430. y is 10 pixels
        // below each row's top, so the press lands on the source row and the release lands inside
        // the target row.
        float x = grabber.getLeft() + grabber.getWidth() / 2f;
        swipe(list, x, row.getTop() + 10, x, row(list, to).getTop() + 10);
    }

    /** The row a file explorer lists for this name. */
    public static View explorerRow(FileExplorerFragment explorer, String name) {
        idle();
        ListView files = (ListView) explorer.getView().findViewById(R.id.FE_list);
        // A layout at 480 by 2000 creates the rows as children; without it, getChildCount would be
        // 0.
        files.measure(0, 0);
        files.layout(0, 0, 480, 2000);
        for (int i = 0; i < files.getChildCount(); i++) {
            if (((TextView) files.getChildAt(i).findViewById(R.id.FSR_label)).getText().toString().equals(name)) {
                // Returns the wrapper, because that is the part whose click the tests perform.
                return files.getChildAt(i).findViewById(R.id.FSR_wrapper);
            }
        }
        throw new AssertionError("The explorer lists no " + name);
    }
}
