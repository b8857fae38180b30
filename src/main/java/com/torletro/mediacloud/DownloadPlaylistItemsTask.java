package com.torletro.mediacloud;

import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.util.PathUtils;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadTask;

import org.apache.http.HttpStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Downloads each cached item of a playlist; with autoDownload, files already on disk are reported
 * as done without downloading.
 */
final class DownloadPlaylistItemsTask implements Runnable {
    public DownloadPlaylistItemsTask(CloudManager cloudManager, Callback<String[], CloudException> callback, MediaItem playlistMetadata, boolean autoDownload) {
        this.cloudManager = cloudManager;
        this.callback = callback;
        this.playlist = playlistMetadata;
        this.autoDownload = autoDownload;
    }
    CloudManager cloudManager;
    Callback<String[], CloudException> callback;
    MediaItem playlist;
    boolean autoDownload;

    @Override
    public void run() {
        try {
            final DownloadManager downloadManager = DownloadManager.getInstance();
            List paths = new ArrayList();
            final PlaylistDownloadCallback playlistCallback = new PlaylistDownloadCallback(this, downloadManager, paths);

            String[] mediaList = playlist.metadata.getMediaList();
            if (mediaList != null && mediaList.length > 0) {
                // Sized by the playlist length, so entries missing locally leave null slots.
                playlistCallback.results = new String[mediaList.length];

                for (String mediaPath : mediaList) {
                    final MediaItem metadata = cloudManager.getLocalItem(mediaPath);
                    if (metadata != null) {
                        final File localFile = PathUtils.resolveLocalFile(metadata, cloudManager.getLocalItem(PathUtils.getParentDirectory(metadata.getString("path"))));
                        paths.add(localFile.getPath());
                        playlistCallback.pendingCount.incrementAndGet();
                        if (autoDownload && localFile.exists()) {
                            // Reported after 500 ms on a timer instead of inline, likely so
                            // pendingCount has counted later items before the callback can reach
                            // zero.
                            Timer timer = new Timer("CloudManager downloadMediaItemsInPlaylist");
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    DownloadManager.DownloadItem returnedItem = new DownloadManager.DownloadItem(metadata.getString("path"),
                                            localFile.getPath(), HttpStatus.SC_PROCESSING, "Skip download because file exists in local.", localFile.length());
                                    playlistCallback.complete(returnedItem);
                                }
                            };
                            timer.schedule(task, 500);
                            continue;
                        }
                        DownloadTask.DownloadMode downloadMode =
                                DownloadTask.DownloadMode.MANUAL;
                        if (autoDownload) {
                            downloadMode = DownloadTask.DownloadMode.AUTO;
                        }
                        Log.v(CloudManager.TAG, "Download playlist item, path: "+localFile.getPath());
                        downloadManager.downloadItem(metadata, localFile, downloadMode, null, playlistCallback);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(CloudManager.TAG, "downloadMediaItemsInPlaylist failed", e);
            callback.fail(CloudException.fromException(e));
        }
    }
}
