/*
 * Formats dates by a caller-given pattern with Chinese locale names.
 */
package com.mellatra.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	/**
	 * The date in the given pattern, or "" for no date.
	 */
	public static String toString(Date date, String pattern) {
		// A new formatter each call, because SimpleDateFormat is not thread-safe.
		return date == null ? "" : new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}
}
