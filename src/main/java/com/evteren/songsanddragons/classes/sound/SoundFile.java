/*
 * Holds one sound as a serializable value. The name, path and directory are fixed at construction,
 * and seq alone can change through setSeq, so a list can renumber its entries in place.
 */
package com.evteren.songsanddragons.classes.sound;

import java.io.Serializable;

/**
 * One sound file of a list. seq is its 1-based place in the stored list; the tables renumber it on
 * every save.
 */
public class SoundFile implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * seq is not final, unlike the other fields, because renumbering changes it after
	 * construction.
	 */
	private int seq;
	private final String name;
	private final String path;
	private final String directory;

	public SoundFile(int seq, String name, String path, String directory) {
		this.seq = seq;
		this.name = name;
		this.path = path;
		this.directory = directory;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getDirectory() {
		return directory;
	}
}
