/*
 * Downloads a URL directly into a given file, and serves THUMBNAIL-mode requests from disk when
 * the file already exists. The URL doubles as the path. run sanitizes the target file name,
 * records the target path, and then either finishes at once or hands over to
 * AbstractDownloader.run. If external storage is not mounted, run returns without calling
 * notifyError, and exceptions are only logged.
 */
package com.torletro.spark.download;

import android.util.Log;

import com.torletro.util.FileNames;

import java.io.File;

public class FileDownloader2 extends AbstractDownloader {
    private static final String TAG = "g";

    private File targetFile;

    public FileDownloader2(String url, File targetFile, DownloadTypes.DownloadType type, DownloadTask.DownloadMode mode) {
        super(mode);

        this.url = url;
        this.path = url;
        this.type = type;
        this.targetFile = targetFile;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("FileDownloader: " + url);

        if (!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            return;
        }

        try {
            File folder = targetFile.getParentFile();

            folder.mkdirs();

            try {
                String fileName = FileNames.toValidFileName(targetFile.getName());
                File mediaFile = new File(folder, fileName);
                // The target path is set before the existing-file check so it holds in both
                // branches.
                super.setTargetPath(mediaFile.getPath());

                if (getMode() == DownloadTask.DownloadMode.THUMBNAIL &&
                        mediaFile.exists()) {
                    finishWith("Thumbnail hit.");
                    return;
                }
                super.run();
            } catch (Exception ex) {
                Log.e(TAG, "Download file failed", ex);
            }
        } catch (Exception e) {
            Log.e(TAG, "Folder created failed", e);
        }
    }
}
