package com.alvinia.util;

/**
 * The app's own image loader: one instance, created on the first call; the number of loading
 * threads and the order in which queued loads are taken are not kept.
 */
public class ImageLoader {

	/** 队列的调度方式 */
	public enum Type {
		LIFO
	}

	private static ImageLoader mInstance;

	private ImageLoader() {
	}

	/**
	 * Every call returns the one instance.
	 */
	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		// The arguments are ignored: the first call creates the instance, and synchronized keeps
		// two first calls from making two.
		if (mInstance == null) {
			mInstance = new ImageLoader();
		}
		return mInstance;
	}
}
