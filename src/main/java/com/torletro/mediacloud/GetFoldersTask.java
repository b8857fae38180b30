/*
 * Lists up to 15 subfolders of a path from the local copy and fills in orientation and, when
 * needed, a thumbnail. A folder whose own thumbPath leads to a local thumbnail item with a
 * resolvable refPath takes the orientation of that referenced item and keeps its thumbnail.
 * Otherwise it falls back to its two newest files: the child count is set from that query's
 * totalSize, and the first file whose thumbnail and referenced item both exist supplies the
 * thumbnail path and orientation.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.cache.ChangesDbHelper;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaItemList;
import com.torletro.mediacloud.util.PathUtils;

public final class GetFoldersTask implements Runnable {
    public GetFoldersTask(CloudManager cloudManager, String path, int offset, Callback<MediaItemList, CloudException> callback) {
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
    Callback<MediaItemList, CloudException> callback;

    @Override
    public void run() {
        try {
            cloudManager.ensureSession();
            cloudManager.waitForSync();

            final String normalizedPath = PathUtils.normalizeDirPath(path);
            MediaItemList items = ChangesDbHelper.getFolders(cloudManager.cache.database, cloudManager.userId, normalizedPath, limit, offset);
            for (MediaItem item : items.items) {
                MediaItem thumbItem = cloudManager.getLocalItem(item.metadata.getString("thumbPath"));
                if (thumbItem != null) {
                    MediaItem refItem = cloudManager.getLocalItem(thumbItem.metadata.getString("refPath"));
                    if (refItem != null) {
                        item.metadata.setOrientation(refItem.metadata.getInt("orientation"));
                        // continue skips the fallback, so such folders get no child count from
                        // this task.
                        continue;
                    }
                }

                // Fallback
                MediaItemList thumbItems = cloudManager.queryFiles(item.getString("path"), CloudDatabase.SortOrder.DESC,  2, 0);
                item.metadata.setChildCount(thumbItems.getInt("totalSize"));
                for (MediaItem thumb : thumbItems.items) {
                    thumbItem = cloudManager.getLocalItem(thumb.metadata.getString("thumbPath"));
                    if (thumbItem != null) {
                        MediaItem refItem = cloudManager.getLocalItem(thumbItem.metadata.getString("refPath"));
                        if (refItem != null) {
                            item.metadata.setThumbPath(thumbItem.getString("path"));
                            item.metadata.setOrientation(refItem.metadata.getInt("orientation"));
                            break;
                        }
                    }
                }
            }
            callback.complete(items);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "getFolders failed: " + e.getMessage());
            callback.fail(CloudException.fromException(e));
        }
    }
}
