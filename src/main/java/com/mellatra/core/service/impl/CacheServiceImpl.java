/*
 * Backs CacheService with one private preferences file named "cache", so every instance reads and
 * writes the same file.
 */
package com.mellatra.core.service.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.mellatra.core.service.CacheService;

/**
 * Keeps the cache in the application's preferences.
 */
public class CacheServiceImpl implements CacheService {
	private final SharedPreferences prefs;

	private CacheServiceImpl(Context context) {
		// The application context keeps the instance from holding an activity alive.
		prefs = context.getApplicationContext().getSharedPreferences("cache", Context.MODE_PRIVATE);
	}

	public static CacheService getInstance(Context context) {
		return new CacheServiceImpl(context);
	}

	@Override
	public String getData(String key) {
		return prefs.getString(key, null);
	}

	@Override
	public void insert(String key, String data) {
		// apply writes to disk in the background, but a later getData in the same process already
		// sees the new text.
		prefs.edit().putString(key, data).apply();
	}
}
