/*
 * Holds the app's fixed values: preference keys, default volumes, accepted file extensions, image
 * size and layout spacing, intent and extra keys, and debug switches. Several of these values
 * match those in UtilConstants.
 */
package com.evteren.songsanddragons.utils;

import android.os.Build;

/***
 * Constants specific to the application
 * @see UtilConstants
 */
public final class GlobalConstants {

	/** Apply animations */
	public static final boolean USE_ANIMATOR = true;
	/**
	 * True when the device runs Honeycomb or any later API level; it is read once, when the class
	 * loads.
	 */
	public static final boolean HONEYCOMB_OR_OLDER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	public static final int SOUND_EVENTS_DEFAULT_VOLUME = 60;
	public static final int BACKGROUND_MUSIC_DEFAULT_VOLUME = 40;

	/**
	 * Keys into the default shared preferences; ActivityUtils reads the dark-theme and fullscreen
	 * keys with false as the default.
	 */
	public static final String PREF_DARK_THEME = "com.evteren.preference.darkTheme";
	public static final String PREF_SIMPLE_STAGE = "com.evteren.preference.simpleStage";
	public static final String PREF_KEEP_SCREEN_ON = "com.evteren.preference.keepScreenOn";
	public static final String PREF_SOUND_IN_BACKGROUND = "com.evteren.preference.soundInBackground";
	public static final String PREF_FULLSCREEN = "com.evteren.preference.fullscreen";
	public static final String PREF_FILE = "com.evteren.preference-file";

	/*
	 * Use only comma separated: mp3,ogg,aac,...
	 */
	public static final String AUDIO_EXTENSIONS = "3gp,mp4,m4a,mp3,mid,xmf,mxmf,rtttl,rtx,ota,imy,ogg,wav";
	/**
	 * Comma separated like AUDIO_EXTENSIONS, with no spaces between entries.
	 */
	public static final String IMAGE_EXTENSIONS = "jpg,jpeg,bmp,png,gif";
	public static final int MAX_IMAGE_DIMENSION = 500;
	public static final int MARGIN_SIZE_DP = 10;
	public static final int PADDING = 10;

	public static final String BUG_SENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";

	public static final String FILE_TYPE_INTENT_NAME = "com.evteren.fileTypeIntent";
	public static final String FILE_LIST_INTENT = "com.evteren.fileListIntentName";
	public static final String FILE_TYPE_IMAGE = "com.evteren.fileType.image";
	public static final String FILE_TYPE_AUDIO = "com.evteren.fileType.audio";
	public static final String CHANGELOG_V2_SEEN = "com.evteren.songsanddragons.changelogv20seen";
	// MusicEvents and ImageEvent ids
	public static final String EVENT_ID = "com.evteren.eventId";

	/** Key for the global event */
	public static final String GLOBAL_EVENT = "com.evteren.globalEvent";
	/** Key for the filtering category */
	public static final String FILTERING_CATEGORY = "com.evteren.songsanddragons.filteringCategory";

	/**
	 * Compile-time constants: their values are copied into every class that reads them, so a
	 * change takes effect only once those classes are rebuilt.
	 */
	public static final boolean DEBUG = false;
	public static final boolean DEBUG_EXTRA = false;
}
