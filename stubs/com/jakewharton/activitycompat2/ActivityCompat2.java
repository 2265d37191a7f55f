/*
 * Small replacement for the ActivityCompat2 library, which no registry serves: it starts activities
 * with an options Bundle through the platform's own Activity calls.
 */
package com.jakewharton.activitycompat2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityCompat2 {

	/**
	 * No API-level check here; the library dropped the options on older platforms.
	 */
	public static void startActivity(Activity activity, Intent intent, Bundle options) {
		activity.startActivity(intent, options);
	}

	public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options) {
		activity.startActivityForResult(intent, requestCode, options);
	}
}
