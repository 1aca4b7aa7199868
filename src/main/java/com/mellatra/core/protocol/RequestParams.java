/*
 * Collects request values and encodes them once per request for GoTo, which uses the text as a GET
 * query or a POST body.
 */
package com.mellatra.core.protocol;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named request values, encoded as a query string or a form body.
 */
public class RequestParams {
	/**
	 * Insertion order is the encoded order; putting a name again replaces its value but keeps its
	 * first position.
	 */
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public void put(String name, Object value) {
		values.put(name, value);
	}

	public String encode() {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, Object> e : values.entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
				// A null value encodes as empty: put("name", "a b"), put("page", 2), put("x",
				// null) give "name=a+b&page=2&x=".
				sb.append(URLEncoder.encode(e.getValue() == null ? "" : String.valueOf(e.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not expected to run.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
