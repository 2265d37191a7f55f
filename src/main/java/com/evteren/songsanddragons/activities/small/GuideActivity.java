/*
 * Launches an ACTION_VIEW intent for the guide's web address and finishes right away, so this
 * activity only forwards the user to a browser or other handler.
 */
package com.evteren.songsanddragons.activities.small;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class GuideActivity extends Activity {
	
	private static final String TUTORIAL_URL = "http://www.maker.example/songs-dragons/guide/";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent guideIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TUTORIAL_URL));
		
		startActivity(guideIntent);
		finish();
	}

}
