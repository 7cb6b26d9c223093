/*
 * Saves a bitmap as a JPEG, downloads a URL to a file or into a bitmap scaled for an ImageView,
 * and deletes the saved avatar. The saved file name comes from Constants.IMAGE_NAME, and delFile
 * looks for it under Constants.PATH. The bitmap download decodes the same marked, buffered stream
 * twice: first only the bounds, then a sampled decode.
 */
package com.alvinia.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImgUtils {
	public static void setPicToView(Bitmap mBitmap,String path) {
		// Nothing is written when external storage is not mounted.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			FileOutputStream fos = null;
			File file = new File(path);
			file.mkdirs();// 创建文件夹
			// path must end with a separator, e.g. "/sdcard/alvinia/" gives
			// "/sdcard/alvinia/headImage.jpg".
			String fileName = path + Constants.IMAGE_NAME;
			try {
				fos = new FileOutputStream(fileName);
				// With a null bitmap the file is still created or truncated and stays empty.
				if (mBitmap != null) {
					// Quality 100 is the highest JPEG quality setting.
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					// 关闭流
					if (fos != null) {
						fos.flush();
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	// 下载网络图片
	public static boolean downloadImgByUrl(String urlStr,File file) {
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			is = conn.getInputStream();
			fos = new FileOutputStream(file);
			byte[] buf = new byte[512];
			int len = 0;
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
			fos.flush();
			// true only after the whole body is copied; any exception returns false and may leave
			// a partial file.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
		return false;
	}

	/**
	 * 根据URL获得所与网络图片
	 * @param urlStr
	 * @param imageview
	 * @return
	 */
	public static Bitmap downloadImgByUrl(String urlStr, ImageView imageview) {
		InputStream is = null;
		Bitmap bitmap = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			is = new BufferedInputStream(conn.getInputStream());
			// No mark limit, so reset works however far the bounds pass reads.
			is.mark(Integer.MAX_VALUE);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The bounds pass fills outWidth and outHeight without allocating pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, opts);
			ImageSizeUtil.ImageSize imageViewSize = ImageSizeUtil.getImageViewSize(imageview);
			// E.g. a sample size of 4 decodes a 2000x1600 image as 500x400.
			opts.inSampleSize = ImageSizeUtil.caculateInSampleSize(opts, imageViewSize.width,
					imageViewSize.height);
			opts.inJustDecodeBounds = false;
			// Returns to the mark so the second decode starts at the first byte again.
			is.reset();// 重置流
			bitmap = BitmapFactory.decodeStream(is, null, opts);
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
			}
		}
		// null on any exception; decodeStream itself can also return null.
		return null;
	}

	//删除头像文件
	public static void delFile() {
		File file = new File(Constants.PATH + Constants.IMAGE_NAME);
		// isFile skips a missing path or a directory, so nothing happens in those cases.
		if (file.isFile()) {
			file.delete();
		}
		file.exists();
	}

}
