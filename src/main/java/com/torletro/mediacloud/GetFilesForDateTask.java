/*
 * Returns one page of up to 30 files of a folder for one date, read from the local copy in the
 * caller's sort order after the session check and any running sync; errors go to the callback as a
 * CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.model.MediaItemList;

public final class GetFilesForDateTask implements Runnable {
    public GetFilesForDateTask(CloudManager cloudManager, String path, String date, CloudDatabase.SortOrder sortOrder, int offset, Callback<MediaItemList, CloudException> callback) {
        this.cloudManager = cloudManager;
        this.path = path;
        this.date = date;
        this.sortOrder = sortOrder;
        // Fixed page size; the caller supplies only the offset.
        this.limit = 30;
        this.offset = offset;
        this.callback = callback;
    }
    CloudManager cloudManager;
    String path;
    String date;
    CloudDatabase.SortOrder sortOrder;
    int limit;
    int offset;
    Callback<MediaItemList, CloudException> callback;

    @Override
    public void run() {
        try {
            cloudManager.ensureSession();
            cloudManager.waitForSync();

            MediaItemList items = cloudManager.queryFilesForDate(path, date, sortOrder, limit, offset);
            callback.complete(items);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "getFilesForDate failed: " + e.getMessage());
            callback.fail(CloudException.fromException(e));
        }
    }
}
