/*
 * Restores the session and asks the server which parts of the upload at path it already holds,
 * blocking on the client future and passing the returned set of integers to the callback; any
 * failure becomes a CloudException.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;

import java.util.Set;

public final class ListUploadTask implements Runnable {
    public ListUploadTask(CloudManager cloudManager, String path, Callback<Set<Integer>, CloudException> callback) {
        this.cloudManager = cloudManager;
        this.path = path;
        this.callback = callback;
    }
    CloudManager cloudManager;
    String path;
    Callback<Set<Integer>, CloudException> callback;

    @Override
    public void run() {
        try {
            cloudManager.restoreSession();
            Set<Integer> parts = (Set<Integer>) MediaCloudClient.getInstance(cloudManager.context).listUploadedParts(path).get();
            callback.complete(parts);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "listUpload failed: " + e.getMessage());
            callback.fail(CloudException.fromException(e));
        }
    }
}
