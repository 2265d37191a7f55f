package com.evteren.songsanddragons;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class SongsAndDragonsBackupHelper extends BackupAgentHelper {
    // A key to uniquely identify the set of backup data
    private static final String PREFERENCE_KEY = "prefs";

    // A key to uniquely identify the set of backup data
    private static final String DATABASE_KEY = "database";
    
    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        // The default SharedPreferences file is named after the package plus "_preferences", so
        // this backs up the same file PreferenceManager's defaults read and write.
        SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this,getPackageName()+"_preferences");
        addHelper(PREFERENCE_KEY, prefs);
        
        // FileBackupHelper names files relative to the files folder; the databases folder is its
        // sibling.
        FileBackupHelper database = new FileBackupHelper(this, "../databases/songs_dragons.db");
        
        // Each helper's data is stored under its own key, so the two keys must stay distinct and
        // unchanged for existing backups to restore.
        addHelper(DATABASE_KEY, database);
    }
}
