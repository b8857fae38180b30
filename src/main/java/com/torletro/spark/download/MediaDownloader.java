/*
 * Downloads a cloud media item to a folder on external storage, or, with the five-argument
 * constructor, its album art. run first resolves a download URL by blocking on
 * DownloadUtils.requestCldDownloadUrl. It then checks for a stop request and for mounted storage,
 * and creates the folder. Finally it either skips an up-to-date local file or hands the target
 * path to AbstractDownloader.run. URL, stop and storage failures go to notifyError with code -101
 * or -100.
 */
package com.torletro.spark.download;

import android.content.Context;
import android.util.Log;

import com.torletro.mediacloud.model.MediaItem;
import com.torletro.util.FileNames;

import java.io.File;

public class MediaDownloader extends AbstractDownloader {
    private static final String TAG = "j";
    private String fileName;
    private String folderPath;
    private String albumArtPath = null;
    private Context context;

    public MediaDownloader(Context context, MediaItem mediaItem, File targetFile, DownloadTask.DownloadMode mode) {
        super(mode);

        this.context = context;
        this.fileName = targetFile.getName();
        this.folderPath = targetFile.getParent();
        this.path = mediaItem.getString("path");
        this.mediaItem = mediaItem;
    }

    /**
     * Album-art variant: the path and the URL request both use albumArtPath, and the file is saved
     * as AlbumArt.jpg.
     */
    public MediaDownloader(Context context, MediaItem mediaItem, File targetFile, DownloadTask.DownloadMode mode, String albumArtPath) {
        super(mode);

        this.context = context;
        this.fileName = targetFile.getName();
        this.folderPath = targetFile.getParent();
        this.path = albumArtPath;
        this.mediaItem = mediaItem;
        this.albumArtPath = albumArtPath;
    }

    @Override
    public void run() {
        try {
            if (albumArtPath == null) {
                url = DownloadUtils.requestCldDownloadUrl(context, mediaItem.getString("path"));
            } else { // for thumbnail
                url = DownloadUtils.requestCldDownloadUrl(context, albumArtPath);
            }
        } catch (Exception ex) {
            // Only exceptions that isRetriableException rejects change retryState; every URL
            // failure is reported as -101.
            if (!DownloadUtils.isRetriableException(ex))
                retryState = 3;
            notifyError(-101, "Request download url failed");
            return;
        }

        // Checked after the blocking URL request, so a stop requested during that wait ends the
        // run before any file work.
        if (stopped.get()){
            notifyError(-100, "Stop downloading");
            return;
        }

        Thread.currentThread().setName("MediaDownloader: " + url);

        if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            notifyError(-101, "External storage not mount");
            return;
        }

        final File folder = new File(folderPath);
        // A SecurityException here ends the run with only a log entry and no notifyError.
        try {
            folder.mkdirs();
        } catch (SecurityException e) {
            Log.e(TAG, "Folder created failed", e);
            return;
        }

        fileName = FileNames.toValidFileName(fileName);
        try {
            File mediaFile;
            if (albumArtPath == null) {
                mediaFile = new File(folder, fileName);
            } else { // for thumbnail
                mediaFile = new File(folder, "AlbumArt.jpg");
            }

            // Both branches compare against the media item's size. A local file of exactly that
            // nonzero length is kept and the transfer skipped, while an item size of 0 always
            // downloads.
            if (mediaFile.exists() && mediaItem.getLong("size") > 0 && mediaFile.length() == mediaItem.getLong("size")) {
                setTargetPath(mediaFile.getPath());
                finishWith("Skip download because file exists in local with the same size.");
                return;
            } else {
                super.setTargetPath(mediaFile.getPath());
                super.run();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Download from CLD failed", ex);
        }
    }
}
