/*
 * Static Android helpers that query the device, storage, network and app version, read the default
 * shared preferences, and build a VIEW intent for a file. Other helpers read /proc/cpuinfo,
 * snapshot or log a view tree, and build a pressed/focused state drawable. One chain works
 * together: centerTitle calls getTitle, which calls getTitle_FrameLayout to walk the window's
 * decor view down to a title TextView. Every method is static and keeps no state between calls.
 */
package android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import util.CommonMethod;

public class ACommonMethod {
	public static boolean DEBUG = true;
	/**
	 * 获取手机唯一号码
	 * 
	 * @param context
	 * @return
	 */
	public static final String getDeviceId(Context context) {
		// TelephonyManager.getDeviceId needs the phone-state permission on the platform.
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * 获取设备型号
	 * 
	 * @return
	 */
	public static final String getModel() {
		return Build.MODEL;
	}

	/**
	 * 根据应用包名获取应用版本号
	 * 
	 * @return
	 */
	public static String getVersion(Context context) {
		// Returned unchanged when the package lookup throws NameNotFoundException.
		String ver = "unkown version";
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			ver = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ver;

	}

	/**
	 * 检查存储器是否存在
	 * 
	 * @return
	 */
	public static boolean isSDCardExist() {
		// True only for the exact mounted state, so read-only mounted storage gives false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

	}

	/**
	 * 当前网络是否已接通
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetWorkConnect(Context context) {
		// 首先获取一个连接管理器
		boolean connected = false;
		try {
			final ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A missing connectivity service, no active network or any thrown exception all leave
			// the result false.
			if (connectivity != null) {
				NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
				if (networkInfo != null) {
					connected = networkInfo.isConnected();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return connected;

	}

	/**
	 * view  -> bitmap
	 * 
	 * @param v
	 * @return
	 */
	public static Bitmap snapshot(View v) {
		v.buildDrawingCache();
		Bitmap map = v.getDrawingCache();
		// The drawing cache can be null, and then null is returned. Otherwise a width-by-height
		// copy is made so the bitmap still holds its pixels after destroyDrawingCache below.
		if (map != null)
			map = Bitmap.createBitmap(map, 0, 0, v.getWidth(), v.getHeight());
		v.destroyDrawingCache();
		return map;
	}

	/**
	 * get shared info
	 * @param key
	 * @param context
	 * @return
	 */
	public static boolean getDefaultBoolean(String key, Context context,boolean defValue) {
		// Reads the app's default preferences file; like the int and string getters below,
		// defValue comes back only when the key is absent.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(key, defValue);
	}

	public static int getDefaultInt(String key, Context context, int defValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt(key, defValue);
	}
	
	public static String getDefaultString(String key, Context context, String defValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(key, defValue);
	}
	/**创建打开文件的分发,可以是文档，音频，视频，apk*/
	public static Intent createOpenFileIntent(File FileToOpen) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		String type = CommonMethod.getMIMEType(FileToOpen);
		intent.setDataAndType(Uri.fromFile(FileToOpen), type);
		return intent;
	}
	
	/**
	 * 获取CPU info
	 * @return
	 */
	public static String getCPUInfo(){
		try {
			FileReader fr = new FileReader("/proc/cpuinfo");
			char[] cArray = new char[1024];
			// A single read of at most 1024 chars, so any longer cpuinfo is cut off; -1 (empty
			// file) or an I/O error gives null.
			int nNum = fr.read(cArray);
			fr.close();
			if(nNum != -1)
				return new String(cArray,0,nNum);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 打印view的树结构
	 * @param view
	 * @param sPre
	 */
	public static void logViewTree(View view, String sPre){
		// Each recursion level adds one tab in front of the prefix: the root logs "|-", its
		// children "\t|-", grandchildren "\t\t|-".
		if(sPre == null)
			sPre = "|-";
		Log.i("TREE", sPre + view.toString());
		if(view instanceof ViewGroup){
			final ViewGroup vg = (ViewGroup)view;
			sPre = "\t" + sPre;
			for(int i=0;i<vg.getChildCount();++i){
				final View childView = vg.getChildAt(i);
				logViewTree(childView, sPre);
			}
		}
	}
	
	/**
	 * Does nothing when getTitle finds no title TextView.
	 */
	public static void centerTitle(Window window){
		final TextView tv_title = getTitle(window);
		if(tv_title != null)
			tv_title.setGravity(Gravity.CENTER);
	}
/**
 * sd.setState(state);方法进行设置状态: 
 * 即使在run mode下，若需要changing the state of
 *  elements in a StateListDrawable, such as a Button's background drawable. 
 *  就必须设置状态。否则button在不同的状态时背景颜色无变化。
 *  android:state_focused = ["true" | "false"]:根据控件的被选中或者无选中状态变化组合。 
	android:state_window_focused = ["true" | "false"]:根据窗口的焦点变化组合,如状态栏下拉列表中的窗口变化 
	android:state_enabled = ["true" | "false"]:根据控件可用或者不可用状态变化组合。 
	android:state_checkable = ["true" | "false"]:根据控件是否可以被选中变化组合，有些不可以被选中。 
	android:state_checked = ["true" | "false"]:根据控件是否被选中变化组合。 
	android:state_selected = ["true" | "false"]:根据控件是否可以显示变化组合。 
	android:state_activated = ["true" | "false"]:根据控件是否被激活变化组合，API 11 以上才能用。 
	android:state_active= ["true" | "false"]:根据控件是否活动状态变化组合。 
	android:state_single= ["true" | "false"]:根据控件是否有单个子控件变化组合。 
	android:state_first= ["true" | "false"]:根据是否被设置为第一个变化组合。 
	android:state_mid = ["true" | "false"]: 
	android:state_last = ["true" | "false"]:是否被设置为最后一个变化组合。
 * @param context
 * @param resource_normal
 * @param resource_pressed
 * @param resource_focus
 * @return
 */
	public static StateListDrawable statusDrawable(Context context,int resource_normal,int resource_pressed,int resource_focus){
		StateListDrawable sd = new StateListDrawable();
		Drawable p;
		// A resource id of -1 means that state gets a null drawable.
		if(resource_normal== -1)
			p = null;
		else
			p= context.getResources().getDrawable(resource_normal);
		Drawable pr;
		if(resource_pressed== -1)
			pr = null;
		else
			pr= context.getResources().getDrawable(resource_pressed);
		Drawable focus;
		if(resource_focus== -1)
			focus = null;
		else
			focus= context.getResources().getDrawable(resource_focus);
		/*由于整个StateListDrawable是一个组合，而里面是有多个Drawable组合而成的，所以如果顺序调不好，就不会出现正确的效果。
		 * 如果要同时设置focus和pressed两个状态，只能将两者全集放在子集前，这样即使两个符合，也会显示全集里的效果。*/
		sd.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, focus); 
		// The first entry whose states all match wins. Example: enabled and pressed but not
		// focused skips the first entry and takes the pressed drawable here. Enabled, focused and
		// pressed together takes the focus drawable above. The empty set at the end matches
		// anything left over.
		sd.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pr);
		sd.addState(new int[]{android.R.attr.state_focused}, focus);
		sd.addState(new int[]{android.R.attr.state_pressed}, pr);
		sd.addState(new int[]{android.R.attr.state_enabled}, p);
		sd.addState(new int[]{}, p);
		return sd;
	}
	/**
	 * Returns the FrameLayout's first child only if it is a TextView, otherwise null.
	 */
	public static TextView getTitle(Window window){
		final FrameLayout content_layout = getTitle_FrameLayout(window);
		if(content_layout != null && content_layout.getChildCount() > 0){
			final View v = content_layout.getChildAt(0);
			if(v instanceof TextView)
				return (TextView)v;
		}
		return null;
	}
	/**
	 * Needs the decor view to be a ViewGroup whose first child is a LinearLayout whose first child
	 * is a FrameLayout. Any other shape returns null.
	 */
	public static FrameLayout getTitle_FrameLayout(Window window){
		View v = window.getDecorView();
		if(v instanceof ViewGroup){
			ViewGroup dectorGroup = (ViewGroup)v;
			if(dectorGroup.getChildCount() > 0){
				v = dectorGroup.getChildAt(0);
				if(v instanceof LinearLayout){
					LinearLayout contentLayout = (LinearLayout)dectorGroup.getChildAt(0);
					if(contentLayout.getChildCount() > 0){
						v = contentLayout.getChildAt(0);
						if(v instanceof FrameLayout){
							return (FrameLayout)v;
						}
					}
				}
			}
		}
		return null;
	}
}
