/*
 * Tests GlobalEventsActivity against the global events table. The activity is built from the
 * intent that MainActivity's menu starts, so the launch path is the real one. Event names are
 * compared in stored order through storedEvents from SceneEventsTest, which also supplies the copy
 * and delete helpers.
 */
package com.evteren.songsanddragons.activities;

import static com.evteren.songsanddragons.TestSupport.clickMenu;
import static com.evteren.songsanddragons.TestSupport.dragRow;
import static com.evteren.songsanddragons.TestSupport.event;
import static com.evteren.songsanddragons.TestSupport.freshPersistence;
import static com.evteren.songsanddragons.TestSupport.idle;
import static com.evteren.songsanddragons.TestSupport.longPress;
import static com.evteren.songsanddragons.TestSupport.row;
import static com.evteren.songsanddragons.TestSupport.storeScene;
import static com.evteren.songsanddragons.TestSupport.tap;
import static com.evteren.songsanddragons.activities.SceneEventsTest.copyTo;
import static com.evteren.songsanddragons.activities.SceneEventsTest.deleteSelected;
import static com.evteren.songsanddragons.activities.SceneEventsTest.storedEvents;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.classes.SoundEvent;
import com.evteren.songsanddragons.fragments.EventListFragment;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence.GlobalEventsTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlobalEventsActivityTest {

    private GlobalEventsTable global;
    private GlobalEventsActivity activity;
    private EventListFragment list;

    @Before
    public void setUp() {
        global = freshPersistence().getGlobalEventsTable();
        // Thunder is stored at row 0 and Rain at row 1, before any activity opens.
        global.persist(event("Thunder", false, false));
        global.persist(event("Rain", false, true));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        clickMenu(main, R.string.MAINMENU_globalEvents);
        // Robolectric does not start the next activity by itself, so the started intent is
        // replayed into a built GlobalEventsActivity.
        Intent started = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(GlobalEventsActivity.class, started).setup().get();
        list = (EventListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.global_events_list_fragment_container);
    }

    private List<String> stored() {
        return storedEvents(global.findAll());
    }

    @Test
    public void globalEventsAreAddedAndEditedInTheirOwnTable() {
        // The menu item titled with EV_eventName adds an event, growing the table from 2 to 3.
        clickMenu(activity, R.string.EV_eventName);
        assertEquals(3, global.findAll().size());

        tap(list.getListView(), 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("com.evteren.globalEvent", false));
        EventsActivity editor = Robolectric.buildActivity(EventsActivity.class, open).setup().get();
        ((EditText) editor.findViewById(R.id.EV_eventName)).setText("Storm");
        // Setting the name alone saves it to the global table, where it is found by the id in the
        // intent.
        assertEquals("Storm", global.findById(open.getIntExtra(SoundEvent.class.getCanonicalName(), 0)).getName());

        // A RESULT_OK result makes the list reload, so row 1 shows the new name.
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, null);
        idle();
        assertEquals("Storm", ((TextView) row(list.getListView(), 1).findViewById(R.id.SGI_caption)).getText().toString());
    }

    @Test
    public void copyingToASceneLeavesTheGlobalTableAsItWas() {
        Scene tavern = storeScene("Tavern", "Town");

        longPress(list.getListView(), 1);
        // Copies the long-pressed row, Rain, into the Tavern scene.
        copyTo(list, "Tavern");

        assertEquals(List.of("Rain"), storedEvents(
                SongsDragonsPersistence.getInstance().getScenesTable().findById(tavern.getId()).getEvents()));
        assertEquals(List.of("Thunder", "Rain"), stored());
    }

    @Test
    public void deletedAndReorderedEventsStayInTheTable() {
        global.persist(event("Wind", false, false));
        // Wind was stored after the activity was built, and delivering a result makes the list
        // reload and show it.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        idle();

        longPress(list.getListView(), 1);
        // Deleting row 1, Rain, leaves Thunder and Wind in their order.
        deleteSelected(list);
        assertEquals(List.of("Thunder", "Wind"), stored());

        // Wind, dragged from row 1 to row 0, is stored first.
        dragRow(list.getListView(), 1, 0);
        assertEquals(List.of("Wind", "Thunder"), stored());
    }
}
