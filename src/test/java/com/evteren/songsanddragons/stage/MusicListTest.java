/*
 * Tests MusicList playback through its two kinds, BackgroundMusicList and SoundEvent, the latter
 * built by TestSupport.event. The players inside a list are read by reflection from the fields
 * mMediaPlayer and mSecondaryMediaPlayer, and their states and data sources come from
 * Robolectric's ShadowMediaPlayer. A track's end is reached either by idleFor moving the clock
 * past its length, which sound gives in milliseconds, or by calling onCompletion directly. Reports
 * records every state a list reports, in order, so one list can be checked against expected
 * sequences of play, stop and error.
 */
package com.evteren.songsanddragons.stage;

import static com.evteren.songsanddragons.TestSupport.event;
import static com.evteren.songsanddragons.TestSupport.idleFor;
import static com.evteren.songsanddragons.TestSupport.sound;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.evteren.songsanddragons.classes.BackgroundMusicList;
import com.evteren.songsanddragons.classes.SoundEvent;
import com.evteren.songsanddragons.classes.sound.MusicList;
import com.evteren.songsanddragons.classes.sound.SoundFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playback rules of MusicList, through BackgroundMusicList and SoundEvent. */
@RunWith(RobolectricTestRunner.class)
public class MusicListTest {

    /**
     * A file whose path does not exist; the lists are expected to drop it when they draw it.
     */
    private static final SoundFile MISSING = new SoundFile(1, "gone.ogg", "/nowhere/gone.ogg", "/nowhere");

    /**
     * Reads a player field by reflection, which is null while the list has not created that
     * player.
     */
    private static MediaPlayer player(MusicList list, String field) {
        return ReflectionHelpers.getField(list, field);
    }

    /**
     * The data source as text, used to tell which track a player holds.
     */
    private static String source(MediaPlayer player) {
        return shadowOf(player).getDataSource().toString();
    }

    /**
     * Wraps List.of in an ArrayList because the lists remove missing files from the list they are
     * given, and List.of cannot be changed.
     */
    private static ArrayList<SoundFile> files(SoundFile... files) {
        return new ArrayList<SoundFile>(List.of(files));
    }

    /** Records what the list reports. */
    private static class Reports implements MusicList.PlaybackStateCallback {
        final List<String> seen = new ArrayList<String>();
        public void onPlaybackStop() { seen.add("stop"); }
        public void onPlaybackPlay() { seen.add("play"); }
        public void onPlaybackPause() { seen.add("pause"); }
        public void onPlaybackResume() { seen.add("resume"); }
        public void onPlaybackError(int errorCode) { seen.add("error " + errorCode); }
    }

    @Test
    public void oneLoopableTrackLoopsOnOnePlayerAndAnotherEndsOnce() throws Exception {
        BackgroundMusicList music = new BackgroundMusicList(files(sound("lute.mp3", 60000)), false, false);
        music.startPlayback();
        // 61 s runs past the 60 s track, yet the player is still STARTED and no second player
        // exists, so a single track loops on its one player.
        idleFor(61000);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(music, "mMediaPlayer")).getState());
        assertNull(player(music, "mSecondaryMediaPlayer"));
        assertTrue(music.isActivelyPlaying());
        music.stopPlayback();

        SoundEvent door = event("Door", false, false, sound("door.ogg", 2000));
        Reports reports = new Reports();
        door.setObserver(reports);
        door.startPlayback();
        // 2.1 s passes the 2 s track, and the observer sees play and then stop, so this event
        // plays once.
        idleFor(2100);
        assertTrue(door.isStopped());
        assertEquals(List.of("play", "stop"), reports.seen);
    }

    @Test
    public void severalLoopableTracksSwapTwoPlayersAndShuffleWalksThemAll() throws Exception {
        BackgroundMusicList music = new BackgroundMusicList(
                files(sound("a.mp3", 60000), sound("b.mp3", 60000), sound("c.mp3", 60000)), true, true, 40);
        // With several tracks both players are prepared at the start, the secondary one holding
        // the next track.
        music.startPlayback();
        MediaPlayer first = player(music, "mMediaPlayer");
        MediaPlayer second = player(music, "mSecondaryMediaPlayer");
        Set<String> played = new HashSet<String>(List.of(source(first), source(second)));

        // A completion swaps the roles: the former secondary becomes the main player, and the
        // first player is loaded with the track after that.
        music.onCompletion(first);

        assertSame(second, player(music, "mMediaPlayer"));
        assertSame(first, player(music, "mSecondaryMediaPlayer"));
        played.add(source(first));
        // Three players' sources give three different tracks, for example a, b and then c, so the
        // shuffled order covers every track before any repeats.
        assertEquals("a shuffled order plays every track before repeating", 3, played.size());
        music.stopPlayback();
    }

    @Test
    public void aDelayRangeWaitsBetweenTracks() throws Exception {
        SoundEvent bells = event("Bells", false, true, sound("bells.ogg", 1000), sound("gong.ogg", 1000));
        // A range of 5 to 5 gives a fixed wait; the test never waits it out and only checks the
        // state during the wait.
        bells.setDelayRangeStart(5);
        bells.setDelayRangeEnd(5);
        bells.startPlayback();
        assertNull("no second player with a delay", player(bells, "mSecondaryMediaPlayer"));

        bells.onCompletion(player(bells, "mMediaPlayer"));
        assertTrue(bells.isListRunning());
        // After the completion the list still counts as running but is not actively playing,
        // because it is in the wait; pause, resume and stop must work from there.
        assertFalse(bells.isActivelyPlaying());
        bells.pausePlayback();
        assertTrue(bells.isPaused());
        bells.resumePlayback();
        assertTrue(bells.isListRunning());
        bells.stopPlayback();
        assertTrue(bells.isStopped());

        SoundEvent bell = event("Church Bell", true, true, sound("bell.ogg", 1000));
        bell.setDelayRangeStart(1);
        bell.setDelayRangeEnd(2);
        bell.startPlayback();
        bell.onCompletion(player(bell, "mMediaPlayer"));
        // Even a single-file event with a delay waits before it repeats, rather than looping on
        // its player.
        assertTrue("one file waits too", bell.isListRunning());
        assertFalse(bell.isActivelyPlaying());
        bell.stopPlayback();
    }

    @Test
    public void missingFilesAreDroppedAndEmptyListsEndAsTheirKindSays() throws Exception {
        // Whether it is drawn at the start or for the next track, the missing file goes.
        SoundFile rain = sound("rain.ogg", 30000);
        SoundFile wind = sound("wind.ogg", 30000);
        // Twenty rounds, because the shuffle may draw MISSING either at the start or as the next
        // track, and the test must meet both cases.
        for (int i = 0; i < 20; i++) {
            BackgroundMusicList music = new BackgroundMusicList(files(rain, MISSING, wind), true, false, 40);
            music.startPlayback();
            music.onCompletion(player(music, "mMediaPlayer"));
            assertEquals(List.of(rain, wind), music.getList());
            assertTrue(music.isActivelyPlaying());
            music.stopPlayback();
        }

        // A background whose only file is missing plays silently and accepts every call, while the
        // event below with no files reports an error and stays stopped.
        BackgroundMusicList silent = new BackgroundMusicList(files(MISSING), false, false);
        silent.startPlayback();
        assertTrue("an empty background plays silently", silent.isActivelyPlaying());
        silent.pausePlayback();
        silent.resumePlayback();
        silent.stopPlayback();
        assertTrue(silent.isStopped());

        SoundEvent empty = event("Empty", true, false);
        Reports reports = new Reports();
        empty.setObserver(reports);
        empty.startPlayback();
        assertEquals(List.of("error " + MusicList.PlaybackStateCallback.ERROR_NO_VALID_FILE), reports.seen);
        empty.changePlayback();
        assertTrue("an error stays", empty.isStopped());
    }

    @Test
    public void aMissingNextTrackIsDrawnAgainWhenPlaybackResumes() throws Exception {
        SoundFile a = sound("a.mp3", 60000);
        SoundFile b = sound("b.mp3", 60000);
        BackgroundMusicList music = new BackgroundMusicList(files(a, b), true, false, 40);
        music.startPlayback();
        music.pausePlayback();
        // The shuffled order comes round to the playing track next, and its file is gone.
        boolean aPlays = shadowOf(player(music, "mMediaPlayer")).getDataSource().equals(DataSource.toDataSource(a.getPath()));
        new File((aPlays ? a : b).getPath()).delete();
        music.resumePlayback();
        assertTrue(music.isActivelyPlaying());
        // On resume the deleted track is dropped and the other one plays.
        assertEquals(List.of(aPlays ? b : a), music.getList());
        music.stopPlayback();
    }

    @Test
    public void aFileThatCannotBePlayedEndsTheListInAnError() throws Exception {
        SoundFile a = sound("a.mp3", 60000);
        SoundFile b = sound("b.mp3", 60000);
        SoundEvent door = event("Door", false, false, a);
        BackgroundMusicList music = new BackgroundMusicList(files(a, b), true, false, 40);
        Reports reports = new Reports();
        music.setObserver(reports);
        music.startPlayback();
        for (SoundFile file : List.of(a, b)) {
            // From here on, setting either path as a data source throws; the music that has
            // already started keeps playing until it needs another track.
            ShadowMediaPlayer.addException(DataSource.toDataSource(file.getPath()), new IOException("unreadable"));
        }

        door.setObserver(reports);
        door.startPlayback();
        assertTrue(door.isStopped());
        String error = "error " + MusicList.PlaybackStateCallback.ERROR_NO_VALID_FILE;
        // Reports is shared by both lists, so the first entry is the music's play and the second
        // is the door's error.
        assertEquals(List.of("play", error), reports.seen);

        music.onCompletion(player(music, "mMediaPlayer"));
        // The first completion finds no prepared successor waiting.
        assertNull("no unprepared player waits to take over", player(music, "mSecondaryMediaPlayer"));
        // The second completion has to draw a new track, which fails.
        music.onCompletion(player(music, "mMediaPlayer"));
        assertFalse("the next track is drawn again", music.isActivelyPlaying());
        // The stop after the failed draw is not there yet when onCompletion returns, so the loop
        // polls up to 200 × 10 ms = 2 s for it.
        for (int i = 0; i < 200 && !music.isStopped(); i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of("play", error, error), reports.seen);
    }

    @Test
    public void callsFromAWrongStateThrowAndReport() throws Exception {
        SoundEvent door = event("Door", false, false, sound("door.ogg", 30000));
        Reports reports = new Reports();
        door.setObserver(reports);
        // Stop, pause and resume on a list that never started must each throw and report
        // ERROR_WRONG_STATE.
        Runnable[] wrong = { door::stopPlayback, door::pausePlayback, door::resumePlayback };
        for (Runnable call : wrong) {
            try {
                call.run();
                fail();
            } catch (RuntimeException expected) {
            }
        }
        door.startPlayback();
        try {
            door.startPlayback();
            fail();
        } catch (RuntimeException expected) {
        }
        String wrongState = "error " + MusicList.PlaybackStateCallback.ERROR_WRONG_STATE;
        // Three wrong-state reports, then play, then one more for the second start.
        assertEquals(List.of(wrongState, wrongState, wrongState, "play", wrongState), reports.seen);
        door.stopPlayback();
    }
}
