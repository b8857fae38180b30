/*
 * Runs an Android service that queues downloads, executes them on pausable per-mode thread pools
 * and reports their status back to callers. enqueueMedia and enqueueFile build a downloader and
 * its listener, then enqueueTask records the task in its mode's map under the task URL, counts it,
 * runs it and publishes a counter event to DownloadManager. Each downloader reports codes through
 * StatusListener.onError, which removes ended tasks, updates the mode's TaskCounter, retries
 * failures and, once every issued task has ended, schedules a delayed reset of that mode.
 * CallbackListener layers caller notification on top of that handling. Battery, Wi-Fi and network
 * observers pause and resume the pools, and AUTO may resume only after all MANUAL work has ended.
 */
package com.torletro.spark.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.torletro.callback.ResultCallback;
import com.torletro.huf4android.App;
import com.torletro.huf4android.DisplayUtils;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.util.PathUtils;
import com.torletro.spark.download.DownloadManager.DownloadItem;
import com.torletro.spark.download.DownloadTask.DownloadMode;
import com.torletro.spark.download.DownloadTypes.DownloadType;
import com.torletro.wonton.CloudPreferences;
import com.torletro.wonton.DeviceEventMonitor;
import com.torletro.wonton.MusicPreferences;
import com.torletro.wonton.PausableThreadPoolExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service {
    static final String logTag = DownloadService.class.getSimpleName();
    /**
     * Returned from onBind, so a caller in the same process can reach this service instance
     * through LocalBinder.getService.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * getExecutor picks one of these pools. MANUAL media and thumbnail downloaders share ten
     * threads, other MANUAL tasks run one at a time, AUTO uses two threads and THUMBNAIL uses
     * five.
     */
    private PausableThreadPoolExecutor manualPriorityPool = PausableThreadPoolExecutor.create(10);
    private PausableThreadPoolExecutor manualPool = PausableThreadPoolExecutor.create(1);
    private PausableThreadPoolExecutor autoPool = PausableThreadPoolExecutor.create(2);
    private PausableThreadPoolExecutor thumbnailPool = PausableThreadPoolExecutor.create(5);

    /**
     * Runs completion work (the file-saved hook, the media scan and the result callbacks) so that
     * it stays off the thread that reported code 102.
     */
    private ExecutorService callbackExecutor = Executors.newCachedThreadPool();

    /**
     * Live tasks for each mode, keyed by getUrl. A task stays here until it ends, and removeTask
     * returning non-null is how each end is processed only once. Check-then-act steps lock the map
     * object itself.
     */
    private ConcurrentHashMap<String, DownloadTask> manualTasks = new ConcurrentHashMap<String, DownloadTask>();
    private ConcurrentHashMap<String, DownloadTask> autoTasks = new ConcurrentHashMap<String, DownloadTask>();
    private ConcurrentHashMap<String, DownloadTask> thumbnailTasks = new ConcurrentHashMap<String, DownloadTask>();
    private StatusListener statusListener;
    /**
     * Carries the 5-second delayed retries used when no network is available; onDestroy cancels
     * it.
     */
    private Timer rescheduleTimer = new Timer("DownloadService Re-schedule Timer");
    /**
     * Delay in milliseconds before a mode whose counter is saturated has its counter reset and its
     * map cleared.
     */
    private final long retryDelay = 2000;
    /**
     * Created lazily for each mode. cancelTimer cancels and nulls them, because a cancelled
     * java.util.Timer rejects new tasks and a fresh Timer has to be made for the next reset.
     */
    private Timer manualTimer = null;
    private Timer autoTimer = null;

    /**
     * Only MANUAL and AUTO are counted. THUMBNAIL has no counter, so it never reaches the limit
     * and never publishes events.
     */
    private TaskCounter manualCounter = new TaskCounter();
    private TaskCounter autoCounter = new TaskCounter();

    /**
     * Power counts as fine while charging or while the battery is not low. Each battery event
     * recomputes this and pauses or resumes AUTO only.
     */
    private Observer batteryObserver = new Observer() {
        @Override
        public final void update(Observable observable, Object data) {
            powerOk = DisplayUtils.isCharging(getApplicationContext()) || !DisplayUtils.isBatteryLow(getApplicationContext());
            if (powerOk) {
                resumeDownloads(DownloadMode.AUTO);
            } else {
                pauseDownloads(DownloadMode.AUTO);
            }
        }
    };

    /**
     * Each Wi-Fi event refreshes networkConnected, which canResume reads for AUTO, and pauses or
     * resumes AUTO to match.
     */
    private Observer wifiObserver = new Observer() {
        @Override
        public final void update(Observable observable, Object data) {
            networkConnected = DisplayUtils.checkNetWork(getApplicationContext());
            if (networkConnected) {
                resumeDownloads(DownloadMode.AUTO);
            } else {
                pauseDownloads(DownloadMode.AUTO);
            }
        }
    };

    /**
     * Ignores any update whose data is not a Boolean. On true it pauses AUTO and MANUAL; on false
     * it resumes MANUAL and then AUTO, and both resumes still pass through the checks in
     * resumeDownloads.
     */
    private Observer networkObserver = new Observer() {
        @Override
        public final void update(Observable observable, Object data) {
            if (!(data instanceof Boolean)) {
                Log.w(logTag, "Network observer receive update, but data is not Boolean.");
                return;
            }

            boolean networkAvailable = (Boolean) data;
            if (networkAvailable) {
                pauseDownloads(DownloadMode.AUTO);
                pauseDownloads(DownloadMode.MANUAL);
            } else {
                resumeDownloads(DownloadMode.MANUAL);
                resumeDownloads(DownloadMode.AUTO);
            }
        }
    };

    /**
     * These flags start true until onCreate reads the device state. canResume reloads
     * mobileDataAllowed from the user's preferences on every AUTO resume.
     */
    private boolean mobileDataAllowed = true;
    private boolean networkConnected = true;
    private boolean powerOk = true;

    /**
     * Returns null for any mode other than the three listed. Every caller checks for null and does
     * nothing in that case.
     */
    final ConcurrentHashMap<String, DownloadTask> getTaskMap(DownloadMode mode) {
        if (DownloadMode.MANUAL == mode) {
            return this.manualTasks;
        } else if (DownloadMode.AUTO == mode) {
            return this.autoTasks;
        } else if (DownloadMode.THUMBNAIL == mode) {
            return this.thumbnailTasks;
        } else {
            return null;
        }
    }

    /**
     * THUMBNAIL and other modes get null, so the counting and reporting steps skip them.
     */
    public final TaskCounter getCounter(DownloadMode mode) {
        if (DownloadMode.MANUAL == mode) {
            return this.manualCounter;
        } else if (DownloadMode.AUTO == mode) {
            return this.autoCounter;
        } else {
            return null;
        }
    }

    /**
     * Handles the status codes every downloader reports, not only errors. Its constructor is
     * private, so only this service creates it, either directly or through subclasses.
     */
    class StatusListener implements DownloadCallback {

        private StatusListener() {
        }

        /**
         * A no-op here. CallbackListener overrides it to attach the callback of a duplicate
         * enqueue.
         */
        @Override
        public void onComplete(ResultCallback<DownloadItem, ? extends Exception, Integer> callback) {}

        @Override
        public void onError(final AbstractDownloader task, int retCode, String message) {
            // -101: download error, -100: canceled, 102: complete, 103: progress update
            switch (retCode) {
                // The task has finished. It is counted only if it was still in the map, so a task
                // already removed by cancelTask is not counted again. For example, with 3 issued,
                // 1 failed and this second completion, 2 + 1 >= 3 saturates the mode.
                case 102: {
                    Log.d(logTag, "Download Complete: ticket=" + task.getUrl() + " file=" + task.getLocalPath());
                    if (removeTask(task.getUrl(), task.getMode()) != null) {
                        final DownloadMode mode = task.getMode();
                        TaskCounter counter = getCounter(mode);
                        if (counter != null) {
                            counter.complete();
                        }
                        if (isLimitReached(mode)) {
                            // Drops any pending reset, so each mode has at most one reset waiting.
                            cancelTimer(mode);
                            Timer timer = null;
                            if (DownloadMode.AUTO == mode) {
                                if (autoTimer == null) {
                                    autoTimer = new Timer();
                                }
                                timer = autoTimer;
                            } else if (DownloadMode.MANUAL == mode) {
                                if (manualTimer == null) {
                                    manualTimer = new Timer();
                                }
                                timer = manualTimer;
                            }
                            // Saturation is checked again when the timer fires. The final event is
                            // published before reset so listeners see the totals, and only then
                            // are the counter and map cleared. When MANUAL ends this way, AUTO is
                            // resumed, which canResume permits only after the MANUAL counter is
                            // saturated.
                            timer.schedule(new TimerTask() {
                                @Override
                                public final void run() {
                                    if (isLimitReached(mode)) {
                                        reportError(mode, null);
                                        TaskCounter counter = getCounter(mode);
                                        if (counter != null) {
                                            counter.reset();
                                        }

                                        ConcurrentHashMap<String, DownloadTask> tasks = getTaskMap(mode);
                                        synchronized (tasks) {
                                            tasks.clear();
                                        }
                                        if (DownloadMode.MANUAL == mode) {
                                            resumeDownloads(DownloadMode.AUTO);
                                        }
                                    }
                                }
                            }, retryDelay);
                        } else {
                            // The mode still has tasks running, so only a progress event with the
                            // new counts is published.
                            reportError(mode, null);
                        }
                    }
                    return;
                }
                // Codes other than 102, -100, -101 and 103 are ignored.
                default: {
                    break;
                }
                // The task was canceled. It follows the same path as completion, except that it is
                // counted with fail, which also rescales the weight.
                case -100: {
                    Log.d(logTag, "Download Canceled: ticket=" + task.getUrl() + " file=" + task.getLocalPath());
                    if (removeTask(task.getUrl(), task.getMode()) != null) {
                        final DownloadMode mode = task.getMode();
                        TaskCounter counter = getCounter(mode);
                        if (counter != null) {
                            counter.fail();
                        }

                        if (isLimitReached(mode)) {
                            cancelTimer(mode);
                            Timer timer = null;
                            if (DownloadMode.AUTO == mode) {
                                if (autoTimer == null) {
                                    autoTimer = new Timer();
                                }
                                timer = autoTimer;
                            } else if (DownloadMode.MANUAL == mode) {
                                if (manualTimer == null) {
                                    manualTimer = new Timer();
                                }
                                timer = manualTimer;
                            }
                            timer.schedule(new TimerTask() {
                                @Override
                                public final void run() {
                                    if (isLimitReached(mode)) {
                                        reportError(mode, null);
                                        TaskCounter counter = getCounter(mode);
                                        if (counter != null) {
                                            counter.reset();
                                        }

                                        ConcurrentHashMap<String, DownloadTask> tasks = getTaskMap(mode);
                                        synchronized (tasks) {
                                            tasks.clear();
                                        }
                                        if (DownloadMode.MANUAL == mode) {
                                            resumeDownloads(DownloadMode.AUTO);
                                        }
                                    }
                                }
                            }, retryDelay);
                        } else {
                            reportError(mode, null);
                        }
                    }
                    return;
                }

                // The task is ended when a network is reported available, when it has had 3 or
                // more retries, or when it was canceled. Even then, a THUMBNAIL task with fewer
                // than 3 retries whose last status was also -101 is retried at once instead. For
                // example, a thumbnail at retry 1 with a network is retried, while a music task in
                // the same state ends.
                case -101: {
                    Log.e(logTag, "onStatusUpdate: " + message + " retries=" + task.getRetryCount() + " (" + task.getUrl() + ")");
                    if (DisplayUtils.isNetworkAvailable(getApplicationContext()) || task.getRetryCount() >= 3 || task.canceled.get()) {
                        if (task.getDownloadType() != DownloadType.THUMBNAIL || task.getRetryCount() >= 3 || task.getLastStatus() != -101) {
                            Log.d(logTag, "Download Error: ticket=" + task.getUrl() + " file=" + task.getLocalPath());
                            if (removeTask(task.getUrl(), task.getMode()) != null) {
                                final DownloadMode mode = task.getMode();
                                TaskCounter counter = getCounter(mode);
                                if (counter != null) {
                                    counter.fail();
                                }

                                if (isLimitReached(mode)) {
                                    cancelTimer(mode);
                                    Timer timer = null;
                                    if (DownloadMode.AUTO == mode) {
                                        if (autoTimer == null) {
                                            autoTimer = new Timer();
                                        }
                                        timer = autoTimer;
                                    } else if (DownloadMode.MANUAL == mode) {
                                        if (manualTimer == null) {
                                            manualTimer = new Timer();
                                        }
                                        timer = manualTimer;
                                    }
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public final void run() {
                                            if (isLimitReached(mode)) {
                                                reportError(mode, null);
                                                TaskCounter counter = getCounter(mode);
                                                if (counter != null) {
                                                    counter.reset();
                                                }

                                                ConcurrentHashMap<String, DownloadTask> tasks = getTaskMap(mode);
                                                synchronized (tasks) {
                                                    tasks.clear();
                                                }
                                                if (DownloadMode.MANUAL == mode) {
                                                    resumeDownloads(DownloadMode.AUTO);
                                                }
                                            }
                                        }
                                    }, retryDelay);
                                } else {
                                    reportError(mode, null);
                                }
                            }
                            break;
                        } else {
                            retryDownload(task);
                        }

                    } else {
                        // With no network, retries left and no cancel, the task stays in its map
                        // and is not counted as failed. It runs again after 5 seconds while the
                        // event is published now.
                        rescheduleTimer.schedule(new TimerTask() {
                            @Override
                            public final void run() {
                                retryDownload(task);
                            }
                        }, 5000);
                        reportError(task.getMode(), null);
                    }
                    break;
                }
                // Progress is applied only to a task still in its map, so a late report after
                // removal changes nothing. Each accepted report adds to the weight and publishes
                // it.
                case 103: {
                    ConcurrentHashMap<String, DownloadTask> tasks = getTaskMap(task.getMode());
                    if (tasks != null && tasks.containsKey(task.getUrl())) {
                        DownloadMode mode = task.getMode();
                        TaskCounter counter = getCounter(mode);
                        if (counter != null) {
                            counter.addWeight(task.getProgressIncrement());
                            reportError(mode, null);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Raises the retry count and resets the task, then puts it back under its ticket and runs it
     * again. If another retriable task already holds the ticket, that task is kept and this one is
     * not run; the task's own entry does not count as another.
     */
    private void retryDownload(AbstractDownloader task) {
        if (task != null) {
            Log.v(logTag, "Retry again: " + task.sourcePath);
            // The count goes up before the task is queued again, so the check of 3 or more retries
            // in onError eventually ends the task.
            task.increaseRetryCount();
            task.resetState();
            final String key = task.getUrl();
            ConcurrentHashMap<String, DownloadTask> tasks = getTaskMap(task.getMode());
            ExecutorService executor = getExecutor(task);
            // A mode with no map or no pool cannot rerun the task, so it is dropped here without
            // being reported.
            if (tasks == null || executor == null) {
                return;
            }

            // The lookup and the put are done under the map lock, so no other locked update can
            // insert a different task between them.
            synchronized (tasks) {
                DownloadTask curTask = tasks.get(key);
                if (curTask == null || curTask == task || !curTask.isRetriable()) {
                    tasks.put(key, task);
                } else {
                    return;
                }
            }
            // Runs outside the lock so the map is not held while the pool accepts the task.
            executor.execute(task);
        }
    }

    /**
     * MANUAL, THUMBNAIL and any other mode may always resume. AUTO needs mobile data allowed or
     * networkConnected, needs power to be fine, and needs the MANUAL counter to be saturated,
     * which is also true when nothing has been issued (0 + 0 >= 0). As a side effect it refreshes
     * mobileDataAllowed from the current user's preferences.
     */
    private boolean canResume(DownloadMode mode) {
        if (DownloadMode.MANUAL == mode) {
            return true;
        } else if (DownloadMode.AUTO == mode) {
            CloudManager cloudManager = CloudManager.getInstance(getApplicationContext());
            int currentUserId = cloudManager.getUserId();
            cloudManager.release();

            CloudPreferences cloudPreferences = CloudPreferences.getInstance(getApplicationContext());
            this.mobileDataAllowed = cloudPreferences.isUse3GDataPlan(currentUserId);
            cloudPreferences.release();
            if (!(this.mobileDataAllowed || this.networkConnected)) {
                return false;
            } else if (!this.powerOk) {
                return false;
            } else if (!getCounter(DownloadMode.MANUAL).isSaturated()) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Only AUTO and MANUAL have timers. Nulling the field makes the next scheduler create a new
     * Timer.
     */
    private void cancelTimer(DownloadMode mode) {
        if (DownloadMode.AUTO == mode) {
            if (autoTimer != null) {
                autoTimer.cancel();
                autoTimer.purge();
                autoTimer = null;
            }
        } else if (DownloadMode.MANUAL == mode) {
            if (manualTimer != null) {
                manualTimer.cancel();
                manualTimer.purge();
                manualTimer = null;
            }
        }
    }

    /**
     * True once completed plus failed reaches issued, including when no task was issued at all.
     * Modes without a counter always give false.
     */
    final boolean isLimitReached(DownloadMode mode) {
        TaskCounter counter = getCounter(mode);
        if (counter != null) {
            return counter.isSaturated();
        } else {
            return false;
        }
    }

    /**
     * Publishes the mode's counter snapshot, with e attached, to DownloadManager as a download
     * event. Every call in this service passes null for e. THUMBNAIL is skipped, and the manager
     * instance taken from getInstance is released afterwards.
     */
    final void reportError(DownloadMode mode, Exception e) {
        if (DownloadMode.THUMBNAIL == mode) {
            return;
        }
        DownloadManager manager = DownloadManager.getInstance();
        TaskCounter counter = getCounter(mode);
        if (!(manager == null || counter == null)) {
            manager.notifyDownloadEvent(
                    mode, isLimitReached(mode),
                    counter.getIssued(), counter.getCompleted(), counter.getFailed(),
                    counter.getWeight(), e);
        }
        if (manager != null) {
            manager.release();
        }
    }

    /**
     * Returns the removed task, or null when the ticket was not present or the mode has no map.
     */
    private DownloadTask removeTask(String ticket, DownloadMode mode) {
        ConcurrentHashMap<String, DownloadTask> tasks = getTaskMap(mode);
        if (tasks == null) {
            return null;
        }

        synchronized (tasks) {
            Log.d(logTag, "Remove media download request: " + ticket);
            return tasks.remove(ticket);
        }
    }

    /**
     * Marks the media and thumbnail downloaders, which getExecutor sends to the larger MANUAL
     * pool.
     */
    static boolean isCustomTask(DownloadTask task) {
        return task instanceof MediaDownloader || task instanceof ThumbnailDownloader;
    }

    /**
     * Returns null for any mode outside the three handled, and callers then do not run the task.
     */
    private ExecutorService getExecutor(DownloadTask task) {
        switch (task.getMode()) {
            case MANUAL:
                if (isCustomTask(task)) {
                    return this.manualPriorityPool;
                }
                return this.manualPool;

            case THUMBNAIL:
                return this.thumbnailPool;

            case AUTO:
                return this.autoPool;

            default:
                break;
        }
        return null;
    }

    /**
     * For MANUAL, the priority pool is always paused. The single-thread pool is paused only when a
     * network is available or the Wi-Fi access point is not enabled, so with no network and the
     * access point on, plain manual tasks keep running.
     */
    public final void pauseDownloads(DownloadMode mode) {
        if (mode == DownloadMode.MANUAL) {
            this.manualPriorityPool.pause();
            if (DisplayUtils.isNetworkAvailable(getApplicationContext()) || !DisplayUtils.isWifiApEnabledStatic()) {
                this.manualPool.pause();
            }
        } else if (mode == DownloadMode.AUTO) {
            this.autoPool.pause();
        } else if (mode == DownloadMode.THUMBNAIL) {
            this.thumbnailPool.pause();
        }
    }

    /**
     * Does nothing while no network is available. Otherwise canResume decides, and MANUAL resumes
     * both of its pools together.
     */
    public final void resumeDownloads(DownloadMode mode) {
        if (!DisplayUtils.isNetworkAvailable(getApplicationContext())) {
            Log.v(logTag, "Try resume download but no network available: " + mode);
        } else if (canResume(mode)) {
            if (mode == DownloadMode.MANUAL) {
                this.manualPriorityPool.resume();
                this.manualPool.resume();
            } else if (mode == DownloadMode.AUTO) {
                this.autoPool.resume();
            } else if (mode == DownloadMode.THUMBNAIL) {
                this.thumbnailPool.resume();
            }
        }
    }

    public final void enqueueFile(
            String source,
            File destination,
            DownloadType downloadType,
            DownloadMode downloadMode,
            final ResultCallback<File, Exception, Integer> callback) {
        FileDownloader2 task = new FileDownloader2(source, destination, downloadType, downloadMode);
        // Converts DownloadItem results to their file for the File callback. Errors and results go
        // through the notify methods, while progress calls onProgress directly. The same adapter
        // is handed to enqueueTask, so a duplicate of this ticket attaches it to the existing
        // task's listener.
        ResultCallback adapter = new ResultCallback() {
            @Override
            public final void onError(Object errorObj) {
                Exception e = (Exception) errorObj;
                if (callback != null) {
                    callback.notifyError(e);
                }
            }

            @Override
            public final void onProgress(Object progressObj) {
                Integer percentage = (Integer) progressObj;
                if (callback != null) {
                    callback.onProgress(percentage);
                }
            }

            @Override
            public final void onResult(Object resultObj) {
                DownloadItem item = (DownloadItem) resultObj;
                if (callback != null) {
                    callback.notifyResult(item.file);
                }
            }
        };
        task.setListener(new CallbackListener(adapter));
        enqueueTask(task, adapter);
    }

    public final void enqueueMedia(
            MediaItem downloadItem,
            File destination,
            DownloadMode downloadMode,
            final ResultCallback<DownloadItem, ? extends Exception, Integer> callback) {
        DownloadType downloadType;

        // Any media type other than Music, Photo and Video is queued as UNKNOWN, and the
        // completion step then skips the media scan.
        switch (downloadItem.getMediaType()) {
            case Music:
                downloadType = DownloadType.MUSIC;
                break;
            case Photo:
                downloadType = DownloadType.IMAGE;
                break;
            case Video:
                downloadType = DownloadType.VIDEO;
                break;
            default:
                downloadType = DownloadType.UNKNOWN;
                break;
        }

        AbstractDownloader task;
        // The thumbnail downloader is taken only with a DownloadUtils instance and an item whose
        // metadata has no thumbPath; all others use the media downloader.
        if (DownloadUtils.getInstance() != null && hasNoThumbPath(downloadItem)) {
            task = new ThumbnailDownloader(getApplicationContext(), downloadItem, destination, downloadMode);
        } else {
            task = new MediaDownloader(getApplicationContext(), downloadItem, destination, downloadMode);
        }
        task.setDownloadType(downloadType);
        // Music downloads use a listener that also records the album's folder once the file is
        // saved.
        task.setListener(downloadType == DownloadType.MUSIC ?
                new MusicPathListener(callback) :
                new CallbackListener(callback));
        enqueueTask(task, callback);
    }

    private static boolean hasNoThumbPath(MediaItem item) {
        return item.metadata.getString("thumbPath") == null;
    }

    /**
     * A ticket already present is not queued again. The new callback is attached to the existing
     * task's listener, and nothing is counted or run.
     */
    final void enqueueTask(DownloadTask task, ResultCallback<DownloadItem, ? extends Exception, Integer> callback) {
        DownloadMode mode = task.getMode();
        String ticket = task.getUrl();

        ConcurrentHashMap<String, DownloadTask> tasks = getTaskMap(mode);
        if (tasks == null) {
            return;
        }
        if (tasks.containsKey(ticket)) {
            DownloadCallback listener = tasks.get(ticket).getListener();
            if (!(listener == null || callback == null)) {
                listener.onComplete(callback);
            }
            Log.w(logTag, "Download duplicate file");
            return;
        }

        // Queuing any MANUAL task pauses AUTO first, so manual work takes the network. AUTO comes
        // back through resumeDownloads once the MANUAL counter saturates.
        if (DownloadMode.MANUAL == mode) {
            pauseDownloads(DownloadMode.AUTO);
        }

        synchronized (tasks) {
            Log.d(logTag, "Queuing downloader: " + ticket + " with " + mode.name());
            tasks.put(ticket, task);
        }

        // Any pending delayed reset is cancelled. Otherwise it could fire after this task is
        // counted and clear the map with the task still running.
        cancelTimer(mode);
        TaskCounter counter = getCounter(mode);
        if (counter != null) {
            counter.issue();
        }
        ExecutorService executor = getExecutor(task);
        if (executor != null) {
            // The counter is issued before the task is executed, so a fast completion cannot count
            // a task that was never issued.
            executor.execute(task);
        }
        reportError(mode, null);
    }

    /**
     * Works under the map lock, and removeTask takes the same monitor again, which Java permits
     * for the same thread. Because the task is removed here, its own later -100 report finds
     * nothing in the map and is not counted twice.
     */
    public final void cancelTask(String ticket, DownloadMode mode) {
        ConcurrentHashMap<String, DownloadTask> tasks = getTaskMap(mode);
        if (tasks == null) {
            return;
        }

        synchronized (tasks) {
            DownloadTask task = tasks.get(ticket);
            if (task != null) {
                Log.d(logTag, "Canceled " + ticket);
                removeTask(ticket, mode);
                task.cancel();
                TaskCounter counter = getCounter(mode);
                if (counter != null) {
                    counter.fail();
                }
                reportError(mode, null);
                // Unlike the status handler, a saturated mode is reset at once rather than after
                // retryDelay.
                if (isLimitReached(mode)) {
                    counter.reset();
                    tasks.clear();
                    if (DownloadMode.MANUAL == mode) {
                        resumeDownloads(DownloadMode.AUTO);
                    }
                }
            }
        }
    }

    /**
     * Tracks the issued, completed and failed counts for a mode, plus weight, the combined
     * progress shared across the tasks not yet failed (issued minus failed). Every method is
     * synchronized on the counter.
     */
    public final class TaskCounter {
        private int issued = 0;
        private int completed = 0;
        private int failed = 0;
        private float weight = 0;

        private TaskCounter() {
        }

        public final synchronized boolean isSaturated() {
            // For example, 4 issued with 3 completed and 1 failed gives 3 + 1 >= 4, so the mode is
            // saturated.
            return this.completed + this.failed >= this.issued;
        }

        public final synchronized int getIssued() {
            return this.issued;
        }

        public final synchronized int issue() {
            // Rescales the weight so existing progress is spread over one more task. For example,
            // 2 live tasks at a weight of 50 become 3 live tasks at 33.3.
            weight *= ((float) issued - failed) / ((float) issued - failed + 1);
            return ++this.issued;
        }

        public final synchronized int getCompleted() {
            return this.completed;
        }

        public final synchronized int complete() {
            return ++this.completed;
        }

        public final synchronized int getFailed() {
            return this.failed;
        }

        public final synchronized int fail() {
            // Spreads the weight over one fewer live task. For example, 3 live tasks at a weight
            // of 30 become 2 at 45. When no more than one task was live, the weight drops to 0.
            if (issued - failed > 1) {
                weight *= ((float) issued - failed) / ((float) issued - failed - 1);
            } else {
                weight = 0;
            }
            return ++this.failed;
        }

        public final synchronized float getWeight() {
            return this.weight;
        }

        public final synchronized float addWeight(float increment) {
            // Each task's increment counts as its share of the live tasks. For example, with 2
            // live tasks an increment of 50 adds 25.
            final float share = 1f / (float) (issued - failed);
            weight += increment * share;
            return weight;
        }

        public final synchronized void release() {
            // Lowers the issued count without going below zero.
            if (this.issued > 0) {
                --this.issued;
            }
        }

        public final synchronized void reset() {
            this.issued = 0;
            this.completed = 0;
            this.failed = 0;
            this.weight = 0;
        }
    }

    /**
     * After a music file is saved, maps the album title plus the artist to the file's parent
     * directory, both in DownloadManager's shared map and in MusicPreferences. The first saved
     * track for a key sets the folder, and later tracks do not overwrite it.
     */
    final class MusicPathListener extends CallbackListener {
        private MusicPathListener(ResultCallback<DownloadItem, ? extends Exception, Integer> callback) {
            super(callback);
        }

        @Override
        protected final void onFileSaved(AbstractDownloader task) {
            MediaItem item = task.getMediaItem();
            if (item == null) {
                return;
            }

            String albumTitle = item.metadata.getString("albumTitle");
            String artist = item.metadata.getString("artist");
            String key = albumTitle + artist;
            String value = PathUtils.getParentDirectory(task.getLocalPath());
            DownloadManager manager = DownloadManager.getInstance();
            ConcurrentHashMap<String, String> musicFolderPathMap2 = DownloadManager.getMusicFolderPathMap2();

            // Check the music mapping is exist or not.
            // If the music mapping isn't exist and key is available, put music mapping into related collection.
            if (!musicFolderPathMap2.containsKey(key) && key != null && value != null) {
                Log.d(DownloadService.logTag, "updateDownloadPathMap, put mapping " + key);
                musicFolderPathMap2.put(key, value);
                MusicPreferences.getInstance(App.getAppContext()).setMusicFolderPath(key, value);
            }

            manager.release();
        }
    }

    /**
     * Keeps every callback that should hear about one download. The first comes from the
     * constructor, and others are added through onComplete when the same ticket is enqueued again.
     */
    class CallbackListener extends StatusListener {
        ArrayList<ResultCallback<DownloadItem, ? extends Exception, Integer>> callbacks = new ArrayList<ResultCallback<DownloadItem, ? extends Exception, Integer>>();

        CallbackListener(ResultCallback<DownloadItem, ? extends Exception, Integer> callback) {
            this.callbacks.add(callback);
        }

        @Override
        public final void onComplete(ResultCallback<DownloadItem, ? extends Exception, Integer> callback) {
            if (this.callbacks == null) {
                this.callbacks = new ArrayList<ResultCallback<DownloadItem, ? extends Exception, Integer>>();
            }
            this.callbacks.add(callback);
        }

        @Override
        public final void onError(final AbstractDownloader downloader, final int code, final String message) {
            // The base handling runs first, so the map removal or retry decision is already made
            // when the code below checks the map.
            super.onError(downloader, code, message);

            // A non-canceled error that the base class left under its ticket is still being
            // retried, so callers are not told yet; one it ended is final.
            if (code == -101 && !downloader.canceled.get()) {
                ConcurrentHashMap<String, DownloadTask> tasks = getTaskMap(downloader.getMode());
                if (tasks != null && tasks.get(downloader.getUrl()) == downloader) {
                    return;
                }
            }
            // Failures and cancels reach callers as a null error.
            switch (code) {
                case -101:
                case -100:
                    for (int i = 0; i < this.callbacks.size(); i++) {
                        ResultCallback resultCallback = this.callbacks.get(i);
                        if (resultCallback != null) {
                            resultCallback.notifyError(null);
                        }
                    }
                    return;

                case 102: {
                    // Completion runs on callbackExecutor. It calls the onFileSaved hook, asks for
                    // a media scan of music, video and image files, and then gives each callback
                    // its own new DownloadItem.
                    callbackExecutor.execute(new Runnable() {
                        @Override
                        public final void run() {
                            onFileSaved(downloader);
                            DownloadType type = downloader.getDownloadType();
                            switch (type) {
                                case MUSIC:
                                case VIDEO:
                                case IMAGE:
                                    DownloadUtils.scanMediaFile(getApplicationContext(), downloader.getLocalPath());
                                    break;
                                default:
                                    Log.w(logTag, "Need DownloadTaskHelper scan media file for type = " + type + " ?");
                                    break;
                            }

                            for (int i = 0; i < callbacks.size(); i++) {
                                ResultCallback resultCallback = callbacks.get(i);
                                if (resultCallback != null) {
                                    resultCallback.notifyResult(new DownloadItem(
                                            downloader.getSource(), downloader.getLocalPath(), code, message, downloader.getExtraInfo()));
                                }
                            }
                        }
                    });
                }
                return;

                case 103: {
                    // Passes the downloader's current progress, not the increment that was added
                    // to the counter weight.
                    for (int i = 0; i < this.callbacks.size(); i++) {
                        ResultCallback resultCallback = this.callbacks.get(i);
                        if (resultCallback != null) {
                            resultCallback.notifyProgress(downloader.getProgress());
                        }
                    }
                }
            }
        }

        /**
         * A hook for subclasses, called on callbackExecutor before the media scan and the result
         * callbacks.
         */
        protected void onFileSaved(AbstractDownloader task) {
        }
    }

    /**
     * Registers the device observers before reading the initial power and network state. If no
     * network is available, both AUTO and MANUAL start paused.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        DeviceEventMonitor monitor = DeviceEventMonitor.getInstance(getApplicationContext(), null);
        monitor.addObserverBatteryEvent(batteryObserver);
        monitor.addObserverWiFiEvent(wifiObserver);
        monitor.addNetworkObserver(networkObserver);
        monitor.release();

        this.statusListener = new StatusListener();

        this.powerOk = DisplayUtils.isCharging(getApplicationContext()) || !DisplayUtils.isBatteryLow(getApplicationContext());
        this.networkConnected = DisplayUtils.checkNetWork(getApplicationContext());

        if (!DisplayUtils.isNetworkAvailable(getApplicationContext())) {
            pauseDownloads(DownloadMode.AUTO);
            pauseDownloads(DownloadMode.MANUAL);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("LocalService", "Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Unregisters the same observers that onCreate added, then stops every pool with shutdownNow,
     * which interrupts running downloads, and cancels the retry timer.
     */
    @Override
    public void onDestroy() {
        DeviceEventMonitor monitor = DeviceEventMonitor.getInstance(getApplicationContext(), null);
        monitor.deleteObserverBatteryEvent(batteryObserver);
        monitor.deleteObserverWiFiEvent(wifiObserver);
        monitor.deleteNetworkObserver(networkObserver);
        monitor.release();

        if (manualPriorityPool != null) {
            manualPriorityPool.shutdownNow();
            manualPriorityPool = null;
        }
        if (manualPool != null) {
            manualPool.shutdownNow();
            manualPool = null;
        }
        if (autoPool != null) {
            autoPool.shutdownNow();
            autoPool = null;
        }
        if (thumbnailPool != null) {
            thumbnailPool.shutdownNow();
            thumbnailPool = null;
        }
        if (rescheduleTimer != null) {
            rescheduleTimer.cancel();
            rescheduleTimer.purge();
            rescheduleTimer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Lets same-process clients that bind through onBind get this service instance directly.
     */
    public final class LocalBinder extends Binder {
        DownloadService getService() {
            return DownloadService.this;
        }
    }
}
