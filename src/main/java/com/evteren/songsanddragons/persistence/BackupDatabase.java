/*
 * Runs the whole backup in onCreate and has no screen of its own. It brings the shared persistence
 * up to date, closes it, and copies the database file byte for byte to external storage. A toast
 * then reports the path or the IOException message, and the activity finishes. copy is
 * package-visible so that RestoreDatabase uses the same routine in the other direction.
 */
package com.evteren.songsanddragons.persistence;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.evteren.songsanddragons.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Started from settings: copies the database to SongsAndDragons.backup at the external storage
 * root, tells the user and finishes.
 */
public class BackupDatabase extends Activity {

	public static final String BACKUP_FILE_NAME = "SongsAndDragons.backup";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SongsDragonsPersistence persistence = SongsDragonsPersistence.getInstance();
		persistence.updateDatabase(this);
		// Closing checkpoints the write-ahead log into the database file; the tables reopen on
		// their next use.
		persistence.closeDatabase();
		File backup = new File(Environment.getExternalStorageDirectory(), BACKUP_FILE_NAME);
		try {
			copy(getDatabasePath(SongsDragonsPersistence.DATABASE_NAME), backup);
			Toast.makeText(this, getString(R.string.DB_backup_done, backup.getPath()), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(this, getString(R.string.DB_failed, e.getMessage()), Toast.LENGTH_LONG).show();
		}
		// The activity finishes on both the success path and the failure path, so it never stays
		// open after the toast.
		finish();
	}

	/**
	 * Streams from into to in 8 KB chunks, creating or overwriting to. The nested finally blocks
	 * close out before in, and still close in when opening out throws. Any IOException from
	 * opening, reading, writing or closing goes to the caller.
	 */
	static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int read;
				// read returns -1 at end of file, and the > 0 test also ends the loop on that
				// value.
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
