package com.torletro.spark.download;

/**
 * A runnable download job that can be cancelled and reports whether a retry is worthwhile.
 */
public interface DownloadTask extends Runnable {
    enum DownloadMode {MANUAL, AUTO, THUMBNAIL}

    DownloadMode getMode();

    DownloadCallback getListener();

    String getUrl();

    void cancel();

    boolean isRetriable();
}
