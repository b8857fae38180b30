package com.torletro.spark.download;

import com.torletro.callback.ResultCallback;
import com.torletro.spark.download.DownloadManager.DownloadItem;

import java.io.File;

/**
 * Unwraps a DownloadItem result to its file for a File callback. Every method does nothing while
 * callback is null.
 */
final class CallbackForwarder extends ResultCallback<DownloadItem, Exception, Integer> {
    final ResultCallback<File, Exception, Integer> callback;
    final DownloadService service;

    CallbackForwarder(DownloadService service, ResultCallback<File, Exception, Integer> callback) {
        this.service = service;
        this.callback = callback;
    }

    @Override
    public final void onError(Exception s) {
        if (this.callback != null) {
            this.callback.notifyError(s);
        }
    }

    @Override
    public final void onResult(DownloadItem s) {
        if (this.callback != null) {
            this.callback.notifyResult(s.file);
        }
    }

    @Override
    public final void onProgress(Integer s) {
    }
}
