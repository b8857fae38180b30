/*
 * Returns up to 30 songs of one album from the local copy after the session check and any running
 * sync. CloudManager passes album then artist, which land in path and albumTitle and are handed to
 * getFilesByAlbum in that order, the same order GroupByAlbumTask uses for album title and album
 * artist.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.cache.ChangesDbHelper;
import com.torletro.mediacloud.model.MediaItemList;

public final class GetSongsByAlbumTask implements Runnable {
    public GetSongsByAlbumTask(CloudManager cloudManager, String path, String albumTitle, int offset, Callback<MediaItemList, CloudException> callback) {
        this.cloudManager = cloudManager;
        this.path = path;
        this.albumTitle = albumTitle;
        this.limit = 30;
        this.offset = offset;
        this.callback = callback;
    }
    CloudManager cloudManager;
    String path;
    String albumTitle;
    int limit;
    int offset;
    Callback<MediaItemList, CloudException> callback;

    @Override
    public void run() {
        try {
            cloudManager.ensureSession();
            cloudManager.waitForSync();

            MediaItemList items = ChangesDbHelper.getFilesByAlbum(cloudManager.cache.database, cloudManager.userId, this.path, this.albumTitle, this.limit, this.offset);
            callback.complete(items);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "getSongsByAlbum failed: " + e.getMessage());
            callback.fail(CloudException.fromException(e));
        }
    }
}
