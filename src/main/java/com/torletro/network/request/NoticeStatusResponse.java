/*
 * Parses the "noticeStatus" object of an OK reply into a NoticeStatus. It stays null for a non-OK
 * status or unparseable fields, while a missing object throws JSONException.
 */
package com.torletro.network.request;

import com.torletro.network.NetworkManager;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeStatusResponse extends BaseResponse {
	@SuppressWarnings("unused")
	private final String tag = NoticeStatusResponse.class.getName();
	public NoticeStatus noticeStatus;

	public NoticeStatusResponse(HttpEntity res) throws JSONException {
		super(res);
		if (status != NetworkManager.ResultStatus.OK) {
			noticeStatus = null;
			return;
		}
		JSONObject obj = json.getJSONObject("noticeStatus");
		try {
			noticeStatus = new NoticeStatus(obj);
		} catch (Exception e) {
			noticeStatus = null;
		}
	}
}
