/*
 * Checks the scenes table against a fresh database under Robolectric. The tests cover how ids are
 * given out, a persist that rewrites a scene's child rows, the order and category queries over
 * placeholders, and adding an event to a stored scene. setUp takes a new table from
 * freshPersistence before every test, so no rows carry over. storeScene puts the starting scenes
 * in, and the table's own calls then read and change them.
 */
package com.evteren.songsanddragons.persistence;

import static com.evteren.songsanddragons.TestSupport.event;
import static com.evteren.songsanddragons.TestSupport.freshPersistence;
import static com.evteren.songsanddragons.TestSupport.storeScene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.classes.ScenePlaceholder;
import com.evteren.songsanddragons.classes.SoundEvent;
import com.evteren.songsanddragons.classes.sound.SoundFile;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence.ScenesTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScenesTableTest {

    /**
     * Scenes table of the persistence that setUp has just reset; it is replaced before every test.
     */
    private ScenesTable table;

    @Before
    public void setUp() {
        table = freshPersistence().getScenesTable();
    }

    /**
     * Builds a sound file with id 0 under /music. These tests only store rows and read them back,
     * and nothing plays the file.
     */
    private static SoundFile file(String name) {
        return new SoundFile(0, name, "/music/" + name, "/music");
    }

    /**
     * Reduces placeholders to their names, so an expected order can be compared with a plain list.
     */
    private static List<String> names(List<ScenePlaceholder> placeholders) {
        List<String> names = new ArrayList<String>();
        for (ScenePlaceholder placeholder : placeholders) {
            names.add(placeholder.getName());
        }
        return names;
    }

    @Test
    public void idsFollowTheHighestStoredOne() {
        assertEquals(1, (int) storeScene("A", null).getId());
        Scene b = storeScene("B", null);
        assertEquals(2, (int) b.getId());
        table.delete(b);
        assertEquals("the highest id is free again", 2, (int) storeScene("C", null).getId());
    }

    @Test
    public void updateRewritesAndRenumbersChildRows() {
        SoundEvent bats = event("Bats", true, false, file("a.mp3"), file("b.mp3"));
        bats.setDelayRangeStart(5);
        bats.setDelayRangeEnd(2);
        Scene crypt = storeScene("Crypt", "Dungeon", event("Wind", false, true), bats);
        crypt.getBackMusicList().getList().add(file("drip.mp3"));
        crypt.getBackMusicList().getList().add(file("echo.mp3"));
        // The scene already exists from storeScene, so this persist is an update that adds the two
        // background tracks.
        table.persist(crypt);

        // The scene is reloaded so that its objects carry the stored ids and sequence numbers that
        // the second persist updates.
        crypt = table.findById(crypt.getId());
        crypt.getBackMusicList().getList().remove(0);
        crypt.getEvents().remove(0);
        table.persist(crypt);

        Scene stored = table.findById(crypt.getId());
        assertEquals(1, stored.getBackMusicList().getList().size());
        assertEquals("echo.mp3", stored.getBackMusicList().getList().get(0).getName());
        // echo.mp3 was second before drip.mp3 was removed and is expected at sequence 1 now, so
        // the sequences are renumbered, not left with gaps.
        assertEquals(1, stored.getBackMusicList().getList().get(0).getSeq());
        assertEquals(1, stored.getEvents().size());
        SoundEvent event = stored.getEvents().get(0);
        assertEquals("Bats", event.getName());
        // Bats was stored as the second event and is expected under id 1 once Wind is gone, so
        // event ids are renumbered too.
        assertEquals(1, (int) event.getId());
        assertEquals(2, event.getList().size());
        assertEquals("b.mp3", event.getList().get(1).getName());
        assertTrue(event.isAutostart());
        assertEquals("an end below the start is raised to it", 5, event.getDelayRangeEnd());
    }

    @Test
    public void placeholdersFollowTheStoredOrderAndCategory() {
        Scene tavern = storeScene("Tavern", "Town");
        Scene crypt = storeScene("Crypt", "Dungeon");
        Scene market = storeScene("Market", "Town");
        // Void has an empty category and is never given an order, yet the expected list puts it
        // ahead of the three ordered scenes.
        storeScene("Void", "");
        // Only the id of the placeholder is set and the other three fields are null, so only the
        // id picks the row.
        table.updateOrder(new ScenePlaceholder(market.getId(), null, null, null), 0);
        table.updateOrder(new ScenePlaceholder(tavern.getId(), null, null, null), 1);
        table.updateOrder(new ScenePlaceholder(crypt.getId(), null, null, null), 2);

        assertEquals(List.of("Void", "Market", "Tavern", "Crypt"), names(table.findAllPlaceholders()));
        assertEquals(List.of("Market", "Tavern"), names(table.findPlaceholdersByCategory("Town")));
        // Four scenes give two categories, because Town is counted once and Void's empty category
        // is not counted.
        List<String> categories = table.getAllCategories();
        assertEquals(2, categories.size());
        assertTrue(categories.containsAll(List.of("Town", "Dungeon")));
        // Loads the whole scene behind the single Dungeon placeholder.
        assertEquals("Crypt", table.findByPlaceholder(table.findPlaceholdersByCategory("Dungeon").get(0)).getName());
    }

    @Test
    public void addEventToSceneAppendsItAsTheLastEvent() {
        Scene crypt = storeScene("Crypt", "Dungeon", event("Wind", false, true));

        // addEventToScene takes the scene id rather than the object, so crypt is not changed in
        // memory and the result is read back through findById.
        table.addEventToScene(event("Bats", false, false, file("bats.ogg")), crypt.getId());

        // Wind holds event id 1, so the appended event is expected under id 2.
        SoundEvent added = table.findById(crypt.getId()).findEventById(2);
        assertEquals("Bats", added.getName());
        assertEquals("bats.ogg", added.getList().get(0).getName());
    }
}
