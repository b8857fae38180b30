package com.torletro.cache;

import com.torletro.callback.Callback;
import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.MediaItem;

import java.io.File;

final class CloudFileCallback extends Callback<MediaItem, CloudException> {
	
	final CacheManager cacheManager;
	final CloudManager cloudManager;
	final Callback<File, Exception> callback;
	final ResultCallback<File, Exception, Integer> progressCallback;

	CloudFileCallback(CacheManager cacheManager, CloudManager cloudManager, Callback<File, Exception> callback, ResultCallback<File, Exception, Integer> progressCallback) {
		this.cacheManager = cacheManager;
		this.cloudManager = cloudManager;
		this.callback = callback;
		this.progressCallback = progressCallback;
	}

	@Override
	public void onError(CloudException obj) {
		cloudManager.release();
		callback.error(obj);
	}

	@Override
	public void onComplete(MediaItem result) {
		cloudManager.release();
		File file = CacheManager.resolveCloudFile(cacheManager.context, result);
		// resolveCloudFile can return the cache key path even when that file is absent or partial,
		// so the size is checked again before completing.
		if (file.exists() && file.length() == result.getLong("size")) {
			callback.complete(file);
		} else {
			cacheManager.getCloudCacheFile(result, callback, progressCallback);
		}
	}
}
