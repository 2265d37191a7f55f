/*
 * Holds one scene's data: a name, image path, category, sort order, an optional id, the background
 * music list and the list of sound events. Both full constructors take every field, and the first
 * one leaves the id null. The no-argument form only creates an empty music list and an empty event
 * list. Identity rests on the id: equals compares only ids, and findEventById looks up an event in
 * the scene's list by its id.
 */
package com.evteren.songsanddragons.classes;

import com.evteren.songsanddragons.classes.sound.EventList;

import java.util.Iterator;

public class Scene {
	private Integer order;
	private BackgroundMusicList backMusicList;
	private EventList events;
	private Integer id;
	private String name;
	private String imagePath;
	private String category;
	
	public Scene(String name, String imagePath, BackgroundMusicList musicList, EventList list, String category, Integer order) {
		this.backMusicList = musicList;
		this.name = name;
		this.imagePath = imagePath;
		this.events = list;
		this.id = null;
		this.category = category;
		this.setOrder(order);
	}
	
	public Scene(Integer id, String name, String imagePath, BackgroundMusicList musicList, EventList list, String category, Integer order) {
		this.id = id;
		this.backMusicList = musicList;
		this.name = name;
		this.imagePath = imagePath;
		this.events = list;
		this.category = category;
		this.setOrder(order);
	}

	/**
	 * Leaves name, category, id, image path and order null, so toString returns "null [null]"
	 * until they are set.
	 */
	public Scene() {
		this.backMusicList = new BackgroundMusicList();
		this.events = new EventList();
	}
	
	public BackgroundMusicList getBackMusicList() {
		return backMusicList;
	}

	public void setBackMusicList(BackgroundMusicList backMusicList) {
		this.backMusicList = backMusicList;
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

	public EventList getEvents() {
		return events;
	}

	public void setEvents(EventList events) {
		this.events = events;
	}
	
	/**
	 * Shows the name followed by the category in brackets, for example "Cave [Dungeon]".
	 */
	public String toString(){
		return name + " [" + this.category + "]";
	}

	/**
	 * Other fields are ignored. Because the argument's id has equals called on it, that id must be
	 * non-null.
	 */
	public boolean equals(Object obj) {
		if(null != obj){
			if(obj instanceof Scene){
				Scene oScene = (Scene) obj;
				return oScene.getId().equals(this.id);
			}
		}return false;
	}
	
	/**
	 * Walks the events in list order and returns the first one whose id matches, or null when none
	 * match or the list is empty. Each event's id must be non-null. For example, with event ids
	 * [4, 8] and eventId 8, the second event is returned.
	 */
	public SoundEvent findEventById(Integer eventId) {
		Iterator<SoundEvent> iterator = this.events.iterator();
		SoundEvent event = null;
		while(iterator.hasNext()){
			SoundEvent currEvent = iterator.next();
			if(currEvent.getId().equals(eventId)){
				event = currEvent;
				break;
			}
		}
		return event;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}
}
