/*
 * Opens the editor for one sound event on its own screen, finding the event either in the global
 * events table or inside a scene by ids that come as intent extras on first start or from the
 * saved state after a rebuild. onSaveInstanceState writes the same three keys that onCreate reads
 * back, so the scene id, event id and global flag always go together. The editor itself is an
 * EventFragment placed in the content view.
 */
package com.evteren.songsanddragons.activities;

import android.media.AudioManager;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.classes.SoundEvent;
import com.evteren.songsanddragons.fragments.EventFragment;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence;
import com.evteren.songsanddragons.utils.ActivityUtils;
import com.evteren.songsanddragons.utils.GlobalConstants;

public class EventsActivity extends SherlockFragmentActivity {

	private SoundEvent mEvent;
	private Scene mScene;
	private boolean mGlobalEvent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The database is brought up to date before any of the table lookups below read from it.
		SongsDragonsPersistence.getInstance().updateDatabase(this);
		
		ActivityUtils.setupActivity(this);
		
		super.onCreate(savedInstanceState);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		if(savedInstanceState != null){
			// Both branches pick the same keys; only where they are read from differs, so the
			// lookup logic must stay the same in each.
			mGlobalEvent = savedInstanceState.getBoolean(GlobalConstants.GLOBAL_EVENT);
			
			if(mGlobalEvent){
				mScene = null;
				mEvent = SongsDragonsPersistence.getInstance().getGlobalEventsTable().findById(savedInstanceState.getInt(SoundEvent.class.getCanonicalName()));
			}else{
				// A scene event is found through its scene, so the scene has to be found first and
				// its id must always be present for non-global events.
				mScene = SongsDragonsPersistence.getInstance().getScenesTable().findById(savedInstanceState.getInt(Scene.class.getCanonicalName()));		
				mEvent = mScene.findEventById(savedInstanceState.getInt(SoundEvent.class.getCanonicalName()));				
			}
		}else{
			mGlobalEvent = getIntent().getBooleanExtra(GlobalConstants.GLOBAL_EVENT, false);
			
			if(mGlobalEvent){
				mScene = null;
				mEvent = SongsDragonsPersistence.getInstance().getGlobalEventsTable().findById(getIntent().getIntExtra(SoundEvent.class.getCanonicalName(),0));
			}else{
				mScene = SongsDragonsPersistence.getInstance().getScenesTable().findById(getIntent().getIntExtra(Scene.class.getCanonicalName(),0));
				mEvent = mScene.findEventById(getIntent().getIntExtra(SoundEvent.class.getCanonicalName(),0));
			}
		}

		// The fragment receives a null scene for global events, matching the flag passed with it.
		EventFragment eventFragment = EventFragment.newInstance(mEvent, mScene,mGlobalEvent);
		
		// A rebuilt activity gets its editor back from the fragment manager.
		if(savedInstanceState == null){
			getSupportFragmentManager()
					.beginTransaction()
					.add(android.R.id.content,
							eventFragment).commit();
		}

		if(findViewById(android.R.id.content) != null){
			// The background colour follows the theme so the content view matches dark or light
			// mode.
			findViewById(android.R.id.content).setBackgroundResource(ActivityUtils.isDarkTheme(this)? R.color.actionbar_black	: R.color.almost_pure_white);
		}
		
		getSupportActionBar().setSubtitle(getResources().getString(R.string.EV_header));
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(!mGlobalEvent){
			// Global events have no scene and mScene is null for them, so only scene events store
			// a scene id.
			outState.putInt(Scene.class.getCanonicalName(), mScene.getId());
		}
		// An event that is not stored reads as id 0, which finds none again.
		if(mEvent != null){
			outState.putInt(SoundEvent.class.getCanonicalName(), mEvent.getId());
		}
		outState.putBoolean(GlobalConstants.GLOBAL_EVENT, mGlobalEvent);
		
	}
	
}
