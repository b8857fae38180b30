/*
 * Receives the outcome of a cloud item download started by CacheManager.getCloudCacheFile. Success
 * and failure both release the DownloadManager first. A regular file then completes the caller's
 * callback with the cache file. A thumbnail first fetches metadata for the item's refPath, and
 * OrientationCallback rotates the file and delivers it.
 */
package com.torletro.cache;

import com.torletro.callback.Callback;
import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.spark.download.DownloadManager;

import java.io.File;

final class CloudDownloadListener extends ResultCallback<DownloadManager.DownloadItem, Exception, Integer> {
	
	final CacheManager cacheManager;
	final DownloadManager downloadManager;
	/**
	 * True when the item path is a thumbnail path; this selects the orientation step in
	 * onComplete.
	 */
	final boolean thumbPath;
	final Callback<File, Exception> callback;
	final File file;
	final MediaItem item;
	final ResultCallback<File, Exception, Integer> progressCallback;

	CloudDownloadListener(CacheManager cacheManager, DownloadManager downloadManager, boolean thumbPath, Callback<File, Exception> callback, File file, MediaItem item, ResultCallback<File, Exception, Integer> progressCallback) {
		this.cacheManager = cacheManager;
		this.downloadManager = downloadManager;
		this.thumbPath = thumbPath;
		this.callback = callback;
		this.file = file;
		this.item = item;
		this.progressCallback = progressCallback;
	}

	@Override
	public void onError(Exception obj) {
		downloadManager.release();
		callback.error(obj);
	}
	
	@Override
	public void onProgress(Integer progressValue) {
		// Progress is optional; with a null progressCallback, updates are dropped.
		if (progressCallback != null)
			progressCallback.progress(progressValue);
	}

	@Override
	public void onComplete(DownloadManager.DownloadItem result) {
		downloadManager.release();
		if (!thumbPath) {
			callback.complete(file);
		} else {
			final CloudManager cloudManager = CloudManager.getInstance(cacheManager.context);
			cloudManager.getMetadata(item.metadata.getString("refPath"), false, new OrientationCallback(this, cloudManager));
		}
	}
}
