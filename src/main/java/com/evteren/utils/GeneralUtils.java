/*
 * Turns the current configuration's orientation into a fixed requested orientation for an
 * activity.
 */
package com.evteren.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * General utilities for activities.
 */
public final class GeneralUtils {

	/**
	 * Keeps the activity in the orientation it has now, so a turn of the device does not rebuild
	 * it.
	 */
	public static void lockScreenRotation(Activity activity) {
		// Any value other than landscape, including undefined or square, is locked as portrait.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
