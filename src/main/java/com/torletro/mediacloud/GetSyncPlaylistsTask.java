/*
 * Returns the playlists of one type that queryPlaylists selects with isSynced true, enriched with
 * counts, media-store ids and covers; unlike GetPlaylistsTask it neither checks the session nor
 * waits for a running sync.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.model.MediaItemList;
import com.torletro.mediacloud.model.PlaylistType;

public final class GetSyncPlaylistsTask implements Runnable {
    public GetSyncPlaylistsTask(CloudManager cloudManager, PlaylistType playlistType, Callback<MediaItemList, CloudException> callback) {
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
            MediaItemList items = cloudManager.queryPlaylists(cloudManager.userId, type, true);
            callback.complete(items);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "getSyncPlaylists failed: " + e.getMessage());
            callback.fail(CloudException.fromException(e));
        }
    }
}
