/*
 * Shows a list of SoundFile rows and previews them with a single MediaPlayer: tapping a row plays
 * its file and highlights it, tapping it again stops it, and a row's delete button animates the
 * row away before removing its item. Playback state is kept as the index and row view now playing.
 * Most changes to that state call notifyDataSetChanged so getView redraws the backgrounds.
 * Subclasses supply onRemoveItem, called after each removal.
 */
package com.evteren.songsanddragons.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.evteren.songsanddragons.R;
import com.evteren.songsanddragons.classes.sound.SoundFile;
import com.evteren.songsanddragons.utils.ActivityUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.WeakHashMap;

public abstract class MusicListAdapter implements ListAdapter {
	private final Context mContext;
	private final MediaPlayer mPlayer;

	private WeakHashMap<SoundFile, View> mFileToViewMap;
	private LayoutInflater mInflater;
	/**
	 * A value of -1 for mCurrentPlayingIndex means no row is playing.
	 */
	private int mViewId, mCurrentPlayingIndex;
	private ArrayList<SoundFile> mItems;
	private boolean mIsDarkTheme;
	private View mCurrentPlayingWrapper;
	private ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	public MusicListAdapter(Context context, ArrayList<SoundFile> items, LayoutInflater inflater) {
		this.mPlayer = new MediaPlayer();
		mContext = context;
		mFileToViewMap = new WeakHashMap<SoundFile, View>();
		mViewId = R.layout.musiclisitem;
		mItems = items;
		mInflater = inflater;
		mIsDarkTheme = ActivityUtils.isDarkTheme(mContext);
		// When a track ends by itself, the highlight and index are cleared and the list redrawn,
		// so the row returns to its normal background.
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mCurrentPlayingWrapper != null) {
					mCurrentPlayingWrapper.setBackgroundResource(R.drawable.list_background);
				}
				mCurrentPlayingWrapper = null;
				mCurrentPlayingIndex = -1;
				notifyDataSetChanged();
			}
		});
		mCurrentPlayingIndex = -1;
	}

	/**
	 * Tapping the playing row stops it in place; any other row first stops current playback and
	 * clears the old highlight. E.g. with row 2 playing, play(5, v) stops row 2, sets the index to
	 * 5 and highlights v; a second play(5, v) stops it and sets the index back to -1.
	 */
	public void play(int i, View wrapper) {
		if (this.mCurrentPlayingIndex == i) {
			// Stops current music
			mPlayer.stop();
			mCurrentPlayingWrapper.setBackgroundResource(R.drawable.list_background);
			mCurrentPlayingIndex = -1;
		} else {
			// Stop and play a different song
			stopMusic();

			this.mCurrentPlayingIndex = i;
			if (mCurrentPlayingWrapper != null) {
				this.mCurrentPlayingWrapper.setBackgroundResource(R.drawable.list_background);
			}
			this.mCurrentPlayingWrapper = wrapper;
			try {
				// A path that cannot be opened or prepared throws here, and the row gets the error
				// background.
				playMusic(mItems.get(i).getPath());
				mCurrentPlayingWrapper
						.setBackgroundResource(mIsDarkTheme ? R.drawable.list_background_playing_dark_theme
								: R.drawable.list_background_playing);
			} catch (Exception e) {
				e.printStackTrace();
				mCurrentPlayingWrapper.setBackgroundResource(R.drawable.list_background_error);
				// Nothing plays, so another tap on this row tries it again instead of stopping it.
				mCurrentPlayingIndex = -1;
			}
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SoundFile aux = mItems.get(position);
		// Views are recycled, so the code below sets text, background and listeners afresh instead
		// of relying on what the reused view held.
		final View v = (convertView == null) ? mInflater.inflate(mViewId, parent, false) : convertView;
		if (aux != null) {
			TextView dirInfo = (TextView) v.findViewById(R.id.MLI_valueDir);
			TextView fileInfo = (TextView) v.findViewById(R.id.MLI_valueFile);
			final RelativeLayout wrapper = (RelativeLayout) v.findViewById(R.id.MLI_wrapper);
			Button remove = (Button) v.findViewById(R.id.MLI_imgDelete);

			if (fileInfo != null) {
				fileInfo.setText(aux.getName());
			}
			if (dirInfo != null)
				dirInfo.setText(aux.getDirectory());

			if (remove != null) {
				if (mIsDarkTheme)
					remove.setCompoundDrawablesWithIntrinsicBounds(R.drawable.media_delete_dark_theme, 0, 0, 0);

				remove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						stopMusic();

						// The row collapses vertically and fades out over 300 ms before its item
						// is removed.
						AnimatorSet set = new AnimatorSet();
						set.playTogether(ObjectAnimator.ofFloat(wrapper, "scaleY", 0),
								ObjectAnimator.ofFloat(wrapper, "alpha", 1f, 0));
						set.setDuration(300).addListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								mFileToViewMap.remove(aux);
								mItems.remove(aux);

								// The shrunken view is restored to full size and opacity at once,
								// because the list may reuse it for another item.
								AnimatorSet set = new AnimatorSet();
								set.playTogether(ObjectAnimator.ofFloat(wrapper, "scaleY", 0, 1),
										ObjectAnimator.ofFloat(wrapper, "alpha", 0, 1));
								set.setDuration(1).start();

								notifyDataSetChanged();
								onRemoveItem();
							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}
						});
						// A NullPointerException raised when starting the animation is logged to
						// BugSense instead of being thrown.
						try {
							set.start();
						} catch (NullPointerException e) {
							BugSenseHandler.log("GOTCHA_BUGGY_ANIMATION", e);
						}
					}
				});
			}
			if (wrapper != null) {
				File testFile = new File(aux.getPath());
				// A missing file takes precedence: the row shows the error background even if it
				// is the playing row.
				if (!testFile.exists())
					wrapper.setBackgroundResource(R.drawable.list_background_error);
				else if (position == this.mCurrentPlayingIndex) {
					wrapper.setBackgroundResource(mIsDarkTheme ? R.drawable.list_background_playing_dark_theme
							: R.drawable.list_background_playing);
				} else
					wrapper.setBackgroundResource(R.drawable.list_background);

				wrapper.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						play(position, wrapper);
					}
				});
			}
		}
		return v;
	}

	/**
	 * If the player is already playing, it is stopped and the new path is ignored; otherwise it is
	 * reset, loaded and started, and prepare blocks until the file is ready.
	 */
	private void playMusic(String pathToMusic) throws Exception {
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
		} else {
			mPlayer.reset();
			mPlayer.setDataSource(pathToMusic);
			mPlayer.prepare();
			mPlayer.start();
		}
	}

	/**
	 * Does nothing unless the player is playing; otherwise it clears the index and row, and the
	 * redraw restores the old row's background.
	 */
	public void stopMusic() {
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
			this.mCurrentPlayingIndex = -1;
			this.mCurrentPlayingWrapper = null;
			notifyDataSetChanged();
		}
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from each SoundFile's sequence number, which hasStableIds declares will stay
		// with its item across changes.
		return mItems.get(position).getSeq();
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return mItems.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers are kept in a plain list, so one registered twice is notified twice, and
		// unregister removes a single entry.
		this.observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		this.observers.remove(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	public void notifyDataSetChanged() {
		for (DataSetObserver d : observers) {
			d.onChanged();
		}
	}

	public void addAll(ArrayList<SoundFile> toAdd) {
		// Adds without notifying observers, so the list shows the new rows only after
		// notifyDataSetChanged.
		this.mItems.addAll(toAdd);
	}

	/** Frees the preview player; the adapter plays nothing afterwards. */
	public void release() {
		mPlayer.release();
	}

	public void setVolume(int volume) {
		// Scales by 0.01, e.g. 50 becomes 0.5f and 100 becomes 1.0f, and applies the result to
		// both channels.
		float volumeFloat = volume * 0.01f;
		this.mPlayer.setVolume(volumeFloat, volumeFloat);

	}

	public abstract void onRemoveItem();
}
