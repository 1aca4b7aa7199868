/*
 * Parses JSON with one shared Gson, so every caller gets the same date format.
 */
package com.mellatra.core.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * JSON to objects; dates are written "yyyy-MM-dd HH:mm:ss".
 */
public class JsonUtils {
	private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	public static <T> T fromJson(String json, Class<T> type) {
		return gson.fromJson(json, type);
	}

	/**
	 * For generic targets such as List<Link>, which need a Type rather than a Class.
	 */
	public static <T> T fromJson(String json, Type type) {
		return gson.fromJson(json, type);
	}
}
