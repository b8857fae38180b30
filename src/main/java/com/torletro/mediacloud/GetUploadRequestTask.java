/*
 * Callback used as a deferred task: CloudManager completes it with null once the session is
 * restored, and onComplete then ensures the upload folder and blocks on the client's upload
 * request, passing its ConfigModel to the caller's callback. A session failure arrives in onError
 * and is forwarded unchanged.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.model.ConfigModel;
import com.torletro.mediacloud.model.MediaItemList;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MediaType;

public final class GetUploadRequestTask extends Callback<MediaItemList, CloudException> {
    public GetUploadRequestTask(CloudManager cloudManager, String path, long fileSize, MediaType mediaType, MediaMetadata mediaMetadata, int playerVersion, long startAgain, Callback<ConfigModel, CloudException> callback) {
        this.cloudManager = cloudManager;
        this.path = path;
        this.size = fileSize;
        this.type = mediaType;
        this.metadata = mediaMetadata;
        this.count = playerVersion;
        this.time = startAgain;
        this.callback = callback;
    }
    CloudManager cloudManager;
    String path;
    long size;
    MediaType type;
    MediaMetadata metadata;
    int count;
    long time;
    Callback<ConfigModel, CloudException> callback;

    @Override
    public void onComplete(MediaItemList mediaItems) {
        try {
            // A false result, meaning the folder already existed, path is not an upload path or
            // creation failed, does not stop the request; only an exception does.
            cloudManager.ensureUploadFolder(path);
            ConfigModel configModel = (ConfigModel) MediaCloudClient.getInstance(cloudManager.context).getUploadRequest(path, size, type, metadata, count, time).get();
            callback.complete(configModel);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "getUploadRequest failed: " + e.getMessage());
            callback.fail(CloudException.fromException(e));
        }
    }

    @Override
    public void onError(CloudException e) {
        callback.fail(e);
    }
}
