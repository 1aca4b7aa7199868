/*
 * Pairs an HTTP method with a URL for GoTo, which compares the method to "post" ignoring case and
 * fills {userid}.
 */
package com.mellatra.core.protocol;

/**
 * One API call: the HTTP method ("get" or "post") and the URL, which may hold {userid}.
 */
public class Api {
	private final String method;
	private final String url;

	public Api(String method, String url) {
		this.method = method;
		this.url = url;
	}

	public String getMethod() {
		return method;
	}

	public String getUrl() {
		return url;
	}
}
