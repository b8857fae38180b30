/*
 * Returns one page of up to 30 songs for the current user from the local copy, after the session
 * check and after any running sync finishes, so the page reflects the latest applied changes;
 * errors go to the callback as a CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.cache.ChangesDbHelper;
import com.torletro.mediacloud.model.MediaItemList;

final class GetSongsTask implements Runnable {
    public GetSongsTask(CloudManager cloudManager, int offset, Callback<MediaItemList, CloudException> callback) {
        this.cloudManager = cloudManager;
        this.limit = 30;
        this.offset = offset;
        this.callback = callback;
    }
    CloudManager cloudManager;
    int limit;
    int offset;
    Callback<MediaItemList, CloudException> callback;

    @Override
    public void run() {
        try {
            cloudManager.ensureSession();
            cloudManager.waitForSync();

            MediaItemList items = ChangesDbHelper.getSongs(cloudManager.cache.database, cloudManager.userId, limit, offset);
            callback.complete(items);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "getSongs failed: " + e.getMessage());
            callback.fail(CloudException.fromException(e));
        }
    }
}
