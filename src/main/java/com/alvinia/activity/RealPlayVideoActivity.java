/*
 * Sets up a video screen. It reads the "content" extra as the user name, inflates layout_video,
 * then takes the server address and password from ConfigManager's config item. The getters expose
 * these three values. The config user name is re-encoded but only logged.
 */
package com.alvinia.activity;

import android.os.Bundle;
import android.util.Log;

import com.alvinia.R;
import com.alvinia.util.ConfigManager;

import java.io.UnsupportedEncodingException;

/**
 * @note 实时视频播放Activity
 * 
 */
public class RealPlayVideoActivity extends BaseActivity{
	private String mPassword;
	private final static String TAG = "RealPlayVideo";
	
	private String mServAddr;
	private String mUserName;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView; it only reads the intent extra.
		initData();
		setContentView(R.layout.layout_video);
		initLoginData();
	}
	
	private void initData(){
		mUserName = getIntent().getStringExtra("content");
	}
	
	private void initLoginData(){
		mServAddr = ConfigManager.getInstance(this).mConfigItem.video_addr;
		mPassword = ConfigManager.getInstance(this).mConfigItem.video_pwd;
		String name = "";
		try {
			// If the charset is unsupported, the stack trace is printed and name stays empty.
			name = new String(ConfigManager.getInstance(this).mConfigItem.video_username.getBytes("GB2312"),"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.e("", "doInBackground-----mUserName = " + name);
	}
	
	public String getServAddr() {
		return mServAddr;
	}

	public String getPassWord(){
		return mPassword;
	}
	
	/**
	 * Returns the intent extra, not the config user name.
	 */
	public String getUserName(){
		return mUserName;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause 0---------------------");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        Log.e(TAG, "onDestroy 0---------------------");
	}

}
