/*
 * Holds one scene row as immutable fields read through getters. The category is stored but has no
 * getter, so only the id, name and image path reach callers.
 */
package com.evteren.songsanddragons.classes;

/**
 * The light form of a scene that lists and menus show: its row only, without music or events.
 * ScenesTable.findByPlaceholder loads the full Scene behind it.
 */
public class ScenePlaceholder {
	private final Integer id;
	private final String name;
	private final String imagePath;
	@SuppressWarnings("unused")
	private final String category;

	public ScenePlaceholder(Integer id, String name, String imagePath, String category) {
		this.id = id;
		this.name = name;
		this.imagePath = imagePath;
		this.category = category;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImagePath() {
		return imagePath;
	}
}
