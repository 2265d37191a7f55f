/*
 * Plain unit tests with no Android runtime: one checks that cloneNotId copies every setting except
 * the id, the other that EventList.updateById replaces only the element whose id matches.
 */
package com.evteren.songsanddragons.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evteren.songsanddragons.classes.sound.EventList;
import com.evteren.songsanddragons.classes.sound.SoundFile;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SoundEventTest {

    /**
     * Builds an event with a one-file list, so the copy's file list can be checked too.
     */
    private static SoundEvent event(int id, String name) {
        ArrayList<SoundFile> files = new ArrayList<SoundFile>(List.of(new SoundFile(1, "a.ogg", "/a.ogg", "/")));
        return new SoundEvent(id, name, "/door.png", true, false, 2, 7, 45, files, true);
    }

    @Test
    public void cloneNotIdCopiesEverySettingButTheId() {
        SoundEvent copy = event(4, "Door").cloneNotId();

        assertNull(copy.getId());
        assertEquals("Door", copy.getName());
        assertEquals("/door.png", copy.getImagePath());
        assertTrue(copy.isLoopable());
        assertEquals(2, copy.getDelayRangeStart());
        assertEquals(7, copy.getDelayRangeEnd());
        assertEquals(45, copy.getVolume());
        assertEquals("a.ogg", copy.getList().get(0).getName());
    }

    @Test
    public void updateByIdReplacesOnlyTheEventWithThatId() {
        EventList list = new EventList();
        list.add(event(1, "Door"));
        list.add(event(2, "Rain"));
        SoundEvent storm = event(2, "Storm");

        list.updateById(storm);
        // No element has id 9, so this call changes nothing and adds nothing.
        list.updateById(event(9, "Nowhere"));

        // assertSame shows the given object itself takes the slot, not a copy of it.
        assertSame(storm, list.get(1));
        assertEquals("Door", list.get(0).getName());
        assertEquals(2, list.size());
    }
}
