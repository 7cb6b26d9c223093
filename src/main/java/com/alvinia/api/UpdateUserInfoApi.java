/*
 * Saves the user's display name, location and gender by posting them to the user edit endpoint
 * with the stored user key in the path, then reports the outcome to the caller's Handler.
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
import com.alvinia.util.PreferensesUtil;

import org.apache.http.Header;

/**
 * 修改用户信息接口
 */
public class UpdateUserInfoApi {

	private final static String TAG = UpdateUserInfoApi.class.getSimpleName();

	private final static String URL_UPDATE_USER_INFO = "api/user/edit/api_key/";

	/**
	 * Static, so each call overwrites the key read by the previous one.
	 */
	private static String userKey = "";

	/**
	 * 保存昵称信息
	 * 
	 * @param context
	 * @param handler
	 */
	public static void updateUserInfo(final Context context, final Handler handler,
			String displayName, String location, String gender) {
		RequestParams params = new RequestParams();
	
		// All three fields are sent on every call, exactly as passed.
		params.add("display_name", displayName);
		params.add("location", location);
		params.add("gender", gender);
		userKey = new PreferensesUtil(context, "api_key").getString("user_key");
		
		RestClient.post(URL_UPDATE_USER_INFO + userKey, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				Log.d(TAG, "Login:" + result);
				System.out.println();
				// The response is parsed as a LoginBean and sent under MSG_LOGIN_SUCCESS, the same
				// code LoginApi uses. A handler listening for login results therefore also
				// receives edit results and cannot tell the two apart by code.
				LoginBean loginBean =  JsonParser.fromJsonObject(result, LoginBean.class);
				handler.obtainMessage(Constants.MSG_LOGIN_SUCCESS, loginBean).sendToTarget();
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
