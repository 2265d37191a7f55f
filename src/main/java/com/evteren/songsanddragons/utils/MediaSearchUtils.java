/*
 * Turns a list of files into SoundFile entries, each carrying a running sequence number, the file
 * name, the absolute path and the parent directory.
 */
package com.evteren.songsanddragons.utils;

import com.evteren.songsanddragons.classes.sound.SoundFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public final class MediaSearchUtils {

	public static String lastDir = "";

	public static final ArrayList<SoundFile> convertFilesToSoundFiles(
			List<File> filesToConvert, int initialSequence) {
		ArrayList<SoundFile> result = new ArrayList<SoundFile>();
		ListIterator<File> iterator = filesToConvert.listIterator();
		// Numbers rise by one per file in list order: three files with initialSequence 5 get 5, 6
		// and 7, and an empty list gives an empty result.
		int seq = initialSequence;
		while (iterator.hasNext()) {
			File sf = iterator.next();
			String filePath = sf.getAbsolutePath();
			String name = sf.getName();
			String dir = sf.getParent();
			SoundFile nseq = new SoundFile(seq++, name, filePath, dir);
			result.add(nseq);
		}
		return result;
	}
}
