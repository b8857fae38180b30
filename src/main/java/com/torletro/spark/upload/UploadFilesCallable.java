/*
 * Queues a batch of media files for upload from a worker thread, once the manager's service is
 * bound. Each item's file path goes to the service in the given mode. The manager's busy counter
 * stays raised while items are queued, so notifyUpdate holds back progress events. The optional
 * callback then receives null.
 */
package com.torletro.spark.upload;

import com.torletro.data.MediaItem;
import com.torletro.callback.Callback;
import com.torletro.spark.upload.UploadJob.UploadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

public final class UploadFilesCallable implements Callable {
    
    final UploadManager manager;
    final ArrayList files;
    final UploadMode mode;
    final Callback callback;

    public UploadFilesCallable(UploadManager context, ArrayList files, UploadMode mode, Callback callback) {
        this.manager = context;
        this.files = files;
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final Object call() {
        return uploadFiles();
    }

    private Void uploadFiles() {
        // If the service never binds, nothing is queued, the counter is untouched, the callback is
        // not called and null is still returned.
        if (manager.waitForService()) {
            manager.busyCount.incrementAndGet();
            for (Iterator<MediaItem> itor = files.listIterator(); itor.hasNext();) {
                MediaItem entry = itor.next();
                manager.service.enqueueUpload(new File(entry.filePath), this.mode, null);
            }
            manager.busyCount.decrementAndGet();
            if (callback != null) {
                callback.onComplete(null);
            }
        }
        return null;
    }
}
