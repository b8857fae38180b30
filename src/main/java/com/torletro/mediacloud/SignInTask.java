/*
 * Queued by CloudManager.authorize: authorize2 stores the user and starts a sync before the
 * LoginEvent carrying the new user id is dispatched and the callback completes. A CloudException
 * goes to the callback; other exceptions are not caught here.
 */
package com.torletro.mediacloud;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.events.LoginEvent;

/**
 * Uses path as the access token; the LoginEvent is sent only after authorization succeeded.
 */
public final class SignInTask implements Runnable {
    public SignInTask(CloudManager cloudManager, String path, Callback<Void, CloudException> callback) {
        this.cloudManager = cloudManager;
        this.path = path;
        this.callback = callback;
    }
    CloudManager cloudManager;
    String path;
    Callback<Void, CloudException> callback;

    @Override
    public void run() {
        try {
            cloudManager.authorize2(path);
            cloudManager.dispatchEvent(new LoginEvent(cloudManager, cloudManager.userInfo.getInt("userId")));
            callback.complete(null);
        } catch (CloudException e) {
            callback.fail(e);
        }
    }
}
