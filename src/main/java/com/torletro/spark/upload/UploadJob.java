/*
 * Declares the runnable upload job, its manual and automatic modes, and a listener for per-path
 * completion, progress and errors.
 */
package com.torletro.spark.upload;

/**
 * A runnable upload job.
 */
public interface UploadJob extends Runnable {

    enum UploadMode {
        MANUAL,
        AUTO;
    }

    interface UploadListener {
        void onComplete(String path, UploadMode uploadMode);

        void onProgress(String path, UploadMode uploadMode, float progress);

        void onError(String path, UploadMode uploadMode, Exception e);
    }
}
