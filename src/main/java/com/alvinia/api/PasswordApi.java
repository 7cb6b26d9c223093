/*
 * Handles two password flows, each of which posts a form and hands the parsed ResponeBase to the
 * caller's Handler. modifyPassword changes the logged-in user's password and appends the user key
 * from the "api_key" preferences to the URL. forgetPassword resets the password by mobile number
 * and verification code and needs no stored key. Each success has its own message code, and every
 * failure sends MSG_ERROR with null.
 */
package com.alvinia.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alvinia.bean.ResponeBase;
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
 * @Description 修改密码
 */
public class PasswordApi {

	private final static String TAG = PasswordApi.class.getSimpleName();
	
	/**修改*/
	private final static String URL_MODIFY_PWD = "health/api/user/modify_password/api_key/";	
	/**忘记*/
	private final static String URL_FORGET_PWD = "health/api/user/forgotten_password/";
	
	private static PreferensesUtil pfu = null;


	/**
	 * 修改登录密码
	 * 
	 * @param context
	 * @param handler
	 */
	public static void modifyPassword(final Context context, final Handler handler, String old,
			String password, String repassword) {
		// The old password, the new one and its repeat are all sent as given; nothing here
		// compares password with repassword.
		RequestParams params = new RequestParams();
		
		params.add("old", old);
		params.add("password", password);
		params.add("repassword", repassword);
		pfu = new PreferensesUtil(context, "api_key");
		String userKey = pfu.getString("user_key");
		

		RestClient.post(URL_MODIFY_PWD + userKey, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				Log.d(TAG, "AddUser:" + result);
				
					// Any successful HTTP response is parsed and sent as MSG_MODIFY_PWD_SUCCESS,
					// with no check of its content here.
					ResponeBase message = JsonParser.fromJsonObject(result, ResponeBase.class);

					handler.obtainMessage(Constants.MSG_MODIFY_PWD_SUCCESS, message)
							.sendToTarget();
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result,
					Throwable throwable) {
				Log.e(TAG, "AddUser fail:" + result);
				handler.obtainMessage(Constants.MSG_ERROR, null).sendToTarget();
			}
		});
	}
	
	/**
	 * 忘记密码
	 * 
	 * @param context
	 * @param handler
	 */
	public static void forgetPassword(final Context context, final Handler handler, String mobile,
			String password, String verify) {
		RequestParams params = new RequestParams();
		
		params.add("mobile", mobile);
		params.add("password", password);
		params.add("verify", verify);
	

		RestClient.post(URL_FORGET_PWD, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				Log.d(TAG, "AddUser:" + result);
				
					// As in modifyPassword, any successful HTTP response is parsed and sent as
					// MSG_FORGET_PWD_SUCCESS without checking its content. Both methods log under
					// the "AddUser" label.
					ResponeBase message = JsonParser.fromJsonObject(result, ResponeBase.class);

					handler.obtainMessage(Constants.MSG_FORGET_PWD_SUCCESS, message)
							.sendToTarget();
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result,
					Throwable throwable) {
				Log.e(TAG, "AddUser fail:" + result);
				handler.obtainMessage(Constants.MSG_ERROR, null).sendToTarget();
			}
		});
	}
}
