/*
 * Takes a JSON array of playlist paths, waits for any running sync, and concatenates the local
 * items of each playlist in array order. A malformed array, or a playlist absent from the local
 * copy, fails the whole request with a CloudException and no partial list.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.model.MediaItemList;

import org.json.JSONArray;

public final class GetPlaylistsContentTask implements Runnable {
    public GetPlaylistsContentTask(CloudManager cloudManager, String paths, Callback<MediaItemList, CloudException> callback) {
        this.cloudManager = cloudManager;
        this.json = paths;
        this.callback = callback;
    }
    CloudManager cloudManager;
    String json;
    Callback<MediaItemList, CloudException> callback;

    @Override
    public void run() {
        try {
            cloudManager.waitForSync();
            JSONArray paths = new JSONArray(json);
            MediaItemList items = new MediaItemList();
            for (int i = 0; i < paths.length(); i++) {
                String path = paths.getString(i);
                MediaItemList itemList = cloudManager.getPlaylistContent(cloudManager.userId, path);
                items.addAllItems(itemList);
            }
            callback.complete(items);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "getPlaylistsContent failed: " + e.getMessage());
            callback.fail(CloudException.fromException(e));
        }
    }
}
