/*
 * Drives SceneActivity through its own views under Robolectric and checks every edit against the
 * scene read back from storage, not against the activity's in-memory copy. The first test starts
 * where a user would, from MainActivity's new-scene menu. It then changes the name, category,
 * volume, header image and music list in turn, and checks that MainActivity lists the result and
 * that a rebuilt activity shows it again. The second test covers the music file explorer: leaving
 * a folder before its listing arrives, and tapping a folder row whose view was scrolled away and
 * reused.
 */
package com.evteren.songsanddragons.activities;

import static com.evteren.songsanddragons.TestSupport.clickMenu;
import static com.evteren.songsanddragons.TestSupport.explorerRow;
import static com.evteren.songsanddragons.TestSupport.freshPersistence;
import static com.evteren.songsanddragons.TestSupport.idle;
import static com.evteren.songsanddragons.TestSupport.idleFor;
import static com.evteren.songsanddragons.TestSupport.image;
import static com.evteren.songsanddragons.TestSupport.row;
import static com.evteren.songsanddragons.TestSupport.sound;
import static com.evteren.songsanddragons.TestSupport.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.classes.sound.SoundFile;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence;
import com.evteren.utils.fragments.FileExplorerFragment;
import com.viewpagerindicator.TitleProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneActivityTest {

    private SongsDragonsPersistence persistence;

    @Before
    public void setUp() {
        // Each test starts from empty storage, so scene ids and list sizes do not carry over from
        // an earlier test.
        persistence = freshPersistence();
    }

    /**
     * Reads through the persistence singleton, so an assertion fails unless the activity really
     * stored the change.
     */
    private static Scene stored(int id) {
        return SongsDragonsPersistence.getInstance().getScenesTable().findById(id);
    }

    private static FileExplorerFragment explorer(SceneActivity activity, String tag) {
        // The click that opens an explorer only queues the fragment transaction; without idling
        // first, findFragmentByTag can return null.
        idle();
        return (FileExplorerFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void newSceneIsStoredAndEveryEditFollows() throws Exception {
        File picture = image("pictures/tavern.png", 64);
        SoundFile rain = sound("music/rain.mp3", 60000);
        sound("music/wind.ogg", 60000);
        // A non-sound file sits in the same folder, so the folder long-press below shows which
        // files are taken.
        sound("music/notes.txt", 1000);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickMenu(main, R.string.MAINMENU_new_scene);
        // The menu click only records the intent; the test builds SceneActivity itself from that
        // same intent, so it gets the same extras.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SceneActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<SceneActivity> controller = Robolectric.buildActivity(SceneActivity.class, started).setup();
        SceneActivity activity = controller.get();
        int id = activity.getScene().getId();
        // The new scene is in storage as soon as setup finishes, before any field is edited.
        assertNotNull("stored at once", stored(id));

        ((EditText) activity.findViewById(R.id.SC_sceneName)).setText("Tavern");
        ((AutoCompleteTextView) activity.findViewById(R.id.SC_categoryName)).setText("Town");
        SeekBar volume = (SeekBar) activity.findViewById(R.id.SC_volBar);
        volume.setProgress(70);
        // The label follows setProgress at once, with no touch involved.
        assertEquals("Vol: 70", ((TextView) activity.findViewById(R.id.SC_volLabel)).getText().toString());
        // setProgress raises no touch events, so the test calls onStopTrackingTouch itself before
        // the stored volume is checked further down.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);

        activity.findViewById(R.id.SC_headerImage).performClick();
        FileExplorerFragment explorer = explorer(activity, "set_image");
        explorerRow(explorer, "pictures").performClick();
        // The image explorer takes the tapped file with no OK press; the music explorer below
        // needs FE_OK.
        explorerRow(explorer, "tavern.png").performClick();
        idle();
        assertNotNull(((ImageView) activity.findViewById(R.id.SC_headerImage)).getDrawable());

        activity.findViewById(R.id.SC_add_music).performClick();
        explorer = explorer(activity, "add_music");
        explorerRow(explorer, "music").performClick();
        explorerRow(explorer, "rain.mp3").performClick();
        explorer.getView().findViewById(R.id.FE_OK).performClick();
        idle();

        // One read-back checks all the edits made so far: name, category, volume 70, image path
        // and the single rain track.
        Scene scene = stored(id);
        assertEquals("Tavern", scene.getName());
        assertEquals("Town", scene.getCategory());
        assertEquals(70, scene.getBackMusicList().getVolume());
        assertEquals(picture.getPath(), scene.getImagePath());
        assertEquals(1, scene.getBackMusicList().getList().size());
        assertEquals(rain.getPath(), scene.getBackMusicList().getList().get(0).getPath());

        // Long-pressing a folder adds all the valid sound files directly inside it.
        activity.findViewById(R.id.SC_add_music).performClick();
        explorer = explorer(activity, "add_music");
        // The explorer reopens inside the music folder it was left in, so it goes up one level to
        // reach the music row.
        explorer.getView().findViewById(R.id.FE_up).performClick();
        explorerRow(explorer, "music").performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // 3 is the rain track already in the list plus the folder's valid sound files, rain.mp3
        // and wind.ogg; notes.txt is not counted.
        assertEquals(3, stored(id).getBackMusicList().getList().size());

        // A tap previews a track and a second tap stops it.
        ListView tracks = (ListView) activity.findViewById(android.R.id.list);
        android.view.View wrapper = row(tracks, 0).findViewById(R.id.MLI_wrapper);
        wrapper.performClick();
        // The adapter keeps its preview player in a private field, read here by reflection so its
        // state can be checked.
        ShadowMediaPlayer player = shadowOf(ReflectionHelpers.<android.media.MediaPlayer>getField(tracks.getAdapter(), "mPlayer"));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        wrapper.performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, player.getState());

        // Removing a track animates the row out, then stores the scene without it.
        row(tracks, 0).findViewById(R.id.MLI_imgDelete).performClick();
        // The delete runs an animation first; idling for 500 ms lets it finish and the store run
        // before the count is checked.
        idleFor(500);
        assertEquals(2, stored(id).getBackMusicList().getList().size());

        // An explorer closed with nothing selected changes nothing.
        activity.findViewById(R.id.SC_add_music).performClick();
        // OK right after opening, with nothing selected.
        explorer(activity, "add_music").getView().findViewById(R.id.FE_OK).performClick();
        idle();
        assertEquals(2, stored(id).getBackMusicList().getList().size());

        // Back on the main screen the new scene and its category are listed.
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        idle();
        ListView scenes = (ListView) main.findViewById(android.R.id.list);
        assertEquals("Tavern", ((TextView) row(scenes, 0).findViewById(R.id.SGI_caption)).getText().toString());
        // The action bar's navigation now holds 2 items, one of them the new Town category.
        assertEquals(2, main.getSupportActionBar().getNavigationItemCount());

        // recreate tears the activity down and builds it again, so everything checked below comes
        // from storage or saved state.
        controller.recreate();
        SceneActivity rebuilt = controller.get();
        assertEquals("Tavern", ((EditText) rebuilt.findViewById(R.id.SC_sceneName)).getText().toString());
        assertEquals(2, ((ListView) rebuilt.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals("stored categories are suggested", "Town",
                ((AutoCompleteTextView) rebuilt.findViewById(R.id.SC_categoryName)).getAdapter().getItem(0));
        ViewPager pager = (ViewPager) rebuilt.findViewById(R.id.scenes_pager);
        // Page 1 of the pager is the events page.
        assertEquals("Events", ((TitleProvider) pager.getAdapter()).getTitle(1));
    }

    @Test
    public void theMusicExplorerListsOneFolderAtATimeAndAFolderRowOnlyOpens() throws Exception {
        // Twelve tracks are more rows than the 150-pixel-high list laid out below can show, so
        // some row views get reused when it scrolls.
        for (int i = 0; i < 12; i++) {
            sound("songs/track" + i + ".mp3", 60000);
        }
        // An empty subfolder, so the songs folder holds a folder row as well as files.
        new File(android.os.Environment.getExternalStorageDirectory(), "songs/album").mkdirs();
        SceneActivity activity = Robolectric.buildActivity(SceneActivity.class).setup().get();
        activity.findViewById(R.id.SC_add_music).performClick();
        FileExplorerFragment explorer = explorer(activity, "add_music");
        ListView files = (ListView) explorer.getView().findViewById(R.id.FE_list);
        // The root listing's adapter is kept so the test can check its media player after leaving
        // that level.
        Object rootAdapter = files.getAdapter();

        // Up again before the songs folder's listing has come in.
        explorerRow(explorer, "songs").performClick();
        // Up is pressed before idling, while the songs listing is still pending.
        explorer.getView().findViewById(R.id.FE_up).performClick();
        idle();
        // After the root level is left, its adapter's media player is in the END state, which
        // MediaPlayer reaches only after release.
        assertEquals(ShadowMediaPlayer.State.END,
                shadowOf(ReflectionHelpers.<android.media.MediaPlayer>getField(rootAdapter, "mMediaPlayer")).getState());
        // The songs listing that arrives late must not replace the root listing now shown.
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            assertNotEquals("track0.mp3", ((File) files.getAdapter().getItem(i)).getName());
        }

        // Rows scrolled away come back for the album folder.
        explorerRow(explorer, "songs").performClick();
        idle();
        files.layout(0, 0, 480, 150);
        // Scrolling to the end and back lays the list out again, so the top rows are drawn with
        // reused views.
        files.setSelection(12);
        files.layout(0, 0, 480, 150);
        files.setSelection(0);
        files.layout(0, 0, 480, 150);
        // The gesture lands on the first row's icon; the path label must then end in songs/album,
        // so the folder opened instead of only being selected.
        swipe(files.getChildAt(0), 20, 20, 20, 20);
        assertTrue("a tap on its icon opens it", ((TextView) explorer.getView().findViewById(R.id.FE_current_path))
                .getText().toString().endsWith("songs/album"));
    }
}
