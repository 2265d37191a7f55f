/*
 * Stores the app's scenes and global sound events in one SQLite database and rebuilds them as
 * model objects. A lazily created singleton holds the Android context and an open helper.
 * updateDatabase must supply that context before getScenesTable or getGlobalEventsTable build
 * their table wrappers over the helper's database handle. ScenesTable maps each scene to a parent
 * row plus background-music, sound-event and event-file child tables keyed by scene id and
 * sequence numbers, while GlobalEventsTable does the same for events tied to no scene. Saves
 * rewrite all child rows of a parent inside a transaction, renumbering sequences from 1, and reads
 * take playback flags from default shared preferences to configure the lists they build.
 */
package com.evteren.songsanddragons.persistence;

import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.evteren.songsanddragons.classes.BackgroundMusicList;
import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.classes.ScenePlaceholder;
import com.evteren.songsanddragons.classes.SoundEvent;
import com.evteren.songsanddragons.classes.sound.EventList;
import com.evteren.songsanddragons.classes.sound.SoundFile;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Only one instance exists per process through getInstance, so the helper, context and both table
 * wrappers are shared by every caller.
 */
public class SongsDragonsPersistence {

    private static final String TAG = "SD_DB";
    /**
     * Database file name handed to SQLiteOpenHelper.
     */
    public static final String DATABASE_NAME = "songs_dragons.db";
    /**
     * Schema version; raising it makes SQLiteOpenHelper call onUpgrade on existing databases, so
     * each bump needs a guarded step there as well as the full column list in onCreate.
     */
    private static final int DATABASE_VERSION = 10;

    /**
     * Set only by updateDatabase and read by both inner table classes to reach default shared
     * preferences.
     */
    private Context mContext;
    /**
     * Created on the first updateDatabase call or lazily by a getter; closeDatabase closes it but
     * keeps the reference, so later getters reuse it.
     */
    private DatabaseHelper mOpenHelper;
    /**
     * Cached wrappers bound to one database handle; closeDatabase clears them so the getters
     * rebuild them against a freshly opened database.
     */
    private ScenesTable mScenesTable;
    private GlobalEventsTable mGlobalEventsTable;

    private static SongsDragonsPersistence instance = null;

    /**
     * Creates the single instance on the first call; that instance has no context until
     * updateDatabase runs.
     */
    public static SongsDragonsPersistence getInstance() {
        if (instance == null)
            instance = new SongsDragonsPersistence();

        return instance;
    }

    private SongsDragonsPersistence() {

    }

    /**
     * Makes sure a helper exists, then builds the scene wrapper once over the helper's readable
     * database and hands back the cached one afterwards.
     */
    public ScenesTable getScenesTable() {
        if (mOpenHelper == null) {
            try {
                mOpenHelper = new DatabaseHelper(mContext);
            } catch (Exception e) {
                // Any failure while constructing the helper surfaces as a NullPointerException
                // carrying the original message.
                throw new NullPointerException("openHelper was null, couldn't create a new one! Here's why: " + e.getMessage());
            }
            if (mOpenHelper == null) {
                throw new NullPointerException("openHelper was null, created a new one and he was still null, the stubborn!");
            }

        }
        if (mScenesTable == null)
            mScenesTable = new ScenesTable(mOpenHelper.getReadableDatabase());

        return mScenesTable;
    }
    /**
     * Same lazy helper and caching steps as getScenesTable, for the global-event wrapper; its
     * exception message leaves out the cause.
     */
    public GlobalEventsTable getGlobalEventsTable() {
        if (mOpenHelper == null) {
            try {
                mOpenHelper = new DatabaseHelper(mContext);
            } catch (Exception e) {
                throw new NullPointerException("openHelper was null, couldn't create a new one!");
            }
            if (mOpenHelper == null) {
                throw new NullPointerException("openHelper was null, created a new one and he was still null, the stubborn!");
            }
        }
        if (mGlobalEventsTable == null)
            mGlobalEventsTable = new GlobalEventsTable(mOpenHelper.getReadableDatabase());

        return mGlobalEventsTable;
    }

    /**
     * Replaces the cached global wrapper; passing null makes the next getGlobalEventsTable call
     * build a new one.
     */
    public void setGlobalEventsTable(GlobalEventsTable e) {
        mGlobalEventsTable = e;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Stores the context, creates the helper only while no context was stored yet, and on every
     * call tells BackupManager that app data changed.
     */
    public void updateDatabase(Context input) {
        // Later calls keep the existing helper even when a different context is passed.
        if (mContext == null)
            mOpenHelper = new DatabaseHelper(input);
        BackupManager backMan = new BackupManager(input);
        // Runs on each updateDatabase call, not only after a write.
        backMan.dataChanged();
        mContext = input;
    }


    /**
     * Closing the helper invalidates the handle the wrappers hold, so both are dropped; the helper
     * stays non-null and the next getter opens the database again through it.
     */
    public void closeDatabase() {
        mOpenHelper.close();
        mScenesTable = null;
        mGlobalEventsTable = null;
    }

    /**
     * Reports only whether a helper object exists; a closed helper still counts as present.
     */
    public boolean databaseIsNull() {
        if (mOpenHelper == null)
            return true;
        return false;
    }


    /**
     * Creates the version-10 schema on a fresh install and migrates older files by adding columns.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Scene parent rows: volume is the background-music volume, itemOrder the value scenes
            // are sorted by, and category a short grouping label.
            db.execSQL("CREATE TABLE " +
                    ScenesTable.SCENES_TABLE_NAME +
                    " (" +
                    ScenesTable.ID + " INTEGER PRIMARY KEY," +
                    ScenesTable.NAME + " TEXT," +
                    ScenesTable.IMAGE_PATH + " TEXT," +
                    ScenesTable.VOLUME + " INTEGER, "+
                    ScenesTable.ORDER + " INTEGER, " +
                    ScenesTable.CATEGORY_NAME + " VARCHAR(20)" +
                    ");");

            // One row per background track; the composite key (sceneId, musicId) lets each scene
            // number its tracks from 1 independently.
            db.execSQL("CREATE TABLE " +
                    ScenesTable.SCENES_BACKGROUNDMUSIC_TABLE_NAME +
                    " (" +
                    ScenesTable.BACKGROUNDMUSIC_SCENEID + " INTEGER," +
                    ScenesTable.BACKGROUNDMUSIC_MUSICSEQ + " INTEGER," +
                    ScenesTable.BACKGROUNDMUSIC_NAME + " TEXT," +
                    ScenesTable.BACKGROUNDMUSIC_PATH + " TEXT," +
                    ScenesTable.BACKGROUNDMUSIC_DIRECTORY + " TEXT," +
                    "PRIMARY KEY(" +
                    ScenesTable.BACKGROUNDMUSIC_SCENEID + ","+
                    ScenesTable.BACKGROUNDMUSIC_MUSICSEQ +
                    ")" +
                    ");");

            // Scene events keyed by (sceneId, seq); loop and autoStart hold the single characters
            // T or F.
            db.execSQL("CREATE TABLE " +
                    ScenesTable.SCENES_SOUNDEVENT_TABLE_NAME +
                    " (" +
                    ScenesTable.EVENT_SCENE_ID + " INTEGER," +
                    ScenesTable.EVENT_SEQ + " INTEGER," +
                    ScenesTable.EVENT_NAME + " TEXT," +
                    ScenesTable.EVENT_IMAGE_PATH + " TEXT," +
                    ScenesTable.EVENT_AUTOSTART + " VARCHAR(1)," +
                    ScenesTable.EVENT_LOOP + " VARCHAR(1)," +
                    ScenesTable.EVENT_DELAY_START + " INTEGER," +
                    ScenesTable.EVENT_DELAY_END + " INTEGER," +
                    ScenesTable.EVENT_VOLUME + " INTEGER," +
                    "PRIMARY KEY(" +
                    ScenesTable.EVENT_SCENE_ID + "," +
                    ScenesTable.EVENT_SEQ +
                    ")" +
                    ");");

            // Sound files of a scene event; the three-part key ties each file to its scene and to
            // the event's seq within that scene.
            db.execSQL("CREATE TABLE " +
                    ScenesTable.SCENES_SOUNDEVENTITEM_TABLE_NAME +
                    " (" +
                    ScenesTable.EVENTITEM_SCENE_ID + " INTEGER," +
                    ScenesTable.EVENTITEM_EVENT_SEQ + " INTEGER," +
                    ScenesTable.EVENTITEM_SEQ + " INTEGER," +
                    ScenesTable.EVENTITEM_NAME + " TEXT," +
                    ScenesTable.EVENTITEM_PATH + " TEXT," +
                    ScenesTable.EVENTITEM_DIRECTORY + " TEXT," +
                    "PRIMARY KEY(" +
                    ScenesTable.EVENTITEM_SCENE_ID + "," +
                    ScenesTable.EVENTITEM_EVENT_SEQ + "," +
                    ScenesTable.EVENTITEM_SEQ +
                    ")" +
                    ");");

            // Global events belong to no scene, so seq alone is the primary key.
            db.execSQL("CREATE TABLE " +
                    GlobalEventsTable.GLOBAL_EVENTS_TABLE_NAME +
                    " (" +
                    GlobalEventsTable.EVENT_SEQ + " INTEGER PRIMARY KEY," +
                    GlobalEventsTable.EVENT_NAME + " TEXT," +
                    GlobalEventsTable.EVENT_IMAGE_PATH + " TEXT," +
                    GlobalEventsTable.EVENT_AUTOSTART + " VARCHAR(1)," +
                    GlobalEventsTable.EVENT_LOOP + " VARCHAR(1)," +
                    GlobalEventsTable.EVENT_DELAY_START + " INTEGER," +
                    GlobalEventsTable.EVENT_DELAY_END + " INTEGER," +
                    GlobalEventsTable.EVENT_VOLUME + " INTEGER" +
                    ");");

            // Files of a global event, keyed by (eventSeq, seq).
            db.execSQL("CREATE TABLE " +
                    GlobalEventsTable.GLOBAL_EVENTS_ITEM_TABLE_NAME +
                    " (" +
                    GlobalEventsTable.EVENTITEM_EVENT_SEQ + " INTEGER," +
                    GlobalEventsTable.EVENTITEM_SEQ + " INTEGER," +
                    GlobalEventsTable.EVENTITEM_NAME + " TEXT," +
                    GlobalEventsTable.EVENTITEM_PATH + " TEXT," +
                    GlobalEventsTable.EVENTITEM_DIRECTORY + " TEXT," +
                    "PRIMARY KEY(" +
                    GlobalEventsTable.EVENTITEM_EVENT_SEQ + "," +
                    GlobalEventsTable.EVENTITEM_SEQ +
                    ")" +
                    ");");
        }

        /**
         * Each step runs when the upgrade crosses its version, so a jump from 8 to 10 applies both
         * ALTERs in order, while 9 to 10 adds only the category column. Rows that already exist
         * get NULL in the new columns.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //Nao esquecer de "if (oldVersion < NUM_VERSION && newVersion >= NUM_VERSION)"

            if( (oldVersion < 9) && (newVersion >= 9) ){
                db.execSQL("ALTER TABLE "+ ScenesTable.SCENES_TABLE_NAME + " ADD COLUMN " + ScenesTable.ORDER + " INTEGER");
            }

            if( (oldVersion < 10) && (newVersion >= 10) ){
                db.execSQL("ALTER TABLE "+ ScenesTable.SCENES_TABLE_NAME +" ADD COLUMN " + ScenesTable.CATEGORY_NAME + " VARCHAR(20)");
            }

        }
    }

    /**
     * Reads and writes scenes together with their music, events and event files; as an inner class
     * it uses the outer instance's context for preferences.
     */
    public class ScenesTable {

        /**
         * Added by the version 9 upgrade; findAll and both placeholder queries sort ascending by
         * it.
         */
        public static final String ORDER = "itemOrder";

        /**
         * Added by the version 10 upgrade; the category queries match it exactly and
         * getAllCategories lists its distinct values.
         */
        public static final String CATEGORY_NAME = "category";

        private static final String SCENES_TABLE_NAME = "Scenes";
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String IMAGE_PATH = "imagePath";
        public static final String VOLUME = "volume";

        private static final String SCENES_BACKGROUNDMUSIC_TABLE_NAME = "Scenes_BackgroundMusic";
        public static final String BACKGROUNDMUSIC_SCENEID = "sceneId";
        /**
         * The constant name says MUSICSEQ while the column is musicId; it holds the 1-based track
         * sequence written by updateBackgroundMusicChildData.
         */
        public static final String BACKGROUNDMUSIC_MUSICSEQ = "musicId";
        public static final String BACKGROUNDMUSIC_NAME = "name";
        public static final String BACKGROUNDMUSIC_PATH = "path";
        public static final String BACKGROUNDMUSIC_DIRECTORY = "directory";

        private static final String SCENES_SOUNDEVENT_TABLE_NAME =  "Scenes_SoundEvent";
        public static final String EVENT_SCENE_ID = "sceneId";
        public static final String EVENT_SEQ = "seq";
        public static final String EVENT_NAME = "name";
        public static final String EVENT_IMAGE_PATH = "imagePath";
        public static final String EVENT_LOOP = "loop";
        public static final String EVENT_AUTOSTART = "autoStart";
        public static final String EVENT_DELAY_START = "delayStart";
        public static final String EVENT_DELAY_END = "delayEnd";
        public static final String EVENT_VOLUME = "volume";

        private static final String SCENES_SOUNDEVENTITEM_TABLE_NAME = "Scenes_SoundEvent_Item";
        /**
         * Event files repeat sceneId so every file of a scene can be removed with one delete,
         * regardless of event.
         */
        public static final String EVENTITEM_SCENE_ID = "sceneId";
        public static final String EVENTITEM_EVENT_SEQ = "eventSeq";
        public static final String EVENTITEM_SEQ = "seq";
        public static final String EVENTITEM_NAME = "name";
        public static final String EVENTITEM_PATH = "path";
        public static final String EVENTITEM_DIRECTORY = "directory";

        public static final String DEFAULT_SORT_ORDER = "DESC";

        /**
         * Handle taken from the helper; every query and write of this class goes through it.
         */
        private final SQLiteDatabase mDatabase;

        public ScenesTable(SQLiteDatabase database) {
            mDatabase = database;
        }

        /**
         * Empties all four scene tables, outside any transaction; global events are left alone.
         */
        public void deleteAll() {
            mDatabase.execSQL("DELETE FROM " + SCENES_TABLE_NAME);
            mDatabase.execSQL("DELETE FROM " + SCENES_BACKGROUNDMUSIC_TABLE_NAME);
            mDatabase.execSQL("DELETE FROM " + SCENES_SOUNDEVENT_TABLE_NAME);
            mDatabase.execSQL("DELETE FROM " + SCENES_SOUNDEVENTITEM_TABLE_NAME);
        }

        /**
         * Loads every scene fully, sorted by ascending order value, reading the shuffle and fade
         * flags once for all of them. Each scene costs extra queries: one for music, one for
         * events and one per event for files, so 3 scenes with 2 events each take 1 + 3 × 4 = 13
         * queries.
         */
        public ArrayList<Scene> findAll() {

            Cursor returnCursor = mDatabase.query(SCENES_TABLE_NAME,
                    new String[] {ID, NAME, IMAGE_PATH, VOLUME, CATEGORY_NAME, ORDER},
                    null,
                    null,
                    null,
                    null,
                    ORDER +" ASC");

            ArrayList<Scene> resultArray = new ArrayList<Scene>();

            // Both flags default to false when the preference was never set.
            boolean useFadeEffect = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("com.evteren.preference.useFadeEffect", false);
            boolean useShuffle = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("com.evteren.preference.useShuffleList", false);

            while(returnCursor.moveToNext()){

                // Indexes follow the projection: 0 id, 1 name, 2 image path, 3 volume, 4 category,
                // 5 order; the stored volume goes into the music list, not straight into the
                // scene.
                BackgroundMusicList backMusic = new BackgroundMusicList(fetchBackgroundMusicChildData(returnCursor.getInt(0)), useShuffle, useFadeEffect, returnCursor.getInt(3));
                EventList event = fetchSoundEventsChildData(returnCursor.getInt(0));
                Scene scene = new Scene(returnCursor.getInt(0),
                        returnCursor.getString(1),
                        returnCursor.getString(2),
                        backMusic,
                        event,
                        returnCursor.getString(4),
                        returnCursor.getInt(5));
                resultArray.add(scene);
            }
            returnCursor.close();
            return resultArray;
        }

        /**
         * Returns the scene with this id, or null when no row matches; id is the primary key, so
         * the loop body runs at most once.
         */
        public Scene findById(Integer id) {

            Cursor returnCursor = mDatabase.query(SCENES_TABLE_NAME,
                    new String[] {ID, NAME, IMAGE_PATH, VOLUME, CATEGORY_NAME, ORDER},
                    ID+"="+id,
                    null,
                    null,
                    null,
                    null);
            Scene scene = null;
            boolean useFadeEffect = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("com.evteren.preference.useFadeEffect", false);
            boolean useShuffle = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("com.evteren.preference.useShuffleList", false);

            while(returnCursor.moveToNext()){

                BackgroundMusicList backMusic = new BackgroundMusicList(fetchBackgroundMusicChildData(returnCursor.getInt(0)), useShuffle,useFadeEffect, returnCursor.getInt(3));
                EventList event = fetchSoundEventsChildData(returnCursor.getInt(0));
                scene = new Scene(returnCursor.getInt(0),
                        returnCursor.getString(1),
                        returnCursor.getString(2),
                        backMusic,
                        event,
                        returnCursor.getString(4),
                        returnCursor.getInt(5));
            }
            returnCursor.close();

            return scene;
        }

        /**
         * Same full load as findAll, limited to scenes whose category equals the argument exactly,
         * which is bound as a parameter; no sort order is requested here.
         */
        public ArrayList<Scene> findByCategory(String category){
            Cursor returnCursor = mDatabase.query(SCENES_TABLE_NAME,
                    new String[] {ID, NAME, IMAGE_PATH, VOLUME, CATEGORY_NAME, ORDER},
                    CATEGORY_NAME +" = ?",
                    new String[]{category},
                    null,
                    null,
                    null);
            ArrayList<Scene> resultArray = new ArrayList<Scene>();
            boolean useFadeEffect = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("com.evteren.preference.useFadeEffect", false);
            boolean useShuffle = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("com.evteren.preference.useShuffleList", false);

            while(returnCursor.moveToNext()){
                BackgroundMusicList backMusic = new BackgroundMusicList(fetchBackgroundMusicChildData(returnCursor.getInt(0)),useShuffle, useFadeEffect, returnCursor.getInt(3));
                EventList event = fetchSoundEventsChildData(returnCursor.getInt(0));
                Scene scene = new Scene(returnCursor.getInt(0),
                        returnCursor.getString(1),
                        returnCursor.getString(2),
                        backMusic,
                        event,
                        returnCursor.getString(4),
                        returnCursor.getInt(5));
                resultArray.add(scene);
            }
            returnCursor.close();
            return resultArray;
        }

        /**
         * Light list for display: only id, name, image path and category, with no child queries,
         * sorted like findAll.
         */
        public ArrayList<ScenePlaceholder> findAllPlaceholders(){
            Cursor returnCursor = mDatabase.query(SCENES_TABLE_NAME,
                    new String[]{ID, NAME, IMAGE_PATH, CATEGORY_NAME},
                    null,
                    null,
                    null,
                    null,
                    ORDER + " ASC");

            ArrayList<ScenePlaceholder> resultArray = new ArrayList<ScenePlaceholder>();

            while(returnCursor.moveToNext()){
                // Indexes differ from the full queries: category is column 3 here.
                ScenePlaceholder scene = new ScenePlaceholder(returnCursor.getInt(0), returnCursor.getString(1), returnCursor.getString(2), returnCursor.getString(3));
                resultArray.add(scene);
            }
            returnCursor.close();
            return resultArray;
        }

        /**
         * Placeholder form of findByCategory, sorted by the order column.
         */
        public ArrayList<ScenePlaceholder> findPlaceholdersByCategory(String category){
            Cursor returnCursor = mDatabase.query(SCENES_TABLE_NAME,
                    new String[] {ID, NAME, IMAGE_PATH, CATEGORY_NAME},
                    CATEGORY_NAME +" = ?",
                    new String[]{category},
                    null,
                    null,
                    ORDER + " ASC");

            ArrayList<ScenePlaceholder> resultArray = new ArrayList<ScenePlaceholder>();

            while(returnCursor.moveToNext()){
                ScenePlaceholder scene = new ScenePlaceholder(returnCursor.getInt(0), returnCursor.getString(1), returnCursor.getString(2), returnCursor.getString(3));
                resultArray.add(scene);
            }
            returnCursor.close();
            return resultArray;
        }

        /**
         * Expands a placeholder into a full scene by its id; null when that scene no longer
         * exists.
         */
        public Scene findByPlaceholder(ScenePlaceholder scenePlaceholder){
            Cursor returnCursor = mDatabase.query(SCENES_TABLE_NAME,
                    new String[] {ID, NAME, IMAGE_PATH, VOLUME, CATEGORY_NAME, ORDER},
                    ID+"="+scenePlaceholder.getId(),
                    null,
                    null,
                    null,
                    null);
            Scene scene = null;
            boolean useFadeEffect = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("com.evteren.preference.useFadeEffect", false);
            boolean useShuffle = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("com.evteren.preference.useShuffleList", false);

            // The cursor is closed on both branches before returning.
            if(returnCursor.moveToNext()){

                BackgroundMusicList backMusic = new BackgroundMusicList(fetchBackgroundMusicChildData(returnCursor.getInt(0)), useShuffle,useFadeEffect, returnCursor.getInt(3));
                EventList event = fetchSoundEventsChildData(returnCursor.getInt(0));
                scene = new Scene(returnCursor.getInt(0),
                        returnCursor.getString(1),
                        returnCursor.getString(2),
                        backMusic,
                        event,
                        returnCursor.getString(4),
                        returnCursor.getInt(5));
                returnCursor.close();
            }else{
                returnCursor.close();
            }
            return scene;
        }

        /**
         * Returns true when the scene was new and inserted, false when an existing row was
         * updated; a null id is what marks a scene as new.
         */
        public boolean persist(Scene scene) {
            boolean result = false;
            if (scene.getId() == null) {
                result = true;
                insert(scene);
            } else {
                update(scene);
            }
            return result;
        }

        /**
         * Removes the scene row, its music, its events and their items in one transaction. Returns
         * the number of scene rows deleted, 0 if the id was not found.
         */
        public int delete(Scene scene) {
            // Children are removed by scene id whether or not the scene row existed, so leftover
            // child rows for that id are cleared as well.
            int result = 0;
            mDatabase.beginTransaction();
            result = mDatabase.delete(SCENES_TABLE_NAME, ID+"="+scene.getId(), null);
            deleteBackgroundMusicChilds(scene.getId());
            deleteSoundEventsChildData(scene.getId());
            // Files go by scene id alone, covering every event of the scene at once.
            deleteSoundEventItemGrandchildrenData(scene.getId());
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();
            return result;
        }

        /**
         * Same deletion as delete(Scene), driven only by the placeholder's id.
         */
        public int delete(ScenePlaceholder scene) {
            int result = 0;
            mDatabase.beginTransaction();
            result = mDatabase.delete(SCENES_TABLE_NAME, ID+"="+scene.getId(), null);
            deleteBackgroundMusicChilds(scene.getId());
            deleteSoundEventsChildData(scene.getId());
            deleteSoundEventItemGrandchildrenData(scene.getId());
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();
            return result;
        }

        /**
         * Writes the next free id into the scene object before saving, so child rows and the
         * caller both see it; the id lookup runs before the transaction begins.
         */
        private void insert (Scene scene){
            ContentValues sceneValues = new ContentValues();
            int newId = findNextId();
            scene.setId(newId);

            sceneValues.put(ID, newId);
            sceneValues.put(NAME, scene.getName());
            sceneValues.put(IMAGE_PATH, scene.getImagePath());
            // Scene volume is taken from its background-music list.
            sceneValues.put(VOLUME,scene.getBackMusicList().getVolume());
            sceneValues.put(CATEGORY_NAME, scene.getCategory());
            sceneValues.put(ORDER, scene.getOrder());

            mDatabase.beginTransaction();
            // NAME is the nullColumnHack argument, which only matters when the values are empty.
            mDatabase.insert(SCENES_TABLE_NAME, NAME, sceneValues);
            // Children are written inside the same transaction as the scene row, so a scene and
            // its lists commit together.
            updateBackgroundMusicChildData(scene.getId(), scene.getBackMusicList().getList());
            updateSoundEventsChildData(scene.getId(), scene.getEvents());
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();

        }

        /**
         * Rewrites the scene row matched by its id, then replaces every child row from the
         * in-memory lists.
         */
        private void update (Scene scene){
            ContentValues sceneValues = new ContentValues();

            sceneValues.put(NAME, scene.getName());
            sceneValues.put(IMAGE_PATH, scene.getImagePath());
            sceneValues.put(VOLUME,scene.getBackMusicList().getVolume());
            sceneValues.put(CATEGORY_NAME, scene.getCategory());
            sceneValues.put(ORDER, scene.getOrder());


            mDatabase.beginTransaction();
            mDatabase.update(SCENES_TABLE_NAME, sceneValues, ID + "=" + scene.getId(), null);

            updateBackgroundMusicChildData(scene.getId(), scene.getBackMusicList().getList());
            updateSoundEventsChildData(scene.getId(), scene.getEvents());
            mDatabase.setTransactionSuccessful();
            mDatabase.endTransaction();

        }

        /**
         * Replaces the scene's tracks: deletes all rows for the scene, then inserts the list in
         * order with musicId renumbered from 1 and written back to each SoundFile. Files with seq
         * 4, 7, 9 are stored as 1, 2, 3; an empty list leaves the scene with no tracks. Both
         * callers run it inside their transaction, so the delete and the inserts commit together.
         */
        private void updateBackgroundMusicChildData( int sceneId, ArrayList<SoundFile> listOfChilds){

            deleteBackgroundMusicChilds(sceneId);
            ListIterator<SoundFile> listIterator = listOfChilds.listIterator();
            int newId = 0;
            while(listIterator.hasNext()){
                newId++;
                SoundFile s = listIterator.next();
                ContentValues musicValues = new ContentValues();
                s.setSeq(newId);

                musicValues.put(BACKGROUNDMUSIC_SCENEID, sceneId);
                musicValues.put(BACKGROUNDMUSIC_MUSICSEQ, newId);
                musicValues.put(BACKGROUNDMUSIC_NAME, s.getName());
                musicValues.put(BACKGROUNDMUSIC_PATH,s.getPath());
                musicValues.put(BACKGROUNDMUSIC_DIRECTORY, s.getDirectory());

                mDatabase.insert(SCENES_BACKGROUNDMUSIC_TABLE_NAME, BACKGROUNDMUSIC_NAME, musicValues);
            }

        }

        private void deleteBackgroundMusicChilds(int sceneId){
            mDatabase.delete(SCENES_BACKGROUNDMUSIC_TABLE_NAME, BACKGROUNDMUSIC_SCENEID+"="+sceneId, null);
        }

        /**
         * Deletes the scene's events and all their files first, because the per-event file writer
         * only inserts; then writes each event with seq renumbered from 1 and its files under that
         * new seq.
         */
        private void updateSoundEventsChildData(int sceneId, EventList listOfChilds){
            deleteSoundEventsChildData(sceneId);
            deleteSoundEventItemGrandchildrenData(sceneId);
            ListIterator<SoundEvent> listIterator = listOfChilds.listIterator();
            int newId = 0;
            while(listIterator.hasNext()){
                newId++;
                SoundEvent s = listIterator.next();
                ContentValues eventValues = new ContentValues();

                // Clamps a reversed delay range before saving: start 5 and end 2 is stored as 5 to
                // 5, and the event object is changed as well.
                if(s.getDelayRangeStart() > s.getDelayRangeEnd())
                    s.setDelayRangeEnd(s.getDelayRangeStart());

                // The new seq is written back as the event's id, so in-memory events match their
                // rows.
                s.setId(newId);

                eventValues.put(EVENT_SCENE_ID, sceneId);
                eventValues.put(EVENT_SEQ, newId);
                eventValues.put(EVENT_NAME, s.getName());
                eventValues.put(EVENT_IMAGE_PATH,s.getImagePath());
                eventValues.put(EVENT_DELAY_START, s.getDelayRangeStart());
                eventValues.put(EVENT_DELAY_END, s.getDelayRangeEnd());
                // Booleans become T or F, which the fetch methods read back by comparing with T.
                eventValues.put(EVENT_LOOP, s.isLoopable() ? "T" : "F");
                eventValues.put(EVENT_AUTOSTART, s.isAutostart() ? "T" : "F");
                eventValues.put(EVENT_VOLUME, s.getVolume());
                mDatabase.insert(SCENES_SOUNDEVENT_TABLE_NAME, EVENT_NAME, eventValues);
                // Files are written right after their event, using its new seq as their eventSeq.
                updateSoundEventItemGrandchildrenData(sceneId, newId,s.getList());
            }

        }
        private void deleteSoundEventsChildData(int sceneId){
            mDatabase.delete(SCENES_SOUNDEVENT_TABLE_NAME, EVENT_SCENE_ID+"="+sceneId, null);
        }

        /**
         * Inserts one event's files with seq 1..n written back to each SoundFile; it deletes
         * nothing, relying on updateSoundEventsChildData having cleared the scene's files.
         */
        private void updateSoundEventItemGrandchildrenData(int sceneId, int eventSeq, ArrayList<SoundFile> listOfGrandchildren){
            ListIterator<SoundFile> listIterator = listOfGrandchildren.listIterator();
            int newId = 0;
            while(listIterator.hasNext()){
                newId++;
                SoundFile s = listIterator.next();
                ContentValues eventValues = new ContentValues();

                s.setSeq(newId);

                eventValues.put(EVENTITEM_SCENE_ID, sceneId);
                eventValues.put(EVENTITEM_EVENT_SEQ, eventSeq);
                eventValues.put(EVENTITEM_SEQ, newId);
                eventValues.put(EVENTITEM_NAME, s.getName());
                eventValues.put(EVENTITEM_PATH,s.getPath());
                eventValues.put(EVENTITEM_DIRECTORY, s.getDirectory());
                mDatabase.insert(SCENES_SOUNDEVENTITEM_TABLE_NAME, EVENTITEM_NAME, eventValues);
            }
        }
        private void deleteSoundEventItemGrandchildrenData(int sceneId){
            mDatabase.delete(SCENES_SOUNDEVENTITEM_TABLE_NAME, EVENTITEM_SCENE_ID+"="+sceneId, null);
        }

        /**
         * Builds one scene's track list from its child rows; no sort order is requested, and a
         * scene with no rows gives an empty list.
         */
        private ArrayList<SoundFile> fetchBackgroundMusicChildData(int sceneId){
            ArrayList<SoundFile> listOfChilds = new ArrayList<SoundFile>();
            Cursor returnCursor = mDatabase.query(SCENES_BACKGROUNDMUSIC_TABLE_NAME,
                    new String[] {BACKGROUNDMUSIC_MUSICSEQ, BACKGROUNDMUSIC_NAME, BACKGROUNDMUSIC_PATH, BACKGROUNDMUSIC_DIRECTORY},
                    BACKGROUNDMUSIC_SCENEID+"="+sceneId,
                    null,
                    null,
                    null,
                    null);
            while(returnCursor.moveToNext()){
                SoundFile file = new SoundFile(
                        returnCursor.getInt(0),
                        returnCursor.getString(1),
                        returnCursor.getString(2),
                        returnCursor.getString(3));
                listOfChilds.add(file);

            }
            returnCursor.close();
            return listOfChilds;
        }

        /**
         * Rebuilds a scene's events, reading the shuffle flag on each call and loading each
         * event's files with a further query by scene and seq.
         */
        private EventList fetchSoundEventsChildData(int sceneId){
            boolean useShuffle = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("com.evteren.preference.useShuffleList", false);
            EventList listOfChilds = new EventList();
            Cursor returnCursor = mDatabase.query(SCENES_SOUNDEVENT_TABLE_NAME,
                    new String[] {EVENT_SEQ, EVENT_NAME, EVENT_IMAGE_PATH, EVENT_LOOP, EVENT_AUTOSTART, EVENT_DELAY_START, EVENT_DELAY_END, EVENT_VOLUME},
                    EVENT_SCENE_ID+"="+sceneId,
                    null,
                    null,
                    null,
                    null);
            while(returnCursor.moveToNext()){
                // Any stored value other than T, including F, reads as false.
                SoundEvent event = new SoundEvent(
                        returnCursor.getInt(0),
                        returnCursor.getString(1),
                        returnCursor.getString(2),
                        returnCursor.getString(3).equals("T") ? true : false,
                        returnCursor.getString(4).equals("T") ? true : false,
                        returnCursor.getInt(5),
                        returnCursor.getInt(6),
                        returnCursor.getInt(7),
                        fetchSoundEventItensGrandchildData(sceneId,returnCursor.getInt(0)), useShuffle
                );
                listOfChilds.add(event);
            }
            returnCursor.close();
            return listOfChilds;
        }

        /**
         * Files of one scene event, matched on both scene id and event seq, since event seq
         * restarts at 1 in every scene.
         */
        private ArrayList<SoundFile> fetchSoundEventItensGrandchildData(int sceneId, int eventSeq){
            ArrayList<SoundFile> listOfGrandchildren = new ArrayList<SoundFile>();

            Cursor returnCursor = mDatabase.query(SCENES_SOUNDEVENTITEM_TABLE_NAME,
                    new String[] {EVENTITEM_SEQ, EVENTITEM_NAME, EVENTITEM_PATH, EVENTITEM_DIRECTORY},
                    EVENTITEM_SCENE_ID+"="+sceneId+" AND "+EVENTITEM_EVENT_SEQ+"="+eventSeq,
                    null,
                    null,
                    null,
                    null);
            while(returnCursor.moveToNext()){
                SoundFile file = new SoundFile(
                        returnCursor.getInt(0),
                        returnCursor.getString(1),
                        returnCursor.getString(2),
                        returnCursor.getString(3));
                listOfGrandchildren.add(file);
            }

            returnCursor.close();
            return listOfGrandchildren;
        }

        /**
         * Next scene id is the current maximum plus one, so 7 becomes 8. Only the maximum counts,
         * so deleting the highest scene lets its id be handed out again, while gaps below it stay
         * unused. SQLite column names are case-insensitive, so MAX(ID) reads the id column.
         */
        private int findNextId(){
            int result = 1;
            Cursor returnCursor = mDatabase.query(SCENES_TABLE_NAME,
                    new String[] {"MAX(ID)"},
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            if(returnCursor.moveToNext()) {
                result = returnCursor.getInt(0) + 1;
                returnCursor.close();
            }else{
                returnCursor.close();
            }
            return result;
        }

        /**
         * Loads the scene, appends the event and saves it; the loaded scene has an id, so this
         * takes the update path, which renumbers every event of the scene from 1.
         */
        public void addEventToScene(SoundEvent event, Integer sceneId) {
            Scene scene = findById(sceneId);
            scene.getEvents().add(event);
            persist(scene);
        }

        /**
         * Events of a scene without loading the scene row or its music.
         */
        public EventList findAllEventsById(Integer sceneId) {
            return fetchSoundEventsChildData(sceneId);
        }

        /**
         * The distinct query lists each category once; NULL is excluded in SQL and the empty
         * string in Java. Matching is exact, so names differing only in case count as separate
         * categories.
         */
        public ArrayList<String> getAllCategories() {
            ArrayList<String> returnList = new ArrayList<String>();
            Cursor returnCursor = mDatabase.query(true, SCENES_TABLE_NAME,
                    new String[] {CATEGORY_NAME},
                    CATEGORY_NAME + " IS NOT NULL",
                    null,
                    null,
                    null,
                    null,
                    null);
            while(returnCursor.moveToNext()){
                String temp = returnCursor.getString(0);
                if(temp!=null && !temp.equals(""))
                returnList.add(temp);
            }
            returnCursor.close();

            return returnList;
        }

        /**
         * Changes only the order column of one scene, with both values bound as arguments; child
         * rows are not touched.
         */
        public void updateOrder(ScenePlaceholder scenePlaceholder, int order) {
            mDatabase.execSQL("UPDATE " + SCENES_TABLE_NAME + " SET " + ORDER + " = ? WHERE " + ID + " = ?", new Object[]{order, scenePlaceholder.getId()});
        }
    }

    /**
     * Same storage pattern as ScenesTable for events shared by all scenes, with event seq as the
     * only key.
     */
    public class GlobalEventsTable{

        private static final String GLOBAL_EVENTS_TABLE_NAME =  "GlobalEvents";
        public static final String EVENT_SEQ = "seq";
        public static final String EVENT_NAME = "name";
        public static final String EVENT_IMAGE_PATH = "imagePath";
        public static final String EVENT_LOOP = "loop";
        public static final String EVENT_AUTOSTART = "autoStart";
        public static final String EVENT_DELAY_START = "delayStart";
        public static final String EVENT_DELAY_END = "delayEnd";
        public static final String EVENT_VOLUME = "volume";

        private static final String GLOBAL_EVENTS_ITEM_TABLE_NAME = "GlobalEvents_Item";
        public static final String EVENTITEM_EVENT_SEQ = "eventSeq";
        public static final String EVENTITEM_SEQ = "seq";
        public static final String EVENTITEM_NAME = "name";
        public static final String EVENTITEM_PATH = "path";
        public static final String EVENTITEM_DIRECTORY = "directory";

        private final SQLiteDatabase database;

        public GlobalEventsTable(SQLiteDatabase database) {
            this.database = database;
        }


        /**
         * Loads every global event with its files, one extra query per event; the shuffle flag is
         * read once and no sort order is requested.
         */
        public EventList findAll(){

            EventList listOfGlobalEvents = new EventList();
            boolean useShuffle = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("com.evteren.preference.useShuffleList", false);

            Cursor returnCursor = database.query(GLOBAL_EVENTS_TABLE_NAME,
                    new String[] {EVENT_SEQ, EVENT_NAME, EVENT_IMAGE_PATH, EVENT_LOOP, EVENT_AUTOSTART, EVENT_DELAY_START, EVENT_DELAY_END, EVENT_VOLUME},
                    null,
                    null,
                    null,
                    null,
                    null);
            while(returnCursor.moveToNext()){
                SoundEvent event = new SoundEvent(returnCursor.getInt(0),
                        returnCursor.getString(1),
                        returnCursor.getString(2),
                        returnCursor.getString(3).equals("T") ? true : false,
                        returnCursor.getString(4).equals("T") ? true : false,
                        returnCursor.getInt(5),
                        returnCursor.getInt(6),
                        returnCursor.getInt(7),
                        fetchSoundEventItensChildData(returnCursor.getInt(0)), useShuffle);
                listOfGlobalEvents.add(event);
            }

            returnCursor.close();
            return listOfGlobalEvents;
        }

        /**
         * Clamps the delay range, then inserts and returns true when the id is null, or updates
         * and returns false; each path runs its own transaction.
         */
        public boolean persist(SoundEvent event){
            boolean result = false;
            if(event.getDelayRangeStart() > event.getDelayRangeEnd())
                event.setDelayRangeEnd(event.getDelayRangeStart());

            if (event.getId() == null) {
                result = true;
                insert(event, true);
            } else {
                update(event, true);
            }
            return result;
        }

        /**
         * Saves a whole list in one transaction that commits at the end; the per-event methods get
         * false so they open no transaction of their own. New events draw ids through the same
         * connection, so with a current maximum of 4, two new events get 5 and 6.
         */
        public void bulkPersist(List<SoundEvent> soundEvents) {
            database.beginTransaction();
            for(SoundEvent event : soundEvents){
                if(event.getDelayRangeStart() > event.getDelayRangeEnd())
                    event.setDelayRangeEnd(event.getDelayRangeStart());

                if (event.getId() == null) {
                    insert(event, false);
                } else {
                    update(event, false);
                }
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }

        /**
         * Deletes the event row and its files by seq in one transaction and returns the number of
         * event rows removed, 0 when none matched.
         */
        public int delete(SoundEvent event){
            int result = 0;
            database.beginTransaction();
            result = database.delete(GLOBAL_EVENTS_TABLE_NAME, EVENT_SEQ+"="+event.getId(), null);
            deleteItemsChildData(event.getId());
            database.setTransactionSuccessful();
            database.endTransaction();
            return result;
        }

        /**
         * Takes the next seq as the event's id before writing, then writes the row and its files,
         * wrapped in a transaction only when transact is true.
         */
        private void insert(SoundEvent event, boolean transact){
            ContentValues eventValues = new ContentValues();
            int newId = findNextId();
            event.setId(newId);

            eventValues.put(EVENT_SEQ, newId);
            eventValues.put(EVENT_NAME, event.getName());
            eventValues.put(EVENT_IMAGE_PATH, event.getImagePath());
            eventValues.put(EVENT_DELAY_START, event.getDelayRangeStart());
            eventValues.put(EVENT_DELAY_END, event.getDelayRangeEnd());
            eventValues.put(EVENT_LOOP, event.isLoopable() ? "T" : "F");
            eventValues.put(EVENT_AUTOSTART, event.isAutostart() ? "T" : "F");
            eventValues.put(EVENT_VOLUME, event.getVolume());
            if(transact) {
                database.beginTransaction();
            }
            database.insert(GLOBAL_EVENTS_TABLE_NAME, EVENT_NAME, eventValues);
            updateItemsChildData(event.getId(), event.getList());
            if(transact) {
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        }

        /**
         * Rewrites the row matched by the event id and replaces all its files, with the same
         * optional transaction as insert.
         */
        private void update(SoundEvent event, boolean transact){
            ContentValues eventValues = new ContentValues();
            eventValues.put(EVENT_NAME, event.getName());
            eventValues.put(EVENT_IMAGE_PATH, event.getImagePath());
            eventValues.put(EVENT_DELAY_START, event.getDelayRangeStart());
            eventValues.put(EVENT_DELAY_END, event.getDelayRangeEnd());
            eventValues.put(EVENT_LOOP, event.isLoopable() ? "T" : "F");
            eventValues.put(EVENT_AUTOSTART, event.isAutostart() ? "T" : "F");
            eventValues.put(EVENT_VOLUME, event.getVolume());
            if(transact) {
                database.beginTransaction();
            }
            database.update(GLOBAL_EVENTS_TABLE_NAME, eventValues, EVENT_SEQ+"="+event.getId(), null);
            updateItemsChildData(event.getId(),event.getList());
            if(transact) {
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        }

        /**
         * Delete-then-insert of one event's files, renumbered from 1 in list order and written
         * back to each SoundFile.
         */
        private void updateItemsChildData(int eventSeq, ArrayList<SoundFile> listOfItens){
            // Clearing first makes entries dropped from the list disappear from the table.
            deleteItemsChildData(eventSeq);
            ListIterator<SoundFile> listIterator = listOfItens.listIterator();
            int newId = 0;
            while(listIterator.hasNext()){
                newId++;
                SoundFile s = listIterator.next();
                ContentValues eventValues = new ContentValues();

                s.setSeq(newId);

                eventValues.put(EVENTITEM_EVENT_SEQ, eventSeq);
                eventValues.put(EVENTITEM_SEQ, newId);
                eventValues.put(EVENTITEM_NAME, s.getName());
                eventValues.put(EVENTITEM_PATH,s.getPath());
                eventValues.put(EVENTITEM_DIRECTORY, s.getDirectory());
                database.insert(GLOBAL_EVENTS_ITEM_TABLE_NAME, EVENTITEM_NAME, eventValues);
            }

        }

        private void deleteItemsChildData(int eventSeq){
            database.delete(GLOBAL_EVENTS_ITEM_TABLE_NAME, EVENTITEM_EVENT_SEQ + "=" + eventSeq, null);
        }

        /**
         * Files of one global event, matched only by event seq; an empty list when it has none.
         */
        private ArrayList<SoundFile> fetchSoundEventItensChildData(int eventSeq){
            ArrayList<SoundFile> listOfChilds = new ArrayList<SoundFile>();

            Cursor returnCursor = database.query(GLOBAL_EVENTS_ITEM_TABLE_NAME,
                    new String[] {EVENTITEM_SEQ, EVENTITEM_NAME, EVENTITEM_PATH, EVENTITEM_DIRECTORY},
                    EVENTITEM_EVENT_SEQ+"="+eventSeq,
                    null,
                    null,
                    null,
                    null);
            while(returnCursor.moveToNext()){
                SoundFile file = new SoundFile(
                        returnCursor.getInt(0),
                        returnCursor.getString(1),
                        returnCursor.getString(2),
                        returnCursor.getString(3));
                listOfChilds.add(file);
            }

            returnCursor.close();
            return listOfChilds;
        }

        /**
         * Highest seq plus one, so the seq of a deleted top event is handed out again.
         */
        private int findNextId(){
            int result = 1;
            Cursor returnCursor = database.query(GLOBAL_EVENTS_TABLE_NAME,
                    new String[] {"MAX(seq)"},
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            if(returnCursor.moveToNext()) {
                result = returnCursor.getInt(0) + 1;
                returnCursor.close();
            }else{
                returnCursor.close();
            }
            return result;
        }

        /**
         * One global event by seq with its files, or null when no row matches.
         */
        public SoundEvent findById(Integer eventId) {
            boolean useShuffle = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("com.evteren.preference.useShuffleList", false);
            Cursor returnCursor = database.query(GLOBAL_EVENTS_TABLE_NAME,
                    new String[] {EVENT_SEQ, EVENT_NAME, EVENT_IMAGE_PATH, EVENT_LOOP, EVENT_AUTOSTART, EVENT_DELAY_START, EVENT_DELAY_END, EVENT_VOLUME},
                    EVENT_SEQ + " = "+ eventId,
                    null,
                    null,
                    null,
                    null);
            SoundEvent event = null;
            if(returnCursor.moveToNext()){
                event = new SoundEvent(returnCursor.getInt(0),
                        returnCursor.getString(1),
                        returnCursor.getString(2),
                        returnCursor.getString(3).equals("T") ? true : false,
                        returnCursor.getString(4).equals("T") ? true : false,
                        returnCursor.getInt(5),
                        returnCursor.getInt(6),
                        returnCursor.getInt(7),
                        fetchSoundEventItensChildData(returnCursor.getInt(0)), useShuffle);
            }

            returnCursor.close();
            return event;
        }
    }

}
