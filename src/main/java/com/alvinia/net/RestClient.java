package com.alvinia.net;

import com.alvinia.util.Constants;
import com.loopj.android.http.AsyncHttpClient;

/**
 * Sends every API request through one shared client. The API classes give the path; the base URL
 * in front of it is Constants.HTTP unless the system property BASE_URL_PROPERTY names another.
 */
public class RestClient {

	/** System property that holds the backend base URL, ending in "/". */
	public static final String BASE_URL_PROPERTY = "alvinia.http";

	/**
	 * One client for every request, so all of them share its settings.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params, TextHttpResponseHandler responseHandler) {
		client.get(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post(String url, RequestParams params, TextHttpResponseHandler responseHandler) {
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	private static String getAbsoluteUrl(String relativeUrl) {
		return System.getProperty(BASE_URL_PROPERTY, Constants.HTTP) + relativeUrl;
	}
}
