/*
 * Restores the session, pauses downloads and uploads, then submits one DeleteFileTask per path
 * onto a new 20-thread pool; all of them report to one DeleteFilesCallback, which resumes
 * transfers and shuts the pool down after the last result. A failure before submission, such as no
 * session, reports fail with null.
 */
package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.upload.UploadManager;
import com.torletro.spark.browse2.PriorityThreadFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DeleteFilesTask implements Runnable {
    public DeleteFilesTask(CloudManager cloudManager, ResultCallback callback, DownloadManager downloadManager, UploadManager uploadManager, Collection paths) {
        this.cloudManager = cloudManager;
        this.callback = callback;
        this.downloadManager = downloadManager;
        this.uploadManager = uploadManager;
        this.paths = paths;
    }
    CloudManager cloudManager;
    ResultCallback callback;
    DownloadManager downloadManager;
    UploadManager uploadManager;
    Collection paths;

    @Override
    public void run() {
        try {
            cloudManager.restoreSession();

            final ExecutorService service = Executors.newFixedThreadPool(20, new PriorityThreadFactory("CLM-delete-thread-pool"));
            DeleteFilesCallback deleteCallback = new DeleteFilesCallback(this, service);
            downloadManager.pauseDownloads(null);
            uploadManager.pauseUploads(null);
            // Both counts are set before any task is submitted, so a task finishing early cannot
            // bring remainingCount to zero while others are still being queued.
            deleteCallback.remainingCount.set(paths.size());
            deleteCallback.totalCount = paths.size();

            for (Iterator iterator = paths.iterator(); iterator.hasNext(); ) {
                String filePath = (String) iterator.next();
                cloudManager.submitDeleteFile(service, filePath, deleteCallback);
            }
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "deleteFiles failed", e);
            callback.fail(null);
        }
    }

}
