/*
 * Covers the events page of SceneActivity, opened on a stored Tavern scene with two events. setUp
 * stores Crypt before Tavern, so Crypt gets id 1 and can be chosen as a copy target. setUp also
 * turns the pager to the events page and takes the EventListFragment by reflection. The tests add,
 * open, copy, delete and drag events, and rebuild the activity at different points. After each
 * change they read the event names back from the scenes table. The static helpers work through the
 * list's action mode and are package-visible so other tests can use them.
 */
package com.evteren.songsanddragons.activities;

import static com.evteren.songsanddragons.TestSupport.clickMenu;
import static com.evteren.songsanddragons.TestSupport.dragRow;
import static com.evteren.songsanddragons.TestSupport.event;
import static com.evteren.songsanddragons.TestSupport.freshPersistence;
import static com.evteren.songsanddragons.TestSupport.idle;
import static com.evteren.songsanddragons.TestSupport.invoke;
import static com.evteren.songsanddragons.TestSupport.longPress;
import static com.evteren.songsanddragons.TestSupport.row;
import static com.evteren.songsanddragons.TestSupport.storeScene;
import static com.evteren.songsanddragons.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.classes.SoundEvent;
import com.evteren.songsanddragons.fragments.EventListFragment;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence.ScenesTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A scene's events on SceneActivity's events page. */
@RunWith(RobolectricTestRunner.class)
public class SceneEventsTest {

    private ScenesTable scenes;
    private Scene tavern;
    private ActivityController<SceneActivity> controller;
    private SceneActivity activity;
    private EventListFragment list;

    @Before
    public void setUp() {
        // Storage is emptied first, so the two scenes stored below get ids 1 and 2.
        scenes = freshPersistence().getScenesTable();
        storeScene("Crypt", "Dungeon");
        tavern = storeScene("Tavern", "Town", event("Door", false, false), event("Rain", true, true));
        // The scene id travels under Scene's canonical class name, the key SceneActivity reads to
        // load a stored scene.
        Intent intent = new Intent().putExtra(Scene.class.getCanonicalName(), tavern.getId());
        controller = Robolectric.buildActivity(SceneActivity.class, intent).setup();
        activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.scenes_pager)).setCurrentItem(1);
        idle();
        list = ReflectionHelpers.getField(activity, "mEventListFragment");
    }

    /**
     * Returns names in stored order, so order mistakes show up as well as missing or extra events.
     */
    static List<String> storedEvents(List<SoundEvent> events) {
        List<String> names = new ArrayList<String>();
        for (SoundEvent event : events) {
            names.add(event.getName());
        }
        return names;
    }

    private List<String> stored() {
        return storedEvents(scenes.findById(tavern.getId()).getEvents());
    }

    /**
     * Copy targets are items in a submenu of the action-mode menu. The first item whose title
     * equals target is invoked. contentEquals is used because a menu title is a CharSequence and
     * may not be a String. If no title matches, an AssertionError is thrown instead of passing
     * silently.
     */
    static void copyTo(EventListFragment list, String target) {
        ActionMode mode = ReflectionHelpers.getField(list, "mCurrentActionMode");
        Menu menu = mode.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).hasSubMenu()) {
                Menu targets = menu.getItem(i).getSubMenu();
                for (int j = 0; j < targets.size(); j++) {
                    if (target.contentEquals(targets.getItem(j).getTitle())) {
                        invoke(targets.getItem(j));
                        return;
                    }
                }
            }
        }
        throw new AssertionError("No copy target " + target);
    }

    static void deleteSelected(EventListFragment list) {
        ActionMode mode = ReflectionHelpers.getField(list, "mCurrentActionMode");
        // Delete asks for confirmation first; the positive button performs it, and idling lets the
        // store and list refresh finish.
        invoke(mode.getMenu().findItem(R.id.MENU_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String actionModeTitle(EventListFragment list) {
        ActionMode mode = ReflectionHelpers.getField(list, "mCurrentActionMode");
        return mode.getTitle().toString();
    }

    @Test
    public void addedEventIsStoredAndATapOpensTheEditor() {
        clickMenu(activity, R.string.EV_eventName);
        // The menu item adds a blank event to the stored scene right away: 2 + 1 = 3.
        assertEquals(3, stored().size());

        tap(list.getListView(), 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals((int) tavern.getId(), open.getIntExtra(Scene.class.getCanonicalName(), 0));
        // Tapping row 1 starts EventsActivity with the scene id and the tapped event's id, 2 for
        // Rain.
        assertEquals(2, open.getIntExtra(SoundEvent.class.getCanonicalName(), 0));

        Scene edited = scenes.findById(tavern.getId());
        edited.getEvents().get(1).setName("Storm");
        // The edit is written straight to storage, as EventsActivity would, so the list must
        // reload from storage when the result comes back.
        scenes.persist(edited);
        shadowOf(activity).receiveResult(open, Activity.RESULT_OK, null);
        idle();
        assertEquals("Storm", ((TextView) row(list.getListView(), 1).findViewById(R.id.SGI_caption)).getText().toString());

        // The scene page keeps the list's events when it stores the scene.
        clickMenu(activity, R.string.EV_eventName);
        ((EditText) activity.findViewById(R.id.SC_sceneName)).setText("Inn");
        // The rename makes the scene page store the scene again; the expected list shows it used
        // the list's current events (Storm and both new ones), not the events it loaded at start.
        // Arrays.asList is used because List.of throws on null elements.
        assertEquals(Arrays.asList("Door", "Storm", null, null), stored());
    }

    @Test
    public void afterARebuildTheScenePageKeepsTheListsEvents() {
        controller.recreate();
        activity = controller.get();
        idle();
        clickMenu(activity, R.string.EV_eventName);
        ((EditText) activity.findViewById(R.id.SC_sceneName)).setText("Inn");
        // Even after a rebuild, storing from the scene page keeps the new event the list just
        // added.
        assertEquals(Arrays.asList("Door", "Rain", null), stored());

        Scene edited = scenes.findById(tavern.getId());
        edited.getEvents().get(0).setName("Gate");
        scenes.persist(edited);
        // The result is delivered by calling the method directly, so the reload happens without a
        // started EventsActivity.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        idle();
        // The fragment field is read again because the rebuild replaced the fragment that setUp
        // took.
        ListView rows = ((EventListFragment) ReflectionHelpers.getField(activity, "mEventListFragment")).getListView();
        assertEquals("Gate", ((TextView) row(rows, 0).findViewById(R.id.SGI_caption)).getText().toString());
    }

    @Test
    public void aRebuildThatGetsTheEditorsResultBeforeItShowsStoresWhatItShows() {
        Bundle saved = new Bundle();
        // The lifecycle is run by hand so the rebuilt activity gets the editor's result after
        // restoring its state but before it resumes and shows anything.
        controller.pause().saveInstanceState(saved).stop().destroy();
        controller = Robolectric.buildActivity(SceneActivity.class, activity.getIntent())
                .create(saved).start().restoreInstanceState(saved).postCreate(saved);
        controller.get().onActivityResult(1, Activity.RESULT_OK, null);
        activity = controller.resume().visible().get();
        idle();
        clickMenu(activity, R.string.EV_eventName);
        // Door and Rain survive, so receiving the result early did not leave the scene page with
        // an empty event list.
        assertEquals(Arrays.asList("Door", "Rain", null), stored());
    }

    @Test
    public void selectedEventsAreCopiedOrDeleted() {
        ListView rows = list.getListView();
        // A long press starts the action mode with that row selected; taps while it is active add
        // rows to the selection.
        longPress(rows, 0);
        assertEquals("1 selected", actionModeTitle(list));
        tap(rows, 1);
        assertEquals("2 selected", actionModeTitle(list));
        copyTo(list, "Global events");
        List<SoundEvent> global = SongsDragonsPersistence.getInstance().getGlobalEventsTable().findAll();
        assertEquals(List.of("Door", "Rain"), storedEvents(global));

        longPress(rows, 1);
        copyTo(list, "Crypt");
        // Crypt has id 1 because setUp stored it first.
        assertEquals(List.of("Rain"), storedEvents(scenes.findById(1).getEvents()));

        longPress(rows, 0);
        copyTo(list, "Tavern");
        // Copying to the scene being shown appends a copy to the end and also adds a row to the
        // visible list.
        assertEquals(List.of("Door", "Rain", "Door"), stored());
        assertEquals(3, rows.getAdapter().getCount());

        longPress(rows, 0);
        tap(rows, 1);
        deleteSelected(list);
        // Rows 0 and 1 (Door and Rain) are deleted, leaving only the appended copy of Door.
        assertEquals(List.of("Door"), stored());
        assertEquals(1, rows.getAdapter().getCount());
    }

    @Test
    public void draggingAnEventStoresTheNewOrder() {
        dragRow(list.getListView(), 1, 0);
        // Dragging row 1 onto row 0 stores the new order at once.
        assertEquals(List.of("Rain", "Door"), stored());
    }
}
