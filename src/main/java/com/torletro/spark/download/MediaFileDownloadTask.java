/*
 * Turns a list of items into download requests for one type and mode, run as a Callable on the
 * manager's executor. Each item gets a file in the type's default folder, named by
 * DownloadUtils.buildFileName from the type, caption and path. It is then queued either through
 * the manager or as a FileDownloader on the bound service, depending on its orientation.
 */
package com.torletro.spark.download;

import com.torletro.callback.Callback;
import com.torletro.data.MediaItem;
import com.torletro.spark.download.DownloadTypes.DownloadType;
import com.torletro.spark.download.DownloadTask.DownloadMode;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

public final class MediaFileDownloadTask implements Callable<Void> {
    final List<MediaItem> items;
    final DownloadManager manager;
    final DownloadType type;
    final DownloadMode mode;
    final Callback<Void, Void> callback;

    public MediaFileDownloadTask(final DownloadManager manager, final DownloadType type, final List<MediaItem> items, final DownloadMode mode, final Callback<Void, Void> pendingCountUpdater) {
        this.manager = manager;
        this.type = type;
        this.items = items;
        this.mode = mode;
        this.callback = pendingCountUpdater;
    }

    @Override
    public final Void call() {
        return download();
    }

    private Void download() {
        // One folder for the whole list, chosen by type.
        final File downloadFolder = DownloadUtils.getDefaultDirectory(this.type);
        
        for(final MediaItem item : this.items) {
            final String title = DownloadUtils.buildFileName(this.type, item.caption, item.filePath);
            final File toFile = new File(downloadFolder, title);

            // Entries without an orientation (kept as priority) go through the manager, which
            // drops them when no service is bound.
            if (item.orientation <= 0) {
                this.manager.enqueueFile(item.filePath, toFile, this.type, this.mode, null);
                continue;
            }

            // Prioritized entries are queued on the service directly.
            if (this.manager.service != null) {
                final DownloadService service = this.manager.service;
                // Resumable is off and orientation is used as the priority; prioritized entries
                // are skipped silently while no service is bound.
                final FileDownloader downloader = new FileDownloader(item.filePath, false, item.orientation, toFile, this.type, this.mode);
                downloader.setListener(service.new CallbackListener(null));
                service.enqueueTask(downloader, null);
            }
        }
        
        // Called once after the loop, when every request has been queued, not when the downloads
        // finish.
        if (this.callback != null) {
            this.callback.onDone(null);
        }
        
        return null;
    }
}
