/*
 * Loads one page of up to 15 notices, taking the leading items from the local notice cache and
 * asking the server only for the rest. A page served entirely from cache goes straight to
 * onResult. Otherwise the server reply is merged behind the cached items, newly fetched items are
 * written to the cache by index, and the merged response is delivered. Failures and non-OK
 * statuses go to onError.
 */
package com.torletro.network.request;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.torletro.network.NetworkManager;
import com.torletro.network.TaskCallback;
import com.torletro.spark.cache.NoticeDatabase;
import com.torletro.spark.cache.NoticeDatabases;
import com.torletro.spark.cache.NoticeItem;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class NoticeTask extends Task {

	public interface NoticeCallback extends TaskCallback<NoticeListResponse, ErrorResult, Void> {
	}

	private final NetworkManager client;
	private final Date since;
	private final int startIndex;
	private final int pageSize;
	/**
	 * When true, the cache is not read, and after a successful request the NoticeCache table is
	 * emptied before the new items are stored.
	 */
	private final boolean clearCache;
	private final NoticeCallback callback;
	private final long maxId;
	private String tag = NoticeTask.class.getName();

	/**
	 * @param since          date sent to the server as the start date
	 * @param startIndex     index of the first notice to load
	 * @param clearCache     skip the cache and clear it after a successful request
	 * @param maxId          latest notice id
	 * @param noticeCallback receives the result
	 */
	public NoticeTask(NetworkManager client, Date since, int startIndex, boolean clearCache, long maxId, NoticeCallback noticeCallback) {
		this.client = client;
		this.since = since;
		this.startIndex = startIndex;
		this.pageSize = 15;
		this.clearCache = clearCache;
		this.callback = noticeCallback;
		this.maxId = maxId;
	}

	@Override
	public final void execute2() {
		Log.i(tag, "run");
		int cacheIndex = startIndex;
		Collection<NoticeItem> cacheNotices;
		NoticeDatabase nd = NoticeDatabases.getNoticeData();
		cacheNotices = new ArrayList<>();
		//check if load data from cache first
		if (!clearCache) {
			// Reads consecutive indices from startIndex and stops at the first miss, so cacheIndex
			// ends one past the last contiguous cached item.
			for (int i = 0; i < pageSize; i++) {
				NoticeItem noticeItem = nd.getNoticeItem(cacheIndex);
				if (noticeItem == null)
					break; // noticeItem not in cache
				cacheNotices.add(noticeItem);
				cacheIndex++;
			}
			//cache has all selected data
			if (cacheIndex == pageSize + startIndex || cacheIndex == maxId + 1) {
				NoticeListResponse response = new NoticeListResponse();
				response.notices = cacheNotices;
				callback.onResult(response);
				return;
			}
		}

		//request data from server, only request required number data count
		final int requestCount = pageSize - (cacheIndex - startIndex);
		final int requestIndex = cacheIndex;
		try {
			final AndroidHttpClient httpClient = NetworkManager.getHttpClient();
			String sLanguage = Locale.getDefault().toString();

			HttpPost post = new HttpPost();
			post.setURI(new URI(NetworkManager.getNoticesUrl()));

			List<NameValuePair> nvps = new ArrayList<>();
			nvps.add(new BasicNameValuePair("lang", sLanguage));
			NetworkManager.addCommonParams(nvps);
			String sDate = NetworkManager.dateFormat.format(since);
			nvps.add(new BasicNameValuePair("sdate", sDate));
			nvps.add(new BasicNameValuePair("sindex", String.valueOf(requestIndex)));
			nvps.add(new BasicNameValuePair("count", String.valueOf(requestCount)));

			post.setEntity(new UrlEncodedFormEntity(nvps));

			HttpResponse response = httpClient.execute(post);
			HttpEntity res = response.getEntity();

			NoticeListResponse nlr = new NoticeListResponse(res, cacheNotices);
			NetworkManager.ResultStatus status = nlr.getStatus();
			if (status != NetworkManager.ResultStatus.OK) {
				Log.e(tag, "call mCallback.error");
				callback.onError(new ErrorResult(status, null));
			} else {
				Log.d(tag, "call mCallback.complete()");
				if (clearCache) {
					nd.database.delete("NoticeCache", null, null);
				}
				// Positions in nlr.notices start at startIndex because cached items come first. In
				// the example above, positions 30 to 34 are skipped, and server items, including
				// null placeholders, are stored from 35 onwards.
				int i = startIndex;
				for (NoticeItem noticeItem : nlr.notices) {
					if (i >= requestIndex)
						nd.putNoticeItem(i, noticeItem);
					i++;
				}
				callback.onResult(nlr);
			}
		} catch (Exception e) {
			Log.e(tag, "exception:", e);
			// Also reached when the callback's onResult throws, since it runs inside the try.
			callback.onError(new ErrorResult(null, e));
		} finally {
			Log.i(tag, "finally");
		}
	}

	@Override
	public final void onError(ErrorResult errorResult) {
		callback.onError(errorResult);
	}
}
