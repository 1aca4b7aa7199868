/*
 * Keeps the signed-in user's id in the private "user" preferences and starts screens of the host
 * or of a named plug-in package by explicit class name. onCreate must run before anything else
 * uses the class, because it opens the preferences that getUserid and setUserid read and sets up
 * the shared ImageLoader.
 */
package com.mellatra.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application that every screen reaches as "app": it keeps the signed-in user and starts the
 * activities of other plug-ins and of the host.
 */
public class BaseApplication extends Application {
	private SharedPreferences prefs;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences("user", Context.MODE_PRIVATE);
		// ImageLoader must be set up once before any screen displays an image; the default
		// configuration is built from this context.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public Long getUserid() {
		// Gives 0 when no id was ever stored, so a URL filled with it then carries 0.
		return prefs.getLong("userid", 0L);
	}

	public void setUserid(Long userid) {
		prefs.edit().putLong("userid", userid).apply();
	}

	public String getAppVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Starts activityName of the plug-in package plugin with data as its extras.
	 */
	public void RunPlugins(String plugin, String activityName, Bundle data) {
		start(plugin, activityName, data);
	}

	/**
	 * Starts activityName of the host with data as its extras.
	 */
	public void RunActivity(String activityName, Bundle data) {
		start(getPackageName(), activityName, data);
	}

	private void start(String pkg, String activityName, Bundle data) {
		Intent intent = new Intent();
		intent.setClassName(pkg, activityName);
		intent.putExtras(data);
		// The application context is not an activity, so Android needs FLAG_ACTIVITY_NEW_TASK to
		// start an activity from it; without the flag the start fails.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
