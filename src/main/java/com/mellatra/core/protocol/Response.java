/*
 * Carries the status of a successful reply, which GoTo passes to onSuccess beside the decoded
 * body.
 */
package com.mellatra.core.protocol;

/**
 * The HTTP status of a reply whose body is handed on beside it.
 */
public class Response {
	private final int statusCode;

	public Response(int statusCode) {
		this.statusCode = statusCode;
	}
}
