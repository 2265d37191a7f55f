/*
 * Runs the restore in onCreate. It first checks that the backup file exists, then brings the
 * shared persistence up to date and closes it. It removes the -wal and -shm files beside the
 * database and copies the backup over the database with BackupDatabase.copy. A toast reports the
 * result, and the activity finishes on every path.
 */
package com.evteren.songsanddragons.persistence;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.evteren.songsanddragons.R;

import java.io.File;
import java.io.IOException;

/**
 * Started from settings once the user confirms: puts SongsAndDragons.backup back as the database,
 * tells the user and finishes. Without a backup file nothing changes.
 */
public class RestoreDatabase extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File backup = new File(Environment.getExternalStorageDirectory(), BackupDatabase.BACKUP_FILE_NAME);
		// This check comes before the persistence is touched, so a missing backup leaves the open
		// tables exactly as they were.
		if (!backup.exists()) {
			Toast.makeText(this, getString(R.string.DB_no_backup, backup.getPath()), Toast.LENGTH_LONG).show();
		} else {
			SongsDragonsPersistence persistence = SongsDragonsPersistence.getInstance();
			persistence.updateDatabase(this);
			// The open tables are closed first and rebuilt over the restored file on their next
			// use; a log left beside the old file would otherwise be replayed over it.
			persistence.closeDatabase();
			File database = getDatabasePath(SongsDragonsPersistence.DATABASE_NAME);
			// The delete results are ignored, so a log file that was never there is simply
			// skipped.
			new File(database.getPath() + "-wal").delete();
			new File(database.getPath() + "-shm").delete();
			try {
				BackupDatabase.copy(backup, database);
				Toast.makeText(this, R.string.DB_restore_done, Toast.LENGTH_LONG).show();
			} catch (IOException e) {
				Toast.makeText(this, getString(R.string.DB_failed, e.getMessage()), Toast.LENGTH_LONG).show();
			}
		}
		finish();
	}
}
