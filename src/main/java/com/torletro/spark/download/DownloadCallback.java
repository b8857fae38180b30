/*
 * Callbacks a download task hands out through getListener: one reports a downloader's error code
 * and message, the other reports completion through a result callback.
 */
package com.torletro.spark.download;

import com.torletro.callback.ResultCallback;

public interface DownloadCallback {

    void onError(AbstractDownloader downloader, int errCode, String message);

    void onComplete(ResultCallback<DownloadManager.DownloadItem, ? extends Exception, Integer> resultCallback);
}
