/*
 * Runs file uploads in an Android service with two separate queues, manual and auto. Each queue
 * has its own pausable pool, created with 10 and 2, plus a task map keyed by file path, statistics
 * and a finish timer. enqueueUpload adds a ChunkedUploadTask to a queue. Task results come back
 * through ListenerProxy to uploadListener, which updates the statistics and retries tasks that ask
 * for it. Once every counted task has succeeded or failed, it schedules a delayed check that
 * reports to UploadManager and resets the queue. A manual upload pauses the auto queue, and
 * battery, Wi-Fi and network observers registered in onCreate pause and resume the queues.
 */
package com.torletro.spark.upload;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.mediacloud.CloudManager;
import com.torletro.spark.browse2.AbstractTask;
import com.torletro.spark.upload.UploadJob.UploadListener;
import com.torletro.spark.upload.UploadJob.UploadMode;
import com.torletro.wonton.CloudPreferences;
import com.torletro.wonton.DeviceEventMonitor;
import com.torletro.wonton.PausableThreadPoolExecutor;

import java.io.File;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class UploadService extends Service {

    static final String TAG = UploadService.class.getSimpleName();

    /**
     * Binder handed to clients that bind to this service.
     */
    public final class LocalBinder extends Binder {
        /**
         * Bound clients reach the running service instance through this field.
         */
        final UploadService service = UploadService.this;
    }

    // Delay before checking whether all jobs are done
    private final long delay = 2000;

    /**
     * Finish-check timers, one per mode. Each is null when no check is pending, because
     * cancelTimer discards a cancelled Timer rather than reusing it.
     */
    private Timer manualTimer = null;
    private Timer autoTimer = null;

    private PausableThreadPoolExecutor manualExecutor = PausableThreadPoolExecutor.create(10);
    private PausableThreadPoolExecutor autoExecutor = PausableThreadPoolExecutor.create(2);

    /**
     * Tasks of the current batch, keyed by File.getPath(). A key already present is rejected as a
     * duplicate, and result callbacks find their task by the name they report.
     */
    private ConcurrentHashMap<String, AbstractTask> manualUploads = new ConcurrentHashMap<String, AbstractTask>();
    private ConcurrentHashMap<String, AbstractTask> autoUploads = new ConcurrentHashMap<String, AbstractTask>();
    /**
     * Runs delayed retries of failed tasks. onDestroy sets it to null, which stops further retries
     * from being scheduled.
     */
    private Timer rescheduleTimer = new Timer("UploadService Re-schedule Timer");

    private UploadStats manualStats = new UploadStats();
    private UploadStats autoStats = new UploadStats();

    /**
     * Device conditions read by canResume. The observers and onCreate refresh wifiAvailable and
     * batteryOk; canResume rereads use3GDataPlan itself.
     */
    private boolean wifiAvailable = true;
    private boolean use3GDataPlan = true;
    private boolean batteryOk = true;

    // This is the object that receives interactions from clients.
    private final IBinder binder = new LocalBinder();

    private ListenerProxy listenerProxy;

    private Observer batteryObserver;
    private Observer wifiObserver;
    private Observer networkObserver;

    public UploadService() {
        super();
        listenerProxy = new ListenerProxy();
        batteryObserver = new Observer() {
            @Override
            public final void update(Observable observable, Object data) {
                // Auto uploads may run while charging, or when the battery is not low.
                batteryOk = DisplayUtils.isCharging(getApplicationContext()) || !DisplayUtils.isBatteryLow(getApplicationContext());
                if (batteryOk) resumeUploads(UploadMode.AUTO);
                else pauseUploads(UploadMode.AUTO);
            }
        };

        wifiObserver = new Observer() {
            @Override
            public final void update(Observable observable, Object data) {
                // Only the auto queue reacts to Wi-Fi changes; manual uploads do not depend on it.
                wifiAvailable = DisplayUtils.checkNetWork(getApplicationContext());
                if (wifiAvailable) resumeUploads(UploadMode.AUTO);
                else pauseUploads(UploadMode.AUTO);
            }
        };
        networkObserver = new Observer() {
            @Override
            public final void update(Observable observable, Object data) {
                // The network event carries a Boolean. True pauses both queues; false resumes
                // manual before auto. The auto resume still passes through canResume, so auto
                // stays paused while a manual batch is open.
                if (!(data instanceof Boolean)) {
                    Log.w(TAG, "Network observer receive update, but data is not Boolean.");
                    return;
                }
                if ((Boolean) data) {
                    pauseUploads(UploadMode.AUTO);
                    pauseUploads(UploadMode.MANUAL);
                } else {
                    resumeUploads(UploadMode.MANUAL);
                    resumeUploads(UploadMode.AUTO);
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "bind UploadService");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DeviceEventMonitor dem = DeviceEventMonitor.getInstance(getApplicationContext(), null);
        dem.addObserverBatteryEvent(batteryObserver);
        dem.addObserverWiFiEvent(wifiObserver);
        dem.addNetworkObserver(networkObserver);
        dem.release();

        batteryOk = DisplayUtils.isCharging(getApplicationContext()) || !DisplayUtils.isBatteryLow(getApplicationContext());
        wifiAvailable = DisplayUtils.checkNetWork(getApplicationContext());

        // Without a network, both queues are paused at creation; a later network event or a resume
        // call starts them again.
        if (!DisplayUtils.isNetworkAvailable(getApplicationContext())) {
            pauseUploads(UploadMode.AUTO);
            pauseUploads(UploadMode.MANUAL);
        }
        Log.v(TAG, "Create upload service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "Destroy upload service");
        resetQueue(UploadMode.MANUAL);
        resetQueue(UploadMode.AUTO);
        DeviceEventMonitor dem = DeviceEventMonitor.getInstance(getApplicationContext(), null);
        dem.deleteObserverBatteryEvent(batteryObserver);
        dem.deleteObserverWiFiEvent(wifiObserver);
        dem.deleteNetworkObserver(networkObserver);
        dem.release();

        // Cancelling the retry timer drops pending retries. onError checks for null, so failures
        // after this point are counted instead of retried.
        if (rescheduleTimer != null) {
            rescheduleTimer.cancel();
            rescheduleTimer.purge();
            rescheduleTimer = null;
        }
    }

    /**
     * Any mode other than AUTO, including null, selects the manual queue, as in getStats and
     * getExecutor.
     */
    final ConcurrentHashMap<String, AbstractTask> getUploads(UploadMode mode) {
        if (mode == UploadMode.AUTO) {
            return autoUploads;
        }
        return manualUploads;
    }

    public final UploadStats getStats(UploadMode mode) {
        if (mode == UploadMode.AUTO) {
            return autoStats;
        }
        return manualStats;
    }

    final ExecutorService getExecutor(UploadMode mode) {
        if (mode == UploadMode.AUTO) {
            return autoExecutor;
        }
        return manualExecutor;
    }

    private void resetQueue(UploadMode mode) {
        getStats(mode).reset();
        getUploads(mode).clear();
    }

    private boolean isAllDone(UploadMode mode) {
        return getStats(mode).isComplete();
    }

    /**
     * Waits `delay` ms before reporting completion, so a new enqueue in that window (which cancels
     * the timer) can extend the batch instead of ending it. A new Timer thread is created for
     * every check because cancelTimer discards the old one. The check holds the service's lock, as
     * enqueueUpload does, so a file enqueued meanwhile is counted before or after the batch ends.
     */
    private synchronized void scheduleFinishCheck(final UploadMode mode, final Exception error) {

        // Cancelling any pending check for this mode first means only the most recently scheduled
        // check can run.
        cancelTimer(mode);

        Timer timer;
        if (mode == UploadMode.AUTO) {
            if (autoTimer == null) {
                autoTimer = new Timer();
            }
            timer = autoTimer;
        } else {
            if (manualTimer == null) {
                manualTimer = new Timer();
            }
            timer = manualTimer;
        }

        timer.schedule(new TimerTask() {
            @Override
            public final void run() {
                synchronized (UploadService.this) {
                    // Rechecked under the lock because the total may have grown since scheduling.
                    // In that case nothing is reported, and the next completing task schedules a
                    // new check.
                    if (isAllDone(mode)) {
                        // Job complete and report
                        Log.v(TAG, "All jobs done at " + mode.name());
                        reportStats(mode, error);
                        resetQueue(mode);
                        // A finished manual batch lets the auto queue resume, still subject to
                        // canResume.
                        if (UploadMode.MANUAL == mode) {
                            resumeUploads(UploadMode.AUTO);
                        }
                    }
                }
            }
        }, delay);
    }

    private synchronized void cancelTimer(UploadMode mode) {
        if (mode == UploadMode.AUTO) {
            if (autoTimer != null) {
                autoTimer.cancel();
                autoTimer.purge();
                autoTimer = null;
            }
        } else {
            if (manualTimer != null) {
                manualTimer.cancel();
                manualTimer.purge();
                manualTimer = null;
            }
        }
    }

    /**
     * When UploadManager.getInstance returns null, nothing is reported.
     */
    final void reportStats(UploadMode mode, Exception error) {
        UploadManager uploadManager = UploadManager.getInstance(getApplicationContext());
        if (uploadManager != null) {
            UploadStats stats = getStats(mode);
            uploadManager.notifyUpdate(mode, isAllDone(mode), stats.getTotal(),
                    stats.getSucceeded(), stats.getFailed(), stats.getProgress(), error);
        }
    }

    /**
     * Counters for one batch. progress is the fraction of work done over the tasks that have not
     * failed: each step counts as step/(total - failed). All access synchronizes on the stats
     * object.
     */
    public final class UploadStats {

        private int total = 0;
        private int succeeded = 0; // number of the files that have been uploaded successfully
        private int failed = 0; // number of the files that cannot be uploaded
        private float progress = 0.f;

        private UploadStats() {
        }

        public final synchronized boolean isComplete() {
            // This also holds when total is 0, so an empty or reset queue counts as complete.
            // canResume relies on that to let auto uploads resume.
            return (succeeded + failed) == total;
        }

        public final synchronized int getTotal() {
            return total;
        }

        /**
         * A new task rescales progress so the work done is spread over one more task. For example,
         * 2 non-failed tasks at 0.5 give 0.5*2/3 ≈ 0.333.
         */
        public final synchronized int incrementTotal() {
            float remain = total - failed;
            float totalInc = remain + 1.f;
            progress *= (remain / totalInc);
            return ++total;
        }

        public final synchronized int getSucceeded() {
            return succeeded;
        }

        public final synchronized int incrementSucceeded() {
            return ++succeeded;
        }

        public final synchronized int getFailed() {
            return failed;
        }

        /**
         * Taking a failed task out of the denominator scales progress up, e.g. 3 remaining at 0.3
         * becomes 0.3*3/2 = 0.45. When the last remaining task fails, progress is kept.
         */
        public final synchronized int incrementFailed() {
            float remain = total - failed;
            float tPlusTotal = remain - 1.f;
            if (tPlusTotal > 0) progress *= (remain / tPlusTotal);
            return ++failed;
        }

        public final synchronized float getProgress() {
            return progress;
        }

        public final synchronized float addProgress(float step) {
            // Each step is divided by the number of non-failed tasks: with total 4 and failed 0, a
            // step of 0.2 adds 0.05. The value passed in is summed as an increment.
            progress += step * (1.f / (total - failed));
            return progress;
        }

        public final synchronized void reset() {
            total = 0;
            succeeded = 0;
            failed = 0;
            progress = 0;
        }
    }

    /**
     * Forwards task results to the upload listener.
     */
    protected final class ListenerProxy {
        final UploadService owner = UploadService.this;

        protected final void reportSuccess(String name, UploadMode mode) {
            // Both calls go to uploadListener, whose methods synchronize on the listener object.
            uploadListener.onComplete(name, mode);
        }

        protected final void reportFailure(String name, UploadMode mode, Exception exception) {
            uploadListener.onError(name, mode, exception);
        }
    }

    /**
     * Null is ignored. Only the executor is paused; tasks stay in the map and the statistics are
     * unchanged.
     */
    protected final void pauseUploads(UploadMode mode) {
        if (mode == null) {
            return;
        }

        if (mode == UploadMode.AUTO) {
            autoExecutor.pause();
        } else {
            manualExecutor.pause();
        }

        Log.v(TAG, "Upload paused: " + mode);
    }

    /**
     * Manual uploads can always resume. Auto uploads need Wi-Fi or the user's mobile-data setting,
     * an acceptable battery, and no open manual batch.
     */
    private boolean canResume(UploadMode mode) {
        if (UploadMode.MANUAL == mode) {
            return true;
        } else if (UploadMode.AUTO == mode) {
            // The user's mobile-data setting is reread on every check, so a changed preference
            // applies at the next resume.
            CloudManager cm = CloudManager.getInstance(getApplicationContext());
            int userId = cm.getUserId();
            cm.release();
            CloudPreferences cp = CloudPreferences.getInstance(getApplicationContext());
            use3GDataPlan = cp.isUse3GDataPlan(userId);
            cp.release();

            if (!use3GDataPlan && !wifiAvailable) return false;
            if (!batteryOk) return false;
            if (!getStats(UploadMode.MANUAL).isComplete()) return false;
            return true;
        } else {
            return true;
        }
    }

    protected final void resumeUploads(UploadMode mode) {
        if (mode == null) {
            return;
        }

        // Without a network nothing resumes, whatever canResume would return.
        if (!DisplayUtils.isNetworkAvailable(getApplicationContext())) {
            Log.v(TAG, "Try resume upload but no network available: " + mode);
            return;
        }

        if (!canResume(mode)) return;

        if (mode == UploadMode.AUTO) {
            autoExecutor.resume();
        } else {
            manualExecutor.resume();
        }

        Log.v(TAG, "Upload resumed: " + mode);
    }

    public final synchronized void enqueueUpload(
            File fullPath, UploadMode uploadMode, Callback<String, Exception> callback) {

        ConcurrentHashMap<String, AbstractTask> activeUploads = getUploads(uploadMode);

        // A path already queued, or waiting for a retry in this mode, is ignored, so one file
        // never raises total twice.
        if (activeUploads.containsKey(fullPath.getPath())) {
            Log.w(TAG, "Upload duplicate file");
            return;
        }

        // Cancelling the pending finish check lets the new file join the current batch instead of
        // the batch being reported as ended.
        cancelTimer(uploadMode);
        getStats(uploadMode).incrementTotal();

        // Manual uploads take priority: the auto queue stays paused until the manual batch
        // finishes or is cancelled.
        if (UploadMode.MANUAL == uploadMode) {
            pauseUploads(UploadMode.AUTO);
        }

        // The task enters the map before it runs, so its result callbacks find it under this key.
        AbstractTask task = new ChunkedUploadTask(getApplicationContext(), fullPath, uploadMode, listenerProxy, callback);
        activeUploads.put(fullPath.getPath(), task);
        getExecutor(uploadMode).execute(task);
        reportStats(uploadMode, null);
    }

    UploadListener uploadListener = new UploadListener() {
        @Override
        public final synchronized void onComplete(String name, UploadMode mode) {
            ConcurrentHashMap<String, AbstractTask> uploads = getUploads(mode);
            // Removing the task first turns a second report for the same task into a no-op. It
            // also ignores a report for a task whose map was already cleared.
            AbstractTask task = uploads.remove(name);
            if (null == task) {
                return;
            }
            Callback<String,Exception> callback = task.getCallback();
            if (callback != null)
                callback.onSuccess(name);

            getStats(mode).incrementSucceeded();
            // The last result schedules the delayed finish check instead of reporting at once; any
            // other result reports the running totals now.
            if (isAllDone(mode)) {
                scheduleFinishCheck(mode, null);
            } else {
                reportStats(mode, null);
            }
        }

        @Override
        public final synchronized void onError(final String name, final UploadMode mode, Exception exception) {
            // An interrupted task is ignored entirely: its map entry, callback and statistics are
            // left as they are.
            if (exception != null && exception instanceof java.lang.InterruptedException)
                return;

            Log.v(TAG, "UpdateListener listener failed : " + name);

            final ConcurrentHashMap<String, AbstractTask> uploads = getUploads(mode);
            final AbstractTask task = uploads.remove(name);
            if (task == null) {
                return;
            }
            // A retryable task keeps its slot in the total and is put back into the map at once,
            // so cancelling the uploads cancels it too; it runs again after 25 s unless cancelled.
            // No failure is counted, so the batch stays incomplete until the retry ends. Once the
            // service is destroyed there is no retry timer, and the failure is counted.
            if (task.shouldRun() && rescheduleTimer != null) {
                uploads.put(name, task);
                rescheduleTimer.schedule(new TimerTask() {
                    @Override
                    public final void run() {
                        if (!task.isCancelled()) {
                            Log.v(TAG, "Retry again: " + name);
                            task.reset();
                            getExecutor(mode).execute(task);
                        }
                    }
                }, 25000); // reschedule 25 seconds later
                return;
            }

            // A failure that is not retried goes to the file's callback and counts as failed,
            // which also rescales progress.
            Callback<String,Exception> callback = task.getCallback();
            if (callback != null)
                callback.onError(exception);

            getStats(mode).incrementFailed();
            if (isAllDone(mode)) {
                scheduleFinishCheck(mode, exception);
            } else {
                reportStats(mode, exception);
            }
        }

        @Override
        public final synchronized void onProgress(String name, UploadMode mode, float percentage) {

            // When a task is cancelled, the progress may still be called.
            // So we should disable reporting progress when a task is cancelled
            ConcurrentHashMap<String, AbstractTask> uploads = getUploads(mode);
            // A task waiting for a retry stays in the map, so progress it reports is still
            // counted.
            AbstractTask task = uploads.get(name);
            if (task == null) {
                return;
            }

            getStats(mode).addProgress(percentage);
            reportStats(mode, null);
        }
    };

    /**
     * Cancels every upload of the mode, then reports the emptied batch as finished, with an
     * InterruptedException to mark the cancellation.
     */
    final void cancelAllUploads(UploadMode mode) {
        // The finish timer is cancelled first, so a pending check cannot report or reset after
        // this cancellation.
        cancelTimer(mode);
        cancelAll(getUploads(mode));
        getStats(mode).reset();
        reportStats(mode, new InterruptedException());
        if (UploadMode.MANUAL == mode) {
            resumeUploads(UploadMode.AUTO);
        }
    }

    /**
     * Calls cancel2 on each task and then clears the map. An exception during the loop is printed,
     * and the clear is skipped.
     */
    static void cancelAll(ConcurrentHashMap<String, AbstractTask> map) {
        if (map == null) return;

        try {
            for (Map.Entry<String, AbstractTask> entry : map.entrySet()) {
                Log.v(TAG, "Cancel " + entry.getKey());
                entry.getValue().cancel2();
            }
            map.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.v(TAG, "Cancel all uploads...Done!");
    }
}
