/*
 * Fetches the server's notice status and keeps the last OK response in a process-wide entry on the
 * App instance, together with its fetch time in epoch seconds. A cached response younger than five
 * minutes is returned without a request, provided the network is reported available. Otherwise a
 * POST with the common parameters and the language is sent, and the parsed reply goes to onResult
 * or onError.
 */
package com.torletro.network.request;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Log;
import android.util.Pair;

import com.torletro.huf4android.App;
import com.torletro.network.NetworkManager;
import com.torletro.network.TaskCallback;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class StatusTask extends Task {

	public interface StatusCallback extends TaskCallback<NoticeStatusResponse, ErrorResult, Void> {
	}

	private static final String tag = "d";

	private final int cacheTtlSeconds = 60 * 5;

	private final Context context;
	private final NetworkManager client;
	private final StatusCallback callback;

	public StatusTask(Context context, NetworkManager client, StatusCallback callback) {
		this.context = context;
		this.client = client;
		this.callback = callback;
	}

	@Override
	public final void execute2() {
		Log.i(tag, "run");

		// Reuse the cached status for five minutes.
		final long now = System.currentTimeMillis() / 1000;
		Pair<Long, NoticeStatusResponse> cacheEntry = App.getInstance().cacheEntry;
		// Example: an entry stored at 1000 seconds is reused at 1299, since 300 > 299, but not at
		// 1300. With no network, the cache is bypassed and the request below is attempted.
		if (null != cacheEntry && cacheTtlSeconds > now - cacheEntry.first && NetworkManager.isNetworkAvailable()) {
			if (null != cacheEntry.second) {
				Log.i(tag, "Get status in one hour, hit cache");
				callback.onResult(cacheEntry.second);
				return;
			}
		}

		try {
			final AndroidHttpClient client = NetworkManager.getHttpClient();
			HttpPost post = new HttpPost();
			post.setURI(new URI(NetworkManager.getStatusUrl()));

			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			NetworkManager.addCommonParams(nvps);
			String sLanguage = Locale.getDefault().toString();
			nvps.add(new BasicNameValuePair("lang", sLanguage));

			post.setEntity(new UrlEncodedFormEntity(nvps));

			HttpResponse response = client.execute(post);
			HttpEntity res = response.getEntity();

			NoticeStatusResponse nsr = new NoticeStatusResponse(res);
			NetworkManager.ResultStatus status = nsr.getStatus();
			if (status != NetworkManager.ResultStatus.OK) {
				Log.e(tag, "call mCallback.error");
				callback.onError(new ErrorResult(status, null));
			} else {
				Log.i(tag, "call mCallback.complete()");
				// Only OK replies are cached, stamped after parsing, so an error never replaces a
				// still-valid entry.
				long t = System.currentTimeMillis() / 1000;
				App.getInstance().cacheEntry = Pair.create(t, nsr);
				callback.onResult(nsr);
			}
		} catch (Exception e) {
			Log.e(tag, "exception: ", e);
			// Exceptions arrive here with a null status, including one thrown from the callback's
			// onResult.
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
