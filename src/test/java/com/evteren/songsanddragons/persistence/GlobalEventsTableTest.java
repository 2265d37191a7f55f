/*
 * Tests the global events table against fresh storage: insert versus update, how persist treats a
 * delay range whose end is below its start, sound items stored with an event, deleting an event
 * together with its items, and how bulkPersist numbers new events after the highest id.
 */
package com.evteren.songsanddragons.persistence;

import static com.evteren.songsanddragons.TestSupport.event;
import static com.evteren.songsanddragons.TestSupport.freshPersistence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evteren.songsanddragons.classes.SoundEvent;
import com.evteren.songsanddragons.classes.sound.SoundFile;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence.GlobalEventsTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlobalEventsTableTest {

    private GlobalEventsTable table;

    @Before
    public void setUp() {
        table = freshPersistence().getGlobalEventsTable();
    }

    private static SoundFile file(String name) {
        // Items all live in /sfx; the leading 0 is passed through as given.
        return new SoundFile(0, name, "/sfx/" + name, "/sfx");
    }

    @Test
    public void persistInsertsOnceThenUpdatesWithItemsAndAnOrderedDelay() {
        SoundEvent thunder = event("Thunder", true, false, file("a.ogg"), file("b.ogg"));
        thunder.setDelayRangeStart(8);
        // The end is set below the start, so the test can see how persist orders the range.
        thunder.setDelayRangeEnd(3);
        assertTrue(table.persist(thunder));
        // persist returned true for a new row, and it raised the in-memory end to the start, 8,
        // instead of leaving 3.
        assertEquals(8, thunder.getDelayRangeEnd());

        thunder.getList().remove(0);
        thunder.setName("Storm");
        // The second persist of the same event is an update and returns false.
        assertFalse(table.persist(thunder));

        SoundEvent stored = table.findById(thunder.getId());
        assertEquals("Storm", stored.getName());
        assertTrue(stored.isAutostart());
        assertEquals(8, stored.getDelayRangeStart());
        assertEquals(8, stored.getDelayRangeEnd());
        assertEquals(1, stored.getList().size());
        assertEquals("b.ogg", stored.getList().get(0).getName());
        // After a.ogg is removed, b.ogg is the only item and is stored with seq 1.
        assertEquals(1, stored.getList().get(0).getSeq());
        assertNull(table.findById(99));
    }

    @Test
    public void deleteTakesTheItemsAndBulkPersistNumbersNewEventsAfterTheHighest() {
        SoundEvent first = event("First", false, false, file("x.ogg"));
        table.persist(first);
        // delete returns 1, the number of events it removed.
        assertEquals(1, table.delete(first));
        SoundEvent again = event("Again", false, false);
        table.persist(again);
        // With the table empty again, the next id is 1 once more, so ids restart after the highest
        // remaining one.
        assertEquals(1, (int) again.getId());
        // The reused id 1 shows no items, so x.ogg's item was deleted with First and did not
        // attach to the new event.
        assertEquals("a deleted event's items go with it", 0, table.findById(1).getList().size());

        again.setName("Again, renamed");
        SoundEvent second = event("Second", false, false);
        SoundEvent third = event("Third", false, false);
        // Again already has id 1 and is updated; Second and Third are new and numbered after the
        // highest id, giving 2 and 3.
        table.bulkPersist(List.of(again, second, third));

        assertEquals(2, (int) second.getId());
        assertEquals(3, (int) third.getId());
        assertEquals("Again, renamed", table.findById(1).getName());
    }
}
