/*
 * Lists a folder's files from the local copy with the caller's limit and offset after the session
 * check and any running sync. Paths starting with /PDVD/Photo/ are listed in DESC order, other
 * paths in ASC order.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.model.MediaItemList;

public final class GetFilesTask implements Runnable {
    public GetFilesTask(CloudManager cloudManager, String path, int limit, int offset, Callback<MediaItemList, CloudException> callback) {
        this.cloudManager = cloudManager;
        this.path = path;
        this.limit = limit;
        this.offset = offset;
        this.callback = callback;
    }
    CloudManager cloudManager;
    String path;
    int limit;
    int offset;
    Callback<MediaItemList, CloudException> callback;

    @Override
    public void run() {
        try {
            cloudManager.ensureSession();
            cloudManager.waitForSync();

            CloudDatabase.SortOrder sortOrder = CloudDatabase.SortOrder.ASC;
            // indexOf equal to 0 is a case-sensitive prefix test, so /pdvd/Photo/x is listed
            // ascending.
            if (path.indexOf("/PDVD/Photo/") == 0) {
                sortOrder = CloudDatabase.SortOrder.DESC;
            }

            MediaItemList items = cloudManager.queryFiles(path, sortOrder, limit, offset);
            callback.complete(items);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "getFiles failed: " + e.getMessage());
            callback.fail(CloudException.fromException(e));
        }
    }
}
