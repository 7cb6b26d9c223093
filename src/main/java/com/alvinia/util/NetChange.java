/*
 * Maps ACommonMethod.isNetWorkConnect(context) onto NET_CONNECTED (1) when connected and NET_NONE
 * (0) otherwise; nothing else is checked.
 */
package com.alvinia.util;

import android.content.Context;
import android.util.ACommonMethod;

public class NetChange {

	/** 无网络 */
	public static final int NET_NONE = 0;
	/** 有网络 */
	public static final int NET_CONNECTED = 1;

	/**
	 * 获取网络状态，0为无网络
	 */
	public static int getNetworkState(Context context) {
		return ACommonMethod.isNetWorkConnect(context) ? NET_CONNECTED : NET_NONE;
	}
}
