/*
 * Lazily created singleton that reads the raw static_config resource once, decodes it as GB2312
 * text and parses it into a ConfigItem through JSONUtils. The first context passed to getInstance
 * is kept; later calls return the same instance and ignore their context. updateConfig hands the
 * already loaded item to the listener.
 */
package com.alvinia.util;

import android.content.Context;

import com.alvinia.R;
import com.alvinia.net.JSONUtils;

import java.io.IOException;
import java.io.InputStream;

public class ConfigManager {
    private static ConfigManager s_configUtil ;
    private Context mContext ;
    public ConfigItem mConfigItem;
    public static ConfigManager getInstance(Context context){
        if (s_configUtil == null){
            s_configUtil = new ConfigManager(context);
        }
        return s_configUtil;
    }
    private ConfigManager(Context context){
        this.mContext = context;

        // In a new object mConfigItem is still null here, so the resource is read on every
        // construction.
        if (mConfigItem == null){
            initConfigFromAssets();
        }
    }
    public interface ConfigUpdateCompleteListener{
        public void onConfigUpdateComplete(ConfigItem configItem);
    }

    public void updateConfig(Context context,final ConfigUpdateCompleteListener listener) {
        // No reload happens; the listener runs on the caller's thread before this method returns.
        listener.onConfigUpdateComplete(mConfigItem);
    }

    private ConfigItem parseStr(String result){
        ConfigItem configItem = null;
        if(result != null){
            // Null content, as after a read error, yields a null ConfigItem.
            configItem	= JSONUtils.fromJson(result, ConfigItem.class);
        }
        return configItem;
    }
    private void initConfigFromAssets(){
        String content = null;
        try{
            InputStream is = mContext.getResources().openRawResource(R.raw.static_config);
            // The size reported by available() is taken as the full length and read in a single
            // call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            content = new String(buffer, "GB2312");
        }catch (IOException e) {
            e.printStackTrace();
        }
        mConfigItem = parseStr(content);
    }
}
