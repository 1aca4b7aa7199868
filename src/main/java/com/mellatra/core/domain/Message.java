/*
 * Parses one message from JSON when built and keeps its three fields read-only.
 */
package com.mellatra.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A note or message as the API sends it: {"id":…,"body":…,"data":{…}}.
 */
public class Message {
	private final long id;
	private final String body;
	private final JSONObject data;

	/**
	 * Reads the message from its JSON; the callers' status is not part of it.
	 */
	public Message(String json, int status) {
		try {
			JSONObject o = new JSONObject(json);
			// Absent fields fall back: id to 0, body to "", data to null.
			this.id = o.optLong("id");
			this.body = o.optString("body");
			this.data = o.optJSONObject("data");
		} catch (JSONException e) {
			// Malformed JSON becomes an unchecked IllegalArgumentException, so callers need no try
			// block; the throw also leaves the final fields unassigned on that path.
			throw new IllegalArgumentException(e);
		}
	}

	public long getId() {
		return id;
	}

	public String getBody() {
		return body;
	}

	public JSONObject getData() {
		return data;
	}
}
