/*
 * Relays the result of a plain http download, enqueued by CacheManager.getCacheFile, to the
 * caller. The DownloadManager is released before either completion or error is reported.
 */
package com.torletro.cache;

import com.torletro.callback.Callback;
import com.torletro.callback.ResultCallback;
import com.torletro.spark.download.DownloadManager;

import java.io.File;

final class UrlDownloadListener extends ResultCallback<File, Exception, Integer> {
	
	final CacheManager cacheManager;
	final DownloadManager downloadManager;
	final Callback<File, Exception> callback;
	final ResultCallback<File, Exception, Integer> progressCallback;

	UrlDownloadListener(CacheManager cacheManager, DownloadManager downloadManager, Callback<File, Exception> callback, ResultCallback<File, Exception, Integer> progressCallback) {
		this.cacheManager = cacheManager;
		this.downloadManager = downloadManager;
		this.callback = callback;
		this.progressCallback = progressCallback;
	}

	@Override
	public void onError(Exception errObj) {
		downloadManager.release();
		callback.error(errObj);
	}

	@Override
	public void onComplete(File file) {
		downloadManager.release();
		// The file passed on is the one the download reports in onComplete.
		callback.complete(file);
	}
	
	@Override
	public void onProgress(Integer progress) {
		// Progress updates are dropped when no progressCallback was given.
		if (progressCallback != null) {
			progressCallback.onProgress(progress);
		}
	}
}
