/*
 * Holds one static helper that cuts a file name at its last dot.
 */
package com.evteren.utils;

/**
 * String utilities.
 */
public final class StringUtils {

	/**
	 * "map.jpg" gives "map" and "old.map.png" gives "old.map"; a name without a dot is returned as
	 * it is.
	 */
	public static String removeExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// A name with only a leading dot, such as ".hidden", gives an empty string.
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}
}
