/*
 * Ends one precache download. Success and failure both go through finish, so the queue moves on
 * either way.
 */
package com.torletro.cache;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.spark.download.DownloadManager;

final class PrecacheDownloadListener extends ResultCallback<DownloadManager.DownloadItem, Exception, Integer> {
	
	final PrecachePhotoCallback photoCallback;
	final DownloadManager downlaodMer;

	PrecacheDownloadListener(PrecachePhotoCallback photoCallback, DownloadManager downlaodMer) {
		this.photoCallback = photoCallback;
		this.downlaodMer = downlaodMer;
	}

	@Override
	public void onProgress(Integer progress) {}

	@Override
	public void onComplete(DownloadManager.DownloadItem result) {
		final DownloadManager.DownloadItem item = (DownloadManager.DownloadItem) result;
		Log.d(CacheManager.TAG, "download complete: filePath:" + item.path + "; statusCode: " + item.priority + "; status: " + item.title);
		finish();
	}

	@Override
	public void onError(Exception obj) {
		finish();
	}

	private void finish() {
		downlaodMer.release();
		// if the item is curent request, increase the index.
		if (photoCallback.requestedAt == photoCallback.queue.requestTime) {
			photoCallback.queue.index++;
			photoCallback.queue.trimCache();
		}
	}
}
