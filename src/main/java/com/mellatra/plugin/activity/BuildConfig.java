package com.mellatra.plugin.activity;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
