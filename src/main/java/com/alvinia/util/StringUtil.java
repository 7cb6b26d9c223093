package com.alvinia.util;

public class StringUtil {

	/**
	 * True for null or the empty string.
	 */
	public static boolean isNullString(String str) {
		// A string of blanks is not empty here: " " gives false.
		return str == null || str.length() == 0;
	}
}
