package com.alvinia.util;

import com.alvinia.net.JSONUtils;
import com.google.gson.JsonParseException;

/**
 * Turns a reply body into its bean. A body that is not JSON of the bean's shape gives null.
 */
public class JsonParser {

	private final static String TAG = "JsonParser";

	/**
	 * Only a JsonParseException is turned into null; the caller must check the result for null.
	 */
	public static <T> T fromJsonObject(String json, Class<T> cls) {
		try {
			return JSONUtils.fromJson(json, cls);
		} catch (JsonParseException e) {
			LogUtil.E(TAG, "parse fail:" + e.getMessage());
			return null;
		}
	}
}
