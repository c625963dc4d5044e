package com.belbeza.lucid.mobile.core.utils;

/**
 * Path helpers for asset paths; both '/' and '\' count as separators.
 */
public class FilenameUtils {

	/**
	 * The folder part with its trailing separator, e.g. "resources/blank.htm" gives "resources/".
	 * A name with no separator gives "" and null gives null.
	 */
	public static String getPath(String filename) {
		if(filename == null) {
			return null;
		}
		int index = indexOfLastSeparator(filename);
		// index is -1 with no separator, so substring(0, 0) gives "".
		return filename.substring(0, index + 1);
	}

	/**
	 * Drops the text from the last dot of the last path segment, e.g. "images/leaf.png" gives
	 * "images/leaf"; a dot in a folder name is left alone. Null gives null.
	 */
	public static String removeExtension(String filename) {
		if(filename == null) {
			return null;
		}
		int dot = filename.lastIndexOf('.');
		// A dot at or before the last separator belongs to a folder, so "a.b/c" is kept whole.
		// With no dot, -1 is never greater.
		if(dot > indexOfLastSeparator(filename)) {
			return filename.substring(0, dot);
		}
		return filename;
	}

	private static int indexOfLastSeparator(String filename) {
		// Either separator may appear in one path; -1 when neither does.
		return Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
	}

}
