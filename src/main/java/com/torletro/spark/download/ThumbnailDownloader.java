/*
 * Downloads a media item's thumbnail to a local file. The url is the thumbnail API server path,
 * used here for the thread name, while createRequest ignores its argument and builds the request
 * from the item's path. run then follows the same stop, storage, folder and existing-file checks
 * as MediaDownloader before handing over to AbstractDownloader.run.
 */
package com.torletro.spark.download;

import android.content.Context;
import android.util.Log;

import com.torletro.mediacloud.model.MediaItem;
import com.torletro.util.FileNames;

import java.io.File;

import org.apache.http.client.methods.HttpUriRequest;

public class ThumbnailDownloader extends AbstractDownloader {
    private static final String TAG = "k";
    private MediaItem mediaItem;
    private String fileName;
    private String folderPath;
    private Context context;

    public ThumbnailDownloader(Context context, MediaItem mediaItem, File targetFile, DownloadTask.DownloadMode mode) {
        super(mode);

        this.context = context;
        this.fileName = targetFile.getName();
        this.folderPath = targetFile.getParent();
        this.path = mediaItem.getString("path");
        this.mediaItem = mediaItem;
    }


    @Override
    protected final HttpUriRequest createRequest(String url) {
        return DownloadUtils.createDownloadRequest(context, mediaItem.getString("path"));
    }

    @Override
    public void run() {
        // Mirrors MediaDownloader's URL step: any exception thrown is reported as -101, and a
        // non-retriable one also changes retryState.
        try {
            url = DownloadUtils.getThumbnailKey();
        } catch (Exception ex) {
            if (!DownloadUtils.isRetriableException(ex))
                retryState = 3;
            notifyError(-101, "Request download url failed");
            return;
        }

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
        // A SecurityException from mkdirs is logged and ends the run without calling notifyError.
        try {
            folder.mkdirs();
        } catch (SecurityException e) {
            Log.e(TAG, "Folder created failed", e);
            return;
        }

        fileName = FileNames.toValidFileName(fileName);
        try {
            File mediaFile = new File(folder, fileName);
            // A local file whose length equals the item's nonzero size is kept and the download is
            // skipped.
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
