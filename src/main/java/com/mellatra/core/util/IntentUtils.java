/*
 * Converts extras of any stored type, so callers get a value whether the sender put text, a number
 * or a boolean.
 */
package com.mellatra.core.util;

import android.content.Intent;

/**
 * Reads an intent's extras with a default for the absent ones.
 */
public class IntentUtils {

	/**
	 * The extra as text, or "" when it is absent.
	 */
	public static String getString(Intent intent, String name) {
		Object value = extra(intent, name);
		return value == null ? "" : value.toString();
	}

	/**
	 * The extra as a number, or 0 when it is absent or not a number.
	 */
	public static Long getLong(Intent intent, String name) {
		Object value = extra(intent, name);
		if (value instanceof Number)
			return ((Number) value).longValue();
		try {
			// Otherwise the text is parsed: "42" gives 42, while an absent extra becomes "null",
			// fails the parse and gives 0.
			return Long.parseLong(String.valueOf(value));
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	public static boolean getBoolean(Intent intent, String name, boolean defValue) {
		Object value = extra(intent, name);
		// Only an absent extra gives defValue; present text counts as true only when it reads
		// "true" in any case, so "yes" gives false.
		return value == null ? defValue : Boolean.parseBoolean(value.toString());
	}

	private static Object extra(Intent intent, String name) {
		// An intent without extras gives null, like an absent name.
		return intent.getExtras() == null ? null : intent.getExtras().get(name);
	}
}
