/*
 * Logs a user in by posting the account and password to the login endpoint, which needs no user
 * key in its path, and reports the outcome to the caller's Handler.
 */
package com.alvinia.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alvinia.bean.LoginBean;
import com.alvinia.net.RequestParams;
import com.alvinia.net.RestClient;
import com.alvinia.net.TextHttpResponseHandler;
import com.alvinia.util.Constants;
import com.alvinia.util.JsonParser;

import org.apache.http.Header;

/**
 * 登录接口
 */
public class LoginApi {

	private final static String TAG = LoginApi.class.getSimpleName();

	private final static String URL_SUFFIX_LOGIN = "health/api/user/login";
	
	/**
	 * 登录信息
	 * 
	 * @param context
	 * @param handler
	 */
	public static void login(final Context context, final Handler handler, String account,
			String password) {
		RequestParams params = new RequestParams();
	
		params.add("identity", account);
		params.add("password", password);

		RestClient.post(URL_SUFFIX_LOGIN, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				Log.d(TAG, "Login:" + result);
				System.out.println();
	         // A successful HTTP response counts as a login only if its body contains the text
	         // "message". Then it is parsed into a LoginBean and sent as MSG_LOGIN_SUCCESS.
	         // Otherwise MSG_ERROR is sent with null, the same as for a transport failure; for
	         // example, an empty body yields MSG_ERROR.
	         if (result.contains("message")) {
					LoginBean loginBean =  JsonParser.fromJsonObject(result, LoginBean.class);
					handler.obtainMessage(Constants.MSG_LOGIN_SUCCESS, loginBean).sendToTarget();
				} else {
					handler.obtainMessage(Constants.MSG_ERROR, null).sendToTarget();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result,
					Throwable throwable) {
				Log.e(TAG, "Login fail:" + result);
				handler.obtainMessage(Constants.MSG_ERROR, null).sendToTarget();
			}
		});
	}
}
