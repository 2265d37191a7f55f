package com.evteren.songsanddragons.activities.small;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class DonateActivity extends Activity {
	
	private static final String DONATE_URL = "market://details?id=com.example.songsanddragons.donate";
	private static final String DONATOR_BONUS = "http://bonus.example/donator";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The donate build lives in a ".donate." package and gets the bonus link instead of the store page
		String packageName = this.getClass().getPackage().getName();
		Intent donateIntent;
		
		// The test runs on this class's own package name, and the surrounding dots keep a package
		// that merely ends in "donate" from matching.
		if(packageName.contains(".donate.")){
			donateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DONATOR_BONUS));
		}else{
			donateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DONATE_URL));
		}
		startActivity(donateIntent);
		// Finishing at once leaves nothing of this activity on the back stack; it only hands off
		// to the viewer.
		finish();
	}

}
