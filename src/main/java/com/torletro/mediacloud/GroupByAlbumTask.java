/*
 * Builds album groups from the local copy after the session check. The count query for each album
 * fetches a single row, since only its totalSize is read, and matches the album by title and album
 * artist together. A failure of the session check or of any query sends a CloudException to the
 * callback with no partial list.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.cache.ChangesDbHelper;
import com.torletro.mediacloud.model.MediaItemList;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MetadataList;

/**
 * Groups songs by album, 30 groups per page, after waiting for any running sync; each album's
 * child count is its number of songs.
 */
public final class GroupByAlbumTask implements Runnable {
    public GroupByAlbumTask(CloudManager cloudManager, int offset, Callback<MetadataList, CloudException> callback) {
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

            MetadataList items = ChangesDbHelper.groupByAlbum(cloudManager.cache.database, cloudManager.userId, limit, offset);
            for (MediaMetadata item : items.items) {
                // One extra query per album, so a full page of 30 groups costs 31 queries.
                MediaItemList songs = ChangesDbHelper.getFilesByAlbum(cloudManager.cache.database, cloudManager.userId, item.getString("albumTitle"), item.getAlbumArtist(), 1, 0);
                item.setChildCount(songs.getInt("totalSize"));
            }
            callback.complete(items);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "groupByAlbum failed: " + e.getMessage());
            callback.fail(CloudException.fromException(e));
        }
    }
}
