/*
 * Keeps sound events in order and applies playback commands to each of them. Pause, stop and
 * resume only touch events in the matching state. The two queries combine the states of all the
 * events.
 */
package com.evteren.songsanddragons.classes.sound;

import com.evteren.songsanddragons.classes.SoundEvent;

import java.util.ArrayList;

public class EventList extends ArrayList<SoundEvent>{

	/**
	 * Counts positions up to the first event with a matching id. With no match, pos ends equal to
	 * size and nothing is replaced. For example, with ids [3, 7, 9], id 7 gives pos 1, while id 5
	 * gives pos 3 and leaves the list unchanged.
	 */
	public void updateById(SoundEvent event) {
		int pos = 0;
		for(SoundEvent currEvent : this){
			if(currEvent.getId().equals(event.getId())){
				break;
			}else pos++;
		}if(pos<this.size()){
			this.set(pos, event);
		}
	}

	public void pauseAll() {
		for(SoundEvent event : this){
			if(event.isListRunning()){
				event.pausePlayback();
			}
		}
	}
	
	public void stopAll() {
		for(SoundEvent event : this){
			if(!event.isStopped()){
				event.stopPlayback();
			}
		}
	}

	public void startAllAutostart() {
		for(SoundEvent event : this){
			if(event.isAutostart()){
				event.startPlayback();
			}
		}
	}

	public void resumeAll() {
		for(SoundEvent event : this){
			if(event.isPaused()){
				event.resumePlayback();
			}
		}
	}
	
	public void setVolumePercentage(int volumePercent) {
		for(SoundEvent event : this){
			event.setVolumePercentage(volumePercent);
		}
	}
	
	/**
	 * Returns false for an empty list and true as soon as any event is running.
	 */
	public boolean isListRunning(){
		for(SoundEvent event : this){
			if(event.isListRunning())return true;
		}return false;
	}
	
	/**
	 * Returns true for an empty list and false as soon as any event is not stopped.
	 */
	public boolean isStopped(){
		for(SoundEvent event : this){
			if(!event.isStopped())return false;
		}return true;
	}
	
}
