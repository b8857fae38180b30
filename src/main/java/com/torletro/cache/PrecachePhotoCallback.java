/*
 * Handles the metadata for the queue entry at the current index. If a file is already on disk, the
 * queue advances and trimCache starts the next entry. Otherwise the item downloads into the
 * resolved path, and PrecacheDownloadListener advances the queue when that download ends.
 */
package com.torletro.cache;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadTask;

import java.io.File;

final class PrecachePhotoCallback extends Callback<MediaItem, CloudException> {
	
	final CacheManager.PrecacheQueue queue;
	final CloudManager cloudManager;
	final long requestedAt;

	PrecachePhotoCallback(CacheManager.PrecacheQueue queue, CloudManager cloudManager, long requestedAt) {
		this.queue = queue;
		this.cloudManager = cloudManager;
		this.requestedAt = requestedAt;
	}

	@Override
	public void onComplete(MediaItem result) {
		cloudManager.release();
		final MediaItem data = (MediaItem) result;
		Log.d(CacheManager.TAG, "Download data.getPath() = " + data.getString("path"));

		final File file = CacheManager.resolveCloudFile(queue.context, data);
		// Only existence is checked here, not size. When nothing matches, resolveCloudFile returns
		// the cache key path in the precache folder, and that path is the download target below.
		if (file.exists()) {
			Log.d(CacheManager.TAG, "targetFile.exists()");
			// if the item is current request, increase the index.
			if (requestedAt == queue.requestTime) {
				queue.index++;
				queue.trimCache();
			}

		} else {
			Log.d(CacheManager.TAG, "Download !targetFile.exists() = ");

			final DownloadManager downlaodMer = DownloadManager.getInstance();
			downlaodMer.downloadItem(data, file, DownloadTask.DownloadMode.THUMBNAIL, null, new PrecacheDownloadListener(this, downlaodMer));
		}
	}

	@Override
	public void onError(CloudException reason) {
		cloudManager.release();
		queue.trimCache();
	}
}
