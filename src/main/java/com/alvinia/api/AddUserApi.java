/*
 * Sends member and device requests for the current user to the server and reports the results
 * through an Android Handler. Each method reads user_key from the api_key preferences, appends it
 * to an endpoint path, and issues the call through RestClient. When a reply arrives, its text is
 * parsed from JSON and posted to the handler as a Message whose what names the call and whose obj
 * is the parsed bean. Any failure posts MSG_ERROR with a null obj.
 */
package com.alvinia.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alvinia.bean.AddUserListBean;
import com.alvinia.bean.ResponeBase;
import com.alvinia.net.RequestParams;
import com.alvinia.net.RestClient;
import com.alvinia.net.TextHttpResponseHandler;
import com.alvinia.util.Constants;
import com.alvinia.util.JsonParser;
import com.alvinia.util.PreferensesUtil;

import org.apache.http.Header;

public class AddUserApi {

	private final static String TAG = AddUserApi.class.getSimpleName();
	private static final String URL_GET_DEVICE_LIST = "health/api/user/members/api_key/";
	private static final String URL_ADD_USER = "health/api/user/member_add/api_key/";
	private static final String URL_ADD_DEVICE = "health/api/device/add_family_number/api_key/";
	/**
	 * All four methods share this field and replace it on every call. It is read synchronously
	 * before the request starts, so the callbacks never touch it.
	 */
	private static PreferensesUtil pfu = null;

	public static void addDevice(Context context, final Handler handler,
			String device_id, String mobile) {
		final RequestParams params = new RequestParams();
		params.add("device_id", device_id);
		params.add("mobile", mobile);

		// The key is read at call time, so it must already be stored under user_key before any of
		// these methods run. It becomes the last path segment of the endpoint.
		pfu = new PreferensesUtil(context,"api_key");
		String userKey = pfu.getString("user_key");
		
		RestClient.post(URL_ADD_DEVICE + userKey, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Log.d(TAG, "AddUser:" + responseString);
						// onSuccess is chosen by HTTP success alone, so any status inside the
						// parsed body is left for the handler to check.
						ResponeBase message = JsonParser
								.fromJsonObject(responseString,
										ResponeBase.class);
						// This what code is also used by DeviceListApi.addDevice, whose obj is an
						// AddDeviceBean rather than a ResponeBase. A handler that serves both
						// calls has to know which one it started before casting obj.
						handler.obtainMessage(
								Constants.MSG_ADD_DEVICE_SUCCESS,
								message).sendToTarget();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.e(TAG, "AddUser fail:" + responseString);
						// obj is null on failure, so a handler must branch on what before reading
						// obj.
						handler.obtainMessage(
								Constants.MSG_ERROR,
								null).sendToTarget();
					}
				});
	}

	public static void addUser(Context context, final Handler handler,
			String identityCardIid, String relationship, String mobile) {
		final RequestParams params = new RequestParams();
		params.add("identity_card_id", identityCardIid);
		params.add("relationship", relationship);
		params.add("mobile", mobile);

		pfu = new PreferensesUtil(context,"api_key");
		String userKey = pfu.getString("user_key");
		
		RestClient.post(URL_ADD_USER + userKey, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Log.d(TAG, "AddUser:" + responseString);
						ResponeBase message = JsonParser
								.fromJsonObject(responseString,
										ResponeBase.class);
						handler.obtainMessage(
								Constants.MSG_ADD_USER_SUCCESS,
								message).sendToTarget();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.e(TAG, "AddUser fail:" + responseString);
						handler.obtainMessage(
								Constants.MSG_ERROR,
								null).sendToTarget();
					}
				});
	}

	/**
	 * Sends a GET with no parameters to the members endpoint and hands the reply on as a plain
	 * ResponeBase.
	 */
	public static void getDevice_list(Context context, final Handler handler) {
		pfu = new PreferensesUtil(context,"api_key");
		String userKey = pfu.getString("user_key");
		RestClient.get(URL_GET_DEVICE_LIST + userKey, null,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Log.d(TAG, "AddUser:" + responseString);
						ResponeBase message = JsonParser
								.fromJsonObject(responseString,
										ResponeBase.class);
						handler.obtainMessage(
								Constants.MSG_GET_DEVICE_LIST_SUCCESS,
								message).sendToTarget();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.e(TAG, "AddUser fail:" + responseString);
						handler.obtainMessage(
								Constants.MSG_ERROR,
								null).sendToTarget();
					}
				});
	}

	public static void getUserList(Context ctx,final Handler handler) {
		pfu = new PreferensesUtil(ctx,"api_key");
		String userKey = pfu.getString("user_key");
		// This calls the same endpoint as getDevice_list, but it parses the reply as
		// AddUserListBean and reports IS_ADD_USER_LIST_SUCCESS, so the handler receives the typed
		// list.
		RestClient.get(URL_GET_DEVICE_LIST + userKey, null,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Log.d(TAG, "AddUser:" + responseString);
						AddUserListBean message = JsonParser.fromJsonObject(responseString, AddUserListBean.class);
						handler.obtainMessage(
								Constants.IS_ADD_USER_LIST_SUCCESS,
								message).sendToTarget();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Log.e(TAG, "AddUser fail:" + responseString);
						handler.obtainMessage(
								Constants.MSG_ERROR,
								null).sendToTarget();
					}
				});
	}
}
