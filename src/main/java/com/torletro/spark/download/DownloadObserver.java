/*
 * Turns download and upload progress events into user feedback. update takes events from a
 * DownloadManager or UploadManager, drops those with negative counts, and logs any error. Known
 * cloud errors are mapped to a blocking dialog, shown once per error category. For MANUAL-mode
 * jobs it then posts a toast on the final event and a progress callback to the host's UI thread. A
 * single static instance is built from the first host passed to getInstance and is reused
 * afterwards.
 */
package com.torletro.spark.download;

import android.util.Log;
import android.widget.Toast;

import com.torletro.huf4android.HufHost;
import com.torletro.mediacloud.CloudException;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.upload.UploadJob;
import com.torletro.spark.upload.UploadManager;
import com.torletro.widget.DialogController;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadObserver implements Observer {
    private static final String TAG = "d";
    /**
     * Host that supplies the UI thread, string resources, the toast context and the dialog
     * controller; update does nothing while it is null.
     */
    private HufHost host = null;

    /**
     * Receives progress only for MANUAL-mode jobs, on the host's UI thread; progress is the
     * event's speed or progress value multiplied by 100, and finish mirrors the event's finished
     * flag.
     */
    public interface ProgressListener {
        void onUploadProgress(int uploaded, int total, double progress, boolean finish);

        void onDownloadProgress(int downloaded, int total, double progress, boolean finish);
    }

    private static DownloadObserver instance = null;
    /**
     * Set from outside and read on the UI thread for each posted MANUAL event, so a null listener
     * just skips the callback.
     */
    public ProgressListener listener = null;

    private DownloadObserver(HufHost host) {
        this.host = host;
    }

    /**
     * Lazily creates the singleton; later calls return the existing instance and ignore their host
     * argument.
     */
    public static DownloadObserver getInstance(HufHost host) {
        if (instance == null)
            instance = new DownloadObserver(host);
        return instance;
    }

    /**
     * Keys used to show each error dialog once: several cloud error codes share one category, so
     * UNKNOWN_HOST followed by SOCKET_TIME_OUT produces a single network dialog.
     */
    enum ErrorCategory {
        CLOUD_STORAGE,
        NETWORK_ISSUE,
        ACESS_TOKEN,
        LICENSE_EXPIRED,
        DEVICE_STORAGE,

    }

    /**
     * Categories whose dialog has already been shown; entries are only ever added, so each
     * category's dialog appears at most once for this observer's lifetime.
     */
    private ConcurrentHashMap<ErrorCategory, Boolean> shownErrors = new ConcurrentHashMap<>();

    @Override
    public void update(Observable observable, Object data) {
        // Reads the field once so the null check and the UI-thread runnable both use the same
        // host.
        final HufHost currentHost = host;
        if (currentHost == null)
            return;

        if (observable instanceof DownloadManager) {
            // When the source is a DownloadManager the payload must be a DownloadEvent; any other
            // payload fails this cast.
            final DownloadManager.DownloadEvent event = (DownloadManager.DownloadEvent) data;

            DownloadTask.DownloadMode type = event.category;
            final boolean finished = event.finished;
            final int current = event.current;
            final int total = event.total;
            final int failures = event.failures;
            final float speed = event.speed;
            Exception error = event.error;

            // Negative counts end the update before any dialog or toast; for example, current -1
            // with total 5 is ignored entirely.
            if (current < 0 || total < 0)
                return;

            // Errors are handled for every mode, including AUTO and THUMBNAIL, on the calling
            // thread; only the toast and the listener depend on MANUAL mode.
            if (error != null) {
                Log.i(TAG, "Observer.update with error", error);
                showErrorDialog(error);
            }

            if (type == DownloadTask.DownloadMode.MANUAL) {
                // The event values were copied into finals so the runnable sees this event's state
                // when it later runs on the UI thread.
                currentHost.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Toast choice on the final event: no failures plus an
                        // InterruptedException means cancelled, no failures otherwise means
                        // completed, and any failures mean completed with errors.
                        if (finished) {
                            if (failures == 0) {
                                if (error != null && error instanceof InterruptedException)
                                    Toast.makeText(currentHost, currentHost.getString(R.string.Download_cancelled), Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(currentHost, currentHost.getString(R.string.Downloading_Completed_), Toast.LENGTH_SHORT).show();
                            } else
                                Toast.makeText(currentHost, currentHost.getString(R.string.Download_complete_with_error), Toast.LENGTH_SHORT).show();
                        }
                        // Fires on every MANUAL event, not only the finished one; a speed of 0.25
                        // arrives as 25.0.
                        if (listener != null)
                            listener.onDownloadProgress(current, total, 100d * speed, finished);
                    }
                });
            }
        } else if (observable instanceof UploadManager) {
            // Same flow as for downloads, reading the UploadEvent fields uploaded, failed and
            // progress.
            final UploadManager.UploadEvent event = (UploadManager.UploadEvent) data;

            UploadJob.UploadMode type = event.type;
            final boolean finished = event.finished;
            final int current = event.uploaded;
            final int total = event.total;
            final int failures = event.failed;
            final float speed = event.progress;
            Exception error = event.error;

            if (current < 0 || total < 0)
                return;

            if (error != null) {
                Log.i(TAG, "Observer.update with error", error);
                showErrorDialog(error);
            }

            if (type == UploadJob.UploadMode.MANUAL) {
                currentHost.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (finished) {
                            if (failures == 0) {
                                if (error != null && error instanceof InterruptedException)
                                    Toast.makeText(currentHost, currentHost.getString(R.string.Upload_cancelled), Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(currentHost, currentHost.getString(R.string.Upload_complete), Toast.LENGTH_SHORT).show();
                            } else
                                Toast.makeText(currentHost, currentHost.getString(R.string.Upload_complete_with_error), Toast.LENGTH_SHORT).show();
                        }
                        if (listener != null)
                            listener.onUploadProgress(current, total, 100d * speed, finished);
                    }
                });
            }
        }
    }

    /**
     * Maps a CloudException code to a category and a string resource; other exception types, and
     * codes without a case, are only logged and show no dialog.
     */
    private void showErrorDialog(Exception error) {
        // With no registered dialog controller, nothing is shown and nothing is recorded in
        // shownErrors, so a later error can still show the dialog.
        DialogController dc = (DialogController) host.getJavaScriptInterface("HUFPALWIDGET");
        if (dc == null)
            return;

        ErrorCategory ecId = null;
        int errorId = -1;
        if (error instanceof CloudException) {
            switch (((CloudException) error).code) {
                case UPLOAD_FAIL_LICENSE_EXPIRED: {
                    ecId = ErrorCategory.LICENSE_EXPIRED;
                    errorId = R.string.Upload_failed_license_expired;
                    Log.d(TAG, "ErrorType: " + ((CloudException) error).code);
                    break;
                }
                case UPLOAD_FAIL_STORAGE:
                case STORAGE_EXCEEDED: {
                    ecId = ErrorCategory.CLOUD_STORAGE;
                    errorId = R.string.Upload_failed_run_out_of_space;
                    break;
                }
                case INVALID_ACCESS_TOKEN: {
                    ecId = ErrorCategory.ACESS_TOKEN;
                    errorId = R.string.Operation_failed_Need_sign_in;
                    break;
                }
                case CONNECTION_TIME_OUT:
                case UNKNOWN_HOST:
                case SOCKET_TIME_OUT:
                case SERVICE_TEMPORARILY_UNAVAILABLE: {
                    ecId = ErrorCategory.NETWORK_ISSUE;
                    errorId = R.string.Cannot_connect_to_CL_Drive;
                    break;
                }
                default:
                    Log.d(TAG, "ErrorType: " + ((CloudException) error).code);
                    break;
            }
        } else {
            Log.d(TAG, "ErrorException", error);
        }

        // Checking and recording under one lock keeps two concurrent updates from both showing the
        // dialog for the same category.
        synchronized (shownErrors) {
            if (ecId == null || errorId <= 0) {
                return;
            }
            if (!shownErrors.containsKey(ecId)) {
                shownErrors.put(ecId, true);
                dc.showBlockDialog(errorId);
            }
        }
    }
}
