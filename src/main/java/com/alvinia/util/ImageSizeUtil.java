package com.alvinia.util;

import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Sizes for decoding a bitmap no larger than the view that shows it.
 */
public class ImageSizeUtil {

	public static class ImageSize {
		public int width;
		public int height;
	}

	/**
	 * The view's measured size; where it is not laid out yet, its max size, else the screen's.
	 */
	public static ImageSize getImageViewSize(ImageView imageView) {
		ImageSize imageSize = new ImageSize();
		DisplayMetrics displayMetrics = imageView.getContext().getResources().getDisplayMetrics();
		int width = imageView.getWidth();
		// Width is 0 before layout, and getMaxWidth gives MAX_VALUE when no maximum is set. Both
		// fall through to the next source.
		if (width <= 0 || width == Integer.MAX_VALUE) {
			width = imageView.getMaxWidth();
		}
		if (width <= 0 || width == Integer.MAX_VALUE) {
			width = displayMetrics.widthPixels;
		}
		int height = imageView.getHeight();
		if (height <= 0 || height == Integer.MAX_VALUE) {
			height = imageView.getMaxHeight();
		}
		if (height <= 0 || height == Integer.MAX_VALUE) {
			height = displayMetrics.heightPixels;
		}
		imageSize.width = width;
		imageSize.height = height;
		return imageSize;
	}

	/**
	 * 根据需求的宽和高以及图片实际的宽和高计算inSampleSize
	 */
	public static int caculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int width = options.outWidth;
		int height = options.outHeight;
		int inSampleSize = 1;
		// Only shrinks: a missing request size, or an image already within it, keeps 1.
		if (reqWidth > 0 && reqHeight > 0 && (width > reqWidth || height > reqHeight)) {
			int widthRatio = Math.round(width * 1.0f / reqWidth);
			int heightRatio = Math.round(height * 1.0f / reqHeight);
			// Takes the larger ratio. 4000x3000 to 1000x1000 gives 4 and 3, so 4. Rounding can
			// leave a side above the request: 1400 over 1000 rounds to 1.
			inSampleSize = Math.max(widthRatio, heightRatio);
		}
		return inSampleSize;
	}
}
