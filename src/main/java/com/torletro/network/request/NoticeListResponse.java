/*
 * Builds a notice page from a server reply, putting the cached notices passed in first and then
 * each entry of the "notices" array, and reads the server's totalCount. A non-OK status leaves
 * notices null and totalCount -1.
 */
package com.torletro.network.request;

import android.util.Log;

import com.torletro.network.NetworkManager;
import com.torletro.spark.cache.NoticeItem;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeListResponse extends BaseResponse {
	private static final String TAG = "j";
	public Collection<NoticeItem> notices;
	public long totalCount;

	/**
	 * This constructor has no HTTP body, so status is OK and the caller fills notices, while
	 * totalCount stays 0.
	 */
	public NoticeListResponse() {
	}

	@SuppressWarnings("WeakerAccess")
	public NoticeListResponse(HttpEntity res, Collection<NoticeItem> cacheNotices) throws JSONException {
		super(res);
		int cacheCount = cacheNotices.size();
		if (status != NetworkManager.ResultStatus.OK) {
			notices = null;
			totalCount = -1;
			return;
		}

		JSONArray jsonNotices = json.getJSONArray("notices");
		Log.i(TAG, "notice response : " + jsonNotices);
		notices = new ArrayList<>(cacheCount + jsonNotices.length());
		if (cacheCount != 0)
			notices.addAll(cacheNotices);
		for (int i = 0; i < jsonNotices.length(); i++) {
			try {
				JSONObject notice = (JSONObject) jsonNotices.get(i);
				NoticeItem ni = new NoticeItem(notice);
				notices.add(ni);
			} catch (Exception e) {
				// A null placeholder keeps list positions aligned with server indices, which
				// NoticeTask relies on when writing the cache.
				notices.add(null);
			}
		}
		totalCount = json.getInt("totalCount");
	}
}
