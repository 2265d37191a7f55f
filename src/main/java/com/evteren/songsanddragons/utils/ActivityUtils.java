/*
 * Applies the app-wide look to an activity from the default shared preferences. It sets an
 * optional fullscreen window, the dark or light app theme, volume keys bound to the music stream,
 * and the small action bar icon for ActionBarSherlock activities. setupActivity should run before
 * the activity's content view is set, because Android applies a theme only to views inflated after
 * setTheme. isDarkTheme reads the same dark-theme key with the same false default, so callers
 * agree with the theme chosen here.
 */
package com.evteren.songsanddragons.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evteren.songsanddragons.R;

public class ActivityUtils {

	private static final String TAG = "ActivUtils";

	/**
	 * Common setup for all activities
	 * 
	 * @param activity
	 */
	@SuppressLint("NewApi")
	public static void setupActivity(Activity activity) {
		SharedPreferences shPrefs = (PreferenceManager
				.getDefaultSharedPreferences(activity));
		// Fullscreen is opt-in: a missing key reads as false and the window keeps its status bar.
		if (shPrefs
				.getBoolean(GlobalConstants.PREF_FULLSCREEN, false)) {// no mandatory
			// fullscreen
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if (shPrefs.getBoolean(GlobalConstants.PREF_DARK_THEME, false)) {
			Log.d(TAG, "Settting dark theme...");
			activity.getApplication().setTheme(R.style.Theme_SongsAndDragons_Dark);
			activity.setTheme(R.style.Theme_SongsAndDragons_Dark);
		}
		else {
			Log.d(TAG, "Settting light theme...");
			activity.getApplication().setTheme(R.style.Theme_SongsAndDragons);
			activity.setTheme(R.style.Theme_SongsAndDragons);
		}
		// Hardware volume keys then change the music volume even while no sound is playing.
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (activity instanceof SherlockFragmentActivity) {
			((SherlockFragmentActivity) activity).getSupportActionBar().setIcon(R.drawable.small_icon);
		}
		if (activity instanceof SherlockActivity) {
			((SherlockActivity) activity).getSupportActionBar().setIcon(R.drawable.small_icon);
		}
	}

	public static boolean isDarkTheme(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c)
				.getBoolean(GlobalConstants.PREF_DARK_THEME, false);
	}
}
