/*
 * After the session check and any running sync, reads up to 30 artist groups from the local copy
 * and sets each group's child count from the totalSize of a queryFolders call for that artist, the
 * query GetSongsByArtistTask pages through. Only three rows are fetched per artist because only
 * totalSize is read. Errors go to the callback as a CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.cache.ChangesDbHelper;
import com.torletro.mediacloud.model.MediaItemList;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MetadataList;

public final class GroupByArtistTask implements Runnable {
    public GroupByArtistTask(CloudManager cloudManager, int offset, Callback<MetadataList, CloudException> callback) {
        this.cloudManager = cloudManager;
        this.limit = 30;
        this.offset = offset;
        this.callback = callback;
    }
    CloudManager cloudManager;
    int limit;
    int offset;
    Callback<MetadataList, CloudException> callback;

    @Override
    public void run() {
        try {
            cloudManager.ensureSession();
            cloudManager.waitForSync();

            MetadataList items = ChangesDbHelper.groupByArtist(cloudManager.cache.database, cloudManager.userId, limit, offset);
            for (MediaMetadata item : items.items) {
                MediaItemList subItems = cloudManager.cache.queryFolders(cloudManager.userId, item.getString("artist"), 3, 0);
                item.setChildCount(subItems.getInt("totalSize"));
            }
            callback.complete(items);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "groupByArtist failed: " + e.getMessage());
            callback.fail(CloudException.fromException(e));
        }
    }
}
