/*
 * Base for the app's screens. Every onCreate applies the window setup from c_window, builds an
 * image-loader configuration with a disc cache under loadPath and memory caches, and initializes
 * the shared ImageLoader instance with it. onResume shows a long toast when
 * NetChange.getNetworkState returns 0. Subclasses use the protected options and mImageLoader to
 * display images.
 */
package com.alvinia.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.FileCountLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.alvinia.R;
import com.alvinia.setting.c_window;
import com.alvinia.util.NetChange;

import java.io.File;

/*
 * 
 * 所有界面的应该继承自该类
 * 
 */
public class BaseActivity extends Activity {
	
	protected DisplayImageOptions options;
	private Context mContext;
	protected ImageLoader mImageLoader;
	/**
	 * Resolved when the activity is constructed, giving a directory named imageLoad at the root of
	 * external storage.
	 */
	protected String loadPath = Environment.getExternalStorageDirectory() + "/imageLoad/";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		c_window.activity_titile_remove_no_fullscreen(this);
		mContext = this;
		 
		File cacheDir = new File(loadPath);
		// Some settings are given more than once. The size arguments are in bytes, for example 50
		// * 1024 * 1024 = 52,428,800 for the disc cache and 4 * 1024 * 1024 = 4,194,304 for
		// memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this)
				.threadPriority(2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.discCache(new FileCountLimitedDiscCache(cacheDir, 5000))
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.discCacheSize(50 * 1024 * 1024)// 磁盘缓存的最大值 50MB
				.discCacheFileCount(100).denyCacheImageMultipleSizesInMemory()
				.memoryCache(new LruMemoryCache(4 * 1024 * 1024))
				.memoryCacheSize(4 * 1024 * 1024)
				.memoryCacheSizePercentage(13)
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(4 * 1024 * 1024)
				.build();
		 
		 
		 // Images are cached both in memory and on disc and decoded as RGB_565, which stores two
		 // bytes per pixel instead of the four of ARGB_8888.
		 options = new DisplayImageOptions.Builder()
				.cacheOnDisc(true)
				.cacheInMemory(true)
				.showImageOnFail(null)
				.showImageForEmptyUri(null)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		 
		mImageLoader = ImageLoader.getInstance();
		mImageLoader.init(config);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (NetChange.getNetworkState(mContext) == 0) {
			Toast.makeText(mContext,
					getResources().getString(R.string.network_conn_fail),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
