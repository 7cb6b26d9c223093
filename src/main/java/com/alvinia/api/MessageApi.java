/*
 * Wraps two message endpoints, the message list and the unread-message count, in static methods of
 * the same shape. Each reads the user key from the "api_key" preferences and posts an empty
 * parameter set to its URL with the key appended. It then parses the response into its own bean
 * and sends it to the caller's Handler; any failure sends MSG_ERROR with null instead.
 */
package com.alvinia.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alvinia.bean.MessageBean;
import com.alvinia.bean.MessageReadBean;
import com.alvinia.net.RequestParams;
import com.alvinia.net.RestClient;
import com.alvinia.net.TextHttpResponseHandler;
import com.alvinia.util.Constants;
import com.alvinia.util.JsonParser;
import com.alvinia.util.PreferensesUtil;

import org.apache.http.Header;

/**
 * 
 * 
 * @Description 消息相关的api
 * 
 */
public class MessageApi{

	private final static String TAG = MessageApi.class.getSimpleName();
	
	/**消息列表*/
	private final static String URL_MESSAGE_LIST = "/health/api/message/index/api_key/";
	/**未读消息数量*/
	private final static String URL_MESSAGE_UNREAD = "/health/api/message/unread/api_key/";
	
	/**
	 * Shared by both methods and reassigned on every call; the user key itself is kept in a local
	 * variable.
	 */
	private static PreferensesUtil pfu = null;


	/**
	 * 消息列表
	 * 
	 * @param context
	 * @param handler
	 */
	public static void messageList(final Context context, final Handler handler) {
		// The parameter set stays empty, so the user key in the path is the only value sent.
		RequestParams params = new RequestParams();
		
		pfu = new PreferensesUtil(context, "api_key");
		String userKey = pfu.getString("user_key");
		

		RestClient.post(URL_MESSAGE_LIST + userKey, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				Log.d(TAG, "messageList:" + result);
				MessageBean message = JsonParser.fromJsonObject(result, MessageBean.class);
				handler.obtainMessage(Constants.MSG_MESSAGE_LIST_SUCCESS, message).sendToTarget();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result,
					Throwable throwable) {
				Log.e(TAG, "messageList fail:" + result);
				handler.obtainMessage(Constants.MSG_ERROR, null).sendToTarget();
			}
		});
	}
	/**
	 * 未读消息数量
	 */
	public static void messageUnread(final Context context, final Handler handler) {
		RequestParams params = new RequestParams();
		
		pfu = new PreferensesUtil(context, "api_key");
		String userKey = pfu.getString("user_key");
		
		RestClient.post(URL_MESSAGE_UNREAD + userKey, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				// Log lines from this method also carry the "messageList" label, so they can be
				// told apart from the list call only by what follows the label.
				Log.e(TAG, "messageList:" + result);
				MessageReadBean message = JsonParser.fromJsonObject(result, MessageReadBean.class);
				handler.obtainMessage(Constants.MSG_MESSAGE_UNREAD_SUCCESS, message).sendToTarget();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String result,
					Throwable throwable) {
				Log.e(TAG, "messageList fail:" + result);
				handler.obtainMessage(Constants.MSG_ERROR, null).sendToTarget();
			}
		});
	}
}
