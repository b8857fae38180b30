/*
 * Holds the server's highest notice id and last modification time; either key missing throws
 * JSONException.
 */
package com.torletro.network.request;

import org.json.JSONException;
import org.json.JSONObject;

public final class NoticeStatus {
	public final long maxId;
	public final long lastModified;

	public NoticeStatus(JSONObject json) throws JSONException {
		maxId = json.getLong("maxId");
		lastModified = json.getLong("lastModified");
	}
}
