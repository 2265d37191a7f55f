/*
 * Edits one scene that the hosting activity supplies: its name, category, header image,
 * background-music volume and music list. Every change is written back through the scenes table.
 * The scene is read from the holder each time it is needed, so edits apply to whatever scene the
 * holder currently returns. onCreateView links each control to persist(), which reads the values
 * back out of the views, so it depends on the layout that onCreateView built. Images and audio are
 * chosen in a FileExplorerFragment dialog whose observers update the scene, and onPause stops
 * playback and closes an open picker.
 */
package com.evteren.songsanddragons.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.classes.Scene;
import com.evteren.songsanddragons.persistence.SongsDragonsPersistence;
import com.evteren.songsanddragons.ui.MusicListAdapter;
import com.evteren.songsanddragons.utils.MediaSearchUtils;
import com.evteren.utils.ImageUtils;
import com.evteren.utils.fragments.FileExplorerFragment;
import com.evteren.utils.fragments.FileExplorerFragment.FileExplorerObserver;

import java.io.File;
import java.util.ArrayList;

public class SceneFragment extends SherlockListFragment {

	/**
	 * Implemented by the host activity to hand over the scene to edit; a null scene makes
	 * onCreateView show the empty layout instead of the editor.
	 */
	public interface SceneInstanceHolder {
		public Scene getScene();
	}

	private static final String TAG = "SceneFrag";
	/**
	 * Padding in pixels applied to all four sides of the scene layout.
	 */
	private static final int PADDING = 10;
	/**
	 * Callbacks for the file picker: one replaces the header image, the other appends audio files
	 * to the music list.
	 */
	private FileExplorerObserver mSetImageObserver, mAddAudioObserver;
	private MusicListAdapter mAdapter;
	private SceneInstanceHolder mHolder;
	/**
	 * The most recently opened picker, kept so onPause can close it if it is still showing.
	 */
	private FileExplorerFragment mFileExplorer;
	/**
	 * True when the activity's event container exists and is visible; only then does the caption
	 * stay visible.
	 */
	private boolean mDualPane;

	public SceneFragment() {
	}

	public static SceneFragment newInstance() {
		return new SceneFragment();
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setHasOptionsMenu(true);
		setRetainInstance(false);
		// The holder is assigned only when the activity implements the interface.
		if (getActivity() instanceof SceneInstanceHolder){
			mHolder = (SceneInstanceHolder) getActivity();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The adapter exists only if a scene was present when the view was created.
		if (mAdapter!=null){
			mAdapter.stopMusic();
		}
		if (mFileExplorer!=null && mFileExplorer.isVisible()){
			// Each pause stops playback and closes any picker that is still visible.
			mFileExplorer.safellyDismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save essential scene data
		if (mHolder.getScene() != null) {
			// Only the scene id is saved, keyed by the Scene class's canonical name.
			outState.putInt(Scene.class.getCanonicalName(), mHolder.getScene()
					.getId());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		// Searched on the whole activity, not this fragment's view, to tell a two-pane layout from
		// a single pane.
		View eventDetailsFrame = getActivity().findViewById(R.id.event_fragment_container);
		mDualPane = eventDetailsFrame != null && eventDetailsFrame.getVisibility() == View.VISIBLE;		
		
		View v;
		if (mHolder.getScene()==null){
			v = inflater.inflate(R.layout.empy_list, container, false);
		} else {
			// Prepare the music list
			mAdapter = new MusicListAdapter(getActivity(), mHolder
					.getScene().getBackMusicList().getList(),
					getLayoutInflater(null)) {
				@Override
				public void onRemoveItem() {
					// Do the same as the volume listener
					persist();
				}
			};
			setListAdapter(mAdapter);

			v = inflater.inflate(R.layout.scenes, container, false);
			final TextView caption = (TextView) v
					.findViewById(R.id.scenes_caption);
			final TextView volumeLabel = (TextView) v
					.findViewById(R.id.SC_volLabel);
			SeekBar volumeBar = (SeekBar) v.findViewById(R.id.SC_volBar);
			final EditText sceneName = (EditText) v
					.findViewById(R.id.SC_sceneName);
			final ImageView sceneImage = (ImageView) v
					.findViewById(R.id.SC_headerImage);
			TextView addMusic = (TextView) v.findViewById(R.id.SC_add_music);
			final AutoCompleteTextView categoryName = (AutoCompleteTextView) v.findViewById(R.id.SC_categoryName);
			v.setPadding(PADDING, PADDING, PADDING, PADDING);

			// Hide caption
			if (!mDualPane) {
				caption.setVisibility(View.GONE);
			}

			// Volume
			volumeLabel.setText("Vol: "
					+ mHolder.getScene().getBackMusicList()
							.getVolume());
			// The label, playback volume and seek bar all start from the stored volume; the stored
			// value changes only in persist(), when the user releases the bar.
			mAdapter.setVolume(mHolder.getScene()
					.getBackMusicList().getVolume());
			volumeBar.setProgress(mHolder.getScene().getBackMusicList()
					.getVolume());

			volumeBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							persist();
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// While the bar is dragged, the label and the playback volume follow
							// it without writing to storage.
							volumeLabel.setText("Vol: " + progress);
							mAdapter.setVolume(progress);
						}
					});

			// Scene
			sceneName.setText(mHolder.getScene().getName());
			// Every text change saves the whole scene, so typing writes once per keystroke.
			sceneName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					persist();
				}
			});

			mSetImageObserver = new FileExplorerObserver() {
				@Override
				public void onOK(ArrayList<File> selectedFiles) {
					// Only the first selected file becomes the image; an empty selection leaves
					// the scene unchanged.
					if (!selectedFiles.isEmpty()) {
						mHolder.getScene().setImagePath(
								selectedFiles.get(0).getPath());
						ImageUtils
								.updateImageView(sceneImage,
										mHolder.getScene().getImagePath());
						persist();
					}
				}

				@Override
				public void onCancel() {
				}
			};
			ImageUtils.updateImageView(sceneImage, mHolder.getScene()
					.getImagePath());
			sceneImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Playback stops before either picker opens.
					if (mAdapter!=null){
						mAdapter.stopMusic();
					}
					
					mFileExplorer = FileExplorerFragment.newInstance(FileExplorerFragment.IMAGE_TYPE, mSetImageObserver);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					mFileExplorer.show(ft, "set_image");
				}
			});

			mAddAudioObserver = new FileExplorerObserver() {
				@Override
				public void onOK(ArrayList<File> selectedFiles) {
					if (!selectedFiles.isEmpty()) {
						// New sound items are built from the selected files and the current item
						// count, appended to the list, redrawn and saved.
						mAdapter.addAll(MediaSearchUtils.convertFilesToSoundFiles(selectedFiles, mAdapter.getCount()));
						mAdapter.notifyDataSetChanged();
						persist();
					}
				}

				@Override
				public void onCancel() {
				}
			};
			addMusic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mAdapter!=null){
						mAdapter.stopMusic();
					}
					
					mFileExplorer = FileExplorerFragment.newInstance(FileExplorerFragment.AUDIO_TYPE, mAddAudioObserver);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					mFileExplorer.show(ft, "add_music");
				}
			});
			
			//Category
			categoryName.setText(mHolder.getScene().getCategory());
			// Suggestions are every category stored in the scenes table at the moment the view is
			// built; categories added later do not appear until the view is rebuilt.
			categoryName.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, SongsDragonsPersistence.getInstance().getScenesTable().getAllCategories()));
			categoryName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					persist();
				}
			});
			// Zero is passed as the threshold; AutoCompleteTextView treats values at or below zero
			// as one character.
			categoryName.setThreshold(0);
		}
		return v;
	}

	/**
	 * Copies the name, volume and category from the current views into the holder's scene, then
	 * writes the scene through the scenes table; it reads from getView(), so it works only once
	 * the scene layout exists.
	 */
	protected void persist() {
		View v = getView();
		SeekBar volumeBar = (SeekBar) v.findViewById(R.id.SC_volBar);
		EditText sceneName = (EditText) v.findViewById(R.id.SC_sceneName);
		AutoCompleteTextView categoryName = (AutoCompleteTextView) v.findViewById(R.id.SC_categoryName);

		// Name and category are trimmed, so typing "  Cave " stores "Cave" while the edit box
		// keeps the spaces.
		mHolder.getScene().setName(sceneName.getText().toString().trim());
		mHolder.getScene().getBackMusicList()
				.setVolume(volumeBar.getProgress());
		mHolder.getScene().setCategory(categoryName.getText().toString().trim());
		SongsDragonsPersistence.getInstance().getScenesTable()
				.persist(mHolder.getScene());

	}

}
