/*
 * Turns CloudManager's callback-based metadata lookup into a blocking call. The calling thread's
 * own Thread object serves as the monitor; the callback stores a result or an error, then clears a
 * flag and notifies. The caller then returns the item or rethrows the error. SneakyThrows lets the
 * checked exceptions pass without a throws clause.
 */
package com.torletro.mediacloud;

import android.content.Context;
import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.model.MediaItem;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

public class MetadataLoader {

    /**
     * Retrieve metadata synchronously.
     *
     * @param context context
     * @param filePath file path
     * @return metadata
     */
    public static MediaItem getMetadata(final Context context, final String filePath) {
        return getMetadata(context, filePath, false);
    }

    /**
     * Retrieve metadata synchronously.
     *
     * @param context context
     * @param filePath file path
     * @param forceDownload force download metadata
     * @return metadata
     */
    @SneakyThrows
    public static MediaItem getMetadata(final Context context, final String filePath,
            final boolean forceDownload) {
        final Thread thread = Thread.currentThread();
        // The flag covers a callback that runs before the caller waits, including one that runs
        // inside getMetadata itself. In that case the loop never waits, and it also absorbs
        // spurious wakeups.
        final AtomicBoolean waitingForCallback = new AtomicBoolean(true);
        final AtomicReference<MediaItem> result = new AtomicReference<MediaItem>();
        final AtomicReference<CloudException> exception = new AtomicReference<CloudException>();
        final CloudManager cloudManager = CloudManager.getInstance(context);
        try {
            cloudManager.getMetadata(filePath, forceDownload, new Callback<MediaItem, CloudException>()
            {
                @Override
                public void onSuccess(MediaItem metadata)
                {
                    result.set(metadata);
                    finish();
                }

                @Override
                public void onError(CloudException error)
                {
                    exception.set(error);
                    finish();
                }

                private void finish()
                {
                    // The manager is released once per callback, before the waiting caller is
                    // woken.
                    cloudManager.release();
                    synchronized (thread) {
                        waitingForCallback.set(false);
                        thread.notify();
                    }
                }
            });

            synchronized (thread) {
                while (waitingForCallback.get()) {
                    thread.wait();
                }
            }

            // A success is checked first; if onSuccess delivered null, both references stay empty
            // and the method reaches the log below.
            MediaItem returnValue = result.get();
            if (returnValue != null) {
                return returnValue;
            }

            CloudException error = exception.get();
            if (error != null) {
                // The error is thrown inside the try block, so the catch block logs it before it
                // propagates.
                throw error;
            }

            Log.d(tag, "getMetadata but nothing returned. It should not go here!");
            return null;
        } catch (Exception e) {
            Log.e(tag, "getMetadata failed: " + e.getMessage());
            // Interruption of the wait also ends up here and is rethrown unchanged.
            throw e;
        }
    }

    private static final String tag = "d";
}
