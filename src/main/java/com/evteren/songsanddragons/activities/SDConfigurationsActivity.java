/*
 * Shows the app's preference screen from an XML resource, sets a window background that matches
 * the theme, and handles clicks on preferences that have keys. Three keys are handled here:
 * database backup, database restore, and an open-source notice dialog. Backup and restore each run
 * as a separate activity started by intent. Restore always asks for confirmation first, while
 * backup asks only when a backup file already exists on external storage. A click on any other
 * keyed preference asks Android's backup service to schedule a backup, and pressing back finishes
 * with RESULT_OK.
 */
package com.evteren.songsanddragons.activities;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.persistence.BackupDatabase;
import com.evteren.songsanddragons.persistence.RestoreDatabase;
import com.evteren.songsanddragons.utils.ActivityUtils;

import java.io.File;

public class SDConfigurationsActivity extends SherlockPreferenceActivity {
    
    /**
     * Text for the open-source notice dialog, shown as-is in the dialog opened from the
     * "openSource" preference.
     */
    private static final String OPEN_SOURCE_LICENSES_MESSAGE =
            "Notice for files:\n" +
    		"  * ActionbarSherlock library\n" +
    		"  * NineOldAndroids library\n" +
    		"  * ViewPagerIndicator library\n\n\n" +
    		"This project is licesed under the Apache License v2.0.\n\n" +
    		"You may obtain a copy of the License at:\n\n" +
    		"http://www.apache.org/licenses/LICENSE-2.0";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ActivityUtils.setupActivity(this);
	    super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.preferences);
	    
	    if (ActivityUtils.isDarkTheme(this)) {
	    	// The window background follows the theme flag: black when the theme is dark, soft
	    	// grey otherwise.
	    	getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black)));	
	    } else {
	    	getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.soft_grey)));
	    }
  	}
	
	@Override
	public void onBackPressed() {
		// Sets RESULT_OK so a caller that used startActivityForResult gets OK instead of the
		// default RESULT_CANCELED, then closes the screen.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		// Set to true only for the three handled keys. Returning false lets the base class handle
		// the click as usual.
		boolean result = false;
		
	    // Preferences without a key fall through with false and do not trigger a backup request.
	    if (preference.getKey() != null) {
	    	
	    	if (preference.getKey().equals("com.evteren.songsanddragons.backupDatabase")) 
		    {	
	    		//double-confirm database backup if necessary
		    	File backupFile = new File(Environment.getExternalStorageDirectory(), BackupDatabase.BACKUP_FILE_NAME);
		    	// With no file at the backup path, the backup starts at once with no dialog. An
		    	// existing file brings up a confirmation dialog first.
		    	if (backupFile.exists()) {
		    		// Ask to confirm database extra backup:
		        	new AlertDialog.Builder(this)
		        		.setIcon(android.R.drawable.ic_dialog_alert)
		        		.setTitle(this.getResources().getString(R.string.OPT_DBBackup))
		        		.setMessage(this.getResources().getString(R.string.dialog_confirm_db_backup))
		        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        			@Override
		        			public void onClick(DialogInterface dialog, int which) {
		        				// proceed to database backup
		        				Intent intent = new Intent(SDConfigurationsActivity.this, BackupDatabase.class);
		        				// Only the OK button starts the backup activity. The negative
		        				// button has a null listener, so it only closes the dialog.
		        				startActivity(intent); 
		        			}
		        		})
		        		.setNegativeButton(android.R.string.no, null)
		        		.show();
		    	} else {
		    		// no backup exists
		    		Intent intent = new Intent(SDConfigurationsActivity.this, BackupDatabase.class);
	 				startActivity(intent);
		    	}
		        // Set to true at once, even while the backup is still waiting for the user to
		        // confirm in the dialog.
		        result = true;
		    } 
		    else if (preference.getKey().equals("com.evteren.songsanddragons.restoreDatabase")) 
		    {	
		    	// Always ask to confirm database restore as it will override current data:
	        	new AlertDialog.Builder(this)
	        		.setIcon(android.R.drawable.ic_dialog_alert)
	        		.setTitle(this.getResources().getString(R.string.OPT_DBRestore))
	        		.setMessage(this.getResources().getString(R.string.dialog_confirm_db_restore))
	        		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        			@Override
	        			public void onClick(DialogInterface dialog, int which) {
	        				// proceed to database restore
	        				Intent intent = new Intent(SDConfigurationsActivity.this, RestoreDatabase.class);
	        				startActivity(intent); 
	        			}
	        		})
	        		.setNegativeButton(android.R.string.no, null)
	        		.show();
	        	// The restore dialog is shown every time, whether or not a backup file exists.
	        	result = true;
		    }
		    else if (preference.getKey().equals("com.evteren.preference.openSource")) 
		    {
		    	new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.OPT_openSource))
					.setMessage(OPEN_SOURCE_LICENSES_MESSAGE)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		               // The empty listener means OK only closes the dialog.
		               public void onClick(DialogInterface dialog, int which) {
		               }
					})
					.show();
		    	result = true;
		    }
		    else
		    {
				// request a backup when any other setting is modified
		    	BackupManager bm = new BackupManager(this);
				// dataChanged only asks for a backup to be scheduled. It runs on every click of
				// any other keyed preference, even when no value changes, and result stays false
				// so normal handling continues.
				bm.dataChanged();
		    }
		}
		
		return result;
	}

}
