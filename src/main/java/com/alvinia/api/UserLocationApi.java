/*
 * Looks up where the current person is and where they have been: getLocation asks for the present
 * position and getTricking for the track between two dates. Both read the person id and user key
 * from the "api_key" preferences, putting the id in the form and the key in the URL. They send the
 * parsed bean to the caller's Handler, or MSG_ERROR with null on failure.
 */
package com.alvinia.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alvinia.bean.HistoryLocationBean;
import com.alvinia.bean.LocationBean;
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
 * @Description 我的定位
 * 
 */
public class UserLocationApi{

	private final static String TAG = UserLocationApi.class.getSimpleName();
	/**人物当前位置接口*/
	private final static String URL_GET_USER_LOCATION = "health/api/lbs/place/api_key/";
	/**人物历史位置接口*/
	private final static String URL_GET_USER_TRACKING = "health/api/lbs/tracking/api_key/";
	
	/**
	 * Shared by both methods and reassigned on every call.
	 */
	private static PreferensesUtil pfu = null;

	/**
	 * 人物当前位置接口
	 * 
	 * @param context
	 * @param handler
	 */
	public static void getLocation(final Context context, final Handler handler, String device_sn) {
		RequestParams params = new RequestParams();
		pfu = new PreferensesUtil(context, "api_key");
		params.add("person_id", String.valueOf(pfu.getInt("person_id_key")));
		
		// A second PreferensesUtil on the same "api_key" store replaces the static pfu before the
		// user key is read.
		pfu = new PreferensesUtil(context, "api_key");
		String userKey = pfu.getString("user_key");

		RestClient.post(URL_GET_USER_LOCATION + userKey, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				Log.d(TAG, "UserLocationApi:" + result);
				LocationBean message = JsonParser.fromJsonObject(result, LocationBean.class);
				handler.obtainMessage(Constants.MSG_GET_LOCATION_SUCCESS, message).sendToTarget();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result,
					Throwable throwable) {
				Log.e(TAG, "UserLocationApi fail:" + result);
				handler.obtainMessage(Constants.MSG_ERROR, null).sendToTarget();
			}
		});
	}

	/**
	 * 人物历史位置接口
	 */
	public static void getTricking(final Context context, final Handler handler, String device_sn,
			String begin_date, String end_date) {
		RequestParams params = new RequestParams();
		pfu = new PreferensesUtil(context, "api_key");
		params.add("person_id", String.valueOf(pfu.getInt("person_id_key")));
		// begin_date and end_date are sent as the given strings, with no format or order check
		// here, so the caller must supply them in the form the server expects.
		params.add("begin_date", begin_date);
		params.add("end_date", end_date);
		
		String userKey = pfu.getString("user_key");
		
		RestClient.post(URL_GET_USER_TRACKING + userKey, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				Log.d(TAG, "UserLocationApi:" + result);
				HistoryLocationBean message = JsonParser.fromJsonObject(result, HistoryLocationBean.class);
				// The success code comes from Constants.URL_GET_USER_TRACKING_SUCCESS, so the
				// handler must match on that name rather than on a MSG_ constant.
				handler.obtainMessage(Constants.URL_GET_USER_TRACKING_SUCCESS, message).sendToTarget();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result,
					Throwable throwable) {
				Log.e(TAG, "UserLocationApi fail:" + result);
				handler.obtainMessage(Constants.MSG_ERROR, null).sendToTarget();
			}
		});
	}
}
