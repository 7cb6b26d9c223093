/*
 * Client calls for remote guarding: a paged list of health advice, the guarded person's health
 * information, and reading and saving the monitoring settings. Every method reads the user key
 * from the "api_key" preferences into the static userKey, appends it to its URL and posts a form.
 * It then parses the response into a bean sent to the caller's Handler under its own message code,
 * or MSG_ERROR with null on failure. The settings pair fits together: setInfo yields a
 * FileManagementBean, and saveInfo takes FileManagementData entries and posts each name and value
 * as a form field.
 */
package com.alvinia.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alvinia.bean.FileManagementBean;
import com.alvinia.bean.HealthInformationBean;
import com.alvinia.bean.HealthPromotionBean;
import com.alvinia.bean.ResponeBase;
import com.alvinia.net.RequestParams;
import com.alvinia.net.RestClient;
import com.alvinia.net.TextHttpResponseHandler;
import com.alvinia.util.Constants;
import com.alvinia.util.JsonParser;
import com.alvinia.util.PreferensesUtil;

import java.util.List;

import org.apache.http.Header;

/**
 * 远程守护接口
 * 
 */
public class RemoteGuardApi{

	private final static String TAG = RemoteGuardApi.class.getSimpleName();

	/**远程守护个数健康建议*/
	private final static String URL_ADVICE_INDEX = "health/api/advice/index/api_key/";
	/**远程守护*/
	private final static String URL_HRM_INFO = "health/api/rhm/info/api_key/";
	/**远程监护设置*/
	private final static String URL_SET_INFO = "health/api/rhm/setting/api_key/";
	/**远程监护设置保存*/
	private final static String URL_SET_SAVE = "health/api/rhm/setting_save/api_key/";
	
	/**
	 * Static and overwritten by every method before its request, so it reflects only the most
	 * recent call.
	 */
	private static String userKey = "";
	
	/**
	 * 个数健康建议
	 * 
	 * @param context
	 * @param handler
	 */
	public static void adviceIndex(final Context context, final Handler handler, String offset, String limit) {

		RequestParams params = new RequestParams();
		PreferensesUtil pu = new PreferensesUtil(context, "api_key");
		// offset and limit arrive as strings and are sent unchanged, with no range check here.
		params.add("offset", offset);
		params.add("limit", limit);
		userKey = pu.getString("user_key");

		RestClient.post(URL_ADVICE_INDEX + userKey, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				Log.d(TAG, "onSuccess:" + result);

				HealthPromotionBean message = JsonParser.fromJsonObject(result,
						HealthPromotionBean.class);

				handler.obtainMessage(Constants.MSG_ADVICE_INDEX_SUCCESS, message)
						.sendToTarget();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result,
					Throwable throwable) {
				Log.e(TAG, "onFailure:" + result);
				handler.obtainMessage(Constants.MSG_ERROR, null).sendToTarget();
			}
		});
	}

	/**
	 * 远程守护
	 * 
	 * @param context
	 * @param handler
	 */
	public static void hrmShow(final Context context, final Handler handler) {

		RequestParams params = new RequestParams();
		PreferensesUtil pu = new PreferensesUtil(context, "api_key");

		// The person id is read through a second PreferensesUtil on the same "api_key" store
		// rather than through pu. It is stored as an int, so String.valueOf turns it into text for
		// the form.
		params.add("person_id", String.valueOf(new PreferensesUtil(context, "api_key").getInt("person_id_key")));

		userKey = pu.getString("user_key");

		RestClient.post(URL_HRM_INFO + userKey, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				Log.d(TAG, "onSuccess:" + result);

				HealthInformationBean message = JsonParser.fromJsonObject(result,
						HealthInformationBean.class);

				handler.obtainMessage(Constants.MSG_HRM_SHOW_SUCCESS, message)
						.sendToTarget();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result,
					Throwable throwable) {
				Log.e(TAG, "onFailure:" + result);
				handler.obtainMessage(Constants.MSG_ERROR, null).sendToTarget();
			}
		});
	}

	/**
	 * 远程监护设置
	 * 
	 * @param context
	 * @param handler
	 */
	public static void setInfo(final Context context, final Handler handler) {

		RequestParams params = new RequestParams();
		PreferensesUtil pu = new PreferensesUtil(context, "api_key");

		params.add("person_id", String.valueOf(new PreferensesUtil(context, "api_key").getInt("person_id_key")));

		userKey = pu.getString("user_key");

		RestClient.post(URL_SET_INFO + userKey, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				Log.d(TAG, "onSuccess:" + result);

				// The settings response is parsed into FileManagementBean, the type whose data
				// entries saveInfo takes back.
				FileManagementBean message = JsonParser
						.fromJsonObject(result, FileManagementBean.class);

				handler.obtainMessage(Constants.MSG_SET_INFO_SUCCESS, message).sendToTarget();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result,
					Throwable throwable) {
				Log.e(TAG, "onFailure:" + result);
				handler.obtainMessage(Constants.MSG_ERROR, null).sendToTarget();
			}
		});
	}
	/**
	 * 远程监护设置保存
	 * 
	 * @param context
	 * @param handler
	 */
	public static void saveInfo(final Context context, final Handler handler, List<FileManagementBean.FileManagementData> listUpdate) {

		RequestParams params = new RequestParams();
		PreferensesUtil pu = new PreferensesUtil(context, "api_key");

		params.add("person_id", String.valueOf(new PreferensesUtil(context, "api_key").getInt("person_id_key")));
		// Each settings entry becomes one form field named by its name and carrying its value,
		// added after person_id. An empty list sends only person_id, and a null list throws before
		// any request is made.
		for (int i = 0; i < listUpdate.size(); i++) {
			params.add(listUpdate.get(i).name, listUpdate.get(i).value);
		}
		
		userKey = pu.getString("user_key");

		RestClient.post(URL_SET_SAVE + userKey, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String result) {
				Log.d(TAG, "onSuccess:" + result);

				// The save response is parsed only as a ResponeBase and sent as
				// MSG_SET_SAVE_SUCCESS; the saved settings are not sent back to the handler.
				ResponeBase message = JsonParser
						.fromJsonObject(result, ResponeBase.class);

				handler.obtainMessage(Constants.MSG_SET_SAVE_SUCCESS, message).sendToTarget();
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
