/*
 * Uploads how a plan was carried out by posting the person id, device id, type and date to the
 * manage-health endpoint, with the stored user key appended to the path. The caller learns the
 * result only through its Handler.
 */
package com.alvinia.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alvinia.net.RequestParams;
import com.alvinia.net.RestClient;
import com.alvinia.net.TextHttpResponseHandler;
import com.alvinia.util.Constants;
import com.alvinia.util.PreferensesUtil;

import org.apache.http.Header;

/**
 * 上传方案执行情况接口
 * 
 */
public class ManageHealthApi {

	private final static String TAG = ManageHealthApi.class.getSimpleName();
	
	private final static String URL_MANAGE_HEALTH = "health/api/person/manage_health/api_key/";
	
	private static String userKey = "";
	private static PreferensesUtil pfu = null;

	/**
	 * 上传方案执行情况接口
	 */
	public static void getManageHealth(final Context context, final Handler handler, String type, String date) {
		// The preferences are read twice: once through the static pfu for the body fields, and
		// once through a fresh instance for the user key. Both use the "api_key" store.
		pfu = new PreferensesUtil(context, "api_key");
		RequestParams params = new RequestParams();
		params.add("person_id", String.valueOf(pfu.getInt("person_id_key")));
		params.add("device_id", pfu.getString("device_id"));
		params.add("type", type);
		params.add("date", date);
		userKey = new PreferensesUtil(context, "api_key").getString("user_key");

		RestClient.post(URL_MANAGE_HEALTH + userKey, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				Log.d(TAG, "onSuccess:" + result);
				// Success sends what 10009 with an empty string as its object. The response body
				// is logged but not parsed.
				handler.obtainMessage(10009, "").sendToTarget();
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
