/*
 * Builds the API's addresses by joining HomeUrl, "api/" and a name: getApi("activity") gives
 * HomeUrl followed by "api/activity".
 */
package com.mellatra.core;

/**
 * Addresses of the home site and its API.
 */
public class Config {
	public static final String HomeUrl = "http://sandbox.app.example/";

	public static String getApiUrl() {
		return HomeUrl + "api/";
	}

	public static String getApi(String name) {
		return getApiUrl() + name;
	}

	/**
	 * A template: each caller puts a user's id in place of {userid}.
	 */
	public static String getAvatarUri() {
		return getApiUrl() + "avatar/{userid}.png";
	}
}
