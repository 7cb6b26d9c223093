/*
 * Loads the video settings once per process from a bundled raw resource and serves them through a
 * lazily created singleton. The first getInstance call fixes the context. The constructor reads
 * the whole resource, decodes it as GB2312 and parses it into mConfigItem. mConfigItem stays null
 * if the read fails or the text is null.
 */
package com.alvinia.video;

import android.content.Context;
import android.util.Log;

import com.alvinia.R;
import com.alvinia.net.JSONUtils;

import java.io.IOException;
import java.io.InputStream;

public class ConfigManager {

	public ConfigItem mConfigItem;

	private Context mContext;

	private static ConfigManager s_configUtil = null;

	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	public static ConfigManager getInstance(Context context) {
		if (s_configUtil == null) {
			s_configUtil = new ConfigManager(context);
		}
		return s_configUtil;
	}

	private ConfigManager(Context context) {
		mContext = context;
		if (mConfigItem == null) {
			initConfigFromAssets();
		}
	}

	public interface ConfigUpdateCompleteListener {
		public void onConfigUpdateComplete(ConfigItem item);
	}

	/**
	 * Calls the listener at once, on the calling thread, with the item already loaded, which may
	 * be null; the context argument is not used.
	 */
	public void updateConfig(Context context, ConfigUpdateCompleteListener configUpdateCompleteListener) {

		configUpdateCompleteListener.onConfigUpdateComplete(mConfigItem);

	}

	private ConfigItem parseStr(String result) {
		ConfigItem item = null;
		if (result != null) {
			item = JSONUtils.fromJson(result, ConfigItem.class);
		}
		return item;
	}

	private void initConfigFromAssets() {
		String content = null;
		try {

			InputStream is;
			// 获得资源
			is = mContext.getResources().openRawResource(R.raw.static_config);
			int size = is.available();
			// Read the entire asset into a local byte buffer.
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			// Convert the buffer into a string.
			content = new String(buffer, "GB2312");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The config holds credentials, so only its size is logged.
		Log.e("", "initConfigFromAssets content length = " + (content == null ? 0 : content.length()));
		mConfigItem = parseStr(content);
	}

}
