/*
 * Fetches the current person's SOS request history by posting the stored user key and person id to
 * the SOS list endpoint. The result reaches the caller's Handler as a message, not a return value:
 * the parsed HistorySosBean on success, or MSG_ERROR with null on failure.
 */
package com.alvinia.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alvinia.bean.HistorySosBean;
import com.alvinia.net.RequestParams;
import com.alvinia.net.RestClient;
import com.alvinia.net.TextHttpResponseHandler;
import com.alvinia.util.Constants;
import com.alvinia.util.JsonParser;
import com.alvinia.util.PreferensesUtil;

import org.apache.http.Header;

/**
 * 历史求救信息接口
 * 
 */
public class HistorySosApi{

	private final static String TAG = HistorySosApi.class.getSimpleName();
	
	
	private final static String URL_SOS_LIST = "health/api/lbs/sos/api_key/";
	
	private static PreferensesUtil pfu = null;
	private static String userKey = "";

	/**
	 * 获取历史求救信息列表
	 */
	public static void getSosList(final Context context, final Handler handler) {
		RequestParams params = new RequestParams();
		
		// Both values come from the "api_key" preferences. pfu and userKey are static, so each
		// call overwrites what the previous call read.
		pfu = new PreferensesUtil(context, "api_key");
		userKey = pfu.getString("user_key");
		params.add("person_id", String.valueOf(pfu.getInt("person_id_key")));

		RestClient.post(URL_SOS_LIST + userKey, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				Log.d(TAG, "onSuccess:" + result);
				// Any successful HTTP response is parsed, with no check of its content, and sent
				// as MSG_SOS_LIST_SUCCESS.
				HistorySosBean message = JsonParser.fromJsonObject(result, HistorySosBean.class);

				handler.obtainMessage(Constants.MSG_SOS_LIST_SUCCESS, message).sendToTarget();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result,
					Throwable throwable) {
				Log.e(TAG, "onFailure:" + result);
				handler.obtainMessage(Constants.MSG_ERROR, null).sendToTarget();
			}
		});
	}
}
