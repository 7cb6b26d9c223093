/*
 * Asks the server for the latest app version by posting to the version endpoint with no user key
 * and no parameters. It sends the parsed UpdateVersionBean, or MSG_ERROR with null, to the
 * caller's Handler.
 */
package com.alvinia.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alvinia.bean.UpdateVersionBean;
import com.alvinia.net.RestClient;
import com.alvinia.net.TextHttpResponseHandler;
import com.alvinia.util.Constants;
import com.alvinia.util.JsonParser;

import org.apache.http.Header;

/**
 * 获取版本更新
 */
public class UpdateVersionApi {

	private final static String TAG = UpdateVersionApi.class.getSimpleName();

	private final static String URL_UPDATE_VERSION = "health/api/deploy/version";

	/**
	 * 获取版本更新
	 * 
	 * @param context
	 * @param handler
	 */
	public static void getUpdateVersion(final Context context, final Handler handler) {
		
		// Passes null instead of a RequestParams, as the request carries no fields.
		RestClient.post(URL_UPDATE_VERSION, null, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				Log.d(TAG, "onSuccess:" + result);
				UpdateVersionBean message = JsonParser.fromJsonObject(result, UpdateVersionBean.class);

				// Any successful HTTP response becomes MSG_UPDATE_VERSION_SUCCESS; nothing here
				// compares the result with the installed version.
				handler.obtainMessage(Constants.MSG_UPDATE_VERSION_SUCCESS, message).sendToTarget();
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
