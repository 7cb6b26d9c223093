package com.alvinia.net;

import com.google.gson.Gson;

/**
 * Maps a JSON text onto an object whose field names are the JSON keys.
 */
public class JSONUtils {

	/**
	 * Maps keys to field names exactly, with no naming policy.
	 */
	private static final Gson gson = new Gson();

	public static <T> T fromJson(String json, Class<T> cls) {
		return gson.fromJson(json, cls);
	}
}
