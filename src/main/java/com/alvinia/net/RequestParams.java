package com.alvinia.net;

/**
 * Form fields of one request, as the API classes fill them with add(name, value).
 */
public class RequestParams extends com.loopj.android.http.RequestParams {

	/**
	 * The parent is Serializable. This class adds no fields of its own.
	 */
	private static final long serialVersionUID = 1L;
}
