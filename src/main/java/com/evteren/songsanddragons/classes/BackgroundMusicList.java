/*
 * Builds a MusicList of background tracks that uses the background-music default volume unless a
 * volume is given, and lets callers set the shuffle and fade flags that the parent class holds.
 */
package com.evteren.songsanddragons.classes;

import com.evteren.songsanddragons.classes.sound.MusicList;
import com.evteren.songsanddragons.classes.sound.SoundFile;
import com.evteren.songsanddragons.utils.GlobalConstants;

import java.io.Serializable;
import java.util.ArrayList;

public class BackgroundMusicList extends MusicList implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Starts with an empty track list at the background default volume and leaves the shuffle and
	 * fade flags at whatever MusicList sets them to.
	 */
	public BackgroundMusicList() {
		super(new ArrayList<SoundFile>(), GlobalConstants.BACKGROUND_MUSIC_DEFAULT_VOLUME);
	}

	public BackgroundMusicList(ArrayList<SoundFile> list,
			boolean usesShuffleList, boolean usesFadeEffect, int volume) {
		super(list, volume);
		this.mUsesFadeEffect = usesFadeEffect;
		this.mUsesShuffleList = usesShuffleList;
	}
	
	/**
	 * Works like the four-argument form, except that the volume is fixed to the background
	 * default.
	 */
	public BackgroundMusicList(ArrayList<SoundFile> list, boolean usesShuffleList, boolean usesFadeEffect) {
		super(list, GlobalConstants.BACKGROUND_MUSIC_DEFAULT_VOLUME);
		this.mUsesFadeEffect = usesFadeEffect;
		this.mUsesShuffleList = usesShuffleList;

	}

}
