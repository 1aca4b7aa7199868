/*
 * Masks mobile numbers with one whole-text regular expression.
 */
package com.mellatra.core.util;

public class RegExp {

	/**
	 * Hides the middle four digits of an eleven-digit mobile number: 13812345678 gives
	 * 138****5678. Other text is returned as it is.
	 */
	public static String hideCellPhone(String phone) {
		// The anchors let only exactly eleven digits match: "+8613812345678" or a twelve-digit
		// number comes back unchanged.
		return phone == null ? null : phone.replaceAll("^(\\d{3})\\d{4}(\\d{4})$", "$1****$2");
	}
}
