/*
 * Maps sizes laid out for a 1024x720 reference screen onto the real display and bundles bitmap
 * scaling, drawable conversion, wake-lock, visibility and device-info helpers. The constructor
 * measures the display, stores per-axis ratios and preset book and close-button sizes in static
 * fields, and remembers the activity. The static getView*, getBitmapView*, fontSize and
 * getAppropriateBmp read those ratios, which stay 0 until an instance is built. getIMEI needs the
 * stored activity, and each new instance overwrites the shared state.
 */
package com.alvinia.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.alvinia.activity.BaseActivity;

import java.util.List;

/**
 * TODO 图形处理辅助类
 * 
 */
public class GraphicsUtil {
	/**
	 * Placeholder display size, replaced by the measured pixels once the constructor runs.
	 */
	public static float screenWidth = 1024, screenHeight = 720;
	public static float bookW, bookH, closeW, closeH, scaleW, scaleH;
	public static float SCALE = 0.7f;
	/**
	 * Bitmaps are taken to be 1.2 times their reference layout size, so dividing by this gives
	 * reference units before screen scaling.
	 */
	public static final float BMP_SCALE = 1.2F;

	/**
	 * Reference design size; the real display is divided by it to get scaleW and scaleH.
	 */
	public float localW = 1024, localH = 720;
	public static BaseActivity ctn;

	public GraphicsUtil(BaseActivity ctn) {
		DisplayMetrics dm = new DisplayMetrics();
		GraphicsUtil.ctn = ctn;
		// 取得窗口属性
		GraphicsUtil.ctn.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// 窗口的宽度
		screenWidth = dm.widthPixels;
		// 窗口高度
		screenHeight = dm.heightPixels;
		// On a 1280x800 display scaleW is 1.25 and scaleH about 1.111, so bookW becomes
		// (int)366.25 = 366 and bookH 430.
		scaleW = screenWidth / localW;
		scaleH = screenHeight / localH;

		// 最佳宽，高
		bookW = (int) (293 * scaleW);
		bookH = (int) (387 * scaleH);
		// 关闭按钮宽，高
		closeW = (int) (67 * scaleW);
		closeH = (int) (67 * scaleH);
	}

	// ----------计算view实际宽、高，坐标位置---------------------------------------------------------
	public static int getViewW(int viewW) {
		// Truncates toward zero, so any value below one pixel after scaling becomes 0.
		return (int) (viewW * scaleW);
	}
	
	public static int getViewH(int viewH) {
		return (int) (viewH * scaleH);
	}
	
	public static int getViewX(int viewX) {
		return (int) (viewX * scaleW);
	}

	public static int getViewY(int viewY) {
		return (int) (viewY * scaleH);
	}

	// 按照实际位图宽、高来计算view的宽、高
	public static int getBitmapViewW(int BitmapW) {
		// A 240-pixel bitmap gives 240 / 1.2 = 200 reference units, then 200 * 1.25 = 250 on a
		// 1280-wide screen.
		return getViewW((int) (BitmapW / BMP_SCALE));
	}
	
	public static int getBitmapViewH(int BitmapH) {
		return getViewH((int) (BitmapH / BMP_SCALE));
	}
	
	public static int fontSize(int fontSize) {
		// Scales by width only, then clamps to 12..18; for example 16 at scaleW 1.25 gives 20,
		// returned as 18.
		int rate =  (int) (fontSize * scaleW);
		if(rate > 18) {
			rate = 18;
		}
		if(rate < 12) {
			rate = 12;
		}
		return rate;
	}

	/**
	 * 按指定大小缩放图片
	 * 
	 * @param srcImg
	 *            图片源(bitmap对象)
	 * @param dstW
	 *            目标宽
	 * @param dstH
	 *            目标高
	 * @return 目标图片对象
	 */
	public static Bitmap scaleImage(Bitmap srcImg, int dstW, int dstH) {
		int bmpW = srcImg.getWidth();
		int bmpH = srcImg.getHeight();
		// When the size already matches, the same Bitmap object is returned rather than a copy.
		if (bmpW == dstW && bmpH == dstH) {
		} else {
			// 计算按宽比例与按高比例哪个更小，则采用哪种比例缩放
			float scaleH = (float) dstH / bmpH;
			float scaleW = (float) dstW / bmpW;
			// Keeps the smaller ratio so the result fits inside the target box with its aspect
			// kept; 200x100 into 100x100 uses 0.5 and yields 100x50.
			if (!(scaleH > scaleW)) {
				scaleW = scaleH;
			}
			// 采用线性过滤进行缩放
			srcImg = Bitmap.createScaledBitmap(srcImg,
					(int) (bmpW * scaleW), (int) (bmpH * scaleW), true);
		}
		return srcImg;
	}

	/**
	 * 按照目标宽、高来获取用于恰当展示的位图对象（可自动处理0情况：若宽或高为0，则按照适合原比例的方向等比例缩放）
	 * 
	 * @param bitmap
	 * @param dstWidth
	 * @param dstHeight
	 * @return
	 */
	public static Bitmap getAppropriateBmp(Bitmap bitmap, int dstWidth,
			int dstHeight) {
		Bitmap bmp = null;
		if (bitmap == null) {
		} else {
			// Width-to-height ratio used to fill in a zero target side; a 400x200 bitmap gives 2.
			float bmpRatio = (float) bitmap.getWidth() / bitmap.getHeight();
			int scaleWidth = dstWidth;
			int scaleHeight = dstHeight;

			// With both sides zero, the bitmap's own size is turned into reference units and then
			// scaled to the screen like getBitmapViewW and getBitmapViewH.
			if (dstWidth == 0 && dstHeight == 0) {
				int stdHeight = (int) (bitmap.getHeight() / GraphicsUtil.BMP_SCALE);
				int stdWidth = (int) (bitmap.getWidth() / GraphicsUtil.BMP_SCALE);
				
				scaleHeight = GraphicsUtil.getViewH(stdHeight);
				scaleWidth = GraphicsUtil.getViewW(stdWidth);

			} else if (dstWidth == 0) {
				// For the 400x200 bitmap and dstHeight 100, the width becomes 200.
				scaleWidth = (int) (dstHeight * bmpRatio);
			} else if (dstHeight == 0) {
				scaleHeight = (int) (dstWidth / bmpRatio);
			}

			bmp = scaleImage(bitmap, scaleWidth, scaleHeight);

		}

		return bmp;
	}

	/**
	 * 根据X,Y轴的长度确定图片的缩放比
	 * 
	 * @param srcImg
	 *            图片源(bitmap对象)
	 * @param dstXlength
	 *            目标X轴的长度
	 * @param dstHlenth
	 *            目标Y轴的长度
	 * @return 目标图片对象
	 */
	public static Bitmap ScaleToFitXYRatio(Bitmap srcImg, float dstXlength,
			float dstHlenth) {
		int w = srcImg.getWidth();
		int h = srcImg.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth;
		float scaleHeight;
		scaleWidth = dstXlength / w;
		scaleHeight = dstHlenth / h;
		// Each axis is scaled on its own, so unlike scaleImage the aspect ratio changes whenever
		// the two ratios differ.
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(srcImg, 0, 0, w, h, matrix, true);
	}
	
	/**
	 * Holds only one lock; calling with on=true again releases the one held before taking a new one.
	 */
	private static PowerManager.WakeLock wl;
	public static void keepScreenOn(Context context, boolean on) {
		if (on) {
				// Releases any lock still held so only one exists at a time.
				if (wl != null) wl.release();
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "==KeepScreenOn==");
				wl.acquire();
	        } else {
	        	wl.release();
	        	wl = null;
	        }
	}
	/**
	 * Drawable转换成Bitmap
	 * 
	 * @Title: drawableToBitmap
	 * @Description: TODO(drawable转换成bitmap)
	 * @param @param drawable
	 * @param @return 设定文件
	 * @return Bitmap 返回类型
	 * @throws
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap
        		.createBitmap(w, h, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
	}
	
	/**
	 * 检查手机是否安装Flash
	 * @param c 当前类
	 * @return true 安装 false 未安装
	 */
	public static boolean checkIsInstallFlashPlayer(Context c) {
		PackageManager pm = c.getPackageManager();
		List<PackageInfo> list = pm
				.getInstalledPackages(PackageManager.GET_SERVICES);

		// Stops at the first installed package whose name matches exactly, returning false when
		// none does.
		for (PackageInfo p : list) {
			if ("com.adobe.flashplayer".equals(p.packageName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 切换View的显示/隐藏状态
	 * @param v
	 */
	public static void ViewVisibility(View v){
		// Only GONE becomes VISIBLE; both VISIBLE and INVISIBLE become GONE.
		if (v.getVisibility() == View.GONE)
			v.setVisibility(View.VISIBLE);
		else
			v.setVisibility(View.GONE);
	}


	public static String getIMEI() {
		// Uses the activity stored by the constructor, so an instance must exist first; a null
		// device id is returned as an empty string.
		TelephonyManager telephonyManager = (TelephonyManager) ctn.getSystemService(Context.TELEPHONY_SERVICE);
		String android_imei = telephonyManager.getDeviceId();
		if (android_imei == null)
			android_imei = "";
		return android_imei;
	}

	public static int getAndroidSDKVersion() {
		int version = 0;
		try {
			// The SDK level is read as a string; if it does not parse, 0 is returned.
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
		}
		return version;
	}
	
}
