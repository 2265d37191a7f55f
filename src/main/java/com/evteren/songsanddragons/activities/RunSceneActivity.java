/*
 * Runs a live stage, which is a horizontally scrolling row of scene panels, each a RunFragment,
 * ending in a list panel from which more scenes are added, plus an optional global events panel in
 * its own container. onCreate builds the row from the scene id in the launching intent.
 * addFragment puts each panel in a wrapper view whose id is kept in mIdMap, and onDismiss later
 * uses that id to slide neighbours into the gap and remove the panel. Scene panels report playback
 * changes through the callback methods, which fold them into one global state that drives the
 * action-bar buttons, audio focus and the bound service. Audio-focus changes and service controls
 * reuse the same pause, resume and stop paths.
 */
package com.evteren.songsanddragons.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.classes.ScenePlaceholder;
import com.evteren.songsanddragons.classes.sound.MusicList;
import com.evteren.songsanddragons.enums.PlaybackState;
import com.evteren.songsanddragons.fragments.RunFragment;
import com.evteren.songsanddragons.fragments.SceneListFragment;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence;
import com.evteren.songsanddragons.services.RunService;
import com.evteren.songsanddragons.utils.ActivityUtils;
import com.evteren.songsanddragons.utils.GlobalConstants;
import com.evteren.utils.GeneralUtils;
import com.evteren.utils.fragments.DoAllListFragment;
import com.evteren.utils.ui.LockableHorizontalScrollView;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Random;
import java.util.WeakHashMap;

public class RunSceneActivity extends SherlockFragmentActivity implements RunFragment.OnDismissListener,
		MusicList.PlaybackStateCallback {

	@SuppressWarnings("unused")
	private static final String TAG = "RunSceAc";

	/**
	 * Bundle key for how many scene panels besides the original one are saved.
	 */
	private static final String SAVED_FRAGMENTS_COUNT = "numberFragments";

	/**
	 * These menu item ids also serve as group and order, so the pause, play and stop items appear
	 * in that order.
	 */
	private static final int MENU_STOP = 3;
	private static final int MENU_PLAY = 2;
	private static final int MENU_PAUSE = 1;

	/**
	 * Read from preferences in onCreate. When true, adding a scene replaces the first panel
	 * instead of lining up beside it.
	 */
	private boolean mSimpleStage = true;
	/**
	 * The scene from the launching intent. In simple-stage mode each newly added scene replaces
	 * it, and onSaveInstanceState leaves it out of the extra ids.
	 */
	private Scene mOriginalScene;
	/**
	 * Maps each panel fragment to the id of its wrapper view so that onDismiss can find the view
	 * again; weak keys let entries for dropped fragments disappear.
	 */
	private WeakHashMap<Fragment, Integer> mIdMap;
	/**
	 * Scene panels in left-to-right row order; the list panel and the global events panel are
	 * never in it.
	 */
	private ArrayList<RunFragment> mSceneFragments;
	/**
	 * True while one dismissal animation runs; dismiss requests arriving meanwhile are ignored,
	 * not queued.
	 */
	private boolean mIsDismissing = false;
	private SceneListFragment mAddNewScenesFragment;
	/**
	 * True when the global events panel reports it can hide. Its container is then gone, and the
	 * bulk pause, resume and stop calls skip it.
	 */
	private boolean mGlobalEventsFragmentHidden;
	private RunFragment mGlobalEventsFragment;
	/**
	 * Read by onCreateOptionsMenu and set only in changeGlobalStateTo.
	 */
	private boolean mPauseMenuItemVisible;
	private boolean mPlayMenuItemVisible;
	private boolean mStopMenuItemVisible;
	/**
	 * Once four scene panels exist, adding another removes the list panel, so the row never holds
	 * more than five panels.
	 */
	private static final int MAX_VISIBLE_FRAGMENTS = 5;
	private static final long ANIMATION_DURATION = 1000;
	/**
	 * From preferences. When true the stage survives onPause, and a RunService is bound here and
	 * stopped in onDestroy.
	 */
	private boolean mRunOnBackground;
	/**
	 * True when the layout has a global events drawer; each panel is then screen-wide and takes
	 * its margin on the right.
	 */
	private boolean mUsingDrawer;

	private AudioManager mAudioManager;

	private RunService mBoundService;

	private String mCategory;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		new Handler(getMainLooper()).postDelayed(new Runnable() {

			@Override
			public void run() {
				// A stage left within this time has no list view any more.
				if (!mIsDestroyed) {
					mAddNewScenesFragment.getView().setBackgroundResource(
							ActivityUtils.isDarkTheme(RunSceneActivity.this) ? R.color.actionbar_black
									: R.color.almost_pure_white);
				}
			}
		}, ANIMATION_DURATION);
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// The database update runs before super.onCreate, ahead of any fragment work.
		SongsDragonsPersistence.getInstance().updateDatabase(this);
		super.onCreate(savedInstanceState);
		// A recreated instance is not rebuilt: it finishes at once. onDestroy's null check on
		// mSceneFragments covers this path.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		ActivityUtils.setupActivity(this);

		setContentView(R.layout.run_scene_main);
		GeneralUtils.lockScreenRotation(this);
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The hardware volume keys then adjust the music stream, the same stream that audio focus
		// is requested for.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if (settings.getBoolean(GlobalConstants.PREF_FULLSCREEN, false)) {
			final Window mainWindow = getWindow();
			mainWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (GlobalConstants.HONEYCOMB_OR_OLDER) {
				final View v = findViewById(R.id.run_main_view);
				v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		}
		if (settings.getBoolean(GlobalConstants.PREF_KEEP_SCREEN_ON, false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		mSimpleStage = settings.getBoolean(GlobalConstants.PREF_SIMPLE_STAGE, false);

		getSupportActionBar().setSubtitle(R.string.run_stage_title);

		findViewById(R.id.run_main_view).setBackgroundResource(
				ActivityUtils.isDarkTheme(this) ? R.color.black : R.color.actionbar_black);

		// This count is always 0 here, so the check below holds and the list panel is always
		// added.
		int oldFragmensCount = 0;
		// Only the drawer layout has this view, so its presence selects that layout's colours and
		// sizing.
		mUsingDrawer = findViewById(R.id.run_global_events_drawer) != null;
		if (mUsingDrawer) {
			findViewById(R.id.run_global_events_fragment_container)
					.setBackgroundResource(
							!ActivityUtils.isDarkTheme(this) ? R.color.almost_pure_white : R.color.actionbar_black);
			findViewById(R.id.run_drawer_handle).setBackgroundResource(
					ActivityUtils.isDarkTheme(this) ? R.color.black : R.color.soft_grey);
		} else {
			findViewById(R.id.run_global_events_fragment_container).setBackgroundResource(
					!ActivityUtils.isDarkTheme(this) ? R.color.almost_pure_white : R.color.actionbar_black);
		}
		// The scene id comes from the intent extra keyed by the Scene class name; a missing extra
		// looks up id 0.
		mOriginalScene = SongsDragonsPersistence.getInstance().getScenesTable()
				.findById(getIntent().getIntExtra(Scene.class.getCanonicalName(), 0));
		if (mOriginalScene == null) {
			finish();
		}
		mCategory = getIntent().getStringExtra(GlobalConstants.FILTERING_CATEGORY);
		// The global events panel is not added through addFragment, so it never enters
		// mSceneFragments or mIdMap.
		mGlobalEventsFragment = RunFragment.newInstance(true);
		if (mGlobalEventsFragment.canHide()) {
			mGlobalEventsFragmentHidden = true;
			findViewById(R.id.run_global_events_fragment_container).setVisibility(View.GONE);
		} else {
			mGlobalEventsFragment.setCallback(this);
			mGlobalEventsFragment.setHostingScrollView((LockableHorizontalScrollView) findViewById(R.id.run_scroller));
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.run_global_events_fragment_container, mGlobalEventsFragment).commit();
		}

		mIdMap = new WeakHashMap<Fragment, Integer>();
		mSceneFragments = new ArrayList<RunFragment>();

		// The first scene panel goes in without animation and gets no dismiss listener.
		final RunFragment originalFrag = RunFragment.newInstance(mOriginalScene);
		addFragment(originalFrag, false);

		// The list panel is filtered by the intent's category and shows plain rows with no
		// selection, multi-select or long-press.
		mAddNewScenesFragment = SceneListFragment.newInstance(mCategory);

		mAddNewScenesFragment.setLongPressEnabled(false);
		mAddNewScenesFragment.setItemsSelectable(false);
		mAddNewScenesFragment.setMultiSelectEnabled(false);
		mAddNewScenesFragment
				.setPadding((int) getResources().getDimension(R.dimen.run_fragment_margin));

		// Tapping a row loads its scene and adds a dismissible panel with animation; in
		// simple-stage mode this also replaces the current scene.
		mAddNewScenesFragment
				.setCustomOnItemClickListener(new DoAllListFragment.CustomClickListener<ScenePlaceholder>() {

					@Override
					public void onItemClick(int pos, ScenePlaceholder item) {
						Scene scene = SongsDragonsPersistence.getInstance().getScenesTable()
								.findByPlaceholder(item);
						RunFragment frag = RunFragment.newInstance(scene);
						frag.setDismissListener(RunSceneActivity.this);
						addFragment(frag, true);
					}
				});
		if (oldFragmensCount < MAX_VISIBLE_FRAGMENTS - 1) {
			addFragment(mAddNewScenesFragment, false);
		}

		mRunOnBackground = settings.getBoolean(GlobalConstants.PREF_SOUND_IN_BACKGROUND, false);

		// BIND_AUTO_CREATE creates the service if needed; onServiceConnected then hands it the
		// callback and the scene.
		if (mRunOnBackground) {
			Intent serviceIntent = new Intent(this, RunService.class);
			bindService(serviceIntent, mBoundConnection, BIND_AUTO_CREATE);
		}
		mIsDestroyed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		LockableHorizontalScrollView s = (LockableHorizontalScrollView) findViewById(R.id.run_scroller);
		// Every time the activity resumes, the row is shown from its leftmost panel.
		s.scrollTo(0, 0);
	}

	/**
	 * Draws random non-negative ids until one matches no view in the hierarchy, so a wrapper never
	 * shares an id with an existing view.
	 */
	private int createNewId() {
		Random r = new Random();
		int newId;
		do {
			newId = r.nextInt(Integer.MAX_VALUE);
		} while (findViewById(newId) != null);
		return newId;
	}

	/**
	 * Wraps the fragment in a new LinearLayout with its own id, places it in the row and commits
	 * an add into it. Scene panels go just before the last child and are recorded in
	 * mSceneFragments; other fragments are appended at the end. With doAnim the new panel rises
	 * into place, and at the cap the list panel is removed, at once or after the animation.
	 */
	private void addFragment(Fragment newFragment, boolean doAnim) {
		// Counted before adding: true when four or more scene panels already exist, so the new one
		// is at least the fifth.
		final boolean maximumNumberReached = mSceneFragments.size() >= MAX_VISIBLE_FRAGMENTS - 1;
		final LockableHorizontalScrollView scroll = (LockableHorizontalScrollView) findViewById(R.id.run_scroller);
		final LinearLayout scrollContainer = (LinearLayout) findViewById(R.id.run_scene_scroller_container);
		// With the drawer, the list panel and any scene panel added at the cap get no margin;
		// without the drawer every panel gets a left margin.
		boolean doMargin = !(mUsingDrawer && (!(newFragment instanceof RunFragment) || maximumNumberReached));
		int width;
		if (mUsingDrawer) {
			width = getResources().getDisplayMetrics().widthPixels;
		} else {
			// Example: 1280 px wide at density 1.0 (densityDpi 160) gives 3 columns and (1280 -
			// 22) / 3 = 419 px; 800 px at density 1.5 gives 2 columns and (800 - 33) / 2 = 383 px.
			int columns = 2;
			if (getResources().getDisplayMetrics().widthPixels > 1000
					&& getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_DEFAULT) {
				columns = 3;
			}
			width = (int) ((getResources().getDisplayMetrics().widthPixels - 22 * getResources()
					.getDisplayMetrics().density) / columns);
		}
		final int height = getResources().getDisplayMetrics().heightPixels;

		final int marginSize = (int) (GlobalConstants.MARGIN_SIZE_DP * getResources().getDisplayMetrics().density);

		// Scene panels go before the last child so the list panel stays at the end. For the very
		// first panel the count is 0, and index -1 appends it.
		int pos = newFragment instanceof RunFragment ? scrollContainer.getChildCount() - 1
				: scrollContainer.getChildCount();
		final LinearLayout wrapper = new LinearLayout(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
				LinearLayout.LayoutParams.MATCH_PARENT);
		if (doMargin) {
			if (mUsingDrawer) {
				params.rightMargin = marginSize;
			} else {
				params.leftMargin = marginSize;
			}
		}
		// A fragment that already reports an id above 0 keeps it; otherwise a fresh unused id is
		// drawn.
		int newId = newFragment.getId() > 0 ? newFragment.getId() : createNewId();
		mIdMap.put(newFragment, newId);
		wrapper.setId(newId);
		// The wrapper must be in the hierarchy before the transaction runs, since the add targets
		// its id.
		scrollContainer.addView(wrapper, pos, params);
		getSupportFragmentManager().beginTransaction().add(newId, newFragment)
				.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
		if (newFragment instanceof RunFragment) {
			// After the insert the last child is the list panel's wrapper, except for the first
			// scene panel in onCreate, when it is the new wrapper itself.
			final LinearLayout newSceneWrapper = (LinearLayout) scrollContainer
					.getChildAt(scrollContainer.getChildCount() - 1);
			// Without animation at the cap, the list panel's fragment and wrapper are removed
			// immediately.
			if (maximumNumberReached && !doAnim) {
				getSupportFragmentManager().beginTransaction().remove(mAddNewScenesFragment)
						.commit();
				scrollContainer.removeView(newSceneWrapper);
			}
			if (doAnim) {
				// Zero-duration moves set the start pose. The new panel is invisible and one
				// screen height down, and the last panel is shifted left by one panel width plus
				// margin, so it looks unmoved by the insert.
				ViewPropertyAnimator.animate(wrapper).alpha(0).translationY(height)
						.setDuration(0).start();
				ViewPropertyAnimator.animate(newSceneWrapper).translationX(-width - marginSize)
						.setDuration(0).start();
				// Below the cap the list panel slides right into its new slot while the new panel
				// rises and fades in.
				if (!maximumNumberReached) {
					ViewPropertyAnimator.animate(newSceneWrapper).translationX(0)
							.setDuration(ANIMATION_DURATION);
					ViewPropertyAnimator.animate(wrapper).alpha(1).translationY(0)
							.setDuration(ANIMATION_DURATION);
				} else {
					// At the cap the list panel instead drops and fades out, and its fragment and
					// wrapper go only when the new panel's animation ends.
					Animator.AnimatorListener animListener = new Animator.AnimatorListener() {
						@Override
						public void onAnimationCancel(Animator animation) {
						}

						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// Skipped once the activity is destroyed or finishing, so no
							// transaction is committed on a torn-down activity.
							if (!mIsDestroyed && !isFinishing()) {
								getSupportFragmentManager().beginTransaction()
										.remove(mAddNewScenesFragment).commit();
								scrollContainer.removeView(newSceneWrapper);
							}
						}
					};
					ViewPropertyAnimator.animate(newSceneWrapper).alpha(0).translationY(height)
							.setDuration(ANIMATION_DURATION);
					ViewPropertyAnimator.animate(wrapper).alpha(1).translationY(0)
							.setDuration(ANIMATION_DURATION).setListener(animListener);
				}
			}
			// Only scene panels enter the list and get the activity as playback callback and the
			// row's scroll view.
			mSceneFragments.add((RunFragment) newFragment);
			((RunFragment) newFragment).setCallback(this);
			((RunFragment) newFragment).setHostingScrollView(scroll);
		}
		if (doAnim) {
			// In simple-stage mode the new scene takes over from the first panel: it starts at
			// once if that panel was playing, and the first panel is then dismissed, unless a
			// dismissal is already running.
			if (mSimpleStage) {
				if (newFragment instanceof RunFragment) {
					RunFragment runFrag = (RunFragment) newFragment;
					mOriginalScene = runFrag.getScene();
					// Resolve scene progression
					if (mSceneFragments.get(0).getPlaybackState() == PlaybackState.PLAYING) {
						runFrag.startAsap();
					}
					onDismiss(mSceneFragments.get(0));
				}
			}
		}
	}

	/**
	 * Slides the dismissed panel down and out, and moves the panels on one side of it sideways by
	 * its width plus margin to close the gap. When that animation ends, the fragment and wrapper
	 * are removed and the moved panels' translations are reset.
	 */
	@Override
	public void onDismiss(final RunFragment frag) {

		if (!mIsDismissing) {
			mIsDismissing = true;

			final LinearLayout scrollContainer = (LinearLayout) findViewById(R.id.run_scene_scroller_container);
			final LinearLayout dismissedLayout = (LinearLayout) findViewById(mIdMap.get(frag));
			final int marginSize = (int) (GlobalConstants.MARGIN_SIZE_DP * getResources().getDisplayMetrics().density);
			final int horizontal = dismissedLayout.getWidth() + marginSize;
			final int vertical = dismissedLayout.getHeight();
			final LockableHorizontalScrollView scroll = (LockableHorizontalScrollView) findViewById(R.id.run_scroller);
			// With five scene panels the list panel is absent, so it is brought back at the end of
			// the row first.
			if (mSceneFragments.size() == MAX_VISIBLE_FRAGMENTS) {
				addFragment(mAddNewScenesFragment, false);
			}
			if (frag.isPlaying()) {
				frag.stopPlayback();
			}
			// Read before removal, so afterwards this index points at the first panel that
			// followed the dismissed one.
			final int index = mSceneFragments.indexOf(frag);
			mSceneFragments.remove(frag);

			// Backwards when the content right of the viewport is narrower than the gap. Example:
			// a 2000 px container scrolled to 1000 in an 800 px viewport leaves 200 px, and a 420
			// px gap exceeds it, so the panels on the left slide right.
			final boolean backwards = horizontal
					- (scrollContainer.getWidth() - scroll.getScrollX() - scroll.getWidth()) > 0;
			final int translate = backwards ? horizontal : -horizontal;

			final ArrayList<Fragment> animatingFragments = new ArrayList<Fragment>();

			// Backwards moves the panels before the dismissed one; otherwise those after it plus
			// the list panel move left.
			if (backwards) {
				for (int i = 0; i < index; i++) {
					animatingFragments.add(mSceneFragments.get(i));
				}
			} else {
				for (int i = index; i < mSceneFragments.size(); i++) {
					animatingFragments.add(mSceneFragments.get(i));
				}
				animatingFragments.add(mAddNewScenesFragment);
			}
			Animator.AnimatorListener animListener = new Animator.AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (getWindow().isActive()) {
						if (!mIsDestroyed) {
							getSupportFragmentManager().beginTransaction().remove(frag).commit();
							scrollContainer.removeView(dismissedLayout);
							System.gc();
							// Cleared only on this path, so a dismissal whose animation ends while
							// the window is inactive or the activity is destroyed keeps later
							// requests ignored.
							mIsDismissing = false;
							for (Fragment animFrag : animatingFragments) {
								LinearLayout wrapper = (LinearLayout) findViewById(mIdMap
										.get(animFrag));
								// Once the real view is removed the row reflows, so the temporary
								// translations are reset at once to avoid shifting twice.
								ViewPropertyAnimator.animate(wrapper).translationX(0)
										.setDuration(0).start();
							}
							// The backward slide moved the left panels right; scrolling left by
							// the same amount after the reflow keeps them where they appeared.
							if (backwards) {
								int scrollAmount = scroll.getScrollX() - horizontal;
								scroll.scrollTo(scrollAmount, 0);
							}
						}
					}
				}
			};
			for (Fragment animFrag : animatingFragments) {
				LinearLayout wrapper = (LinearLayout) findViewById(mIdMap.get(animFrag));
				// A view keeps its animator's listener, so the one a fifth panel got when it
				// came in, which removes the list panel, is cleared before this slide.
				ViewPropertyAnimator.animate(wrapper).translationX(translate)
						.setDuration(ANIMATION_DURATION).setListener(null);
			}
			// The end listener sits on the dismissed panel's animation, which has the same
			// duration as the slides.
			ViewPropertyAnimator.animate(dismissedLayout).translationY(vertical).alpha(0)
					.setDuration(ANIMATION_DURATION).setListener(animListener);
		}
	}

	/**
	 * Each item's visibility comes from flags that changeGlobalStateTo sets before calling
	 * invalidateOptionsMenu, which rebuilds this menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(3, MENU_STOP, 3, R.string.run_stop_all).setIcon(R.drawable.ic_action_stop)
				.setVisible(mStopMenuItemVisible)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						stopEverything();
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(2, MENU_PLAY, 2, R.string.run_resume_all).setIcon(R.drawable.ic_action_play)
				.setVisible(mPlayMenuItemVisible)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						resumeEverything();
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(1, MENU_PAUSE, 1, R.string.run_pause_all).setIcon(R.drawable.ic_action_pause)
				.setVisible(mPauseMenuItemVisible)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem arg0) {
						pauseEverything();
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Sets the global state to PLAYING after the calls, without checking what each panel did.
	 */
	private void resumeEverything() {
		if (!mGlobalEventsFragmentHidden) {
			mGlobalEventsFragment.resumePlayback();
		}
		for (RunFragment frag : mSceneFragments) {
			frag.resumePlayback();
		}
		changeGlobalStateTo(PlaybackState.PLAYING);
	}

	private void pauseEverything() {
		if (!mGlobalEventsFragmentHidden) {
			// pausePlayback is repeated until the panel no longer reports playing.
			while (mGlobalEventsFragment.isPlaying()) {
				mGlobalEventsFragment.pausePlayback();
			}
		}
		for (RunFragment frag : mSceneFragments) {
			while (frag.isPlaying()) {
				frag.pausePlayback();
			}
		}
		changeGlobalStateTo(PlaybackState.PAUSED);
	}

	/**
	 * Same pattern as pauseEverything, but each call repeats until the panel reports stopped.
	 */
	private void stopEverything() {
		if (!mGlobalEventsFragmentHidden) {
			while (!mGlobalEventsFragment.isStopped()) {
				mGlobalEventsFragment.stopPlayback();
			}
		}
		for (RunFragment frag : mSceneFragments) {
			while (!frag.isStopped()) {
				frag.stopPlayback();
			}
		}
		changeGlobalStateTo(PlaybackState.STOPPED);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Without background sound, leaving the screen ends the stage: everything stops and the
		// activity finishes.
		if (!mRunOnBackground) {
			stopEverything();
			finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Keys are the original scene id under the Scene class name, the count, then the class
		// name plus "_0", "_1" and so on for each other scene panel in row order.
		bundle.putInt(Scene.class.getCanonicalName(), mOriginalScene.getId());
		bundle.putInt(SAVED_FRAGMENTS_COUNT, mSceneFragments.size() - 1);
		int i = 0;
		for (RunFragment sceneFrag : mSceneFragments) {
			if (!sceneFrag.getScene().equals(mOriginalScene)) {
				bundle.putInt(Scene.class.getCanonicalName() + "_" + i++, sceneFrag.getScene()
						.getId());
			}
		}
	}

	private boolean mIsDestroyed = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set first, so the delayed background task and the animation listeners that check it do
		// nothing from here on.
		mIsDestroyed = true;
		// Nothing was set up when a restored instance finished right away
		if (mSceneFragments != null) {
			stopEverything();
		}
		if (mRunOnBackground) {
			unbindService(mBoundConnection);
			Intent serviceIntent = new Intent(this, RunService.class);
			stopService(serviceIntent);
		}
	}

	@Override
	public void onBackPressed() {
		// Back reports RESULT_OK to the caller before closing.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The global state becomes PAUSED only when every scene panel is paused; the global events
	 * panel is not consulted, and an empty list counts as all paused.
	 */
	@Override
	public void onPlaybackPause() {
		for (RunFragment frag : mSceneFragments) {
			if (frag.getPlaybackState() != PlaybackState.PAUSED) {
				return;
			}
		}
		changeGlobalStateTo(PlaybackState.PAUSED);
	}

	/**
	 * Same rule as onPlaybackPause, applied to STOPPED.
	 */
	@Override
	public void onPlaybackStop() {
		for (RunFragment frag : mSceneFragments) {
			if (frag.getPlaybackState() != PlaybackState.STOPPED) {
				return;
			}
		}
		changeGlobalStateTo(PlaybackState.STOPPED);
	}

	/**
	 * One playing scene panel is enough to make the global state PLAYING.
	 */
	@Override
	public void onPlaybackPlay() {
		for (RunFragment frag : mSceneFragments) {
			if (frag.getPlaybackState() == PlaybackState.PLAYING) {
				changeGlobalStateTo(PlaybackState.PLAYING);
				break;
			}
		}
	}

	@Override
	public void onPlaybackResume() {
		for (RunFragment frag : mSceneFragments) {
			if (frag.getPlaybackState() == PlaybackState.PLAYING) {
				changeGlobalStateTo(PlaybackState.PLAYING);
				break;
			}
		}
	}

	/**
	 * Errors leave the global state unchanged.
	 */
	@Override
	public void onPlaybackError(int errorCode) {
	}

	/**
	 * PLAYING shows stop and pause, PAUSED shows stop and play, and STOPPED shows no buttons.
	 * Focus is requested on PLAYING, kept on PAUSED and released on STOPPED; a refused request
	 * only shows a toast, and the state stays PLAYING.
	 */
	private void changeGlobalStateTo(PlaybackState state) {
		mGlobalState = state;
		mStopMenuItemVisible = mGlobalState == PlaybackState.PLAYING
				|| mGlobalState == PlaybackState.PAUSED;
		mPlayMenuItemVisible = mGlobalState == PlaybackState.PAUSED;
		mPauseMenuItemVisible = mGlobalState == PlaybackState.PLAYING;

		if (mGlobalState == PlaybackState.PLAYING) {
			int result = mAudioManager.requestAudioFocus(mAfChangeListener, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);

			if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
				Toast.makeText(this, "Can't grab audio focus", Toast.LENGTH_LONG).show();
			}
		}
		if (mGlobalState == PlaybackState.STOPPED) {
			mAudioManager.abandonAudioFocus(mAfChangeListener);
		}

		invalidateOptionsMenu();

		if (mBoundService != null) {
			// The service's notification buttons follow the same state once it is bound.
			mBoundService.updateButtons(mGlobalState);
		}
	}

	/**
	 * Starts as STOPPED, so all three menu flags begin false.
	 */
	private PlaybackState mGlobalState = PlaybackState.STOPPED;
	/**
	 * Set when a transient focus loss paused a playing stage, and cleared whenever focus returns.
	 */
	private boolean mPausedByFocusLoss;

	/**
	 * Controls from the bound service act on the whole stage; a play request from it is ignored.
	 */
	private MusicList.PlaybackStateCallback mServiceCallback = new MusicList.PlaybackStateCallback() {
		
		@Override
		public void onPlaybackStop() {
			stopEverything();
		}
		
		@Override
		public void onPlaybackResume() {
			resumeEverything();
		}
		
		@Override
		public void onPlaybackPlay() {
		}
		
		@Override
		public void onPlaybackPause() {
			pauseEverything();
		}
		
		@Override
		public void onPlaybackError(int errorCode) {
		}
	};

	AudioManager.OnAudioFocusChangeListener mAfChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// Because of the OR below, a second transient loss that finds the stage already paused
			// keeps the flag set.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				// Lost focus for a short time: pause playback, and remember whether it was playing
				mPausedByFocusLoss = mPausedByFocusLoss || mGlobalState == PlaybackState.PLAYING;
	    		pauseEverything();
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				// Gained audio focus again: what the loss paused plays on
				if (mPausedByFocusLoss && mGlobalState == PlaybackState.PAUSED) {
					// Reached only while the stage is still paused; a stop in between leaves it
					// stopped.
					resumeEverything();
				}
				mPausedByFocusLoss = false;
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				// Lost focus for an unbounded amount of time:
				// stop playback and give up the focus
				stopEverything();
				mAudioManager.abandonAudioFocus(mAfChangeListener);
			}
		}
	};
	

	/**
	 * Losing the service stops everything and finishes the activity. On connect, the service gets
	 * the relay callback and the current mOriginalScene, then shows its notification.
	 */
	private ServiceConnection mBoundConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBoundService = null;
			stopEverything();
			finish();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBoundService = ((RunService.LocalBinder) service).getService();
			mBoundService.setCallback(mServiceCallback);
			mBoundService.setMainScene(mOriginalScene);
			mBoundService.showNotification();
		}
	};
}
