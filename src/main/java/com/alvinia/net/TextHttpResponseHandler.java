package com.alvinia.net;

/**
 * Receives a reply body as text: onSuccess for status codes below 300, onFailure otherwise or when
 * the request fails. Both run on the thread that created the handler.
 */
public abstract class TextHttpResponseHandler extends com.loopj.android.http.TextHttpResponseHandler {
}
