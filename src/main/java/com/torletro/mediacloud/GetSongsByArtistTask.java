/*
 * After the session check and any running sync, returns up to 30 entries for an artist from the
 * local copy through CloudDatabase.queryFolders, the same query GroupByArtistTask uses to count an
 * artist's entries; errors go to the callback as a CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.model.MediaItemList;

public final class GetSongsByArtistTask implements Runnable {
    public GetSongsByArtistTask(CloudManager cloudManager, String artist, int offset, Callback<MediaItemList, CloudException> callback) {
        this.cloudManager = cloudManager;
        this.artist = artist;
        this.limit = 30;
        this.offset = offset;
        this.callback = callback;
    }
    CloudManager cloudManager;
    String artist;
    int limit;
    int offset;
    Callback<MediaItemList, CloudException> callback;

    @Override
    public void run() {
        try {
            cloudManager.ensureSession();
            cloudManager.waitForSync();

            MediaItemList items = cloudManager.cache.queryFolders(cloudManager.userId, artist, limit, offset);
            callback.complete(items);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "getSongsByArtist failed: " + e.getMessage());
            callback.fail(CloudException.fromException(e));
        }
    }
}
