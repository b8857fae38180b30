/*
 * Static helpers shared by the downloaders. They choose a public storage folder and a file name
 * per media type, block the calling thread until the media scanner or the cloud service answers,
 * build a thumbnail request, and classify exceptions as retriable or not. The two blocking helpers
 * share one pattern: an asynchronous callback clears an AtomicBoolean and notifies the waiting
 * thread, which uses its own Thread object as the monitor.
 */
package com.torletro.spark.download;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.ApiMethod;
import com.torletro.mediacloud.CloudException;
import com.torletro.mediacloud.CloudManager;
import com.torletro.util.FileNames;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;

public class DownloadUtils {
    private static final String TAG = "e";

    /** Nothing creates a DownloadUtils (its members are static), so this stays null. */
    private static DownloadUtils instance;

    /**
     * Lowercase extensions that buildFileName replaces with m4a, and only for MUSIC downloads.
     */
    private static final ArrayList<String> audioExtensions;

    static {
        audioExtensions = new ArrayList<String>();
        audioExtensions.add("mka");
        audioExtensions.add("mp2");
        audioExtensions.add("mpa");
        audioExtensions.add("wav");
        audioExtensions.add("wma");
    }

    /**
     * Any type without a case here, meaning anything other than MUSIC, VIDEO or IMAGE, falls
     * through to the public Downloads folder.
     */
    static File getDefaultDirectory(DownloadTypes.DownloadType type) {
        switch (type) {
            case MUSIC:
                return Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MUSIC);
            case VIDEO:
                return Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES);
            case IMAGE:
                return Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
        }
        return Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * The extension is lowercased with Locale.US before the lookup. A MUSIC item titled T with
     * path x.WAV is saved as the sanitized T plus .m4a, while a VIDEO item with the same path
     * keeps WAV as written.
     */
    static String buildFileName(DownloadTypes.DownloadType type, String title, String filePath) {
        String extension = FileNames.getExtension(filePath);
        // Music files with one of the listed extensions are saved as m4a
        if (type == DownloadTypes.DownloadType.MUSIC && audioExtensions.contains(extension.toLowerCase(Locale.US)))
            extension = "m4a";
        return FileNames.toValidFileName(title) + "." + extension;
    }

    /**
     * Returns without scanning for a null path, a missing file, a directory or a name that starts
     * with a dot; otherwise it blocks until the scan callback fires.
     */
    static void scanMediaFile(Context context, String file) {
        if (file == null)
            return;
        File f = new File(file);
        if (!f.exists() || f.getName().startsWith(".") || f.isDirectory())
            return;
        // The caller's Thread object is the monitor shared with the scan callback.
        final Thread thread = Thread.currentThread();
        final AtomicBoolean scanning = new AtomicBoolean(true);
        String[] paths = new String[]{file};
        try {
            MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.v(TAG, " > scanned File: " + path);
                    Log.v(TAG, " > scanned Uri:  " + String.valueOf(uri));
                    synchronized (thread) {
                        scanning.set(false);
                        thread.notify();
                    }
                }
            });
            // The flag is tested under the same lock the callback takes. A callback that already
            // finished has left it false, so the thread does not wait for a notify that has
            // already happened.
            synchronized (thread) {
                if (scanning.get())
                    thread.wait();
            }
        } catch (Exception ex) {
            // Failures, including an interrupted wait, are logged and not passed on to the caller.
            Log.e(TAG, "scanMediaFile failed", ex);
        }
    }

    /**
     * Blocks until the cloud callback answers. It returns the URL, throws the CloudException
     * delivered to onError, or returns null if neither was set.
     */
    static String requestCldDownloadUrl(Context context, final String path) throws Exception {
        final Thread waiter = Thread.currentThread();
        final AtomicBoolean waiting = new AtomicBoolean(true);
        final AtomicReference<String> urlResult = new AtomicReference<>();
        final AtomicReference<CloudException> errorResult = new AtomicReference<>();

        // Request the download URL
        final CloudManager cm = CloudManager.getInstance(context);
        try {
            cm.getDownloadUrl(path, new Callback<String, CloudException>() {
                // Completion step run from whichever callback fires: it releases the CloudManager
                // and then wakes the waiting thread.
                private void finish() {
                    cm.release();
                    synchronized (waiter) {
                        waiting.set(false);
                        waiter.notify();
                    }
                }

                @Override
                public void onSuccess(String downloadUrl) {
                    urlResult.set(downloadUrl);
                    finish();
                }

                @Override
                public void onError(CloudException cloudException) {
                    errorResult.set(cloudException);
                    finish();
                }
            });

            // Wait for completion
            synchronized (waiter) {
                // Same guard against a missed notify as in scanMediaFile: the flag is read under
                // the waiter lock.
                if (waiting.get())
                    waiter.wait();
            }

            final String url = urlResult.get();
            if (url != null) {
                return url;
            } else {
                final Exception ce = errorResult.get();
                // The CloudException thrown here is also caught below, where it is logged and
                // rethrown unchanged.
                if (ce != null)
                    throw ce;
                Log.d(TAG, "requestCLDriveDownloadRequest but nothing returned. It should not go here!");
                return null;
            }
        } catch (Exception ex) {
            Log.e(TAG, "requestCLDriveDownloadRequest failed: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Returns null when no CloudManager is available; otherwise the request comes from
     * buildThumbnailRequest with the given path and the "L" argument.
     */
    static HttpUriRequest createDownloadRequest(Context context, String path) {
        CloudManager cloudManager = CloudManager.getInstance(context);
        if (cloudManager == null) {
            return null;
        }
        return cloudManager.buildThumbnailRequest(path, "L");
    }

    static DownloadUtils getInstance() {
        return instance;
    }

    /**
     * ThumbnailDownloader stores this server path as its url.
     */
    static String getThumbnailKey() {
        return ApiMethod.THUMBNAIL.serverPath;
    }

    /**
     * A CloudException with INVALID_ACCESS_TOKEN is never retriable, and the four network codes
     * always are. Other codes, like non-cloud exceptions, fall through to the type checks below. A
     * null argument matches no check and yields false.
     */
    protected static boolean isRetriableException(Exception ex) {
        boolean retriable;
        if (ex instanceof CloudException) {
            switch (((CloudException) ex).code) {
                case INVALID_ACCESS_TOKEN:
                    return false;
                case CONNECTION_TIME_OUT:
                case UNKNOWN_HOST:
                case SOCKET_TIME_OUT:
                case SERVICE_TEMPORARILY_UNAVAILABLE:
                    return true;
                default:
                    break;
            }
        }
        // Host lookup failures, connect and socket timeouts and SSL errors count as retriable;
        // anything else is logged and treated as final.
        if (ex instanceof UnknownHostException) {
            retriable = true;
        } else if (ex instanceof ConnectTimeoutException) {
            retriable = true;
        } else if (ex instanceof SocketTimeoutException) {
            retriable = true;
        } else if (ex instanceof SSLException) {
            retriable = true;
        } else {
            Log.i(TAG, "isRetriableException with unexpected exception: ", ex);
            retriable = false;
        }

        return retriable;
    }

}
