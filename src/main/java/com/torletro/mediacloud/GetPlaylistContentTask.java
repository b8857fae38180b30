/*
 * Waits for any running sync and returns the items of one playlist from the local copy via
 * CloudManager.getPlaylistContent. It does not check the session, so it reads with the current
 * userId even when that is -1.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.model.MediaItemList;

public final class GetPlaylistContentTask implements Runnable {
    public GetPlaylistContentTask(CloudManager cloudManager, String path, Callback<MediaItemList, CloudException> callback) {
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
            cloudManager.waitForSync();
            MediaItemList items = cloudManager.getPlaylistContent(cloudManager.userId, path);
            callback.complete(items);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "getPlaylistContent failed: " + e.getMessage());
            callback.fail(CloudException.fromException(e));
        }
    }
}
