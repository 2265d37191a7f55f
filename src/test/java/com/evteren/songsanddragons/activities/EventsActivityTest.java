/*
 * Tests EventsActivity as it edits event 1 of a stored scene. Each test changes the views and then
 * reads the event back from the scenes table, so the assertions hold only if the editor saved
 * along the way. setUp builds a fresh database, a scene with one event and an open editor before
 * each test.
 */
package com.evteren.songsanddragons.activities;

import static com.evteren.songsanddragons.TestSupport.event;
import static com.evteren.songsanddragons.TestSupport.explorerRow;
import static com.evteren.songsanddragons.TestSupport.freshPersistence;
import static com.evteren.songsanddragons.TestSupport.idle;
import static com.evteren.songsanddragons.TestSupport.idleFor;
import static com.evteren.songsanddragons.TestSupport.image;
import static com.evteren.songsanddragons.TestSupport.row;
import static com.evteren.songsanddragons.TestSupport.sound;
import static com.evteren.songsanddragons.TestSupport.storeScene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.classes.SoundEvent;
import com.evteren.songsanddragons.classes.sound.SoundFile;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence;
import com.evteren.utils.fragments.FileExplorerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Native graphics mode makes Bitmap compress and decode real, which the image files and the header
 * image pick need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsActivityTest {

    private Scene scene;
    private ActivityController<EventsActivity> controller;
    private EventsActivity activity;

    @Before
    public void setUp() {
        freshPersistence();
        scene = storeScene("Tavern", "Town", event("Door", false, false));
        // The extras name the scene, event 1 within it, and that the event is not global.
        Intent intent = new Intent().putExtra(Scene.class.getCanonicalName(), scene.getId())
                .putExtra(SoundEvent.class.getCanonicalName(), 1).putExtra("com.evteren.globalEvent", false);
        controller = Robolectric.buildActivity(EventsActivity.class, intent).setup();
        activity = controller.get();
    }

    private SoundEvent stored() {
        // The event is read from the database rather than from the activity, so the assertions see
        // only what was saved.
        return SongsDragonsPersistence.getInstance().getScenesTable().findById(scene.getId()).findEventById(1);
    }

    private FileExplorerFragment explorer(String tag) {
        idle();
        // idle runs the fragment transaction that the click committed before the tag lookup.
        return (FileExplorerFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void everyEditIsStoredInTheSceneAndOutlivesARebuild() throws Exception {
        File picture = image("door.png", 32);
        sound("creak.mp3", 2000);
        sound("slam.wav", 2000);

        ((EditText) activity.findViewById(R.id.EV_eventName)).setText("Creaky door");
        // Each performClick flips its box from the false set in setUp to true.
        activity.findViewById(R.id.EV_checkAutoStart).performClick();
        activity.findViewById(R.id.EV_checkLoop).performClick();
        SeekBar volume = (SeekBar) activity.findViewById(R.id.EV_volBar);
        volume.setProgress(30);
        assertEquals("Vol: 30", ((TextView) activity.findViewById(R.id.EV_volLabel)).getText().toString());
        // setProgress does not end a touch, so onStopTrackingTouch is called here by hand; the
        // saved volume of 30 is asserted later.
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);

        activity.findViewById(R.id.EV_headerImage).performClick();
        explorerRow(explorer("set_image"), "door.png").performClick();
        activity.findViewById(R.id.EV_add_sound).performClick();
        FileExplorerFragment explorer = explorer("add_music");
        explorerRow(explorer, "creak.mp3").performClick();
        // Two rows are selected in the add_music explorer, and FE_OK then adds both to the event's
        // list.
        explorerRow(explorer, "slam.wav").performClick();
        explorer.getView().findViewById(R.id.FE_OK).performClick();
        idle();

        ListView sounds = (ListView) activity.findViewById(android.R.id.list);
        row(sounds, 0).findViewById(R.id.MLI_wrapper).performClick();
        // mPlayer is the adapter's preview player, read by reflection to show that tapping row 0
        // started it.
        ShadowMediaPlayer preview = shadowOf(ReflectionHelpers.<android.media.MediaPlayer>getField(sounds.getAdapter(), "mPlayer"));
        assertEquals(ShadowMediaPlayer.State.STARTED, preview.getState());
        row(sounds, 1).findViewById(R.id.MLI_imgDelete).performClick();
        // Half a second of clock lets any delayed work after the delete finish before the event is
        // read back.
        idleFor(500);

        SoundEvent event = stored();
        assertEquals("Creaky door", event.getName());
        assertTrue(event.isAutostart());
        assertTrue(event.isLoopable());
        assertEquals(30, event.getVolume());
        assertEquals(picture.getPath(), event.getImagePath());
        // Row 1, slam.wav, was deleted, so only creak.mp3 remains.
        assertEquals(1, event.getList().size());
        assertEquals("creak.mp3", event.getList().get(0).getName());

        // recreate takes the activity through destroy and create again, as a rotation does.
        controller.recreate();
        EventsActivity rebuilt = controller.get();
        assertEquals("Creaky door", ((EditText) rebuilt.findViewById(R.id.EV_eventName)).getText().toString());
        assertTrue(((CheckBox) rebuilt.findViewById(R.id.EV_checkLoop)).isChecked());
        // One child in the content view shows that the rebuilt activity did not stack a second
        // editor on the restored one.
        assertEquals("one editor", 1, ((android.view.ViewGroup) rebuilt.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void aSoundThatCannotLoadIsTriedAgainAndAnEventThatIsGoneOutlivesARebuild() {
        // The path does not exist, so the preview player cannot load this sound.
        SoundFile gone = new SoundFile(1, "gone.ogg", "/nowhere/gone.ogg", "/nowhere");
        Scene cellar = storeScene("Cellar", "Town", event("Drip", false, false, gone));
        // This intent has no globalEvent extra, unlike the one in setUp.
        Intent intent = new Intent().putExtra(Scene.class.getCanonicalName(), cellar.getId())
                .putExtra(SoundEvent.class.getCanonicalName(), 1);
        ListView sounds = (ListView) Robolectric.buildActivity(EventsActivity.class, intent).setup().get()
                .findViewById(android.R.id.list);
        // Like a device's player, stop() in the wrong state throws.
        shadowOf(ReflectionHelpers.<android.media.MediaPlayer>getField(sounds.getAdapter(), "mPlayer"))
                .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // The second tap acts on a player that the first tap could not prepare, and under ASSERT a
        // stop in the wrong state fails the test.
        row(sounds, 0).findViewById(R.id.MLI_wrapper).performClick();
        row(sounds, 0).findViewById(R.id.MLI_wrapper).performClick();

        // Event 7 does not exist, because the cellar scene holds only event 1.
        intent.putExtra(SoundEvent.class.getCanonicalName(), 7);
        EventsActivity rebuilt = Robolectric.buildActivity(EventsActivity.class, intent).setup().recreate().get();
        // No name field shows for an event that cannot be found, both at creation and after
        // recreate.
        assertNull("the empty editor", rebuilt.findViewById(R.id.EV_eventName));
    }

    @Test
    public void delayFieldsAreFixedWhenFocusMoves() {
        EditText name = (EditText) activity.findViewById(R.id.EV_eventName);
        EditText start = (EditText) activity.findViewById(R.id.EV_delayStart);
        EditText end = (EditText) activity.findViewById(R.id.EV_delayEnd);

        // The fixing happens on focus changes, so each edit is followed by moving focus to another
        // field.
        start.requestFocus();
        start.setText("5");
        end.requestFocus();
        assertEquals("moving into end below start, end gives way", "5", end.getText().toString());

        end.setText("3");
        name.requestFocus();
        assertEquals("leaving end below start, start gives way", "3", start.getText().toString());
        // After the fix, both ends are saved as 3.
        assertEquals(3, stored().getDelayRangeStart());
        assertEquals(3, stored().getDelayRangeEnd());

        start.requestFocus();
        // A single space counts as blank.
        start.setText(" ");
        end.requestFocus();
        assertEquals("a blank field becomes 0", "0", start.getText().toString());

        end.setText("-4");
        name.requestFocus();
        assertEquals("a negative becomes 0", "0", end.getText().toString());
        assertEquals(0, stored().getDelayRangeEnd());
    }
}
