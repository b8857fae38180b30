/*
 * Parses an HTTP entity's body as a JSON object and maps its "status" string onto a ResultStatus,
 * giving response subclasses the raw text, the parsed object and the status.
 */
package com.torletro.network.request;

import com.torletro.network.NetworkManager;

import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BaseResponse {

	private final static String LOG_TAG = "a";

	protected final String rawBody;
	protected final JSONObject json;
	protected final NetworkManager.ResultStatus status;

	/**
	 * Used for responses that are built without an HTTP entity.
	 * */
	protected BaseResponse() {
		rawBody = null;
		json = null;
		status = NetworkManager.ResultStatus.OK;
	}

	protected BaseResponse(HttpEntity res) {
		try {
			rawBody = EntityUtils.toString(res);
			json = new JSONObject(rawBody);

			String sStatus = json.getString("status");
			if (sStatus == null) {
				status = NetworkManager.ResultStatus.ERROR;
				return;
			}
			// Upper-casing with Locale.US turns "ok" into OK whatever the device locale; a string
			// matching no ResultStatus constant throws IllegalArgumentException.
			status = NetworkManager.ResultStatus.valueOf(sStatus.toUpperCase(Locale.US));
		} catch (Throwable throwable) {
			// Checked read or JSON parse failures propagate unwrapped, and the throw ends the
			// constructor, so no final field is left unassigned.
			throw rethrow(throwable);
		}
	}

	public NetworkManager.ResultStatus getStatus() {
		return status;
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
