/*
 * Shows one scene, or the shared global events, as a playable page: a header with the scene's icon
 * and name, transport buttons, a vertical volume bar and a list of sound events. onCreateView
 * picks the layout, loads the event list from the scene or the global events table, wires the
 * listeners and hands the list to EventListAdapter; onActivityCreated then reshapes the layout
 * when that list is empty. Play, pause, resume and stop drive the scene's background music and the
 * event list together, then update mPlaybackState, the enabled buttons and the host callback.
 * Dragging the icon overlay down past the window height reports a dismissal, while the hosting
 * horizontal scroll view is locked for the length of the touch.
 */
package com.evteren.songsanddragons.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.bugsense.trace.BugSenseHandler;
import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.classes.SoundEvent;
import com.evteren.songsanddragons.classes.sound.EventList;
import com.evteren.songsanddragons.classes.sound.MusicList;
import com.evteren.songsanddragons.enums.PlaybackState;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence;
import com.evteren.songsanddragons.utils.ActivityUtils;
import com.evteren.utils.ImageUtils;
import com.evteren.utils.ui.InterceptFrameLayout;
import com.evteren.utils.ui.LockableHorizontalScrollView;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The lint suppression covers the private two-argument constructor, whose state (scene and global
 * flag) the framework cannot restore; a fragment rebuilt by the system through the public
 * constructor has a null scene and no global flag, so onCreateView shows the empty layout.
 */
@SuppressLint("ValidFragment")
public class RunFragment extends SherlockListFragment implements View.OnTouchListener, AdapterView.OnItemLongClickListener {
    private static final String TAG = "RUN";
    /**
     * Scene whose background music and events are run; null for the global events page and for a
     * fragment built by the no-argument constructor.
     */
    private Scene mScene;
    /**
     * When true the page shows the shared global events: no header, transport buttons or drag
     * overlay, and list taps always toggle events.
     */
    private boolean mGlobalEvents;
    /**
     * Events shown in the list, assigned in onCreateView from the scene or the global events
     * table; stays null when the empty layout is inflated.
     */
    private EventList mList;
    private EventListAdapter mAdapter;
    private ImageView mIcon;

    private TextView mDragText;
    private ImageView mPlayButton, mStopButton, mPauseButton;
    private LinearLayout mIconWrapper;
    /**
     * Collapsed to 1x0 on every drag release.
     */
    private View mPadder;
    private FrameLayout mDragOverlay;
    private OnDismissListener mDismissListener;
    private LockableHorizontalScrollView mHostingScroll;
    private RelativeLayout mOverlayWrapper;

    /**
     * Dismissal threshold captured on ACTION_DOWN as the view height minus the fragment margin,
     * e.g. 800 - 40 = 760 pixels.
     */
    private int mWindowHeight;
    /**
     * Icon wrapper height captured on ACTION_DOWN; restored on ACTION_UP and used as the base of
     * the drag offset.
     */
    private int mOriginalIconHeight;

    /**
     * Changed only by the scene transport methods, except that the global events page sets it to
     * PLAYING in onCreateView.
     */
    private PlaybackState mPlaybackState = PlaybackState.STOPPED;
    /**
     * Host callback told of every state change on a scene page; pause, resume, stop and start call
     * it without a null check, so setCallback has to run before them.
     */
    private MusicList.PlaybackStateCallback mGlobalStateCallback;

    // When set, playback starts as soon as the view has been created
    private boolean mStartAsap = false;

    // True if we're using a dark theme
    private boolean mIsDarkTheme;

    /*
     * Constructors
     */
    
    public RunFragment() {
        // Used by the framework when recreating the fragment; with no scene and no global flag the
        // empty layout is shown.
        mScene = null;
        mGlobalEvents = false;
    }

    private RunFragment(Scene s, boolean globalEvents) {
        mScene = s;
        mGlobalEvents = globalEvents;
    }


    /**
     * Builds the page for a single scene, with its own transport controls.
     */
    public static RunFragment newInstance(Scene s) {
        return new RunFragment(s,false);
    }
    
    /**
     * Builds the shared global events page, which has no scene.
     */
    public static RunFragment newInstance(boolean globalEvents){
    	return new RunFragment(null,globalEvents);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    /**
     * Each call builds a new adapter, so views and bitmaps cached by a previous adapter are
     * dropped and every event gets a fresh observer as rows are drawn.
     */
    private void prepareSoundEvents(EventList list)  {
        mAdapter = new EventListAdapter(getActivity(), R.layout.event_list_item, list);
        setListAdapter(mAdapter);
    }

    /*
     * Listeners (ListView)
     */

    @Override
    public void onListItemClick(ListView l, View v, int pos, long id) {
        // On a scene page a tap toggles an event only while the scene is playing; paused or
        // stopped scenes ignore taps.
        if (mGlobalEvents || mPlaybackState == PlaybackState.PLAYING) {
            mAdapter.getItem(pos).changePlayback();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
        // A long press stops an event only if it is playing or paused; otherwise false is returned
        // and the press is left unconsumed.
        boolean handled = false;

        if (mAdapter.getItem(pos).isActivelyPlaying() || mAdapter.getItem(pos).isPaused()) {
            mAdapter.getItem(pos).stopPlayback();
            handled = true;
        }

        return handled;
    }

  
    /*
     * State Manipulation Methods
     */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list fragment routes item taps to onListItemClick itself, but long presses need this
        // explicit registration.
        getListView().setOnItemLongClickListener(this);

        // Cache the theme for the list item observers
        mIsDarkTheme = ActivityUtils.isDarkTheme(getActivity());

        // With no events the list is hidden and the icon enlarged and centred below the header.
        // This runs after onCreateView, which assigned mList and mOverlayWrapper, unless it showed
        // the empty layout.
        if (mList != null && mList.isEmpty()) {
            TextView header = (TextView) getView().findViewById(R.id.run_event_list_header);
            TextView dragText = (TextView) getView().findViewById(R.id.run_drag_text);
            View imgPlaceholder = getView().findViewById(R.id.image_placeholder);
            ImageView localIcon = (ImageView) getView().findViewById(R.id.run_icon);
            LinearLayout iconWrapper = (LinearLayout) getView().findViewById(R.id.run_icon_wrapper);

            // Hide the event list
            header.setVisibility(View.GONE);
            getListView().setVisibility(View.GONE);

            // Adjust the placeholder size
            ViewGroup.LayoutParams params = imgPlaceholder.getLayoutParams();
            // A zero-width placeholder takes no horizontal room, so the enlarged icon can sit
            // centred.
            params.width = 0;
            imgPlaceholder.setLayoutParams(params);

            // Adjust the overlay
            RelativeLayout.LayoutParams relativeParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // These rules must agree with onTouch, which moves the overlay to the parent top on
            // ACTION_DOWN and restores this BELOW rule on ACTION_UP when the list is empty.
            relativeParams.addRule(RelativeLayout.BELOW, R.id.run_header_wrapper);
            relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

            mOverlayWrapper.setLayoutParams(relativeParams);

            // Adjust the image size
            params = localIcon.getLayoutParams();
            // The icon, its wrapper and the drag text all get the extended size, so the overlay
            // pieces line up.
            params.width = (int)getResources().getDimension(R.dimen.run_icon_size_extended);
            params.height = (int)getResources().getDimension(R.dimen.run_icon_size_extended);
            localIcon.setLayoutParams(params);

            // Set a high res placeholder if needed
            if (mScene == null || mScene.getImagePath() == null
                    || mScene.getImagePath().equals("")) {
                localIcon.setImageResource(R.drawable.high_res_icon);
            }

            // Adjust the icon wrapper
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) iconWrapper.getLayoutParams();
            frameParams.width = (int) getResources().getDimension(R.dimen.run_icon_size_extended);
            frameParams.height = (int) getResources().getDimension(R.dimen.run_icon_size_extended);
            // Icon at the top and drag text at the bottom of the shared frame, so the hint sits
            // under the enlarged icon.
            frameParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            iconWrapper.setLayoutParams(frameParams);

            // Adjust the dragText
            frameParams = (FrameLayout.LayoutParams) dragText.getLayoutParams();
            frameParams.width = (int) getResources().getDimension(R.dimen.run_icon_size_extended);
            frameParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            dragText.setLayoutParams(frameParams);
        }
    }


    /*
     * Listeners (Button and Seekbar)
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final SeekBar volumeBar;
        TextView title,listHeader;
        View root;

        // With no scene and no global flag, a placeholder layout is shown invisible and none of
        // the view fields or mList are set, so transport and touch handling have nothing to work
        // on.
        if(mScene == null && !mGlobalEvents){
            root = inflater.inflate(R.layout.empy_list, container,false);
            root.setVisibility(View.INVISIBLE);
        } else {
            root = inflater.inflate(R.layout.run_scene, container,false);

            // The theme is queried directly because mIsDarkTheme is only cached later, in
            // onActivityCreated.
            if(ActivityUtils.isDarkTheme(this.getActivity())) {
            	root.setBackgroundResource(R.color.actionbar_black);
            } else {
            	root.setBackgroundResource(R.color.almost_pure_white);
            }
            
            
            mIcon = (ImageView) root.findViewById(R.id.run_icon);
            title = (TextView) root.findViewById(R.id.run_title);
            listHeader = (TextView) root.findViewById(R.id.run_event_list_header);
            volumeBar = (SeekBar) root.findViewById(R.id.run_volBar);
            mIconWrapper = (LinearLayout) root.findViewById(R.id.run_icon_wrapper);
            
            mPlayButton = (ImageView) root.findViewById(R.id.run_play_bt);
            mStopButton = (ImageView) root.findViewById(R.id.run_stop_bt);
            mPauseButton = (ImageView) root.findViewById(R.id.run_pause_bt);
            mDragOverlay = (FrameLayout) root.findViewById(R.id.run_drag_overlay);
            mDragText = (TextView) root.findViewById(R.id.run_drag_text);
            mPadder = root.findViewById(R.id.run_icon_padder);
            mOverlayWrapper = (RelativeLayout) root.findViewById(R.id.overlay_wrapper);

            RelativeLayout headerWrapper = (RelativeLayout) root.findViewById(R.id.run_header_wrapper);

            // Global events are read from persistence each time the view is created; scene events
            // come from the scene object.
            if(mGlobalEvents){
                mList = SongsDragonsPersistence.getInstance().getGlobalEventsTable().findAll();
            } else{    
            	mList = mScene.getEvents();
            }
            
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are applied; the same percentage goes to the event list and,
                    // on a scene page, to the background music, so one bar governs both.
                    if (fromUser) {
                        mList.setVolumePercentage(progress);
                        if(!mGlobalEvents){
                            mScene.getBackMusicList().setVolumePercentage(progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // Need to add this so the vertical seekbar scrolls while the scrollview isn't going sideways
            FrameLayout volWrapper = (InterceptFrameLayout) root.findViewById(R.id.volume_bar_wrapper);
            volWrapper.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // ACTION_DOWN locks the host scroll so a vertical drag is not taken as
                            // horizontal paging, and ACTION_UP unlocks it; mHostingScroll must be
                            // set before the first touch.
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    mHostingScroll.setScrollable(false);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    mHostingScroll.setScrollable(true);
                                    break;
                            }

                            // Every event is forwarded to the seek bar, so it moves even though
                            // the touch landed on its wrapper.
                            return volumeBar.onTouchEvent(event);
                        }
                    });

            if(mGlobalEvents){
                headerWrapper.setVisibility(View.GONE);
                title.setVisibility(View.GONE);
                mDragOverlay.setVisibility(View.GONE);

                listHeader.setText(R.string.run_global_events_title);
                
                // The global page has no transport, so it is treated as always playing; the pause,
                // resume and stop methods skip their state and button updates for it.
                mPlaybackState = PlaybackState.PLAYING;
            } else {
                // Drag-to-dismiss is wired only on scene pages, since the overlay is hidden for
                // global events.
                mDragOverlay.setOnTouchListener(this);

                // A null result is treated as no image, and the bundled default icon is shown
                // instead.
                if(ImageUtils.updateImageView(mIcon,mScene.getImagePath()) == null){
                    mIcon.setImageResource(R.drawable.icon);
                }

                title.setText(mScene.getName());
     
                mPlayButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The play button doubles as resume when paused, so background music and
                        // events continue from their positions instead of restarting.
                        if(mPlaybackState == PlaybackState.PAUSED) {
                            resumePlayback();  
                        }else {
                            startPlayback();
                        }
                    }
                });

                // Initial button states match STOPPED: play enabled, pause and stop disabled.
                mStopButton.setEnabled(false);
                mStopButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	stopPlayback();  
                    }
                });

                mPauseButton.setEnabled(false);
                mPauseButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        pausePlayback();
                    }
                });
            }

            // List Populating
            prepareSoundEvents(mList);

            // A startAsap() request made before the view existed is honoured here, after the
            // adapter and buttons that startPlayback uses have been set up.
            if (mStartAsap) {
                startPlayback();
            }
        }

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /*
     * Update UI ( including callbacks and intereference with all musics )
     */

    public void pausePlayback() {
        // Acts only when PLAYING. For global events the state is always PLAYING, so this pauses
        // every event but leaves state, buttons and callback untouched.
        if(mPlaybackState == PlaybackState.PLAYING) {
            if(!mGlobalEvents){
                mScene.getBackMusicList().pausePlayback();
            }
            // Afterwards play is enabled to act as resume, pause is disabled and stop stays
            // enabled.
            mAdapter.pauseAll();

            if(!mGlobalEvents){
                mPlaybackState = PlaybackState.PAUSED;
                mGlobalStateCallback.onPlaybackPause();

                mPlayButton.setEnabled(true);
                mPauseButton.setEnabled(false);
                mStopButton.setEnabled(true);
            }
        }
    }

    public void resumePlayback() {
        // Global events resume regardless of state, since their state is never moved to PAUSED.
        if(mGlobalEvents || mPlaybackState == PlaybackState.PAUSED){

            if(!mGlobalEvents){
                mScene.getBackMusicList().resumePlayback();
            }
            mAdapter.resumeAll();

            if(!mGlobalEvents){
                mPlaybackState = PlaybackState.PLAYING;
                mGlobalStateCallback.onPlaybackResume();

                mPlayButton.setEnabled(false);
                mPauseButton.setEnabled(true);
                mStopButton.setEnabled(true);
            }
        }
    }

    public void stopPlayback() {
        // Stop has no state guard and can run from playing, paused or stopped.
        if(!mGlobalEvents) {
            try {
                mScene.getBackMusicList().stopPlayback();
            } catch (RuntimeException ex) {
                // Catch exception to report

                Map<String, String> extraData = new HashMap<String, String>();
                extraData.put("Name", mScene.getName());
                extraData.put("State", mPlaybackState.toString());
                extraData.put("BackMusicList", mScene.getBackMusicList().toString());
                extraData.put("Events", mList.toString());

                BugSenseHandler.log("STOP_UNAVALIABLE", extraData, ex);
            }
        }

        mAdapter.stopAll();

        if(!mGlobalEvents) {
            mPlaybackState = PlaybackState.STOPPED;
            mGlobalStateCallback.onPlaybackStop();

            mPlayButton.setEnabled(true);
            mPauseButton.setEnabled(false);
            mStopButton.setEnabled(false);
        }
    }

    /**
     * Ignored on the global page. It does not check the current state, so pressing it while
     * playing runs the start calls again.
     */
    public void startPlayback() {
        if(!mGlobalEvents) {
            mScene.getBackMusicList().startPlayback();
            // Only events selected by startAllAutostart begin with the scene; others wait for a
            // tap.
            mAdapter.startAllAutostart();

            mPlaybackState = PlaybackState.PLAYING;
            mGlobalStateCallback.onPlaybackPlay();

            mPlayButton.setEnabled(false);
            mPauseButton.setEnabled(true);
            mStopButton.setEnabled(true);
        }
    }

    public String getTitle() {
        // The global page uses a fixed string, since it has no scene to name.
        return mGlobalEvents ? getResources().getString(R.string.run_global_events_title) : mScene.getName();
    }

    public void setCallback(MusicList.PlaybackStateCallback callback) {
        mGlobalStateCallback = callback;
    }

    public void setDismissListener(OnDismissListener l) {
        mDismissListener = l;
    }
    
    public void setHostingScrollView(LockableHorizontalScrollView v) {
    	// Needed before any touch on the volume bar or the drag overlay, both of which lock and
    	// unlock this view.
    	mHostingScroll = v;
    }

    /*
     * Listener (OnTouch)
     */

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Without a dismiss listener the drag does nothing, yet the touch is still consumed by the
        // final return.
        if (mDismissListener != null) {
    		switch(event.getAction()) {
	            case MotionEvent.ACTION_DOWN: {
	            	// Unable to scroll
	            	mHostingScroll.setScrollable(false);
	
	                mWindowHeight = (int) (getView().getHeight() - getResources().getDimension(R.dimen.run_fragment_margin));
	                
	                // "Unhide" the screen
	                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mDragOverlay.getLayoutParams();
	                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
	                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
	                mDragOverlay.setLayoutParams(params);
	                
	                mDragOverlay.setBackgroundResource(R.color.translucid_black);
	                mDragText.setVisibility(View.VISIBLE);
	                
	                // Recorded before ACTION_MOVE starts stretching the wrapper, so ACTION_UP can
	                // restore it.
	                mOriginalIconHeight = mIconWrapper.getHeight();
	
	                // With an empty list the overlay is pinned to the parent top during the drag
	                // instead of sitting below the header.
	                if (mList.isEmpty()) {
	                    RelativeLayout.LayoutParams relativeParams =
	                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
        		        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        		        relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
	
        		        mOverlayWrapper.setLayoutParams(relativeParams);
                    }

	                break;
	            }
	
	            case MotionEvent.ACTION_UP: {
	            	// Able to scroll again
	            	mHostingScroll.setScrollable(true);
	
	                // Clears a red border left by ACTION_MOVE.
	                mDragText.setBackgroundResource(R.drawable.dismiss_border);
	
	                // Reset the height and hide the image again
	                ViewGroup.LayoutParams params = mPadder.getLayoutParams();
	                params.height = 1;
	                params.width = 0;
	                mPadder.setLayoutParams(params);
	
	                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) mIconWrapper.getLayoutParams();
	                frameParams.height = mOriginalIconHeight;
	                mIconWrapper.setLayoutParams(frameParams);
	
	                params = mDragOverlay.getLayoutParams();
	                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
	                mDragOverlay.setLayoutParams(params);
	
	                mDragOverlay.setBackgroundResource(0);
	                mDragText.setVisibility(View.INVISIBLE);
	
	                if (mList.isEmpty()) {
	                    RelativeLayout.LayoutParams relativeParams =
	                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
        		        relativeParams.addRule(RelativeLayout.BELOW, R.id.run_header_wrapper);
        		        relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
	
        		        mOverlayWrapper.setLayoutParams(relativeParams);
	                }

	                // The touch y gains half the original icon height, or a quarter when the list
	                // is empty and the icon enlarged. With a 200 pixel icon and a 760 threshold, a
	                // release at 600 gives 700 and stays, one at 680 gives 780 and dismisses.
	                int y = (int) event.getY() + (mOriginalIconHeight / (mList.isEmpty() ? 4 : 2));
	
	                if (y > mWindowHeight) {
	                    if (mDismissListener != null) {
	                        mDismissListener.onDismiss(this);
	                    }
	                }
	
	                break;
	            }
	
	            case MotionEvent.ACTION_MOVE: {
	                // Same formula as ACTION_UP, so the red border shows exactly when releasing
	                // here would dismiss.
	                int y = (int) event.getY() + (mOriginalIconHeight / (mList.isEmpty() ? 4 : 2));
	
	                // The wrapper grows with the finger but never shrinks below its original
	                // height.
	                if (y > mOriginalIconHeight) {
	                    ViewGroup.LayoutParams params = mIconWrapper.getLayoutParams();
	                    params.height = y;
	                    mIconWrapper.setLayoutParams(params);
	                }
	
	                if (y > mWindowHeight ) {
	                    mDragText.setBackgroundResource(R.drawable.dismiss_border_red);
	                } else {
	                    mDragText.setBackgroundResource(R.drawable.dismiss_border);
	                }
	
	                break;
	            }
	    	}
        }

        // Returning true keeps the overlay receiving the move and up events of the gesture.
        return true;
    }

    /*
     * Utilities
     */

    public Scene getScene() {
        return mScene;
    }

    public PlaybackState getPlaybackState() {
        return mPlaybackState;
    }

    /**
     * Reads the live lists rather than mPlaybackState: a scene counts as playing if either its
     * background music or any event list activity is running.
     */
    public boolean isPlaying() {
        return mGlobalEvents ?
                    mList.isListRunning() :
                    mScene.getBackMusicList().isListRunning() || mList.isListRunning();
    }

    public boolean isStopped() {
        // A scene counts as stopped only when both the background music and the events are
        // stopped.
        return mGlobalEvents ?
                mList.isStopped() :
                mScene.getBackMusicList().isStopped() && mList.isStopped();
    }

    public boolean canHide() {
        // True only for a global events page whose table is empty at the moment of the call;
        // persistence is queried each time.
        return
            mGlobalEvents &&
            SongsDragonsPersistence.getInstance().getGlobalEventsTable().findAll().isEmpty();
    }
    /*
     * startAsap -- requests playback to start once the view is created
     */
    public void startAsap() {
        // Only read in onCreateView, so calling this after the view exists starts nothing by
        // itself.
        mStartAsap = true;
    }

    /**
     * Told when the user drags the icon below the window threshold and releases.
     */
    public interface OnDismissListener {
        void onDismiss(RunFragment frag);
    }
    
    /**
     * Keeps one view per SoundEvent and ignores convertView, so each row stays bound to the
     * observer that its event updates.
     */
    private class EventListAdapter extends ArrayAdapter<SoundEvent> {
        private EventList mEventList;

        /**
         * Keyed weakly by event, so entries go once an event is no longer referenced elsewhere.
         */
        private WeakHashMap<SoundEvent, View> mEventToViewMap;
        /**
         * Decoded icons per event, reused when a row for the same event is built again.
         */
        private WeakHashMap<SoundEvent, Bitmap> mBitmapCache;

        public EventListAdapter(Context context, int textViewResourceId, EventList eventList) {
            super(context, textViewResourceId, eventList);

            mEventList = eventList;

            mEventToViewMap = new WeakHashMap<SoundEvent, View>();
            mBitmapCache = new WeakHashMap<SoundEvent, Bitmap>();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // Position indexes the backing EventList directly.
            final SoundEvent aux = mEventList.get(position);

            // A cached view is returned as is, so the observer is attached once per event for this
            // adapter.
            if (mEventToViewMap.containsKey(aux)) {
                v = mEventToViewMap.get(aux);
            } else {
                v = getActivity().getLayoutInflater().inflate(R.layout.event_list_item, null);

                if (v != null) {
                    TextView name = (TextView) v.findViewById(R.id.ELI_name);
                    ImageView icon = (ImageView) v.findViewById(R.id.ELI_icon);
                    final LinearLayout wrapper = (LinearLayout) v.findViewById(R.id.ELI_wrapper);
                    ImageView loopable = (ImageView) v.findViewById(R.id.ELI_loopable);

                    if (name != null) {
                        name.setText(aux.getName());
                    }

                    if (icon != null) {
                        // A cached bitmap skips decoding the image path again.
                        Bitmap bmp = mBitmapCache.get(aux);

                        if (bmp == null) {
                            bmp = ImageUtils.updateImageView(icon, aux.getImagePath());
                            // A failed load shows the small default icon and is not cached, so the
                            // next build of this row tries the path again.
                            if (bmp == null) {
                                icon.setImageResource(R.drawable.small_icon);
                            } else {
                                mBitmapCache.put(aux, bmp);
                            }
                        } else {
                            icon.setImageBitmap(bmp);
                        }
                    }

                    // The loop marker is part of the layout by default and is hidden for events
                    // that do not loop.
                    if (loopable != null && !aux.isLoopable()) {
                        loopable.setVisibility(View.GONE);
                    }

                    if (wrapper != null) {
                        // Recolours this row as its event changes state; the light or dark variant
                        // follows mIsDarkTheme, cached in onActivityCreated.
                        MusicList.PlaybackStateCallback eventObserver = new MusicList.PlaybackStateCallback() {
                            public void onPlaybackStop() {
                                wrapper.setBackgroundResource(R.drawable.list_background);
                            }

                            public void onPlaybackPlay() {
                                wrapper.setBackgroundResource(mIsDarkTheme ?
                                        R.drawable.list_background_playing_dark_theme : R.drawable.list_background_playing);
                            }

                            public void onPlaybackError(int errorCode) {
                                // Only ERROR_NO_VALID_FILE marks the row. Other codes leave the
                                // background as it is.
                                if(errorCode == ERROR_NO_VALID_FILE){
                                    wrapper.setBackgroundResource(R.drawable.list_background_error);
                                }
                            }

                            public void onPlaybackPause() {
                                wrapper.setBackgroundResource(mIsDarkTheme ?
                                        R.drawable.list_background_paused_dark_theme : R.drawable.list_background_paused);
                            }

                            public void onPlaybackResume() {
                                wrapper.setBackgroundResource(mIsDarkTheme ?
                                        R.drawable.list_background_playing_dark_theme : R.drawable.list_background_playing);
                            }
                        };
                        // An event holds one observer, so a later adapter's observer replaces this
                        // one.
                        aux.setObserver(eventObserver);
                    }

                    mEventToViewMap.put(aux,v);
                }
            }

            return v;
        }

        /**
         * The four bulk operations delegate straight to the EventList, which owns the playback of
         * its events.
         */
        public void pauseAll() {
            mEventList.pauseAll();
        }

        public void stopAll() {
            mEventList.stopAll();
        }

        public void startAllAutostart() {
            mEventList.startAllAutostart();
        }

        public void resumeAll() {
            mEventList.resumeAll();
        }
    }
}
