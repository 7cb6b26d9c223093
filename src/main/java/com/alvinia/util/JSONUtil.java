package com.alvinia.util;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtil {
	private static String TAG = "JSONUtil";
	public final static String ATTR = "attributes";

	/***
	 * 获取JSON中指定key对应的字符串值
	 *
	 * @param jsonObj
	 * @param name
	 * @param defaultV
	 * @return
	 */
	public static String getJSONString(JSONObject jsonObj, String name,
			String defaultV) {
		String res = defaultV;
		if (jsonObj != null) {
			try {
				res = jsonObj.getString(name);
			} catch (Exception e) {
				// An exception whose message is null could make Log.v throw, since Android's Log
				// rejects a null message.
				Log.v(TAG, e.getMessage());
			}
		}
		return res;
	}

	/**
	 * 获取JSON中指定key对应的整数值
	 *
	 * @param jsonObj
	 * @param name
	 * @param defaultV
	 * @return
	 */
	public static int getJSONInt(JSONObject jsonObj, String name, int defaultV) {
		int res = defaultV;
		if (jsonObj != null) {
			try {
				res = jsonObj.getInt(name);
			} catch (Exception e) {
				Log.v(TAG, e.getMessage());
			}
		}
		return res;
	}

	/**
	 * 获取JSON中指定key对应的浮点值
	 *
	 * @param jsonObj
	 * @param name
	 * @param defaultV
	 * @return
	 */
	public static float getJSONFloat(JSONObject jsonObj, String name,
			float defaultV) {
		float res = defaultV;
		if (jsonObj != null) {
			try {
				res = (float) jsonObj.getDouble(name);
			} catch (Exception e) {
				Log.v(TAG, e.getMessage());
			}
		}
		return res;
	}

	/**
	 * 获取JSON指定的key对应的数组的列表对象
	 * @param jsonObj
	 * @param name
	 * @return
	 */
	public static JSONArray getJSONArray(JSONObject jsonObj, String name) {
		JSONArray res = null;
		if (jsonObj != null) {
			try {
				res = jsonObj.getJSONArray(name);
			} catch (Exception e) {
				Log.v(TAG, e.getMessage());
			}

		}
		return res;
	}

	/**
	 * 获取JSON中指定key对应的数组对象,
	 * @param jsonObj
	 * @param name
	 * @return
	 */
	public static JSONArray getJSONArrayTwoWay(JSONObject jsonObj, String name) {
		JSONArray res = null;
		if (jsonObj != null) {
			try {
				res = jsonObj.getJSONArray(name);
			} catch (Exception e) {
				Log.v(TAG, e.getMessage());
			}

			if (res == null) {
				JSONObject obj = getJSonObject(jsonObj, name);
				// getJSonObject returns null when the key is missing or is not an object.
				if (obj == null || obj.length() == 0) {
					return res;
				}

				// Fallback: the value is an object keyed by arbitrary names, and each member that
				// is itself an object becomes one array element. Members that are not objects are
				// skipped, and res stays null when none qualify.
				Iterator<?> iterator = obj.keys();
				while (iterator.hasNext()) {
					String key = iterator.next().toString();
					JSONObject objItem = getJSonObject(obj, key);
					if (objItem == null) {
						continue ;
					}

					if (res == null) {
						res = new JSONArray();
					}

					try {
						res.put(objItem);
					} catch (Exception e) {
						Log.v(TAG, e.getMessage());
					}
				} // end of while
			} // end of res == null
		} // end of jsonObj != null
		return res;
	}

	/**
	 * 获取JSON中指定位置对应的对象
	 * @param array
	 * @param index
	 * @return
	 */
	public static JSONObject getJSONObject(JSONArray array, int index) {
		JSONObject res = null;
		if (array != null) {
			try {
				res = array.getJSONObject(index);
			} catch (Exception e) {
				Log.v(TAG, e.getMessage());
			}
		}
		return res;
	}

	/**
	 * 获取JSON中Key对应的对象
	 * @param jsonObject
	 * @param name
	 * @return
	 */
	public static JSONObject getJSonObject(JSONObject jsonObject, String name) {
		JSONObject obj = null;
		if (jsonObject != null) {
			try {
				obj = jsonObject.getJSONObject(name);
			} catch (Exception e) {
				Log.v(TAG, e.getMessage());
			}
		}
		return obj;
	}

	/***
	 * 返回int[]
	 * 
	 * @param array
	 * @return
	 */
	public static int[] getJSONIntArray(JSONArray array,
			boolean convertToSuitable) {
		int size;
		int[] res = null;
		if (array == null) {
			return res;
		}
		size = array.length();
		// An empty array yields null, not a zero-length array.
		if (size > 0) {
			res = new int[size];
		} else {
			return res;
		}

		for (int i = 0; i < size; i++) {
			try {
				if (convertToSuitable) {

					// With convertToSuitable, every slot is set to 3 and the array contents are
					// not read.
					res[i] = 3;

				} else {

					res[i] = array.getInt(i);
				}

			} catch (Exception e) {
				// A failing element leaves its slot at 0 and the loop goes on, so bad entries
				// cannot be told apart from real zeros.
				Log.v(TAG, e.getMessage());
			}
		}
		return res;
	}

	/**
	 * 解析出JSONarray中所有的float数组,
	 * @param array
	 * @return
	 */
	public static float[] getJSONFloatArray(JSONArray array) {
		int size;
		float[] res = null;
		if (array == null) {
			return res;
		}
		size = array.length();
		if (size > 0) {
			res = new float[size];
		} else {
			return res;
		}

		for (int i = 0; i < size; i++) {
			try {
				res[i] = (float) array.getDouble(i);
			} catch (Exception e) {
				// An element that cannot be parsed stays 0.0f.
				Log.v(TAG, e.getMessage());
			}
		}
		return res;
	}

	/**
	 * 获取JSONArray指定index的float值
	 * @param array
	 * @param index
	 * @param defaultV
	 * @return
	 */
	public static float getJSONFloat(JSONArray array, int index, float defaultV) {
		float res = defaultV;
		if (array != null) {
			try {
				res = (float) array.getDouble(index);
			} catch (Exception e) {
				Log.v(TAG, e.getMessage());
			}
		}
		return res;
	}

	/**
	 * 获取JSONArray指定index的string值
	 * @param array
	 * @param index
	 * @param defaultV
	 * @return
	 */
	public static String getJSONString(JSONArray array, int index,
			String defaultV) {
		String res = defaultV;
		if (array != null) {
			try {
				res = array.getString(index);
			} catch (Exception e) {
				Log.v(TAG, e.getMessage());
			}
		}
		return res;
	}

	/**
	 * 获取JSONObject的boolean的key值
	 * @param jsonObj
	 * @param name
	 * @param defaultV
	 * @return
	 */
	public static boolean getJSONBoolean(JSONObject jsonObj, String name,
			boolean defaultV) {
		boolean res = defaultV;
		// Unlike the other getters there is no null check; a null jsonObj throws inside the try
		// and the default is returned.
		try {
			res = jsonObj.getBoolean(name);
		}catch (Exception e) {
			Log.v(TAG, e.getMessage());
		}
		return res;
	}
}
