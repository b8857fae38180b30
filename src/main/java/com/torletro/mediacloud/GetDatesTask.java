/*
 * Lists date groups under a folder from the local copy, 15 per page, after the session check and
 * any running sync. For each date it reads up to three newest files for that date; the group's
 * child count comes from that query's totalSize, and the first of those files whose thumbnail item
 * exists locally supplies the thumbnail path and orientation. Any failure sends a CloudException
 * to the callback instead of a partial list.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.cache.ChangesDbHelper;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaItemList;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MetadataList;
import com.torletro.mediacloud.util.PathUtils;

public final class GetDatesTask implements Runnable {
    public GetDatesTask(CloudManager cloudManager, String path, int offset, Callback<MetadataList, CloudException> callback) {
        this.cloudManager = cloudManager;
        this.path = path;
        this.limit = 15;
        this.offset = offset;
        this.callback = callback;
    }
    CloudManager cloudManager;
    String path;
    int limit;
    int offset;
    Callback<MetadataList, CloudException> callback;

    @Override
    public void run() {
        try {
            cloudManager.ensureSession();
            cloudManager.waitForSync();

            final String normalizedPath = PathUtils.normalizeDirPath(this.path);
            MetadataList dates = ChangesDbHelper.getDates(cloudManager.cache.database, cloudManager.userId, normalizedPath, limit, offset);
            // Get child counts and thumbnails
            for (MediaMetadata metadata : dates.items) {
                // The limit of 3 only bounds the thumbnail search; the child count is read from
                // totalSize, not from the rows returned.
                MediaItemList fileItems = cloudManager.queryFilesForDate(normalizedPath, metadata.getString("title"), CloudDatabase.SortOrder.DESC, 3, 0);
                metadata.setChildCount(fileItems.getInt("totalSize"));
                for (MediaItem mediaItem : fileItems.items) {
                    MediaItem thumbItem = cloudManager.getLocalItem(mediaItem.metadata.getString("thumbPath"));
                    if (thumbItem != null) {
                        // The thumbnail item's own path is stored, while the orientation comes
                        // from the media file.
                        metadata.setThumbPath(thumbItem.getString("path"));
                        metadata.setOrientation(mediaItem.metadata.getInt("orientation"));
                        break;
                    }
                }
            }
            callback.complete(dates);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "getDates failed: " + e.getMessage());
            callback.fail(CloudException.fromException(e));
        }
    }
}
