/*
 * Tests MainActivity's scene list: category navigation, the changelog dialog, tapping a scene to
 * run it, the long-press action mode for edit and delete, and drag reordering. Each test starts
 * from freshPersistence. Each one checks what the list shows and also what the database or the
 * started intents hold.
 */
package com.evteren.songsanddragons.activities;

import static com.evteren.songsanddragons.TestSupport.freshPersistence;
import static com.evteren.songsanddragons.TestSupport.dragRow;
import static com.evteren.songsanddragons.TestSupport.event;
import static com.evteren.songsanddragons.TestSupport.idle;
import static com.evteren.songsanddragons.TestSupport.invoke;
import static com.evteren.songsanddragons.TestSupport.longPress;
import static com.evteren.songsanddragons.TestSupport.sound;
import static com.evteren.songsanddragons.TestSupport.tap;
import static com.evteren.songsanddragons.TestSupport.storeScene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.fragments.SceneListFragment;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence;
import com.evteren.songsanddragons.utils.GlobalConstants;
import com.actionbarsherlock.view.ActionMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        freshPersistence();
    }

    private static List<String> shownScenes(MainActivity activity) {
        // idle lets a pending list refresh run first. Only rows laid out as children are counted.
        idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.SGI_caption)).getText().toString());
        }
        return names;
    }

    @Test
    public void launchListsStoredScenesUnderTheCategoryNavigation() {
        storeScene("Tavern", "Town");
        storeScene("Crypt", "Dungeon");
        storeScene("Market", "Town");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Scenes appear in the order they were stored, not grouped by category.
        assertEquals(List.of("Tavern", "Crypt", "Market"), shownScenes(activity));
        List<String> categories = ReflectionHelpers.getField(activity, "mCategories");
        // mCategories starts with the all-categories entry and then lists each distinct category
        // once, so three scenes in two categories give 3 entries.
        assertEquals("All categories", categories.get(0));
        assertEquals(3, categories.size());
        assertTrue(categories.containsAll(List.of("Town", "Dungeon")));
        assertEquals(3, activity.getSupportActionBar().getNavigationItemCount());
    }

    @Test
    public void changelogShowsUntilItsOkIsPressed() {
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog changelog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(changelog.isShowing());
        changelog.dismiss();

        Robolectric.buildActivity(MainActivity.class).setup();
        changelog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("dismissed without OK, it comes back", changelog.isShowing());
        // Only the positive button marks the changelog as seen; dismissing it does not.
        changelog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // reset drops the earlier dialogs, so a null latest dialog proves that none was shown.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }

    @Test
    public void navigationFiltersScenesByCategory() {
        storeScene("Tavern", "Town");
        storeScene("Crypt", "Dungeon");
        storeScene("Market", "Town");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> categories = ReflectionHelpers.getField(activity, "mCategories");

        // Navigation indexes follow mCategories, so indexOf gives the item for a category.
        activity.getSupportActionBar().setSelectedNavigationItem(categories.indexOf("Town"));
        assertEquals(List.of("Tavern", "Market"), shownScenes(activity));

        activity.getSupportActionBar().setSelectedNavigationItem(categories.indexOf("Dungeon"));
        assertEquals(List.of("Crypt"), shownScenes(activity));

        activity.getSupportActionBar().setSelectedNavigationItem(0);
        assertEquals(3, shownScenes(activity).size());
        // Selecting the all-categories item again must not finish the activity.
        assertFalse(activity.isFinishing());
    }

    private static SceneListFragment sceneList(MainActivity activity) {
        return (SceneListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.scene_list_fragment_container);
    }

    private static void clickActionItem(SceneListFragment list, int id) {
        // The open action mode is read from the fragment by reflection, and one of its items is
        // then run as a tap would run it.
        ActionMode mode = ReflectionHelpers.getField(list, "mCurrentActionMode");
        invoke(mode.getMenu().findItem(id));
    }

    private static int rowsOf(String table, int sceneId) {
        // Opens the app's database file read-only on a separate connection, so only committed rows
        // are counted.
        String path = RuntimeEnvironment.getApplication().getDatabasePath(SongsDragonsPersistence.DATABASE_NAME).getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try {
            return (int) DatabaseUtils.queryNumEntries(db, table, "sceneId = ?", new String[] { String.valueOf(sceneId) });
        } finally {
            db.close();
        }
    }

    @Test
    public void tapRunsTheSceneWithItsFilteringCategory() {
        Scene tavern = storeScene("Tavern", "Town");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        tap(sceneList(activity).getListView(), 0);

        Intent run = shadowOf(activity).getNextStartedActivity();
        assertEquals(RunSceneActivity.class.getName(), run.getComponent().getClassName());
        assertEquals((int) tavern.getId(), run.getIntExtra(Scene.class.getCanonicalName(), 0));
        // With no category selected, the intent carries the all-categories label.
        assertEquals("All categories", run.getStringExtra(GlobalConstants.FILTERING_CATEGORY));
    }

    @Test
    public void afterTheLastSceneOfACategoryIsDeletedATapStillRunsWithTheListedCategory() {
        storeScene("Harbor Fog", "Coast");
        storeScene("Goblin Warren", "Caverns");
        storeScene("Lighthouse", "Coast");
        storeScene("Bandit Camp", "Castles");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> categories = ReflectionHelpers.getField(activity, "mCategories");
        // Row 1 is Goblin Warren, the only Caverns scene, so its delete empties that category.
        longPress(sceneList(activity).getListView(), 1);
        clickActionItem(sceneList(activity), R.id.MENU_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // mCategories was read before the delete. Each tap must still send the category that is
        // selected in the navigation.
        for (String category : new String[] { "Coast", "Castles" }) {
            activity.getSupportActionBar().setSelectedNavigationItem(categories.indexOf(category));
            idle();
            tap(sceneList(activity).getListView(), 0);
            assertEquals(category, shadowOf(activity).getNextStartedActivity().getStringExtra(GlobalConstants.FILTERING_CATEGORY));
        }
    }

    @Test
    public void longPressEditsOrDeletesTheSceneWithItsMusicEventsAndItems() throws Exception {
        Scene crypt = storeScene("Crypt", "Dungeon", event("Bats", false, false, sound("bats.mp3", 1000)));
        // Adding background music and persisting again gives the scene rows in the music table
        // too.
        crypt.getBackMusicList().getList().add(sound("drip.mp3", 1000));
        SongsDragonsPersistence.getInstance().getScenesTable().persist(crypt);
        storeScene("Tavern", "Town");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SceneListFragment list = sceneList(activity);

        // A long press on another row while the mode is open moves the mode to that row.
        longPress(list.getListView(), 1);
        longPress(list.getListView(), 0);
        // Edit opens SceneActivity for Crypt at row 0, the row that the second long press moved
        // the mode to.
        clickActionItem(list, R.id.MENU_edit);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(SceneActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals((int) crypt.getId(), edit.getIntExtra(Scene.class.getCanonicalName(), 0));

        longPress(list.getListView(), 0);
        clickActionItem(list, R.id.MENU_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // After the delete, only Tavern is listed, and no music, event or event item rows remain
        // for Crypt's id.
        assertEquals(1, list.getListAdapter().getCount());
        assertNull(SongsDragonsPersistence.getInstance().getScenesTable().findById(crypt.getId()));
        assertEquals(0, rowsOf("Scenes_BackgroundMusic", crypt.getId()));
        assertEquals(0, rowsOf("Scenes_SoundEvent", crypt.getId()));
        assertEquals(0, rowsOf("Scenes_SoundEvent_Item", crypt.getId()));
    }

    @Test
    public void draggingARowByItsGrabberStoresTheNewOrder() {
        storeScene("Tavern", "Town");
        storeScene("Crypt", "Dungeon");
        storeScene("Market", "Town");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Drags Tavern from row 0 to row 2.
        dragRow((ListView) activity.findViewById(android.R.id.list), 0, 2);

        // A new MainActivity reads the order from the database, so this checks that the order was
        // stored and not only shown.
        assertEquals(List.of("Crypt", "Market", "Tavern"), shownScenes(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }
}
