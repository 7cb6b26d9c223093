/*
 * Wraps android.util.Log at four levels; each method drops a null message and prints only while
 * FLAG is true, so flipping FLAG silences all output.
 */
package com.alvinia.util;

import android.util.Log;

/**
 * 统一管理日志输出，
 * 当不需要打印信息时，只要将FLAG置为false即可；调试时将FLAG置为true。
 * 
 * 
 */
public class LogUtil {
	private final static boolean FLAG=true;//FLAG=true,可调试，disable时记得修改该标志位！

	public static void I(String tag,String msg){
		if ( msg != null ){
			if ( FLAG ) {
				Log.i(tag, msg);
			}
		}
	}

	public static void D(String tag,String msg){
		if ( msg != null ){
			if ( FLAG ) {
				Log.d(tag, msg);
			}
		}
	}

	public static void V(String tag,String msg){
		if ( msg != null ){
			if ( FLAG ) {
				Log.v(tag, msg);
			}
		}
	}

	public static void E(String tag,String msg){
		if ( msg != null ){
			if ( FLAG ) {
				Log.e(tag, msg);
			}
		}
	}
	

}
