/*
 * Requests health records for a given type and date and hands the parsed FileManagementBean to a
 * Handler as MSG_MANAGE_HEALTH_SUCCESS. On failure it sends MSG_ERROR with a null obj.
 */
package com.alvinia.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alvinia.bean.FileManagementBean;
import com.alvinia.net.RequestParams;
import com.alvinia.net.RestClient;
import com.alvinia.net.TextHttpResponseHandler;
import com.alvinia.util.Constants;
import com.alvinia.util.JsonParser;
import com.alvinia.util.PreferensesUtil;

import org.apache.http.Header;

public class FileManagementApi {
	
	private final static String TAG = FileManagementApi.class.getSimpleName();
	private static final String URL_MANAGE_HEALTH = "health/api/person/manage_health/api_key/";
	private static String userKey = "";

	public static void manageHealth(Context context, final Handler handler,
			String type, String date) {
		RequestParams params = new RequestParams();
		PreferensesUtil pu = new PreferensesUtil(context,"api_key");
		// The device id and person id come from the api_key preferences, not from the caller, so
		// the query targets whichever device and person were last saved there. The caller supplies
		// only type and date.
		params.add("device_id", pu.getString("device_id"));
		params.add("person_id", String.valueOf(pu.getInt("person_id_key")));
		params.add("type", type);
		params.add("date", date);
		// The static userKey is overwritten on each call and read into the URL right away.
		userKey = pu.getString("user_key");
		RestClient.post(URL_MANAGE_HEALTH + userKey, params,
				new TextHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						Log.d(TAG, "onSuccess:" + responseString);
						// The body is parsed whenever the HTTP call succeeds, so any status inside
						// the body is left for the handler to check.
						FileManagementBean message = JsonParser.fromJsonObject(
								responseString, FileManagementBean.class);
						handler.obtainMessage(
								Constants.MSG_MANAGE_HEALTH_SUCCESS,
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
