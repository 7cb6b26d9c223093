/*
 * Wraps the two sign-up calls, each posting its form through RestClient and reporting to the
 * caller's Handler. A reply with a status below 300 is parsed from JSON into a bean and sent with
 * its success code; any other outcome sends MSG_ERROR with no object. A success code means only
 * that a reply arrived: the bean's status field still tells whether the server accepted the
 * request.
 */
package com.alvinia.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alvinia.bean.LoginBean;
import com.alvinia.bean.ResponeBase;
import com.alvinia.net.RequestParams;
import com.alvinia.net.RestClient;
import com.alvinia.net.TextHttpResponseHandler;
import com.alvinia.util.Constants;
import com.alvinia.util.JsonParser;

import org.apache.http.Header;

/**
 * 
 * 
 * @Description 注册、获取验证码
 */
public class RegistApi {

	private final static String TAG = RegistApi.class.getSimpleName();

	/**获取验证码*/
	private final static String URL_GET_VCODE = "health/api/user/vcode";
	/**注册*/
	private final static String URL_REGIST = "health/api/user/register";

	/**
	 * 获取验证码，发送到手机
	 * 
	 * @param context
	 * @param handler
	 * @param mobile
	 */
	public static void getVcode(final Context context, final Handler handler, String mobile) {
		RequestParams params = new RequestParams();

		params.add("mobile", mobile);

		// No user key: the user is not registered or logged in yet.
		RestClient.post(URL_GET_VCODE, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				Log.d(TAG, "getVcode:" + result);

				ResponeBase message = JsonParser.fromJsonObject(result, ResponeBase.class);

				// The parsed bean goes as msg.obj, so the receiver casts it to ResponeBase.
				handler.obtainMessage(Constants.MSG_GET_VCODE_SUCCESS, message).sendToTarget();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result,
					Throwable throwable) {
				Log.e(TAG, "getVcode fail:" + result);
				handler.obtainMessage(Constants.MSG_ERROR, null).sendToTarget();
			}
		});
	}

	/**
	 * 注册
	 * 
	 * @param context
	 * @param handler
	 * @param mobile
	 * @param password
	 * @param vcode 短信验证码
	 */
	public static void regist(final Context context, final Handler handler, String mobile,
			String password, String vcode) {
		RequestParams params = new RequestParams();

		params.add("mobile", mobile);
		params.add("password", password);
		// The server takes the SMS code in the form field named verify.
		params.add("verify", vcode);

		RestClient.post(URL_REGIST, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				Log.d(TAG, "regist:" + result);

				// On success data carries the new user's api_key and nickname.
				LoginBean message = JsonParser.fromJsonObject(result, LoginBean.class);

				handler.obtainMessage(Constants.MSG_REGIST_SUCCESS, message).sendToTarget();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result,
					Throwable throwable) {
				Log.e(TAG, "regist fail:" + result);
				handler.obtainMessage(Constants.MSG_ERROR, null).sendToTarget();
			}
		});
	}
}
