/*
 * Waits for the client to initialize and then returns the sign-in endpoint path from
 * ApiMethod.SIGN_IN_URL; a failed initialization reaches the callback as a CloudException. It does
 * not restore a session.
 */
package com.torletro.mediacloud;

import com.torletro.callback.Callback;

public final class GetSignInUrlTask implements Runnable {
    public GetSignInUrlTask(CloudManager cloudManager, Callback<String, CloudException> callback) {
        this.cloudManager = cloudManager;
        this.callback = callback;
    }
    CloudManager cloudManager;
    Callback<String, CloudException> callback;

    @Override
    public void run() {
        try {
            MediaCloudApi client = MediaCloudClient.getInstance(cloudManager.context);
            client.initialize().get();

            final String signInUrl = ApiMethod.SIGN_IN_URL.serverPath;
            callback.complete(signInUrl);
        } catch (Exception e) {
            callback.fail(CloudException.fromException(e));
        }
    }
}
