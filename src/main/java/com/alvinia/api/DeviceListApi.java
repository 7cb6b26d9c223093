/*
 * Wraps device calls as static methods that answer through a Handler: listing, binding, unbinding,
 * removing a member, and saving or reading three phone numbers. Each method builds form parameters
 * and reads user_key from the api_key preferences into the shared static userKey. It then posts to
 * the endpoint path that ends in that key. A reply is parsed into the bean for that call and sent
 * as a Message with a call-specific what code. Every failure sends MSG_ERROR with a null obj, so
 * handlers must branch on what before casting obj.
 */
package com.alvinia.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alvinia.bean.AddDeviceBean;
import com.alvinia.bean.AddUserPhoneBean;
import com.alvinia.bean.DeviceListBean;
import com.alvinia.bean.ResponeBase;
import com.alvinia.net.RequestParams;
import com.alvinia.net.RestClient;
import com.alvinia.net.TextHttpResponseHandler;
import com.alvinia.util.Constants;
import com.alvinia.util.JsonParser;
import com.alvinia.util.LogUtil;
import com.alvinia.util.PreferensesUtil;

import org.apache.http.Header;

public class DeviceListApi {
	
	private final static String TAG = DeviceListApi.class.getSimpleName();
	private static final String URL_DEVICE_LIST = "health/api/device/lists/api_key/";
	private static final String URL_ADD_DEVICE = "health/api/device/bind/api_key/";
	private static final String URL_MEMBER_DEVICE = "health/api/user/member_del/api_key/";
	private static final String URL_UNBIND_DEVICE = "health/api/device/unbind/api_key/";
	private static final String URL_NUMBER_SAVE_DEVICE = "health/api/device/number_save/api_key/";
	private static final String URL_NUMBER_DEVICE = "health/api/device/number/api_key/";
	/**
	 * Each call overwrites this before building its request, and the URL is composed from it at
	 * once. A later call that changes it does not alter a request already sent.
	 */
	private static String userKey = "";

	public static void getDeviceList(Context context, final Handler handler) {
		
		// The form is sent empty; the user key in the path is the only input.
		RequestParams params = new RequestParams();
		PreferensesUtil pu = new PreferensesUtil(context,"api_key");
		userKey = pu.getString("user_key");
		
		RestClient.post(URL_DEVICE_LIST + userKey, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Log.d(TAG, "onSuccess:" + responseString);
						DeviceListBean message = JsonParser.fromJsonObject(
								responseString, DeviceListBean.class);
						handler.obtainMessage(
								Constants.MSG_DEVICE_LIST_SUCCESS,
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

	public static void addDevice(Context context, final Handler handler,
			String deviceSn) {
		RequestParams params = new RequestParams();
		PreferensesUtil pu = new PreferensesUtil(context,"api_key");
		params.add("device_sn", deviceSn); // 设备SN号
		// The person id is stored as an int under person_id_key and converted to text for the
		// form. It ties the bound device to whichever person was last saved there, not to a caller
		// argument.
		params.add("person_id", String.valueOf(pu.getInt("person_id_key")));
		userKey = pu.getString("user_key");

		RestClient.post(URL_ADD_DEVICE + userKey, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Log.d(TAG, "onSuccess:" + responseString);
						// The bind reply is parsed as AddDeviceBean rather than ResponeBase, so a
						// handler for MSG_ADD_DEVICE_SUCCESS from this call casts obj to that
						// type.
						AddDeviceBean message = JsonParser.fromJsonObject(
								responseString, AddDeviceBean.class);
						handler.obtainMessage(
								Constants.MSG_ADD_DEVICE_SUCCESS,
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

	// 删除设备成员
	public static void memberDel(Context context, 
			final Handler handler, String personId) {
		RequestParams params = new RequestParams();
		PreferensesUtil pu = new PreferensesUtil(context,"api_key");
		// Only the caller's person id goes into the form; the acting user is named by the key in
		// the path.
		params.add("person_id", personId);
		userKey = pu.getString("user_key");

		RestClient.post(URL_MEMBER_DEVICE + userKey, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Log.d(TAG, "onSuccess:" + responseString);
						ResponeBase responeBase = JsonParser.fromJsonObject(
								responseString, ResponeBase.class);
						handler.obtainMessage(
								Constants.MEMBER_DEL_SUCCESS,
								responeBase).sendToTarget();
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

	// 解绑设备
	public static void unbindDevice(Context context, final Handler handler,
			String deviceSn, String deviceId, String personId) {
		RequestParams params = new RequestParams();
		PreferensesUtil pu = new PreferensesUtil(context,"api_key");
		// All three identifiers are logged before sending, which ties a failed unbind to the
		// values it was given.
		LogUtil.D("DeviceListApi", "deviceSn:"+deviceSn+"  person_id:"+personId+"    device_id:"+deviceId);
		params.add("device_sn", deviceSn);
		params.add("person_id", personId);
		params.add("device_id", deviceId);
		userKey = pu.getString("user_key");
		// The URL is built into a local before the call; the callbacks do not read it.
		final String url = URL_UNBIND_DEVICE + userKey;

		RestClient.post(url, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				Log.d(TAG, "onSuccess:" + responseString);
				ResponeBase responeBase = JsonParser.fromJsonObject(
						responseString, ResponeBase.class);
				handler.obtainMessage(
						Constants.MSG_UNBIND_SUCCESS,
						responeBase).sendToTarget();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Log.e(TAG, "onFailure:" + responseString);
				handler.obtainMessage(
						Constants.MSG_ERROR, null)
						.sendToTarget();
			}
		});
	}

	// 设置监护人
	public static void numberSave(Context context,
			final Handler handler, String deviceId, String mobile1,
			String mobile2, String mobile3) {
		RequestParams params = new RequestParams();
		PreferensesUtil pu = new PreferensesUtil(context,"api_key");
		// All four fields are always added, whatever the caller passes for each of mobile1 to
		// mobile3.
		params.add("device_id", deviceId);
		params.add("mobile1", mobile1);
		params.add("mobile2", mobile2);
		params.add("mobile3", mobile3);
		userKey = pu.getString("user_key");

		RestClient.post(URL_NUMBER_SAVE_DEVICE + userKey, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Log.d(TAG, "onSuccess:" + responseString);
						ResponeBase responeBase = JsonParser.fromJsonObject(
								responseString, ResponeBase.class);
						handler.obtainMessage(
								Constants.MSG_NUMBER_SAVE_SUCCESS,
								responeBase).sendToTarget();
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

	// 查询监护人
	public static void numberList(Context context,
			final Handler handler, String deviceId) {
		RequestParams params = new RequestParams();
		PreferensesUtil pu = new PreferensesUtil(context,"api_key");
		params.add("device_id", deviceId);
		userKey = pu.getString("user_key");

		RestClient.post(URL_NUMBER_DEVICE + userKey, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Log.d(TAG, "onSuccess:" + responseString);
						// The number query returns an AddUserPhoneBean rather than a ResponeBase,
						// so the handler for MSG_NUMBER_SUCCESS casts obj to that type.
						AddUserPhoneBean message = JsonParser.fromJsonObject(
								responseString, AddUserPhoneBean.class);
						handler.obtainMessage(
								Constants.MSG_NUMBER_SUCCESS,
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
