/*
 * Edits one scene with two fragments: a scene fragment and an event-list fragment. When the layout
 * has a visible list container (dual or triple pane), they sit side by side; otherwise they are
 * the two pages of a ViewPager with a title indicator. onCreate first updates the database. It
 * then takes the scene from the saved bundle, from the intent's id, or creates and stores a new
 * one when that id is 0. The fragments reach that shared scene through getScene. The list fragment
 * calls back through onShowDetails and onHideDetails. In triple pane the event opens in a third
 * container; otherwise EventsActivity is started for result, and on return the scene's events are
 * reloaded and the list refreshed.
 */
package com.evteren.songsanddragons.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.classes.SoundEvent;
import com.evteren.songsanddragons.fragments.EventFragment;
import com.evteren.songsanddragons.fragments.EventListFragment;
import com.evteren.songsanddragons.fragments.SceneFragment;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence;
import com.evteren.songsanddragons.utils.ActivityUtils;
import com.evteren.songsanddragons.utils.GlobalConstants;
import com.jakewharton.activitycompat2.ActivityCompat2;
import com.jakewharton.activitycompat2.ActivityOptionsCompat2;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitleProvider;

public class SceneActivity extends SherlockFragmentActivity implements 
	EventListFragment.EventDetailsHandler,
	SceneFragment.SceneInstanceHolder
{
	private static final String TAG = "SceneActiv";
    /**
     * Bundle key for the pager's current page, saved only in single-pane layout.
     */
    private static final String CURRENT_PAGE = "currentPage";
	/**
	 * Request code for EventsActivity. onActivityResult reloads events only for this code.
	 */
	private static final int EDIT_EVENT = 1;
    
	/**
	 * The scene the fragments work on, reached through getScene. Its id is saved across recreation
	 * and read back in onCreate.
	 */
	private Scene mScene;
	private SceneFragment mSceneFragment;
	private EventListFragment mEventListFragment;
	
	/**
	 * Both pane flags come from the layout in onCreate, and both can be true at once. When both
	 * are false, the pager is used.
	 */
	private boolean mDualPane;
	private boolean mTriplePane;
	private ViewPager mPager;
	/**
	 * mPager and mAdapter are set only when both pane flags are false, and stay null otherwise.
	 */
	private MyPagerAdapter mAdapter;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		SongsDragonsPersistence persistence = SongsDragonsPersistence.getInstance();
        // Runs before any read of the scenes table below, so the lookups and persist work on the
        // updated database.
        persistence.updateDatabase(this);

        ActivityUtils.setupActivity(this);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scenes_main);
        
        // Not every layout has this view, so it is checked for null before its background is set.
        if( findViewById(R.id.scene_main_view)!= null){
            findViewById(R.id.scene_main_view).setBackgroundResource( ActivityUtils.isDarkTheme(this) ? R.color.actionbar_black : R.color.almost_pure_white );
        }
        
        getSupportActionBar().setSubtitle(R.string.SC_subtitle);
        
        View detailsFrame = findViewById(R.id.event_list_fragment_container);
        // Dual pane only when the list container exists and is visible. A layout without
        // event_list_fragment_container gives false.
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

        detailsFrame = findViewById(R.id.event_fragment_container);
        // Triple pane is decided by the event-detail container, on its own and separately from the
        // dual-pane check.
        mTriplePane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

        if (savedInstanceState != null) {
            // Reads the id stored under Scene.class.getName() in onSaveInstanceState.
            mScene = persistence.getScenesTable().findById(savedInstanceState.getInt(Scene.class.getName()));
            
            // Returns null when no fragment sits in that container, and then a new one is made
            // below.
            mSceneFragment = (SceneFragment)getSupportFragmentManager().findFragmentById(R.id.scene_fragment_container);
            // A list the pager restored is already known from onAttachFragment.
            if (mEventListFragment == null) {
                mEventListFragment = (EventListFragment)getSupportFragmentManager().findFragmentById(R.id.event_list_fragment_container);
            }
        } else {        
        	// The default of 0 means the intent carried no scene id.
        	int sceneId = getIntent().getIntExtra(Scene.class.getCanonicalName(), 0);
	        if (sceneId == 0) {
	        	mScene = new Scene();
	        	// A new empty scene is stored at once, so its id can be saved and looked up like
	        	// any other scene's.
	        	persistence.getScenesTable().persist(mScene);
	        } else {
	        	mScene = persistence.getScenesTable().findById(sceneId);
	        }
        }
	    
        if (mSceneFragment == null) {
	    	mSceneFragment = SceneFragment.newInstance();
	        
	        // A freshly made fragment is never visible, so in practice this adds it whenever
	        // either multi-pane flag is true.
	        if ((mDualPane || mTriplePane) && !mSceneFragment.isVisible()) {
		        getSupportFragmentManager().beginTransaction()
		        	.add(R.id.scene_fragment_container, mSceneFragment)
		        	.commit();
	        }
        }
		
	    // Adds the Event list, unless a rebuilt activity got its list back
	    if (mEventListFragment == null) {
	        // This activity is passed as the details handler here. onResume sets it again, which
	        // covers a list the system rebuilt.
	        mEventListFragment = EventListFragment.newInstance(mScene, false, this);
	        
	        if ((mDualPane || mTriplePane) && !mEventListFragment.isVisible()) 
	        {
	        	getSupportFragmentManager().beginTransaction()
	            	.add(R.id.event_list_fragment_container, mEventListFragment)
	            	.commit();
	        }
	    }
	    
	    // Single pane: the pager shows the scene fragment on page 0 and the event list on page 1.
	    if (!mTriplePane && !mDualPane) {
		    // Instantiate a ViewPager and a PagerAdapter.
		    mAdapter = new MyPagerAdapter(getSupportFragmentManager());
		    mPager = (ViewPager) findViewById(R.id.scenes_pager);
		    mPager.setAdapter(mAdapter);
	        
	        TitlePageIndicator indicator = (TitlePageIndicator)findViewById(R.id.scenes_pager_titles);
	        indicator.setViewPager(mPager);
	        if (ActivityUtils.isDarkTheme(this)) {
	        	indicator.setBackgroundDrawable(null);
	        } else {
	        	indicator.setBackgroundResource(R.color.soft_grey);
	        }
	        indicator.setTextColor(this.getResources().getColor(R.color.transparent_icswish_blue));
	        indicator.setSelectedColor(this.getResources().getColor(R.color.icswish_blue));
	        indicator.setFooterColor(this.getResources().getColor(R.color.icswish_blue));
	        indicator.setFooterLineHeight(2 * this.getResources().getDisplayMetrics().density);
	        indicator.setSelectedBold(false);
	        
	        if (savedInstanceState != null) {
		        // Passing false returns to the saved page without a scroll animation.
		        mPager.setCurrentItem(savedInstanceState.getInt(CURRENT_PAGE), false);
	        }
	    }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
    	super.onAttachFragment(fragment);
    	// The event list the fragment manager attaches, a restored one too, is the one shown, so
    	// it is the one to refresh, even before the pager lays it out.
    	if (fragment instanceof EventListFragment) {
    		mEventListFragment = (EventListFragment) fragment;
    	}
    }

    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Set on every resume so that even a restored list, not built through newInstance here,
    	// reports clicks to this activity.
    	mEventListFragment.setEventDetailsHandler(this);
    }
    
    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	// The scene is saved by id, not by value, and reloaded from the database in onCreate.
    	savedInstanceState.putInt(Scene.class.getName(), mScene.getId());
    	if (!mTriplePane && !mDualPane) {
    		// Only the single-pane layout has a pager. In multi-pane layouts mPager is null.
    		savedInstanceState.putInt(CURRENT_PAGE, mPager.getCurrentItem());
    	}
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch(requestCode) {
            case EDIT_EVENT:
	            // Reloads the events whatever the result code, so changes made in EventsActivity
	            // show even after a cancel. The list is refreshed afterwards.
	            mScene.setEvents(SongsDragonsPersistence.getInstance().getScenesTable().findAllEventsById(mScene.getId()));
	            mEventListFragment.updateList();
                break;
            default:
            	break;
        }
    }
	/**
	 * On event clicked handler; when an item is clicked, show the event details
	 * @param eventToShow
	 */
	@Override
	public void onShowDetails(SoundEvent eventToShow) {
        if (mTriplePane) {
        	// We can display everything in-place with fragments.
        	EventFragment eventFragment = 
            		(EventFragment)getSupportFragmentManager().findFragmentById(R.id.event_fragment_container);
        	
            // Compared by reference: a new fragment replaces the old one only when a different
            // event object is asked for.
            if (eventFragment == null || eventFragment.getEvent() != eventToShow) {
                // Make new fragment to show this selection.
            	eventFragment = EventFragment.newInstance(eventToShow, mScene, false);

                // Execute a transaction, replacing any existing
                // fragment with this one inside the frame.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.event_fragment_container, eventFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
        } 
		else 
		{
        	// Otherwise we need to launch a new activity to display the selected event.
            Intent intent = new Intent(this, EventsActivity.class);
            intent.putExtra(Scene.class.getCanonicalName(), mScene.getId());
            intent.putExtra(SoundEvent.class.getCanonicalName(), eventToShow.getId());
            intent.putExtra(GlobalConstants.GLOBAL_EVENT, false);
            
            // When the list is not on screen, for example while the pager shows the scene page,
            // the activity starts without the thumbnail animation.
            if (!mEventListFragment.isVisible()) {
                startActivityForResult(intent, EDIT_EVENT);
            } else {
            	// Thumbnail scale-up animation when starting the new Activity 
            	int cellIndexInTheList = mEventListFragment.getViewIndexFor(eventToShow);
	            // The index from the list fragment picks the child view whose icon becomes the
	            // start point of the scale-up animation.
	            View senderCell = mEventListFragment.getListView().getChildAt(cellIndexInTheList);
	            
	            ImageView soundIcon = (ImageView)senderCell.findViewById(R.id.SGI_icon);
	            // The drawing cache is turned on so getDrawingCache can supply the icon's bitmap.
	            // The 0, 0 offsets start the animation at the icon's top-left corner, and the
	            // cache is turned off again after the launch.
	            soundIcon.setDrawingCacheEnabled(true);
	            
	            ActivityCompat2.startActivityForResult(
	            		this, 
	            		intent, 
	            		EDIT_EVENT, 
	            		ActivityOptionsCompat2.makeThumbnailScaleUpAnimation (
	            				soundIcon, 
	            				soundIcon.getDrawingCache(), 
	            				0, 
	            				0
	            		).toBundle()
	        		);
	            
	            soundIcon.setDrawingCacheEnabled(false);
            }
        }
	}
	
	@Override
	public void onHideDetails() {
		
		// Outside triple pane no detail fragment is hosted here, so this does nothing.
		if (mTriplePane) {
			EventFragment eventFragment = 
	        		(EventFragment)getSupportFragmentManager().findFragmentById(R.id.event_fragment_container);
			// Removes the detail fragment only if one is present, so repeated calls do no harm.
			if (eventFragment != null) {
				FragmentTransaction backtrans = getSupportFragmentManager().beginTransaction();
				backtrans.remove(eventFragment);
				backtrans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				backtrans.commit();
			}
		}
	}
	
    @Override
    public Scene getScene() {
        return mScene;
    }

	/**
	 * Pager content in single-pane layout. It returns the activity's existing fragment instances
	 * instead of building new ones.
	 */
	private class MyPagerAdapter extends FragmentPagerAdapter implements TitleProvider {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			// Position 0 is the scene fragment, and any other position is the event list, to match
			// getCount's value of 2.
			if (position == 0) {
				return mSceneFragment;
			} else {
				return mEventListFragment;
			}
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public String getTitle(int position) {
			// The page titles follow the same order as getItem: scene first, then events.
			if (position == 0) {
				return SceneActivity.this.getResources().getString(R.string.SC_pager_scene);
			} else {
				return SceneActivity.this.getResources().getString(R.string.SC_pager_events);
			}
		}
	}

}
