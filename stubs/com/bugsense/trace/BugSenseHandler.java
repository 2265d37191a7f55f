/*
 * Stand-in, not the crash-report service's own library (which no registry serves): it keeps the
 * calls the app makes and writes each report to the device log instead of sending it.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class BugSenseHandler {

	private static final String TAG = "BugSense";

	/**
	 * Both arguments go unused here; BugSense's own handler starts reporting under the key.
	 */
	public static void setup(Context context, String apiKey) {
		Log.i(TAG, "Crash reports stay in the local log");
	}

	public static void log(String name, Map<String, String> extraData, Exception exception) {
		Log.e(TAG, name + " " + extraData, exception);
	}

	public static void log(String name, Exception exception) {
		Log.e(TAG, name, exception);
	}
}
