/*
 * Reads one-card data: getAccount fetches the user's account information and getBill the recent
 * transactions. Both send a GET with the stored user key in the path and an empty parameter set.
 * Both parse the body into OneCardPassBean and deliver it to the caller's Handler under different
 * message codes, so one handler can tell the two results apart.
 */
package com.alvinia.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alvinia.bean.OneCardPassBean;
import com.alvinia.net.RequestParams;
import com.alvinia.net.RestClient;
import com.alvinia.net.TextHttpResponseHandler;
import com.alvinia.util.Constants;
import com.alvinia.util.JsonParser;
import com.alvinia.util.PreferensesUtil;

import org.apache.http.Header;

/**
 * 1卡通Api
 * 
 */
public class OneCardPassApi {

	private final static String TAG = OneCardPassApi.class.getSimpleName();

	/**
	 * 用户信息
	 */
	private final static String URL_ACCOUNT = "health/api/card/account/api_key/";
	/**
	 * 最近流水
	 */
	private final static String URL_BILL = "health/api/card/bill/api_key/";

	/**
	 * pfu and userKey are static and rewritten by each call, so they hold whatever the latest call
	 * read.
	 */
	private static PreferensesUtil pfu = null;

	private static String userKey = "";

	
	/**
	 * 用户信息
	 * 
	 * @param context
	 * @param handler
	 */
	public static void getAccount(final Context context, final Handler handler) {

		RequestParams params = new RequestParams();

		pfu = new PreferensesUtil(context, "api_key");
		userKey = pfu.getString("user_key");

		RestClient.get(URL_ACCOUNT + userKey, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				Log.d(TAG, "onSuccess:" + result);
				
					// Unlike getBill, the account response is parsed without checking its content,
					// so any successful body becomes MSG_ACCOUNT_SUCCESS.
					OneCardPassBean message = JsonParser.fromJsonObject(result, OneCardPassBean.class);

					handler.obtainMessage(Constants.MSG_ACCOUNT_SUCCESS, message)
							.sendToTarget();
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result,
					Throwable throwable) {
				Log.e(TAG, "onFailure:" + result);
				handler.obtainMessage(Constants.MSG_ERROR, null).sendToTarget();
			}
		});
	}

	/**
	 * 最近流水
	 * 
	 * @param context
	 * @param handler
	 */
	public static void getBill(final Context context, final Handler handler) {

		RequestParams params = new RequestParams();

		pfu = new PreferensesUtil(context, "api_key");
		userKey = pfu.getString("user_key");

		RestClient.get(URL_BILL + userKey, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				Log.d(TAG, "onSuccess:" + result);
				// A bill response counts only if its body contains "message". Any other successful
				// body is reported as MSG_ERROR with null, the same as a network failure.
				if (result.contains("message")) {
					OneCardPassBean message = JsonParser.fromJsonObject(result, OneCardPassBean.class);

					handler.obtainMessage(Constants.MSG_BILL_SUCCESS, message)
							.sendToTarget();
				} else {
					handler.obtainMessage(Constants.MSG_ERROR, null).sendToTarget();
				}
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
