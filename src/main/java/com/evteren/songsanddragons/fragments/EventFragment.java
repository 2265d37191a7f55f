/*
 * Edits one sound event (its name, image, volume, loop and autostart flags, delay range and list
 * of sound files) and writes each change back to storage as it happens. newInstance supplies the
 * event and, for scene events, the scene that owns it; after the fragment is recreated, onCreate
 * reloads both from the ids that onSaveInstanceState stored. onCreateView fills the widgets from
 * the event and attaches listeners that all lead to persist. persist reads the widget values back
 * into the event, saves either the global event or the whole owning scene, and in a dual-pane
 * layout refreshes the matching item in the event list. The image and audio pickers report their
 * selections through two observers, and onPause saves once more and stops any preview.
 */
package com.evteren.songsanddragons.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.bugsense.trace.BugSenseHandler;
import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.classes.SoundEvent;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence;
import com.evteren.songsanddragons.ui.MusicListAdapter;
import com.evteren.songsanddragons.utils.MediaSearchUtils;
import com.evteren.songsanddragons.utils.GlobalConstants;
import com.evteren.utils.ImageUtils;
import com.evteren.utils.MathUtils;
import com.evteren.utils.fragments.FileExplorerFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ValidFragment")
public class EventFragment extends SherlockListFragment {

    private static final String TAG = "EventFrag";

    /**
     * The event being edited; while null, onCreateView shows the empty, invisible layout and
     * onSaveInstanceState stores nothing.
     */
    private SoundEvent mEvent = null;

    /**
     * Scene that contains mEvent; saving a scene event saves this whole scene. It stays null for
     * global events.
     */
    private Scene mOwningScene = null;

    /**
     * True when mEvent belongs to the global events table rather than to a scene; it selects the
     * list container id, the save path and what gets restored.
     */
    private boolean mGlobalEvent = false;

    /**
     * Set in onCreateView when the matching event list container is visible; while true the
     * caption is shown and persist refreshes that list.
     */
    private boolean mDualPane;

    /**
     * Padding in pixels applied to all four sides of the event view.
     */
    private static final int PADDING = 10;

    /**
     * One listener shared by the name field and both check boxes, so any of those edits calls
     * persist.
     */
    private AutoPersistListener mAutoPersistListener = new AutoPersistListener();

    /**
     * Rebuilt on every onCreateView from the event's sound list; it also plays previews, so it is
     * stopped in onPause and released in onDestroyView.
     */
    private MusicListAdapter mAdapter;

    /**
     * The picker dialog most recently opened; onPause dismisses it while it is visible.
     */
    protected FileExplorerFragment mFileExplorer;

    private FileExplorerFragment.FileExplorerObserver mSetImageObserver;

    private FileExplorerFragment.FileExplorerObserver mAddAudioObserver;

    public EventFragment() {
    }

    /**
     * Reached only through newInstance. The public empty constructor leaves the fields unset, and
     * onCreate restores them from the saved state.
     */
    private EventFragment(SoundEvent event, Scene owningScene, boolean globalEvent) {
        mEvent = event;
        mOwningScene = owningScene;
        mGlobalEvent = globalEvent;
    }

    /**
     * owningScene may be null when globalEvent is true, because the global path never reads it.
     */
    public static EventFragment newInstance(SoundEvent event, Scene owningScene,
            boolean globalEvent) {

        return new EventFragment(event, owningScene, globalEvent);

    }

    /**
     * The event id is saved with the event. The scene id is saved only for scene events, because
     * global events are found in the global events table instead. Without an event nothing is
     * saved, so the rebuilt fragment shows the empty layout again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mEvent == null) {
            return;
        }
        outState.putBoolean(GlobalConstants.GLOBAL_EVENT, mGlobalEvent);
        outState.putInt(SoundEvent.class.getCanonicalName(), mEvent.getId());
        if (!mGlobalEvent) {
            outState.putInt(Scene.class.getCanonicalName(), mOwningScene.getId());
        }
    }

    /*
     * Either the owning scene or the event are the key to the whole thing To
     * know where to save, to know what to persist.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setHasOptionsMenu(true);
        
        // Restores state only when an event id was saved; otherwise the fields keep the values
        // newInstance set.
        if (savedState != null && savedState.containsKey(SoundEvent.class.getCanonicalName())) {
            mGlobalEvent = savedState.getBoolean(GlobalConstants.GLOBAL_EVENT);
            if (mGlobalEvent) {
                mOwningScene = null;
                mEvent = SongsDragonsPersistence
                        .getInstance()
                        .getGlobalEventsTable()
                        .findById(savedState.getInt(SoundEvent.class.getCanonicalName()));
            } else {
                // Scene events are not stored in a table of their own, so the scene is loaded
                // first and the event is looked up inside it.
                mOwningScene = SongsDragonsPersistence.getInstance().getScenesTable()
                        .findById(savedState.getInt(Scene.class.getCanonicalName()));
                mEvent = mOwningScene.findEventById(savedState.getInt(SoundEvent.class
                        .getCanonicalName()));
            }
        }

        if (mOwningScene == null) {
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves again here, because typing in the delay fields alone does not call persist and
        // those edits would otherwise be lost.
        persist();
        
        if(mAdapter != null){
            // Stops any sound preview so it does not keep playing after the fragment leaves the
            // screen.
            mAdapter.stopMusic();
        }
        
        if (mFileExplorer != null) {
            if (mFileExplorer.isVisible()) {
                mFileExplorer.safellyDismiss();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view gets a new adapter, so this one's preview player is done with.
        if (mAdapter != null) {
            mAdapter.release();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View eventListView;

        // The list container id differs for global and scene events; finding a visible one in the
        // activity means the list is shown beside this fragment.
        if (mGlobalEvent) {
            eventListView = getActivity().findViewById(R.id.global_events_list_fragment_container);
        } else {
            eventListView = getActivity().findViewById(R.id.event_list_fragment_container);
        }
        // Check to see if we have a frame in which to embed the details
        // fragment directly in the containing UI.
        mDualPane = (eventListView != null && eventListView.getVisibility() == View.VISIBLE);

        View v;
        if (mEvent == null) {
            v = inflater.inflate(com.evteren.songsanddragons.R.layout.empy_list, container,
                    false);
            v.setVisibility(View.INVISIBLE);
        } else {
            v = inflater.inflate(com.evteren.songsanddragons.R.layout.events, container, false);

            TextView caption;

            caption = (TextView) v.findViewById(R.id.events_caption);

            final TextView volumeLabel = (TextView) v.findViewById(R.id.EV_volLabel);
            SeekBar volumeBar = (SeekBar) v.findViewById(R.id.EV_volBar);
            EditText eventName = (EditText) v.findViewById(R.id.EV_eventName);
            final ImageView eventImage = (ImageView) v.findViewById(R.id.EV_headerImage);
            CheckBox autoStart = (CheckBox) v.findViewById(R.id.EV_checkAutoStart);
            CheckBox loop = (CheckBox) v.findViewById(R.id.EV_checkLoop);
            final TextView rangeStart = (TextView) v.findViewById(R.id.EV_delayStart);
            final TextView rangeEnd = (TextView) v.findViewById(R.id.EV_delayEnd);
            TextView addSound = (TextView) v.findViewById(R.id.EV_add_sound);

            // onRemoveItem saves at once, so removing a sound is written like any other edit.
            mAdapter = new MusicListAdapter(getActivity(), mEvent.getList(), getLayoutInflater(null)){

                @Override
                public void onRemoveItem() {
                    persist();
                }
                
            };
            setListAdapter(mAdapter);

            // Runs whenever either delay field gains or loses focus. When a field loses focus and
            // is blank, it is set to "0".
            View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (!hasFocus) {
                        TextView tv = (TextView) v;
                        String text = tv.getText().toString();
                        text = text.trim();
                        if (text.equals("")) {
                            tv.setText("0");
                        }
                    }

                    // Both fields are read again on every call, not only the field whose focus
                    // changed.
                    int start = MathUtils.parseStringDefZero(rangeStart.getText().toString());

                    int end = MathUtils.parseStringDefZero(rangeEnd.getText().toString());

                    // Negative values are clamped to 0, both in the local copy and in the field
                    // shown.
                    if (start < 0) {
                        start = 0;
                        rangeStart.setText(String.valueOf(start));
                    }

                    if (end < 0) {
                        end = 0;
                        rangeEnd.setText(String.valueOf(end));
                    }

                    // When end is below start, the field that still has focus is kept and the
                    // other one is adjusted. With start 5 and end 2: if end has focus, end becomes
                    // 5; otherwise start becomes 2.
                    if (end < start) {
                        if (rangeEnd.hasFocus()) {
                            rangeEnd.setText(String.valueOf(start));
                        } else {
                            rangeStart.setText(String.valueOf(end));
                        }
                    }

                    persist();
                }
            };

            v.setPadding(PADDING, PADDING, PADDING, PADDING);

            // The caption appears only in the dual-pane layout.
            if (!mDualPane) {
                caption.setVisibility(View.GONE);
            }

            // Only the first selected file becomes the image. An empty selection or cancel leaves
            // the image unchanged and saves nothing.
            mSetImageObserver = new FileExplorerFragment.FileExplorerObserver() {

                @Override
                public void onOK(ArrayList<File> selectedFiles) {

                    if (!selectedFiles.isEmpty()) {
                        mEvent.setImagePath(selectedFiles.get(0).getPath());
                        ImageUtils.updateImageView(eventImage, mEvent.getImagePath());
                        persist();
                    }
                }

                @Override
                public void onCancel() {

                }
            };

            // Shows the image already stored for the event before any new choice is made.
            ImageUtils.updateImageView(eventImage, mEvent.getImagePath());
            eventImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    
                    // Stops the preview before the picker opens over the list.
                    if(mAdapter != null){
                        mAdapter.stopMusic();
                    }
                    
                    mFileExplorer = FileExplorerFragment.newInstance(
                            FileExplorerFragment.IMAGE_TYPE, mSetImageObserver);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    mFileExplorer.show(ft, "set_image");
                }
            });

            // Each widget gets its value before its listener is attached, so filling the form does
            // not call persist.
            eventName.setText(mEvent.getName());
            eventName.addTextChangedListener(mAutoPersistListener);
            loop.setChecked(mEvent.isLoopable());
            loop.setOnCheckedChangeListener(mAutoPersistListener);
            autoStart.setChecked(mEvent.isAutostart());
            autoStart.setOnCheckedChangeListener(mAutoPersistListener);
            rangeStart.setText(String.valueOf(mEvent.getDelayRangeStart()));
            rangeStart.setOnFocusChangeListener(focusListener);
            rangeEnd.setText(String.valueOf(mEvent.getDelayRangeEnd()));
            rangeEnd.setOnFocusChangeListener(focusListener);

            // The adapter's volume starts from the event's stored volume.
            volumeLabel.setText("Vol: " + mEvent.getVolume());
            volumeBar.setProgress(mEvent.getVolume());
            mAdapter.setVolume(mEvent.getVolume());

            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // persist reads the bar's progress, so the volume is saved once when the drag
                    // ends rather than on every step.
                    persist();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // While dragging, the label and the preview volume follow the bar, but the
                    // event is not yet saved.
                    volumeLabel.setText("Vol: " + progress);
                    mAdapter.setVolume(progress);
                }
            });

            // Selected files are converted using the adapter's current item count and appended to
            // the list, which is then redrawn and saved; an empty selection adds nothing.
            mAddAudioObserver = new FileExplorerFragment.FileExplorerObserver() {

                @Override
                public void onOK(ArrayList<File> selectedFiles) {

                    if (!selectedFiles.isEmpty()) {
                        mAdapter.addAll(MediaSearchUtils.convertFilesToSoundFiles(selectedFiles, mAdapter.getCount()));
                        mAdapter.notifyDataSetChanged();
                        persist();
                    }
                }

                @Override
                public void onCancel() {

                }

            };

            addSound.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    
                    // Stops the preview before the audio picker opens.
                    if(mAdapter != null){
                        mAdapter.stopMusic();
                    }
                    
                    mFileExplorer = FileExplorerFragment.newInstance(
                            FileExplorerFragment.AUDIO_TYPE, mAddAudioObserver);

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    mFileExplorer.show(ft, "add_music");
                }
            });

        }

        return v;
    }

    /**
     * Copies every widget's value into mEvent, trimming the name first, then saves it. A global
     * event goes to the global events table; a scene event replaces its entry in the owning scene
     * by id and the whole scene is saved. It needs the fragment's view, and any
     * NullPointerException on the way is logged with context instead of being thrown.
     */
    protected void persist() {

        final View v = getView();

        try {

            SeekBar volumeBar = (SeekBar) v.findViewById(R.id.EV_volBar);
            EditText eventName = (EditText) v.findViewById(R.id.EV_eventName);
            CheckBox autoStart = (CheckBox) v.findViewById(R.id.EV_checkAutoStart);
            CheckBox loop = (CheckBox) v.findViewById(R.id.EV_checkLoop);
            TextView rangeStart = (TextView) v.findViewById(R.id.EV_delayStart);
            TextView rangeEnd = (TextView) v.findViewById(R.id.EV_delayEnd);

            mEvent.setName(eventName.getText().toString().trim());
            mEvent.setAutostart(autoStart.isChecked());
            mEvent.setLoopable(loop.isChecked());
            mEvent.setVolume(volumeBar.getProgress());

            mEvent.setDelayRangeStart(MathUtils.parseStringDefZero(rangeStart.getText().toString()));
            mEvent.setDelayRangeEnd(MathUtils.parseStringDefZero(rangeEnd.getText().toString()));

            if (mGlobalEvent) {
                SongsDragonsPersistence.getInstance().getGlobalEventsTable().persist(mEvent);
            } else {
                mOwningScene.getEvents().updateById(mEvent);
                SongsDragonsPersistence.getInstance().getScenesTable().persist(mOwningScene);
            }

            // In dual pane, the list beside this fragment is told to redraw this event's item; if
            // no list fragment is found there, this step is skipped.
            if (mDualPane) {
                
                
                EventListFragment fragment;
                
                if (mGlobalEvent) {
                    fragment = ((EventListFragment) getFragmentManager().findFragmentById(
                            R.id.global_events_list_fragment_container));
                } else {
                    fragment = ((EventListFragment) getFragmentManager().findFragmentById(
                            R.id.event_list_fragment_container));
                }
                
                if(fragment != null){
                    fragment.forceItemRefresh(mEvent);
                }                
            }
        } catch (NullPointerException npe) {
            // The report records whether the fragment still had an activity and whether the event
            // was global.
            Map<String, String> map = new HashMap<String, String>();
            map.put("hasActivity", getActivity() == null ? "no" : "yes");
            map.put("global", mGlobalEvent ? "yes" : "no");
            BugSenseHandler.log("SHIT", map, npe);
        }
    }

    /**
     * Saves on every text change and on every check box toggle; the before and during text
     * callbacks do nothing.
     */
    private class AutoPersistListener implements TextWatcher, CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            persist();
        }

        @Override
        public void afterTextChanged(Editable s) {
            persist();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Returns the event being edited, or null when the fragment was shown without one.
     */
    public SoundEvent getEvent() {
        return mEvent;
    }
}
