/*
 * Shared by every DeleteFileTask of one batch: remainingCount starts at the batch size and each
 * result decrements it, reporting progress as the number finished. The result that brings it to
 * zero reports fail when any item failed, otherwise complete, then shuts down the delete pool and
 * resumes downloads and uploads.
 */
package com.torletro.mediacloud;

import com.torletro.callback.Callback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

// Counts finished deletions and reports to the caller once all of them are done.
final class DeleteFilesCallback extends Callback<Void, CloudException> {
    final DeleteFilesTask task;
    final ExecutorService service;
    AtomicInteger remainingCount = new AtomicInteger(0);
    private AtomicInteger failureCount = new AtomicInteger(0);
    int totalCount = 0;

    DeleteFilesCallback(DeleteFilesTask task, ExecutorService service) {
        this.task = task;
        this.service = service;
    }

    @Override
    public void onComplete(Void value) {
        onItemFinished();
    }

    @Override
    public void onError(CloudException error) {
        failureCount.incrementAndGet();
        onItemFinished();
    }

    private void onItemFinished() {
        // Progress is totalCount minus remaining: with 5 paths and 2 left, progress 3 is reported.
        int result = remainingCount.decrementAndGet();
        if (task.callback != null) {
            task.callback.progress(totalCount - result);
            if (result == 0) {
                if (failureCount.get() > 0) {
                    task.callback.fail(null);
                } else {
                    task.callback.complete(null);
                }
            }
        }
        if (result == 0) {
            service.shutdownNow();
            task.downloadManager.resumeDownloads(null);
            task.uploadManager.resumeUploads(null);
        }
    }
}
