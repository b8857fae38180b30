/*
 * Restores the CloudManager session, asks the client to abort the upload identified by path and
 * blocks on the returned future, then passes its Boolean result to the callback. Any exception is
 * logged and converted to a CloudException for the callback; the failure path skips a null
 * callback.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;

public final class AbortUrlTask implements Runnable {
    public AbortUrlTask(CloudManager cloudManager, String path, Callback<Boolean, CloudException> callback) {
        this.cloudManager = cloudManager;
        this.path = path;
        this.callback = callback;
    }
    CloudManager cloudManager;
    String path;
    Callback<Boolean, CloudException> callback;

    @Override
    public void run() {
        try {
            cloudManager.restoreSession();
            Boolean result = (Boolean) MediaCloudClient.getInstance(cloudManager.context).abortUpload(path).get();
            callback.complete(result);
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "abortUrl failed: " + e.getMessage());
            if (callback != null) {
                callback.fail(CloudException.fromException(e));
            }
        }
    }
}
