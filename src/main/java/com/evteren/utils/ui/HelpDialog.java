/*
 * Shows a one-off help dialog with content inflated from a layout resource, unless the default
 * shared preferences already hold true under the given key; pressing the positive button stores
 * that true, so later calls show nothing.
 */
package com.evteren.utils.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;

public class HelpDialog {
	public static void show(final Context context, final String dontShowAgainPreferenceKey, final int titleStringResource, final int contentViewResource,
			final int negativeButtonStringResource, final int positiveButtonStringResource) {

		// A missing key reads as false, so the dialog keeps appearing until the positive button
		// has been pressed once.
		final boolean shouldShow = !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(dontShowAgainPreferenceKey, false);

		if(shouldShow) {
			final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
			dialogBuilder.setTitle(titleStringResource);
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			dialogBuilder.setView(inflater.inflate(contentViewResource, null));
			// The negative button only closes the dialog, so it returns on the next call.
			dialogBuilder.setNegativeButton(negativeButtonStringResource, null);
			dialogBuilder.setPositiveButton(positiveButtonStringResource, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(dontShowAgainPreferenceKey, true).commit();
				}
			});
			dialogBuilder.show();
		}
	}

}
