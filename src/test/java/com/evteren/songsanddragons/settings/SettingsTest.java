/*
 * Drives the options screen as a user would. setUp opens MainActivity, picks the options menu item
 * and builds SDConfigurationsActivity from the intent that was started. tapSetting clicks the
 * preference row with a given title, runStarted builds whatever activity that click started, and
 * confirm presses the positive button of the newest dialog. The tests check that toggles reach the
 * theme and the music lists, that backup and restore go through one external-storage file, that
 * three entries hand a view intent on, and that the backup agent covers the preferences and the
 * database.
 */
package com.evteren.songsanddragons.settings;

import static com.evteren.songsanddragons.TestSupport.clickMenu;
import static com.evteren.songsanddragons.TestSupport.freshPersistence;
import static com.evteren.songsanddragons.TestSupport.idle;
import static com.evteren.songsanddragons.TestSupport.storeScene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.SongsAndDragonsBackupHelper;
import com.evteren.songsanddragons.activities.MainActivity;
import com.evteren.songsanddragons.activities.SDConfigurationsActivity;
import com.evteren.songsanddragons.activities.small.DonateActivity;
import com.evteren.songsanddragons.activities.small.ForumActivity;
import com.evteren.songsanddragons.activities.small.GuideActivity;
import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * File that backup and restore are expected to use, in the root of external storage; the tests
     * check for it and delete it.
     */
    private final File backup = new File(Environment.getExternalStorageDirectory(), "SongsAndDragons.backup");
    /**
     * Kept so it can be handed the settings result in the backup test.
     */
    private MainActivity main;
    private SDConfigurationsActivity settings;

    @Before
    public void setUp() {
        // Resets the database before any activity reads it; the tests later reach it again through
        // SongsDragonsPersistence.getInstance().
        freshPersistence();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // clickMenu only records the start, and the next line builds the activity from that
        // recorded intent, so it gets the extras MainActivity sent.
        clickMenu(main, R.string.MAINMENU_options);
        settings = (SDConfigurationsActivity) Robolectric.buildActivity(SDConfigurationsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps the settings row with this title, as the preference list does. */
    private void tapSetting(int titleRes) {
        // The preference screen keeps its rows in the ListView with id android.R.id.list.
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            // contentEquals compares the CharSequence title without needing a String; rows that
            // are not a Preference are passed over.
            if (row instanceof Preference && settings.getString(titleRes).contentEquals(((Preference) row).getTitle())) {
                // performItemClick with a null view and the row id goes through the list's
                // item-click listener, as a real tap does.
                list.performItemClick(null, i, rows.getItemId(i));
                // Lets posted work, such as a dialog or an activity start, run before the caller
                // looks at the result.
                idle();
                return;
            }
        }
        // A title with no matching row fails the test instead of doing nothing.
        throw new AssertionError("No setting " + settings.getString(titleRes));
    }

    /** Runs the activity the settings just started, as the system would. */
    private Activity runStarted() {
        // Takes and removes the oldest recorded start, so each call handles a new one; when
        // nothing was started the intent is null and intentClass throws.
        Intent started = shadowOf(settings).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(intentClass(started), started).setup().get();
        idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> intentClass(Intent intent) {
        // Loads the class named by the intent's component through the test class loader so
        // Robolectric can build that activity; the cast is unchecked because loadClass returns a
        // raw Class.
        return (Class<? extends Activity>) ReflectionHelpers.loadClass(SettingsTest.class.getClassLoader(),
                intent.getComponent().getClassName());
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void settingsTakeEffectWhereTheyAreRead() {
        // Reads the count before the tap, so the assertion checks for a rise whatever setup did.
        int backups = shadowOf(new BackupManager(app)).getDataChangedCount();
        tapSetting(R.string.OPT_darkTheme);
        assertTrue("a change asks for an Android backup", shadowOf(new BackupManager(app)).getDataChangedCount() > backups);
        tapSetting(R.string.OPT_fadeEffect);
        tapSetting(R.string.OPT_shuffleList);

        // A new MainActivity reads the preferences again, and getThemeResId is private, so it is
        // called by reflection.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.style.Theme_SongsAndDragons_Dark, (int) ReflectionHelpers.<Integer>callInstanceMethod(next, "getThemeResId"));
        // The scene is stored after the toggles and then reloaded, and the test expects its
        // background list to carry both flags that were switched on.
        Scene scene = SongsDragonsPersistence.getInstance().getScenesTable().findById(storeScene("Tavern", null).getId());
        assertTrue(ReflectionHelpers.<Boolean>getField(scene.getBackMusicList(), "mUsesFadeEffect"));
        assertTrue(ReflectionHelpers.<Boolean>getField(scene.getBackMusicList(), "mUsesShuffleList"));

        tapSetting(R.string.OPT_openSource);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Leaving with back must set RESULT_OK, which MainActivity acts on in the backup test.
        settings.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void backupThenRestoreBringsADeletedSceneBack() {
        // The open helper is reached by reflection to turn on write-ahead logging, so the backup
        // must include rows that are still in the log; the true result shows the mode took effect.
        SQLiteOpenHelper helper = ReflectionHelpers.getField(SongsDragonsPersistence.getInstance(), "mOpenHelper");
        assertTrue("the write-ahead log holds the newest rows", helper.getWritableDatabase().enableWriteAheadLogging());
        Scene tavern = storeScene("Tavern", "Town");
        tapSetting(R.string.OPT_DBBackup);
        // The backup runs in the started activity, which is expected to finish once the file is
        // written.
        assertTrue(runStarted().isFinishing());
        assertTrue(backup.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(backup.getPath()));

        // The scene is deleted after the backup, so only a restore can bring it back.
        SongsDragonsPersistence.getInstance().getScenesTable().delete(tavern);
        tapSetting(R.string.OPT_DBBackup);
        // With the file already there, the second tap asks first and starts nothing; the no button
        // then leaves the first backup as it was.
        assertNull("an existing backup is only overwritten after a yes", shadowOf(settings).peekNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        tapSetting(R.string.OPT_DBRestore);
        // Restore asks for a yes before it starts its activity.
        confirm();
        runStarted();
        assertEquals("Tavern", SongsDragonsPersistence.getInstance().getScenesTable().findById(tavern.getId()).getName());
        // Hands MainActivity the result the settings screen returns so it rebuilds its scene list;
        // the one row is the restored Tavern.
        shadowOf(main).receiveResult(new Intent(main, SDConfigurationsActivity.class), Activity.RESULT_OK, null);
        assertEquals(1, ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void restoreWithoutABackupChangesNothing() {
        storeScene("Tavern", "Town");
        // Makes sure no backup file exists; delete does nothing if it is already absent.
        backup.delete();
        tapSetting(R.string.OPT_DBRestore);
        confirm();
        runStarted();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No backup"));
        // The scene stored before the restore attempt is still the only one.
        assertEquals(1, SongsDragonsPersistence.getInstance().getScenesTable().findAllPlaceholders().size());
    }

    @Test
    public void guideForumAndDonateHandTheirAddressToAViewer() {
        // The three entries share one flow: the tap starts a small activity, which starts a view
        // intent with an absolute URI and finishes itself.
        for (int title : new int[] { R.string.OPT_guide, R.string.OPT_forum, R.string.OPT_donate }) {
            tapSetting(title);
            Activity small = runStarted();
            // Any of the three classes is accepted, so the loop does not tie each title to its own
            // activity.
            assertTrue(List.of(GuideActivity.class, ForumActivity.class, DonateActivity.class).contains(small.getClass()));
            Intent viewer = shadowOf(small).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, viewer.getAction());
            assertTrue(viewer.getData().isAbsolute());
            assertTrue(small.isFinishing());
        }
    }

    @Test
    public void backupAgentKeepsThePreferencesAndTheDatabase() throws Exception {
        storeScene("Tavern", "Town");
        // The manifest must name this helper as the application's backup agent, or the agent built
        // below would never run.
        assertEquals(SongsAndDragonsBackupHelper.class.getName(), app.getApplicationInfo().backupAgentName);
        SongsAndDragonsBackupHelper agent = Robolectric.buildBackupAgent(SongsAndDragonsBackupHelper.class).create().get();
        // The helpers are read by reflection from the agent's dispatcher, under the keys prefs and
        // database.
        Map<String, Object> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        String[] prefs = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");
        String[] files = ReflectionHelpers.getField(helpers.get("database"), "mFiles");
        // Only the first entry of each helper group is checked.
        assertEquals(PreferenceManager.getDefaultSharedPreferencesName(app), prefs[0]);
        File database = app.getDatabasePath(SongsDragonsPersistence.DATABASE_NAME);
        assertTrue(database.exists());
        // The file helper's names are relative to the files directory, so its entry must resolve
        // from there to the same canonical path that getDatabasePath gives.
        assertEquals(database.getCanonicalPath(), new File(app.getFilesDir(), files[0]).getCanonicalPath());
    }
}
