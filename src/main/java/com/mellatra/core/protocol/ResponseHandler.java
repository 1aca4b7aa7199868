/*
 * Callbacks for one API call: subclasses must implement onSuccess, while onFailure does nothing
 * unless overridden.
 */
package com.mellatra.core.protocol;

import org.apache.http.Header;

/**
 * Receives a call's reply on the main thread: onSuccess for a 2xx status, onFailure otherwise or
 * when the request could not be made.
 */
public abstract class ResponseHandler {

	public abstract void onSuccess(Response response, String responseBody);

	/**
	 * GoTo always passes null headers.
	 */
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
	}
}
