package com.alvinia.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Reads and writes one private SharedPreferences file, named by the caller. Missing keys read as
 * "", 0 or the given default.
 */
public class PreferensesUtil {

	private SharedPreferences sp;

	public PreferensesUtil(Context context, String name) {
		sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getString(String key) {
		return sp.getString(key, "");
	}

	public int getInt(String key) {
		return sp.getInt(key, 0);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	public void saveString(String key, String value) {
		// commit() writes before returning, so a read right after sees the value.
		sp.edit().putString(key, value).commit();
	}

	public void saveInt(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	public void saveBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	/**
	 * Stores every value by its type: Boolean as a boolean, anything else as its text.
	 */
	public void write(ContentValues values) {
		SharedPreferences.Editor editor = sp.edit();
		// A null value is skipped, not removed. Numbers are stored as text, so read them back with
		// getString, not getInt.
		for (Map.Entry<String, Object> entry : values.valueSet()) {
			Object value = entry.getValue();
			if (value instanceof Boolean) {
				editor.putBoolean(entry.getKey(), (Boolean) value);
			} else if (value != null) {
				editor.putString(entry.getKey(), value.toString());
			}
		}
		// All entries go in one commit, so they are written together.
		editor.commit();
	}

	public void deleteKey(String key) {
		sp.edit().remove(key).commit();
	}
}
