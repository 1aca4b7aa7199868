/*
 * Finds a view cast to the caller's type; a wrong type throws ClassCastException where it is
 * assigned.
 */
package com.mellatra.core.util;

import android.view.View;

public class ViewUtils {

	@SuppressWarnings("unchecked")
	public static <T extends View> T findViewById(View parent, int id) {
		return (T) parent.findViewById(id);
	}
}
