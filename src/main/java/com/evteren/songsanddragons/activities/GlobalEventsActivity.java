/*
 * Lists the global sound events and opens one for editing when the list fragment asks. When the
 * layout has a visible event container (two panes), the editor fragment is swapped in beside the
 * list. Otherwise EventsActivity is started for a result, with a scale-up animation from the row
 * icon when the list is on screen. The activity acts as the list's EventDetailsHandler, so the
 * list drives onShowDetails and onHideDetails, and the list is reloaded when the editing screen
 * returns.
 */
package com.evteren.songsanddragons.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.classes.SoundEvent;
import com.evteren.songsanddragons.fragments.EventFragment;
import com.evteren.songsanddragons.fragments.EventListFragment;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence;
import com.evteren.songsanddragons.utils.ActivityUtils;
import com.evteren.songsanddragons.utils.GlobalConstants;
import com.jakewharton.activitycompat2.ActivityCompat2;
import com.jakewharton.activitycompat2.ActivityOptionsCompat2;

public class GlobalEventsActivity extends SherlockFragmentActivity implements
		EventListFragment.EventDetailsHandler {

	/**
	 * Request code for the editing screen; onActivityResult checks for it to know the list needs
	 * reloading.
	 */
	private static final int EDIT_EVENT = 1;

	private EventListFragment mEventListFragment;

	/**
	 * Set once in onCreate from the layout; stays false when the details container is missing or
	 * hidden.
	 */
	private boolean mDualPane;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SongsDragonsPersistence.getInstance().updateDatabase(this);

		ActivityUtils.setupActivity(this);

		super.onCreate(savedInstanceState);

		ActivityUtils.setupActivity(this);

		setContentView(R.layout.global_events);
		
		if (findViewById(android.R.id.content) != null) {
			findViewById(android.R.id.content)
					.setBackgroundResource(
							ActivityUtils.isDarkTheme(this) ? R.color.actionbar_black
									: R.color.almost_pure_white);
		}

		getSupportActionBar().setSubtitle(
				getResources().getString(R.string.EEL_lblHeaderGlobal));

		// After a rebuild the fragment manager already holds the list fragment, so a new one is
		// only made when none is found.
		mEventListFragment = (EventListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.global_events_list_fragment_container);
		if (mEventListFragment == null) {
			mEventListFragment = EventListFragment
					.newInstance(null, true, this);

			if (!mEventListFragment.isVisible()) {
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.global_events_list_fragment_container,
								mEventListFragment).commit();
			}
		} else {
			// A restored fragment does not belong to this activity instance yet, so it is given
			// this activity as its handler again.
			mEventListFragment.setEventDetailsHandler(this);
		}

		View details = findViewById(R.id.event_fragment_container);
		if (details != null
				&& details.getVisibility() == View.VISIBLE) {
			mDualPane = true;
		}

	}

	@Override
	public void onShowDetails(SoundEvent selectedEvent) {
		if (mDualPane) {

			EventFragment eventFragment = (EventFragment) getSupportFragmentManager()
					.findFragmentById(R.id.event_fragment_container);

			// Compared by reference: picking the event that is already shown keeps the current
			// editor instead of replacing it.
			if (eventFragment == null
					|| eventFragment.getEvent() != selectedEvent) {

				// A null scene and a true flag mark the event as global, the same as the extras
				// sent to EventsActivity below.
				eventFragment = EventFragment.newInstance(selectedEvent, null,
						true);

				getSupportFragmentManager()
						.beginTransaction()
						.replace(R.id.event_fragment_container, eventFragment)
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
						.commit();
			}

		} else {
			// These extras are the ones EventsActivity.onCreate reads when it is not restoring
			// state.
			Intent intent = new Intent(this, EventsActivity.class);
			intent.putExtra(SoundEvent.class.getCanonicalName(),
					selectedEvent.getId());
			intent.putExtra(GlobalConstants.GLOBAL_EVENT, true);

			if (mEventListFragment.isVisible()) {
				View startingView;
				// Find the visible row that shows the selected event
				int index = -1;
				// The loop covers the visible rows only, inclusive of both ends; with first
				// visible 5 and last 9, i runs 0 to 4 and checks adapter items 5 to 9.
				for (int i = 0; i <= mEventListFragment.getListView()
						.getLastVisiblePosition()
						- mEventListFragment.getListView()
								.getFirstVisiblePosition(); i++) {

					if (mEventListFragment.getListAdapter()
							.getItem(mEventListFragment.getListView()
									.getFirstVisiblePosition() + i)
							.equals(selectedEvent)) {
						index = i;
						break;
					}
				}

				// ListView children start at the first visible row, so the loop index i is also
				// the child index of the matching row.
				startingView = mEventListFragment.getListView()
						.getChildAt(index)
						.findViewById(R.id.SGI_icon);

				// Set as drawing cache to "screenshot" easily
				startingView.setDrawingCacheEnabled(true);

				// Let the host/calling activity start the new actionbar-compat
				// activity from down below...
				ActivityCompat2.startActivityForResult(
						this,
						intent,
						EDIT_EVENT,
						ActivityOptionsCompat2.makeThumbnailScaleUpAnimation(
								startingView,
								((ImageView) startingView).getDrawingCache(), 0,
								0).toBundle());
				// Done with the cache
				startingView.setDrawingCacheEnabled(false);

			} else {
				// Without a visible list there is no row to animate from, so the screen opens
				// plainly.
				startActivityForResult(intent, EDIT_EVENT);
			}
		}
	}

	@Override
	public void onHideDetails() {
		// In single-pane mode the editor runs as its own activity, so there is no fragment to
		// remove here.
		if (mDualPane) {
			EventFragment eventFragment = (EventFragment) getSupportFragmentManager()
					.findFragmentById(R.id.event_fragment_container);
			if (eventFragment != null) {
				getSupportFragmentManager()
						.beginTransaction()
						.remove(eventFragment)
						.setTransition(
								FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
						.commit();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		case EDIT_EVENT:
			// The list is reloaded whatever the result code, so edits saved in EventsActivity show
			// up when the user comes back.
			mEventListFragment.updateList();
			break;
		}

	}
}
