/*
 * Restores the session, tells the server that the upload at path is complete with count parts, and
 * stores the returned item in the local copy as an UPDATE change so it is visible before the next
 * sync. The callback then receives TRUE, or a CloudException on any failure.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.model.ActionType;
import com.torletro.mediacloud.model.MediaItem;

public final class CompleteUploadTask implements Runnable {
    public CompleteUploadTask(CloudManager cloudManager, String path, int fileSize, Callback<Boolean, CloudException> callback) {
        this.cloudManager = cloudManager;
        this.path = path;
        // Receives the part count from CloudManager.completeUpload.
        this.count = fileSize;
        this.callback = callback;
    }
    CloudManager cloudManager;
    String path;
    int count;
    Callback<Boolean, CloudException> callback;

    @Override
    public void run() {
        try {
            cloudManager.restoreSession();
            MediaItem uploadItem = (MediaItem) MediaCloudClient.getInstance(cloudManager.context).completeUpload(path, count).get();
            uploadItem.setAction(ActionType.UPDATE);
            cloudManager.cache.storeChange(cloudManager.userId, uploadItem);
            callback.complete(Boolean.TRUE);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "completeUpload failed: " + e.getMessage());
            callback.fail(CloudException.fromException(e));
        }
    }
}
