/*
 * Shows a dialog that lets the user browse external storage and pick image or audio files, then
 * reports the choice to a FileExplorerObserver. Each folder opened through browseTo gets a fresh
 * FileListAdapter over the shared mFiles list. A FillViewASync task sorts the listing off the UI
 * thread and feeds matching entries back one at a time. In image mode one tap on a file returns it
 * at once. In audio mode taps toggle a selection that OK returns, rows can be played with a seek
 * bar refreshed each second through mHandler, and a long press can return a whole folder.
 */
package com.evteren.utils.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.evteren.utils.ImageUtils;
import com.evteren.utils.R;
import com.evteren.utils.UtilConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The lint check is silenced because the fragment is built through a private constructor that
 * takes arguments.
 */
@SuppressLint("ValidFragment")
public class FileExplorerFragment extends SherlockDialogFragment {

	/**
	 * Both the starting folder and browseToSdCardRoot use this path.
	 */
	private final String mSdCardRoot = Environment.getExternalStorageDirectory().getPath();

	/**
	 * Static, so the folder outlives the dialog and is shared by all instances; an empty value
	 * means none is recorded yet and the SD card root is used.
	 */
	private static String lastDirMusic = "";
	private static String lastDirImage = "";
	/**
	 * Comma-separated suffixes chosen in onCreate; isFileValid matches names against each one.
	 */
	private String allowedFileExtensions;
	public static int IMAGE_TYPE = 1;
	public static int AUDIO_TYPE = 2;
	/**
	 * Only compared with AUDIO_TYPE; any other value means image mode.
	 */
	private final int mMediaType;

	public interface FileExplorerObserver {
		public void onOK(ArrayList<File> files);
		public void onCancel();
	}

	private final FileExplorerObserver mObserver;

	/**
	 * Backing list of the current adapter; fill clears it and FillViewASync adds to it through
	 * mAdapter.add.
	 */
	private ArrayList<File> mFiles = new ArrayList<File>();
	/**
	 * Cleared on every browseTo, so a selection never spans folders; this same list object is
	 * passed to onOK.
	 */
	private ArrayList<File> selectedFiles = new ArrayList<File>();
	private FileListAdapter mAdapter;

	private LinearLayout mRegularView, mLoadOverlay;
	private ListView mFileList;
	private ImageButton mFolderUp;
	private TextView mCurrentPath;
	private boolean mSearchImage;

	private File mCurrentDirectory = new File(mSdCardRoot);
	private final static boolean IS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	//params
	private final int mMaxImageDimension;
	private final boolean mShowImagePreview;

	/**
	 * With these values mMediaType is 0, so onCreate picks image mode, preview is off and
	 * mObserver stays null.
	 */
	public FileExplorerFragment() {
		mObserver = null;
		mMediaType = 0;
		mMaxImageDimension = 0;
		mShowImagePreview = false;
	}

	private FileExplorerFragment(int mediaType, FileExplorerObserver observer,
			int maxImageDimension) {
		mMediaType = mediaType;
		mObserver = observer;
		mMaxImageDimension = maxImageDimension;
		// Preview is on only for 0 < maxImageDimension <= MAX_IMAGE_DIMENSION_FOR_PREVIEW; a value
		// of 0, or one above the constant, turns it off.
		mShowImagePreview = (mMaxImageDimension <= UtilConstants.MAX_IMAGE_DIMENSION_FOR_PREVIEW && mMaxImageDimension > 0);
	}

	/**
	 * Creates a new instance of the File explorer with a maximum image dimension of 500
	 * @param mediaType MUST be: IMAGE_TYPE, AUDIO_TYPE
	 * @param observer observer to the events
	 * @return the fileExplorerFragment
	 */
	public static FileExplorerFragment newInstance(int mediaType, FileExplorerObserver observer) {
		if (mediaType != IMAGE_TYPE && mediaType != AUDIO_TYPE) 
			throw new IllegalArgumentException("Use the class constants IMAGE_TYPE or AUDIO_TYPE");

		// Passing the constant itself lands on the upper bound, so this overload always gets
		// previews.
		return newInstance(mediaType, observer, UtilConstants.MAX_IMAGE_DIMENSION_FOR_PREVIEW);
	}

	/**
	 * Creates a new instance of the File explorer
	 * @param mediaType MUST be: IMAGE_TYPE, AUDIO_TYPE
	 * @param observer observer to the events
	 * @param maxImageDimension If bigger then 500 (or not positive) no image preview
	 * @return the fileExplorerFragment
	 */
	public static FileExplorerFragment newInstance(int mediaType, FileExplorerObserver observer,
			int maxImageDimension) {
		if (mediaType != IMAGE_TYPE && mediaType != AUDIO_TYPE) 
			throw new IllegalArgumentException("Use the class constants IMAGE_TYPE or AUDIO_TYPE");

		return new FileExplorerFragment(mediaType, observer, maxImageDimension);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Not cancelable: back and outside taps leave it open, so it closes only through
		// safellyDismiss.
		setRetainInstance(false);
		setCancelable(false);
		setStyle(STYLE_NO_TITLE, 0);

		if (mMediaType==AUDIO_TYPE) {
			mSearchImage = false;
			allowedFileExtensions = UtilConstants.AUDIO_EXTENSIONS;
		} else {
			mSearchImage = true;
			allowedFileExtensions = UtilConstants.IMAGE_EXTENSIONS;
		}

		// Runnables posted here, such as the seek bar tick, run on the main thread, where views
		// may be touched.
		mHandler = new Handler(getActivity().getMainLooper());
		// This first adapter is replaced by fill as soon as a readable folder is opened.
		mAdapter = new FileListAdapter(getActivity(), R.layout.dboreal__file_explorer_row, mFiles);
		if (getActivity()==null) safellyDismiss();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Any pause of the host closes the dialog and stops playback.
		safellyDismiss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The last folder's player goes with the dialog.
		mAdapter.release();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dboreal__file_explorer, container,false);
		// Sizes are in pixels.
		v.setMinimumHeight(2000);
		v.setMinimumWidth((getActivity().getWindow().getAttributes().width/2)-40);
		if (!IS_HONEYCOMB)
			v.setBackgroundColor(getResources().getColor(R.color.dboreal__white));

		mFileList = (ListView) v.findViewById(R.id.FE_list);
		mLoadOverlay = (LinearLayout) v.findViewById(R.id.FE_load_overlay);
		mRegularView = (LinearLayout) v.findViewById(R.id.FE_regular_view);
		mFolderUp = (ImageButton) v.findViewById(R.id.FE_up);
		mCurrentPath = (TextView) v.findViewById(R.id.FE_current_path);

		mFolderUp.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				upOneLevel();
			}
		});

		//OK button
		Button ok = (Button) v.findViewById(R.id.FE_OK);
		ok.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				lastDirMusic = mCurrentDirectory.getAbsolutePath();
				// The observer receives selectedFiles itself, not a copy.
				mObserver.onOK(selectedFiles);
				safellyDismiss();
			} 

		});

		//cancel button
		Button cancel = (Button) v.findViewById(R.id.FE_cancel);
		cancel.setOnClickListener(new OnClickListener() {


			public void onClick(View v) {
				mObserver.onCancel();
				safellyDismiss();
			} 

		});

		// Each mode reopens its own last folder, or the SD card root if none is stored.
		if (mSearchImage) {
			if (lastDirImage.equals(""))
				browseToSdCardRoot();
			else
				browseTo(new File(lastDirImage));
		} else {
			if (lastDirMusic.equals(""))
				browseToSdCardRoot();
			else
				browseTo(new File(lastDirMusic));
		}

		// fill has usually attached a newer adapter already; this line matters when the start
		// folder cannot be listed and the adapter from onCreate is still current.
		mFileList.setAdapter(mAdapter);

		return v;
	}

	private void browseToSdCardRoot() {
		browseTo(new File(mSdCardRoot));
	}

	private boolean isFileValid(File file) {
		boolean ok = false;
		// Matches by name suffix, case-sensitively; with ".mp3" in the list, song.mp3 passes and
		// song.MP3 does not.
		for (String s : allowedFileExtensions.split(",")) {
			if (file.getName().endsWith(s)) {
				ok = true;
				break;
			}
		}
		return ok;
	}

	private void upOneLevel() {
		// At the root the button does nothing; playback is stopped before leaving the folder.
		if(!currentDirIsRootDir()) {
			if (mAdapter != null)
				mAdapter.safellyStop();
			browseTo(mCurrentDirectory.getParentFile());
		}
	}

	private boolean currentDirIsRootDir() {
		// Root means either no parent or the path that Environment.getRootDirectory returns.
		return mCurrentDirectory.getParent()==null || mCurrentDirectory.getPath().equals(Environment.getRootDirectory().getPath());
	}

	private void browseTo(File aDirectory){
		// The selection is dropped even when aDirectory is not a directory and nothing else
		// changes.
		selectedFiles.clear();
		if (aDirectory.isDirectory()) {
			mCurrentDirectory = aDirectory;
			mCurrentPath.setText(mCurrentDirectory.getPath());
			// Disabling the button at the root keeps upOneLevel from being triggered there.
			mFolderUp.setEnabled(!currentDirIsRootDir());
			fill(aDirectory.listFiles());
		}

	}

	private void fill(File[] files){
		mFiles.clear();
		// listFiles gives null for an unreadable folder; then the list is only cleared and no task
		// starts.
		if (files != null){
			// Each directory gets a new adapter, so the playing index and visible seek bar start
			// fresh, and the one left behind lets its player go.
			mAdapter.release();
			mAdapter = new FileListAdapter(getActivity(), R.layout.dboreal__file_explorer_row, mFiles);
			mFileList.setAdapter(mAdapter);
			// A listing still loading for the folder left behind adds nothing to this one.
			if (mFillTask != null)
				mFillTask.cancel(false);
			mFillTask = new FillViewASync();
			mFillTask.execute(files);
		}
	}

	private Handler mHandler;
	private FillViewASync mFillTask;

	private class FileListAdapter extends ArrayAdapter<File> implements MediaPlayer.OnCompletionListener {

		/**
		 * -1 when nothing plays; otherwise the list position whose row shows the stop icon and
		 * seek bar.
		 */
		private int mPlayingIndex;
		private final MediaPlayer mMediaPlayer;
		/**
		 * Seek bar of the playing row as last bound in getView; the tick updates it, and it is
		 * null when nothing plays.
		 */
		private SeekBar mVisibleSeekBar;
		/**
		 * True while the user drags that seek bar, so the tick does not move it under their
		 * finger.
		 */
		private boolean mSeekBarActive;

		public FileListAdapter(Context context, int textViewResourceId,
				ArrayList<File> objects) {
			super(context, textViewResourceId, objects);
			mSeekBarActive = false;
			mPlayingIndex = -1;
			// Only audio mode owns a player; in image mode it stays null.
			if (!mSearchImage) {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setOnCompletionListener(this);
			} else {
				mMediaPlayer = null;
			}
		}

		private boolean safellyStop() {
			// Returns true only when it actually stopped a song, which the play button uses to
			// tell a stop tap from a start tap; in image mode the null player is never touched.
			if (!mSearchImage && mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mPlayingIndex = -1;
				mVisibleSeekBar = null;
				notifyDataSetChanged();
				return true;
			} else {
				return false;
			}
		}

		/** Frees the player; no seek bar update waits for it any more. */
		private void release() {
			// Clears every pending post on the shared handler, including the one-second tick of
			// any song.
			mHandler.removeCallbacksAndMessages(null);
			if (mMediaPlayer != null)
				mMediaPlayer.release();
		}

		private void play(String songPath) throws Exception {
			safellyStop();
			// reset returns the player to idle so it can take a new source; any failure reaches
			// the caller, which clears mPlayingIndex and shows a toast.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(songPath);
			mMediaPlayer.setVolume(1, 1);
			mMediaPlayer.setOnPreparedListener(new OnPreparedListener() {

				// Reposts itself every second while the song plays and has not reached its end;
				// once playback stops or the position reaches the duration, the chain ends.
				private final Runnable repeat = new Runnable() {
					public void run() {
						if (mMediaPlayer != null) {
							//check if the song finished
							if (mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration()) {
								
								//check if the song is playing
								if (mMediaPlayer.isPlaying()) {
									//repeat in 1000ms
									mHandler.postDelayed(repeat, 1000);
									
									//if the user is not interacting with the seekbar
									//and exists a active seekbar
									if (!mSeekBarActive && mVisibleSeekBar != null) {
										//update the seekbar
										mVisibleSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
									}
									
								}
							}
						}
					}
				};

				public void onPrepared(MediaPlayer mp) {
					// The redraw lets the playing row show its seek bar and stop icon.
					mHandler.postDelayed(repeat, 1000);
					mMediaPlayer.start();
					mAdapter.notifyDataSetChanged();
				}
			});
			mMediaPlayer.prepare();
		}


		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.dboreal__file_explorer_row, parent, false);
				holder = new ViewHolder();
				holder.wrapper = (LinearLayout) v.findViewById(R.id.FSR_wrapper);
				holder.icon = (ImageView) v.findViewById(R.id.FSR_icon);
				holder.label = (TextView) v.findViewById(R.id.FSR_label);
				holder.seekBar = (SeekBar) v.findViewById(R.id.FSR_seekbar);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			if (position < this.getCount()) {
				final File aux = getItem(position);

				if (!mSearchImage) {
					
					// Rows are recycled, so each bind sets or clears the seek bar and its
					// listener; otherwise a reused row could show or drive the player for another
					// song.
					if (position == mPlayingIndex) {
						//if it is the playing music update the seek bar
						holder.seekBar.setVisibility(View.VISIBLE);
						// The bar works in the player's own units: max is the duration and
						// progress is the current position.
						holder.seekBar.setMax(mMediaPlayer.getDuration());
						holder.seekBar.setProgress(mMediaPlayer.getCurrentPosition());
						holder.seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// Only user drags seek; progress set by the tick is ignored here.
								if (fromUser)
									mMediaPlayer.seekTo(progress);
								
							}
							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
								mSeekBarActive=true;
							}
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								mSeekBarActive=false;
							}
						});
						// Kept so the tick can move this bar without rebinding the list.
						mVisibleSeekBar = holder.seekBar;
					} else {
						//for the songs not playing only the name is showed
						holder.seekBar.setVisibility(View.GONE);
						holder.seekBar.setOnSeekBarChangeListener(null);
					}
					
				}

				if (mSearchImage) {
					if (aux.isDirectory() || aux.getPath().equals(".")) {
						holder.icon.setVisibility(View.VISIBLE);
						// Entries with path "." get resource id 0 and so no folder image.
						holder.icon.setImageResource(aux.isDirectory() ? R.drawable.folder : 0);
					} else {
						if (!mShowImagePreview) {
							//invisible to keep the consistence
							holder.icon.setVisibility(View.INVISIBLE);
						} else {
							holder.icon.setPadding(4,4,4,4);
							// With previews on, only images that passed the size check in
							// FillViewASync reach this row.
							holder.icon.setImageBitmap(BitmapFactory.decodeFile(aux.getPath()));
						}
					}
				} else {
					if (!aux.isDirectory() && mMediaType == AUDIO_TYPE) {
						//audio
						if (mPlayingIndex == position && mMediaPlayer.isPlaying())
							holder.icon.setImageResource(R.drawable.sd_stop);
						else 
							holder.icon.setImageResource(R.drawable.sd_play);
						
						holder.icon.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// With row 3 playing, tapping row 3 stops it and nothing restarts;
								// tapping row 5 stops row 3 and plays row 5; after row 3 ends,
								// onCompletion has set the index to -1, so tapping row 3 again
								// plays it.
								int oldPlayingIndex = mPlayingIndex;
								boolean wasPlaying = safellyStop();
								if (position != oldPlayingIndex || !wasPlaying) {
									//then if the music is not the playing music that was stopped play it 
									try {
										// Set before play so the redraw from onPrepared puts the
										// seek bar on this row.
										mPlayingIndex = position;
										play(aux.getPath());
									} catch (Exception e) {
										mPlayingIndex = -1;
										Toast.makeText(getActivity(), FileExplorerFragment.this.getText(R.string.FE_problem_reading_audio), 
												Toast.LENGTH_SHORT).show();
									}
								}
								notifyDataSetChanged();
							}
						});
					} else {
						//directory; a recycled song row's play listener goes, so a tap opens the folder
						holder.icon.setImageResource(R.drawable.folder);
						holder.icon.setOnClickListener(null);
						holder.icon.setClickable(false);
					}
				}
				holder.label.setText(aux.getName());

				// Selected rows get a blue tint; others are reset because recycled rows may carry
				// an earlier tint.
				if (selectedFiles.contains(aux))
					holder.wrapper.setBackgroundDrawable(FileExplorerFragment.this.getResources().getDrawable(R.color.dboreal__transparent_icswish_blue));
				else
					if (IS_HONEYCOMB)
						holder.wrapper.setBackgroundDrawable(null);
					else
						holder.wrapper.setBackgroundColor(getResources().getColor(R.color.dboreal__white));

				holder.wrapper.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if(aux.isDirectory() ) {
							// Playback stops before leaving, since the new folder gets a new
							// adapter.
							safellyStop();
							browseTo(aux);
						}
						else {
							if (mSearchImage) {
								// Image mode keeps a single selection and returns it at once.
								selectedFiles.clear();
								selectedFiles.add(aux);
								Intent resultIntent = new Intent();
								resultIntent.putExtra(UtilConstants.FILE_LIST_INTENT, selectedFiles);

								// Stored only on a pick, so the next image dialog opens here.
								lastDirImage = mCurrentDirectory.getAbsolutePath();
								
								mObserver.onOK(selectedFiles);
								safellyDismiss();
							} else {
								// Toggles membership; the redraw updates the row tint.
								if (selectedFiles.contains(aux)) {
									selectedFiles.remove(aux);
									notifyDataSetChanged();
								} else {
									selectedFiles.add(aux);
									notifyDataSetChanged();
								}
							}
						}
					}
				});

				if (mSearchImage) {
					holder.wrapper.setOnLongClickListener(null);
				} 
				else {
					// For a file row the dialog still appears, but its OK button does nothing.
					holder.wrapper.setOnLongClickListener(new OnLongClickListener() {

						public boolean onLongClick(View v) {

							new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getResources().getString(R.string.FE_dialog_add_all_title))
							.setMessage(getResources().getString(R.string.FE_dialog_add_all_description))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if(aux.isDirectory() ) {
										ArrayList<File> files = new ArrayList<File>();
										// Only direct children are scanned, in listFiles order,
										// with no sorting.
										File[] children = aux.listFiles();
										// An unreadable folder lists nothing, so nothing is added.
										for (File f : children != null ? children : new File[0]) {
											if (!f.isDirectory() && isFileValid(f))
												files.add(f);
										}
										// Stores the folder being shown, not the long-pressed one.
										lastDirMusic = mCurrentDirectory.getAbsolutePath();
										mObserver.onOK(files);
										safellyDismiss();
									}
								}
							})
							.setNegativeButton(android.R.string.no, null)
							.show();

							return true;
						}
					});
				}
			}
			return v;
		}

		public void onCompletion(MediaPlayer mp) {
			// The row goes back to a play icon and hides its seek bar; the tick's chain ends by
			// itself because the player no longer plays.
			mPlayingIndex=-1;
			mVisibleSeekBar=null;
			notifyDataSetChanged();
		}
	}

	/**
	 * Views of one row, found once at inflation and kept in the row's tag.
	 */
	private static class ViewHolder {
		LinearLayout wrapper;
		ImageView icon;
		TextView label;
		SeekBar seekBar;
	}
	
	private class FillViewASync extends AsyncTask<File, File, Void> {

		/**
		 * Set by the overlay's cancel button and read between files by the background loop;
		 * entries already added stay listed.
		 */
		private boolean mStopLoading;
		private long mStartTime;

		@Override
		protected void onPostExecute(Void result) {
			// Runs only if the task was not cancelled, and hides the overlay whether or not it was
			// shown.
			mLoadOverlay.setVisibility(View.GONE);
			mRegularView.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute() {
			mStartTime = System.currentTimeMillis();
			mStopLoading = false;
		}

		@Override
		protected Void doInBackground(File... files) {
			// Sorts the given array in place, directories first, then by name ignoring case;
			// [b.mp3, Music, a.mp3, docs] becomes [docs, Music, a.mp3, b.mp3].
			Arrays.sort(files, new Comparator<File>(){
				public int compare(File object1, File object2) {
					return(object1.isDirectory()==object2.isDirectory() 
							? object1.getName().compareToIgnoreCase(object2.getName()) 
									: (object1.isDirectory() ? -1 : 1));
				}
			});

			for(File file : files){
				if (mStopLoading)
					break;
				// Directories are always published so the user can descend; files must match the
				// extensions.
				if (file.isDirectory()) {
					System.out.println("publishing dir: "+file);
					publishProgress(file);
				}
				else {
					if (isFileValid(file)) {
						// The size check runs only for images with previews on; in audio mode, or
						// without previews, any matching file is published.
						if (!mSearchImage || !mShowImagePreview 
								|| ImageUtils.imageSmallerThan(file, mMaxImageDimension)) {
							System.out.println("publishing file: "+file);
							publishProgress(file);
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(File... items) {
			//show the loading overlay when loading takes more than 100ms
			if(System.currentTimeMillis() - mStartTime > 100) { 
				// An update arriving 150 ms after onPreExecute shows the overlay until
				// onPostExecute, while one at 80 ms leaves the list as it is.
				mLoadOverlay.setVisibility(View.VISIBLE);
				mRegularView.setVisibility(View.INVISIBLE);
				
				Button cancelLoad = (Button) mLoadOverlay.findViewById(R.id.FE_cancel_load);
				cancelLoad.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						mStopLoading = true;
					}
				});
			}
			for (File file : items) {
				// Entries whose path is "." are never shown, nor those of a cancelled listing.
				if (!file.getPath().equals(".") && !isCancelled()) {
					mAdapter.add(file);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	public void safellyDismiss() {
		// Stops any song first; the player itself is freed later, when onDestroy releases the
		// adapter.
		mAdapter.safellyStop();
		dismiss();
	}
	
}
