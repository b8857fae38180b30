/*
 * Collects per-item download results for a DownloadPlaylistItemsTask. pendingCount is expected to
 * hold the number of downloads and results to be allocated before the first result arrives. Each
 * success writes its path into results at every index where paths holds the same string, and each
 * success or error decrements the count. At zero it releases the download manager and reports
 * fail(null) when any item failed, otherwise the results array, whose entries stay null for items
 * not downloaded.
 */
package com.torletro.mediacloud;

import com.torletro.callback.ResultCallback;
import com.torletro.spark.download.DownloadManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class PlaylistDownloadCallback extends ResultCallback<DownloadManager.DownloadItem, Exception, Integer> {
    public AtomicInteger pendingCount;
    private AtomicInteger failureCount;
    String[] results;
    final DownloadPlaylistItemsTask task;
    final List paths;
    final DownloadManager downloadManager;

    PlaylistDownloadCallback(DownloadPlaylistItemsTask task, DownloadManager downloadManager, List paths) {
        pendingCount = new AtomicInteger(0);
        failureCount = new AtomicInteger(0);
        this.task = task;
        this.downloadManager = downloadManager;
        this.paths = paths;
    }
    @Override
    public void onComplete(DownloadManager.DownloadItem result) {
        String downloadItem = result.path;
        for (int i=0; i<paths.size(); ++i) {
            String path = (String)paths.get(i);
            if (path.equals(downloadItem)) {
                results[i] = downloadItem;
            }
        }
        finishOne();
    }

    @Override
    public void onProgress(Integer result) {
    }

    private void finishOne() {
        if (pendingCount.decrementAndGet() == 0) {
            downloadManager.release();

            if (task.callback != null) {
                if (failureCount.get() > 0) {
                    task.callback.fail(null);
                } else {
                    task.callback.complete(results);
                }
            }
        }
    }
    @Override
    public void onError(Exception result) {
        failureCount.incrementAndGet();
        finishOne();
    }
}
