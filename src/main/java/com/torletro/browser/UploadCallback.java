/*
 * Upload result callback whose success and failure handlers take no action; it only holds the
 * listener that started the upload.
 */
package com.torletro.browser;

import com.torletro.callback.Callback;

final class UploadCallback extends Callback {
    final CloudUploadListener uploadListener;

    UploadCallback(CloudUploadListener uploadListener) {
        super();
        this.uploadListener = uploadListener;
    }

    @Override
    public void onFailure(Object result) {
    }

    @Override
    public void onSuccess(Object result) {
    }
}
