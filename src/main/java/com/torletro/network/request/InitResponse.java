/*
 * Copies revision numbers and service addresses out of the inherited json object, but only when
 * the inherited status is OK.
 */
package com.torletro.network.request;

import com.torletro.network.NetworkManager;

import org.apache.http.HttpEntity;

/**
 * Reply of the init call: the revisions of notices, rankings and templates, and the service
 * address (uriDomain for production, uriPath for the test server) the later calls go to.
 */
public class InitResponse extends BaseResponse {
	public int noticeRevision;
	public int rankingRevision;
	public int templateRevision;
	public String uriDomain;
	public String uriPath;

	public InitResponse(HttpEntity res) {
		super(res);
		// On any other status every field keeps its default, 0 for the revisions and null for the
		// addresses.
		if (status != NetworkManager.ResultStatus.OK) {
			return;
		}
		// optInt gives 0 for a missing or non-numeric key.
		noticeRevision = json.optInt("noticeRevision");
		rankingRevision = json.optInt("rankingRevision");
		templateRevision = json.optInt("templateRevision");
		// The null fallback makes an absent key leave the address null.
		uriDomain = json.optString("uriDomain", null);
		uriPath = json.optString("uriPath", null);
	}
}
