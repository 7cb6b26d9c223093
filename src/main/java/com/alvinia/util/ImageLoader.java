package com.alvinia.util;

/**
 * The app's own image loader: one instance, created on the first call with the number of loading
 * threads and the order in which queued loads are taken.
 */
public class ImageLoader {

	/** 队列的调度方式 */
	public enum Type {
		LIFO
	}

	private static ImageLoader mInstance;

	private int mThreadCount;
	private Type mType;

	private ImageLoader(int threadCount, Type type) {
		mThreadCount = threadCount;
		mType = type;
	}

	/**
	 * Later calls return the first instance; their arguments are not applied again.
	 */
	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		if (mInstance == null) {
			mInstance = new ImageLoader(threadCount, type);
		}
		return mInstance;
	}
}
