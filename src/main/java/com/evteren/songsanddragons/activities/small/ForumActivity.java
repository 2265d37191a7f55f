/*
 * Opens the forum web address through an ACTION_VIEW intent, then finishes at once, so the
 * activity only hands the user to whichever app handles that link.
 */
package com.evteren.songsanddragons.activities.small;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class ForumActivity extends Activity {
	
	private static final String FORUM_URL = "http://www.maker.example/songsanddragons/";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent forumIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FORUM_URL));
		
		startActivity(forumIntent);
		finish();
	}

}
