/*
 * Fetches the help history for the stored device and one help entry's details by id, and sends a
 * new help message. Each is a POST with the user key from the api_key preferences in the path.
 * Replies are parsed into HistoryHelpBean, HelpInfoBean or ResponeBase and posted to the caller's
 * Handler with a call-specific what code. Any failure posts MSG_ERROR with a null obj. Each call
 * reassigns the static pfu and userKey before it builds its request URL.
 */
package com.alvinia.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alvinia.bean.HelpInfoBean;
import com.alvinia.bean.HistoryHelpBean;
import com.alvinia.bean.ResponeBase;
import com.alvinia.net.RequestParams;
import com.alvinia.net.RestClient;
import com.alvinia.net.TextHttpResponseHandler;
import com.alvinia.util.Constants;
import com.alvinia.util.JsonParser;
import com.alvinia.util.PreferensesUtil;

import org.apache.http.Header;

public class HistoryHelpApi {
	
	private final static String TAG = HistoryHelpApi.class.getSimpleName();
	private static final String URL_HELP_LIST = "health/api/call/help/api_key/";
	private static final String URL_HELP_INFO = "health/api/call/help_info/api_key/";
	private static final String URL_SEND_HELP = "health/api/call/send/api_key/";
	private static PreferensesUtil pfu = null;
	private static String userKey = "";

	public static void getHelpList(Context context, final Handler handler) {
		RequestParams params = new RequestParams();
		pfu = new PreferensesUtil(context,"api_key");
		userKey = pfu.getString("user_key");
		// The list is scoped to the device id stored in preferences, since the method takes no
		// device argument.
		params.add("device_id", pfu.getString("device_id"));
		RestClient.post(URL_HELP_LIST + userKey, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Log.d(TAG, "onSuccess:" + responseString);
						HistoryHelpBean message = JsonParser.fromJsonObject(
								responseString, HistoryHelpBean.class);
						handler.obtainMessage(
								Constants.MSG_HELP_LIST_SUCCESS,
								message).sendToTarget();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.e(TAG, "onFailure:" + responseString);
						handler.obtainMessage(
								Constants.MSG_ERROR,
								null).sendToTarget();
					}
				});
	}

	public static void getHelpInfo(Context context, final Handler handler,
			String id) {
		RequestParams params = new RequestParams();
		pfu = new PreferensesUtil(context,"api_key");
		userKey = pfu.getString("user_key");
		// The entry id is the only form field; the user is named by the key in the path.
		params.add("id", id);
		RestClient.post(URL_HELP_INFO + userKey, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Log.d(TAG, "onSuccess:" + responseString);
						HelpInfoBean message = JsonParser.fromJsonObject(
								responseString, HelpInfoBean.class);
						handler.obtainMessage(
								Constants.MSG_HELP_INFO_SUCCESS,
								message).sendToTarget();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.e(TAG, "onFailure:" + responseString);
						handler.obtainMessage(
								Constants.MSG_ERROR,
								null).sendToTarget();
					}
				});
	}

	public static void getSendHelp(Context context, final Handler handler,
			String title, String content) {
		RequestParams params = new RequestParams();
		pfu = new PreferensesUtil(context,"api_key");
		userKey = pfu.getString("user_key");
		params.add("title", title);
		params.add("content", content);
		// The mobile field is a fixed string rather than a value from the caller or from
		// preferences, so every help message carries the same number.
		params.add("mobile", "13000000000");
		RestClient.post(URL_SEND_HELP + userKey, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Log.d(TAG, "onSuccess:" + responseString);
						// Only HTTP success selects this branch, so the handler gets
						// MSG_SEND_HELP_SUCCESS and has to read the parsed body to learn the
						// server's own result.
						ResponeBase message = JsonParser.fromJsonObject(
								responseString, ResponeBase.class);
						handler.obtainMessage(
								Constants.MSG_SEND_HELP_SUCCESS,
								message).sendToTarget();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.e(TAG, "onFailure:" + responseString);
						handler.obtainMessage(
								Constants.MSG_ERROR,
								null).sendToTarget();
					}
				});
	}
}
