/*
 * Deletes one path and then its thumbnail from the cloud and, for each, removes the cached file
 * and the local change row. A server PATH_NOT_EXISTED error still counts as deleted, so local
 * state is cleared for items already gone from the server. Any other server error reports failure
 * and keeps that item's local data. A path absent from the local copy fails with PATH_NOT_EXISTED
 * before anything is sent.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.model.ActionType;
import com.torletro.mediacloud.model.MediaItem;

import java.util.concurrent.ExecutionException;

final class DeleteFileTask implements Runnable {
    public DeleteFileTask(CloudManager cloudManager, String path, Callback<Void, CloudException> callback) {
        this.cloudManager = cloudManager;
        this.path = path;
        this.callback = callback;
    }
    CloudManager cloudManager;
    String path;
    Callback<Void, CloudException> callback;

    @Override
    public void run() {
        try {
            MediaItem metadata = cloudManager.getLocalItem(path);
            if (metadata != null) {
                // keepLocal is set before returning so the finally block, which runs even on that
                // return, leaves local data in place.
                boolean keepLocal = false;
                try {
                    // Delete video
                    MediaCloudClient.getInstance(cloudManager.context).delete(metadata.getString("path")).get();
                } catch (ExecutionException e) {
                    // get wraps the server error in ExecutionException, and its cause carries the
                    // CloudException code. An interrupt is not caught here, so the finally still
                    // clears local data before the outer catch reports failure.
                    Throwable cause = e.getCause();
                    if (cause instanceof CloudException && ((CloudException) cause).code == ErrorCode.PATH_NOT_EXISTED) {
                        // ignore not exist error
                    } else {
                        callback.fail(CloudException.fromException(e));
                        keepLocal = true;
                        return;
                    }
                } finally {
                    if (!keepLocal && metadata != null) {
                        metadata.setAction(ActionType.DELETE);
                        cloudManager.deleteCacheFile(metadata);
                        cloudManager.cache.deleteChange(cloudManager.userInfo.getInt("userId"), metadata.getString("path"));
                    }
                }

                // The thumbnail is handled only after the main item, so a thumbnail failure leaves
                // the main item already deleted both remotely and locally.
                MediaItem thumbnail = cloudManager.getLocalItem(metadata.metadata.getString("thumbPath"));
                if (thumbnail != null) {
                    boolean keepLocalThumbnail = false;
                    try {
                        // Delete thumbnail
                        MediaCloudClient.getInstance(cloudManager.context).delete(thumbnail.getString("path")).get();
                    } catch (ExecutionException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof CloudException && ((CloudException) cause).code == ErrorCode.PATH_NOT_EXISTED) {
                            // ignore not exist error
                        } else {
                            callback.fail(CloudException.fromException(e));
                            keepLocalThumbnail = true;
                            return;
                        }
                    } finally {
                        if (!keepLocalThumbnail && thumbnail != null) {
                            thumbnail.setAction(ActionType.DELETE);
                            cloudManager.deleteCacheFile(thumbnail);
                            cloudManager.cache.deleteChange(cloudManager.userInfo.getInt("userId"), thumbnail.getString("path"));
                        }
                    }
                }

                callback.complete(null);
            } else {
                callback.fail(new CloudException(ErrorCode.PATH_NOT_EXISTED, "Local path doesn't exist"));
            }
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "deleteFile failed: " + path, e);
            callback.fail(CloudException.fromException(e));
        }
    }

}
