/*
 * After the session check and any running sync, returns the playlists of one type that
 * queryPlaylists selects with isSynced false, enriched with child counts, media-store ids and
 * cover thumbnails; errors go to the callback as a CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.model.MediaItemList;
import com.torletro.mediacloud.model.PlaylistType;

public final class GetPlaylistsTask implements Runnable {
    public GetPlaylistsTask(CloudManager cloudManager, PlaylistType playlistType, Callback<MediaItemList, CloudException> callback) {
        this.cloudManager = cloudManager;
        this.type = playlistType;
        this.callback = callback;
    }
    CloudManager cloudManager;
    PlaylistType type;
    Callback<MediaItemList, CloudException> callback;

    @Override
    public void run() {
        try {
            cloudManager.ensureSession();
            cloudManager.waitForSync();

            MediaItemList items = cloudManager.queryPlaylists(cloudManager.userId, type, false);
            callback.complete(items);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "getPlaylists failed: " + e.getMessage());
            callback.fail(CloudException.fromException(e));
        }
    }
}
