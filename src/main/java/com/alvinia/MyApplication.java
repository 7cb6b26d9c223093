package com.alvinia;

import android.app.Application;

import com.alvinia.video.VMSNetSDKUnitTest;

/**
 * The app's Application: it holds the one video platform access that the video screens share.
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	/** 视频平台 */
	public VMSNetSDKUnitTest unitTest = new VMSNetSDKUnitTest();

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set only in onCreate, so getInstance returns null before the application is created.
		instance = this;
	}
}
