/*
 * Checks that converting plain files into sound files numbers them on from a given start and takes
 * each one's name, full path and parent directory from the file itself.
 */
package com.evteren.songsanddragons.utils;

import static org.junit.Assert.assertEquals;

import com.evteren.songsanddragons.classes.sound.SoundFile;

import org.junit.Test;

import java.io.File;
import java.util.List;

public class MediaSearchUtilsTest {

    @Test
    public void filesAreNumberedOnFromTheInitialSequence() {
        List<SoundFile> files = MediaSearchUtils.convertFilesToSoundFiles(
                List.of(new File("/music/a.mp3"), new File("/music/b.ogg")), 5);

        // With a start of 5, the second file in the list (index 1) comes back with sequence 6.
        assertEquals(6, files.get(1).getSeq());
        assertEquals("b.ogg", files.get(1).getName());
        assertEquals("/music/b.ogg", files.get(1).getPath());
        assertEquals("/music", files.get(1).getDirectory());
    }
}
