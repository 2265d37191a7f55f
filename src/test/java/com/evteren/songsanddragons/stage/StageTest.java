/*
 * Drives RunSceneActivity, the stage where stored scenes play in panels. setUp stores Tavern with
 * the events Door, Rain and Silence, where Silence has no sound files, plus two background tracks.
 * launch builds the stage for a scene with the category filter set to "All categories" and idles
 * for a second so start-up work settles. The helpers read private state by reflection, such as the
 * panel list and the players, and compare row backgrounds with drawables to see each event's
 * state. The tests cover panel buttons and taps, volume swipes, adding and dismissing panels, the
 * simple stage, the global events panel, the action bar, audio focus, window flags and leaving.
 */
package com.evteren.songsanddragons.stage;

import static com.evteren.songsanddragons.TestSupport.absMenu;
import static com.evteren.songsanddragons.TestSupport.clickMenu;
import static com.evteren.songsanddragons.TestSupport.event;
import static com.evteren.songsanddragons.TestSupport.freshPersistence;
import static com.evteren.songsanddragons.TestSupport.idleFor;
import static com.evteren.songsanddragons.TestSupport.longPress;
import static com.evteren.songsanddragons.TestSupport.row;
import static com.evteren.songsanddragons.TestSupport.sound;
import static com.evteren.songsanddragons.TestSupport.storeScene;
import static com.evteren.songsanddragons.TestSupport.swipe;
import static com.evteren.songsanddragons.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.activities.RunSceneActivity;
import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.classes.SoundEvent;
import com.evteren.songsanddragons.enums.PlaybackState;
import com.evteren.songsanddragons.fragments.RunFragment;
import com.evteren.songsanddragons.fragments.SceneListFragment;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence;
import com.evteren.songsanddragons.utils.GlobalConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StageTest {

    /**
     * Tavern as setUp stored it; its id is used to open the stage.
     */
    private Scene tavern;

    @Before
    public void setUp() throws Exception {
        freshPersistence();
        tavern = storeScene("Tavern", "Town", event("Door", true, false, sound("door.ogg", 3000)),
                event("Rain", false, true, sound("rain.ogg", 30000)), event("Silence", true, false));
        // The tracks are added to the scene in memory, and the persist below writes them as an
        // update of the stored scene.
        tavern.getBackMusicList().getList().add(sound("lute.mp3", 60000));
        tavern.getBackMusicList().getList().add(sound("harp.mp3", 60000));
        SongsDragonsPersistence.getInstance().getScenesTable().persist(tavern);
    }

    /**
     * Package-level and static so RunServiceTest can launch a stage the same way.
     */
    static ActivityController<RunSceneActivity> launch(Scene scene) {
        ActivityController<RunSceneActivity> controller = Robolectric.buildActivity(RunSceneActivity.class, intent(scene)).setup();
        idleFor(1000);
        return controller;
    }

    static Intent intent(Scene scene) {
        // The scene id goes under Scene's canonical name next to the category filter, the extras
        // the stage is started with here.
        return new Intent().putExtra(Scene.class.getCanonicalName(), scene.getId())
                .putExtra(GlobalConstants.FILTERING_CATEGORY, "All categories");
    }

    static List<RunFragment> panels(RunSceneActivity stage) {
        return ReflectionHelpers.getField(stage, "mSceneFragments");
    }

    static boolean hasBackground(View view, int drawable) {
        // Drawables loaded from one resource share a ConstantState, so comparing the states tells
        // which background a row has without comparing pixels.
        return view.getBackground().getConstantState() == view.getContext().getDrawable(drawable).getConstantState();
    }

    static View eventRow(RunFragment panel, int position) {
        // The row's ELI_wrapper view carries the background that shows the event's state.
        return row(panel.getListView(), position).findViewById(R.id.ELI_wrapper);
    }

    @Test
    public void playPauseResumeAndStopTheScene() {
        RunSceneActivity stage = launch(tavern).get();
        RunFragment panel = panels(stage).get(0);
        View root = panel.getView();
        Scene scene = panel.getScene();
        SoundEvent door = scene.getEvents().get(0);
        SoundEvent rain = scene.getEvents().get(1);
        assertEquals("Tavern", ((TextView) root.findViewById(R.id.run_title)).getText().toString());
        // Before play the pause button is disabled.
        assertFalse(root.findViewById(R.id.run_pause_bt).isEnabled());

        root.findViewById(R.id.run_play_bt).performClick();
        // Play starts the background list and Door, but not Rain.
        assertTrue(scene.getBackMusicList().isActivelyPlaying());
        assertTrue(door.isActivelyPlaying());
        assertFalse(rain.isActivelyPlaying());
        assertTrue(hasBackground(eventRow(panel, 0), R.drawable.list_background_playing));
        // Silence has no files, so its row shows the error background.
        assertTrue("an event without sounds", hasBackground(eventRow(panel, 2), R.drawable.list_background_error));
        assertFalse(root.findViewById(R.id.run_play_bt).isEnabled());
        assertTrue(root.findViewById(R.id.run_stop_bt).isEnabled());

        // A tap on Rain's row starts it, and a long press on Door stops it and returns its row to
        // the plain background.
        tap(panel.getListView(), 1);
        assertTrue(rain.isActivelyPlaying());
        longPress(panel.getListView(), 0);
        assertTrue(door.isStopped());
        assertTrue(hasBackground(eventRow(panel, 0), R.drawable.list_background));

        View volume = root.findViewById(R.id.volume_bar_wrapper);
        // Drags from near the right end to the middle of the bar's wrapper, which is expected to
        // lower both volumes.
        swipe(volume, volume.getWidth() - 2, 5, volume.getWidth() / 2f, 5);
        // The bounds are products: Rain below 0.6 × 0.6 = 0.36 and the background below 0.4 × 0.6
        // = 0.24.
        assertTrue(shadowOf(ReflectionHelpers.<android.media.MediaPlayer>getField(rain, "mMediaPlayer")).getLeftVolume() < 0.6f * 0.6f);
        assertTrue(shadowOf(ReflectionHelpers.<android.media.MediaPlayer>getField(scene.getBackMusicList(), "mMediaPlayer"))
                .getLeftVolume() < 0.4f * 0.6f);

        root.findViewById(R.id.run_pause_bt).performClick();
        assertTrue(scene.getBackMusicList().isPaused());
        assertTrue(hasBackground(eventRow(panel, 1), R.drawable.list_background_paused));
        // While the scene is paused, a tap does not start Door.
        tap(panel.getListView(), 0);
        assertTrue("taps wait for play", door.isStopped());

        // Play after a pause resumes both Rain and the background.
        root.findViewById(R.id.run_play_bt).performClick();
        assertTrue(rain.isActivelyPlaying());
        assertTrue(scene.getBackMusicList().isActivelyPlaying());

        root.findViewById(R.id.run_stop_bt).performClick();
        assertTrue(panel.isStopped());
        assertEquals(PlaybackState.STOPPED, panel.getPlaybackState());
        assertTrue(root.findViewById(R.id.run_play_bt).isEnabled());
    }

    @Test
    public void aSceneWithoutEventsShowsTheEnlargedIconBelowAVolumeBarThatWorksAllAcross() {
        RunFragment panel = panels(launch(storeScene("Void", null)).get()).get(0);

        // With no events the list is hidden and the icon takes the run_icon_size_extended width.
        assertEquals(View.GONE, panel.getListView().getVisibility());
        View icon = panel.getView().findViewById(R.id.run_icon);
        assertEquals(panel.getResources().getDimensionPixelSize(R.dimen.run_icon_size_extended), icon.getLayoutParams().width);

        SeekBar bar = (SeekBar) panel.getView().findViewById(R.id.run_volBar);
        int[] root = new int[2], barAt = new int[2], iconAt = new int[2];
        panel.getView().getLocationInWindow(root);
        bar.getLocationInWindow(barAt);
        icon.getLocationInWindow(iconAt);
        // The bar's position relative to the panel root at its vertical middle, because the swipe
        // is sent to the root in its own coordinates.
        float x = barAt[0] - root[0], y = barAt[1] - root[1] + bar.getHeight() / 2f;
        // A drag from half to a quarter of the bar's width, sent to the root, is expected to move
        // the bar below 40.
        swipe(panel.getView(), x + bar.getWidth() / 2f, y, x + bar.getWidth() / 4f, y);
        assertTrue(bar.getProgress() < 40);
        // The icon's top lies at or below the bar's bottom edge.
        assertTrue(iconAt[1] >= barAt[1] + bar.getHeight());
    }

    @Test
    public void addedScenesFillFivePanelsAndADismissBringsTheListBack() {
        for (String name : new String[] { "Market", "Crypt", "Forest", "Castle" }) {
            storeScene(name, null);
        }
        RunSceneActivity stage = launch(tavern).get();
        SceneListFragment list = ReflectionHelpers.getField(stage, "mAddNewScenesFragment");
        // Taps rows 1 to 4 of the add list, idling 1.1 s after each so the new panel settles in.
        for (int i = 1; i <= 4; i++) {
            tap(list.getListView(), i);
            idleFor(1100);
        }
        assertEquals(5, panels(stage).size());
        // With five panels the add list is removed from the stage.
        assertFalse(list.isAdded());

        RunFragment crypt = panels(stage).get(2);
        crypt.getView().findViewById(R.id.run_play_bt).performClick();
        View overlay = crypt.getView().findViewById(R.id.run_drag_overlay);
        // Dragging the overlay down by the panel's full height dismisses the panel; its scene
        // stops and the add list comes back.
        swipe(overlay, 10, 10, 10, crypt.getView().getHeight());
        idleFor(1100);

        assertEquals(4, panels(stage).size());
        assertFalse(panels(stage).contains(crypt));
        assertTrue(crypt.isStopped());
        assertTrue(list.isAdded());
    }

    @Test
    public void simpleStageReplacesTheFirstSceneAndKeepsPlaying() {
        Scene market = storeScene("Market", null);
        // With the simple stage, a tapped scene replaces the one panel and the panel keeps
        // playing.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(GlobalConstants.PREF_SIMPLE_STAGE, true).commit();
        RunSceneActivity stage = launch(tavern).get();
        panels(stage).get(0).getView().findViewById(R.id.run_play_bt).performClick();

        SceneListFragment list = ReflectionHelpers.getField(stage, "mAddNewScenesFragment");
        tap(list.getListView(), 1);
        idleFor(1100);

        assertEquals(1, panels(stage).size());
        RunFragment panel = panels(stage).get(0);
        assertEquals(market.getId(), panel.getScene().getId());
        assertEquals(PlaybackState.PLAYING, panel.getPlaybackState());
        assertTrue(tavern.getId() != panel.getScene().getId());
    }

    @Test
    public void globalEventsPanelTogglesItsEventsAndTakesItsVolumeBar() throws Exception {
        // With no global event stored, the stage puts no fragment in the global container.
        assertNull("no global events, no panel",
                launch(tavern).get().getSupportFragmentManager().findFragmentById(R.id.run_global_events_fragment_container));

        // A global event is stored first, so the second stage built below has the panel.
        SongsDragonsPersistence.getInstance().getGlobalEventsTable().persist(event("Thunder", false, false, sound("thunder.ogg", 5000)));
        RunSceneActivity stage = launch(tavern).get();
        RunFragment global = (RunFragment) stage.getSupportFragmentManager().findFragmentById(R.id.run_global_events_fragment_container);
        ListView events = global.getListView();
        tap(events, 0);
        SoundEvent thunder = (SoundEvent) events.getAdapter().getItem(0);
        assertTrue(thunder.isActivelyPlaying());

        View volume = global.getView().findViewById(R.id.volume_bar_wrapper);
        // A drag across nearly the whole wrapper, right to left, brings Thunder below 0.1.
        swipe(volume, volume.getWidth() - 2, 5, 2, 5);
        assertTrue(shadowOf(ReflectionHelpers.<android.media.MediaPlayer>getField(thunder, "mMediaPlayer")).getLeftVolume() < 0.1f);

        // A second tap pauses Thunder, and the container still holds the same fragment.
        tap(events, 0);
        assertTrue(thunder.isPaused());
        assertSame(global, stage.getSupportFragmentManager().findFragmentById(R.id.run_global_events_fragment_container));
    }

    /**
     * Collects the titles of the visible ActionBarSherlock menu items, which change with the
     * playback state.
     */
    static List<String> visibleMenu(RunSceneActivity stage) {
        com.actionbarsherlock.view.Menu menu = absMenu(stage);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    @Test
    public void actionBarAndAudioFocusActOnEveryPanelAndTheGlobalEvents() throws Exception {
        SongsDragonsPersistence.getInstance().getGlobalEventsTable().persist(event("Thunder", false, false, sound("thunder.ogg", 5000)));
        RunSceneActivity stage = launch(tavern).get();
        RunFragment panel = panels(stage).get(0);
        RunFragment global = (RunFragment) stage.getSupportFragmentManager().findFragmentById(R.id.run_global_events_fragment_container);
        panel.getView().findViewById(R.id.run_play_bt).performClick();
        tap(global.getListView(), 0);
        SoundEvent thunder = (SoundEvent) global.getListAdapter().getItem(0);
        // While something plays, only Pause all and Stop all are shown.
        assertEquals(List.of("Pause all", "Stop all"), visibleMenu(stage));

        clickMenu(stage, R.string.run_pause_all);
        assertEquals(PlaybackState.PAUSED, panel.getPlaybackState());
        assertTrue(thunder.isPaused());
        assertEquals(List.of("Resume all", "Stop all"), visibleMenu(stage));

        clickMenu(stage, R.string.run_resume_all);
        assertEquals(PlaybackState.PLAYING, panel.getPlaybackState());
        assertTrue(thunder.isActivelyPlaying());

        // Takes the listener from the last audio-focus request the stage made and calls it as the
        // system would.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) stage.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.PAUSED, panel.getPlaybackState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A transient loss pauses the scene, and the gain resumes what the loss paused.
        assertEquals("what the loss paused plays on", PlaybackState.PLAYING, panel.getPlaybackState());
        clickMenu(stage, R.string.run_pause_all);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A pause the user made before the loss stays after the gain.
        assertEquals("a pause of the user's stays", PlaybackState.PAUSED, panel.getPlaybackState());
        clickMenu(stage, R.string.run_resume_all);
        // A permanent loss stops the panel and the global events and hides every menu item.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(panel.isStopped());
        assertTrue(thunder.isStopped());
        assertEquals(List.of(), visibleMenu(stage));
    }

    @Test
    public void windowSettingsApplyAndLeavingStopsTheStage() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(GlobalConstants.PREF_FULLSCREEN, true).putBoolean(GlobalConstants.PREF_KEEP_SCREEN_ON, true).commit();
        // Built without launch, so the window flags are read right after setup.
        ActivityController<RunSceneActivity> controller = Robolectric.buildActivity(RunSceneActivity.class, intent(tavern)).setup();
        RunSceneActivity stage = controller.get();
        int flags = stage.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        RunFragment panel = panels(stage).get(0);
        panel.getView().findViewById(R.id.run_play_bt).performClick();

        // Without sound in background, pausing stops the panel and finishes the stage, unlike in
        // RunServiceTest.
        controller.pause();

        assertTrue(panel.isStopped());
        assertTrue(stage.isFinishing());
        controller.stop().destroy();
        // Lets the work posted during teardown run within this test.
        idleFor(1000);
    }
}
