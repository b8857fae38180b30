/*
 * Returns one playlist's items from the local copy without a session check and without waiting for
 * a running sync, so it may return the state from before that sync; failures go to the callback as
 * a CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.model.MediaItemList;

public final class GetSyncPlaylistContentTask implements Runnable {
    public GetSyncPlaylistContentTask(CloudManager cloudManager, String path, Callback<MediaItemList, CloudException> callback) {
        this.cloudManager = cloudManager;
        this.path = path;
        this.callback = callback;
    }
    CloudManager cloudManager;
    String path;
    Callback<MediaItemList, CloudException> callback;

    @Override
    public void run() {
        try {
            MediaItemList items = cloudManager.getPlaylistContent(cloudManager.userId, path);
            callback.complete(items);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "getSyncPlaylistContent failed: " + e.getMessage());
            callback.fail(CloudException.fromException(e));
        }
    }
}
