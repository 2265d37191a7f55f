/*
 * Extends MusicList into a sound event that also carries an id, a name and an image path. Equality
 * depends only on the id. cloneNotId builds a new event with the same name, image, playback
 * settings, list and shuffle flag, but with a null id.
 */
package com.evteren.songsanddragons.classes;

import com.evteren.songsanddragons.classes.sound.MusicList;
import com.evteren.songsanddragons.classes.sound.SoundFile;
import com.evteren.songsanddragons.utils.GlobalConstants;

import java.util.ArrayList;

public class SoundEvent extends MusicList {
	
	private Integer id;
	private String name;
	private String imagePath;

	/**
	 * Passes an empty name to the parent and leaves this class's id, name and image path null.
	 */
	public SoundEvent(ArrayList<SoundFile> list, boolean loopable, boolean autostart,
			int delayRangeStart, int delayRangeEnd, int volume) {
		super(list, loopable, autostart, delayRangeStart, delayRangeEnd, volume,
				"");
	}

	public SoundEvent() {
		super(new ArrayList<SoundFile>(), GlobalConstants.SOUND_EVENTS_DEFAULT_VOLUME);
	}

	/**
	 * The name goes both to the parent and to this class's own field. Shuffle is set after super
	 * because the parent constructor takes no shuffle argument.
	 */
	public SoundEvent(Integer id, String name, String imagePath, boolean loopable,
			boolean autostart, int delayRangeStart, int delayRangeEnd,
			int volume, ArrayList<SoundFile> list, boolean shuffleList) {
		super(list, loopable, autostart,
				delayRangeStart, delayRangeEnd, volume, name);
		this.id = id;
		this.name = name;
		this.imagePath = imagePath;
		this.mUsesShuffleList = shuffleList;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	/**
	 * Null or non-SoundEvent arguments give false. Otherwise only the ids are compared, so the
	 * argument's id must be non-null.
	 */
	public boolean equals(Object obj) {
		boolean result = false;
		if(obj instanceof SoundEvent){
			SoundEvent event2Compare = (SoundEvent) obj;
			result = event2Compare.getId().equals(id);
		}return result;
	}
	
	public String toString(){
		return "[name: " + name + "]" + super.toString();
	}
	
	// Copies every setting except the id
	public SoundEvent cloneNotId(){
		// Hands over the same object that getList returns, together with the inherited loop,
		// autostart, delay, volume and shuffle values.
		return new SoundEvent(null, name, imagePath, mLoopable, mAutostart, mDelayRangeStart, mDelayRangeEnd, mVolume, this.getList(), mUsesShuffleList);
	}
	
}
