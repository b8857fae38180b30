/*
 * Keeps a local SQLite copy of one user's cloud media tree in step with the server and answers
 * browse queries from that copy. One reference-counted instance is shared. The constructor opens
 * the database and restores the stored session on executor, and authorize2 records a user and
 * starts a sync. startSync checks the heartbeat, fetches pages in parallel into temp_changes
 * through ChangesApplier, swaps them into changes and reschedules AutoSyncTimerTask. Most public
 * calls queue a task that checks the session and waits for a running sync before reading the
 * cache; results return through callbacks and events.
 */
package com.torletro.mediacloud;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.cache.CacheManager;
import com.torletro.callback.Callback;
import com.torletro.callback.ResultCallback;
import com.torletro.mediacloud.auth.SignInActivity;
import com.torletro.mediacloud.cache.ChangesDbHelper;
import com.torletro.mediacloud.cache.UsersSchema;
import com.torletro.mediacloud.events.CloseEvent;
import com.torletro.mediacloud.events.EventHandler;
import com.torletro.mediacloud.events.LogoutEvent;
import com.torletro.mediacloud.events.MediaEvent;
import com.torletro.mediacloud.events.OpenEvent;
import com.torletro.mediacloud.events.ProgressEvent;
import com.torletro.mediacloud.events.SyncEvent;
import com.torletro.mediacloud.model.ActionType;
import com.torletro.mediacloud.model.HeartBeat;
import com.torletro.mediacloud.model.HeartbeatConfig;
import com.torletro.mediacloud.model.MediaItem;
import com.torletro.mediacloud.model.MediaItemList;
import com.torletro.mediacloud.model.ConfigModel;
import com.torletro.mediacloud.model.MediaMetadata;
import com.torletro.mediacloud.model.MetadataList;
import com.torletro.mediacloud.model.MediaType;
import com.torletro.mediacloud.model.MobileUploadPlaylist;
import com.torletro.mediacloud.model.PlaylistType;
import com.torletro.mediacloud.network.ApiRequest;
import com.torletro.mediacloud.util.PathUtils;
import com.torletro.playlist.PlaylistStore;
import com.torletro.spark.download.DownloadManager;
import com.torletro.spark.download.DownloadTypes;
import com.torletro.spark.browse2.PriorityThreadFactory;
import com.torletro.spark.upload.UploadManager;
import com.torletro.util.BitmapUtil;
import com.torletro.util.MediaResourceHelper;
import com.torletro.wonton.CloudPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.HttpUriRequest;

public class CloudManager {
    /**
     * Log tag used by this class and by the task classes that log on its behalf.
     */
    public static final String TAG = "e";

    /**
     * Cached thread pool on which the constructor's startup task, the public entry points and the
     * sync task run; release interrupts its tasks with shutdownNow and sets it to null, so calls
     * made after the final release find no executor.
     */
    public ExecutorService executor;
    /**
     * The application context, so the long-lived singleton does not keep an Activity alive;
     * release sets it to null and the constructor's startup task checks for that.
     */
    public Context context;

    /**
     * Assigned by the constructor's startup task on executor, so it stays null until that task has
     * run; release closes it and sets it to null.
     */
    public CloudDatabase cache;
    /**
     * User info from the last successful authorize2, or null when signed out or after a failed
     * authorization; together with authFuture it tells restoreSession that a session is already
     * open, and sync code reads the user id from it.
     */
    HeartbeatConfig userInfo;
    /**
     * Persisted per-user revisions: the cloud revision is the last server revision applied
     * locally, and the cloud start revision is the server start revision recorded at the first
     * fetch or the last flush.
     */
    private CloudPreferences revisionStore;
    /**
     * Future of the running sync task; startSync replaces it, the task's finally sets it to null,
     * and waitForSync blocks on it so queries read a finished table.
     */
    private Future<Void> syncFuture = null;
    private Future<HeartbeatConfig> authFuture = null;
    /**
     * Timer and task for the periodic sync; startAutoSync replaces both and stopTimers cancels
     * both.
     */
    private Timer autoSyncTimer;
    private TimerTask autoSyncTask;

    /**
     * Shared instance and the number of getInstance calls not yet matched by release; both change
     * only under the CloudManager class lock.
     */
    private static CloudManager instance;
    private static int refCount;
    /**
     * Handlers keyed by the simple class name of the event they accept; every access synchronizes
     * on this map.
     */
    private HashMap<String, HashSet<EventHandler<? extends MediaEvent>>> listeners;

    /**
     * Stores the application context and starts the pool, then opens the database, reads the
     * signed-in user and restores the session on the pool, so construction returns without waiting
     * for disk or network.
     */
    private CloudManager(Context context) {
        Log.v(TAG, "Construct instance");
        this.context = context.getApplicationContext();
        this.executor = Executors.newCachedThreadPool(new PriorityThreadFactory("CLM-thread-pool"));
        this.revisionStore = CloudPreferences.getInstance(this.context);
        this.listeners = new HashMap<String, HashSet<EventHandler<? extends MediaEvent>>>();

        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // release may already have cleared the context before this task gets a thread.
                    if (CloudManager.this.context == null) return;
                    CloudManager.this.cache = new CloudDatabase(CloudManager.this.context);
                    ContentValues user = UsersSchema.getSignInUser(cache.database);
                    // -1 when no users row is marked signed in; any other id lets ensureSession
                    // pass without authorizing.
                    userId = user == null ? -1 : user.getAsInteger("userId");
                    // A missing token or a rejected authorization is only logged, so the manager
                    // starts signed out instead of failing.
                    restoreSession();
                } catch (Exception e) {
                    Log.w(TAG, "initAPI failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Creates the instance on first use and counts every call, so each call must be paired with
     * one release; later calls ignore their context argument and return the existing instance.
     */
    public static synchronized CloudManager getInstance(Context context) {
        if (instance == null) {
            instance = new CloudManager(context);
        }
        refCount++;
        return instance;
    }

    /**
     * Decrements the count and tears down only when it reaches zero: interrupts pool tasks,
     * releases the preferences, closes the database, empties the listener map and cancels the
     * timers. Example: after two getInstance calls, the first release leaves refCount at 1 and
     * changes nothing else.
     */
    public synchronized void release() {
      // Taking the class lock makes the count change atomic with getInstance, which is a static
      // synchronized method holding the same lock.
      synchronized (CloudManager.class) {
        if (--refCount > 0)
            return;
        // Reached only with refCount at or below zero; a negative value means more releases than
        // acquisitions and is clamped back to zero.
        if (refCount < 0) {
            Log.w(TAG, "Warning, reference count is less than zero.");
            refCount = 0;
        }
        // Clearing the static reference makes the next getInstance build a new manager instead of
        // returning this torn-down one.
        instance = null;
        Log.v(TAG, "Destroy instance");

        context = null;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        if (revisionStore != null) {
            revisionStore.release();
            revisionStore = null;
        }
        if (cache != null) {
            cache.close();
            cache = null;
        }
        synchronized (listeners) {
            // Handlers and keys are removed through their iterators so the map is emptied in place
            // while its lock is held.
            for (Iterator<String> iterator = listeners.keySet().iterator(); iterator.hasNext(); ) {
                String eventName = iterator.next();
                HashSet<EventHandler<? extends MediaEvent>> handlers = listeners.get(eventName);
                for (Iterator<EventHandler<? extends MediaEvent>> handlerIterator = handlers.iterator(); handlerIterator.hasNext(); ) {
                    handlerIterator.next();
                    handlerIterator.remove();
                }
                iterator.remove();
            }
        }

        stopTimers();
      }
    }

    /**
     * The key is the simple name of handler.eventClass and must equal the key dispatchEvent builds
     * from the event's runtime class, so a handler for a parent class is not called for a subclass
     * event. Adding a handler equal to one already registered for that event changes nothing,
     * because the set keeps one copy.
     */
    public final void addListener(EventHandler<? extends MediaEvent> handler) {
        final String eventName = handler.eventClass.getSimpleName();
        synchronized (listeners) {
            HashSet<EventHandler<? extends MediaEvent>> handlers = listeners.get(eventName);
            if (handlers == null) {
                handlers = new HashSet<EventHandler<? extends MediaEvent>>();
                listeners.put(eventName, handlers);
            }
            handlers.add(handler);
        }
        Log.v(TAG, "addListener: " + eventName);
    }

    <E extends MediaEvent> void dispatchEvent(final E event) {
        // Handlers run synchronously on the dispatching thread, in HashSet order, while the
        // listeners lock is held; the unchecked cast relies on the key having been built from the
        // handler's own event class.
        final String eventName = event.getClass().getSimpleName();
        synchronized (listeners) {
            final HashSet<EventHandler<? extends MediaEvent>> handlers = listeners.get(eventName);
            if (handlers == null)
                return;
            for (Iterator<EventHandler<? extends MediaEvent>> iterator = handlers.iterator(); iterator.hasNext(); ) {
                EventHandler<E> handler = (EventHandler<E>) iterator.next();
                handler.handle(event);
            }
        }
    }

    /**
     * Resets the local copy when its revision history no longer matches the server: deletes cached
     * files of /PDVD/ items, removes the user's change rows after revision 0, stores the server's
     * start revision, resets the cloud revision to 0 and sends a ProgressEvent. fetchSyncMetadata
     * then loops, and with revision 0 the following sync runs as a first full fetch.
     */
    private void flushCloudDatabase(int startRevision) {
        Log.v(TAG, "flushCloudDatabase: startRevision will update to rev: " + startRevision);
        final int userId = userInfo.getInt("userId");
        List<MediaItem> list;

        // release cache files under PDVD/
        for (int offset = 0; ; ++offset) {
            // Reads 400 items per call at increasing offsets and stops at the first empty result.
            list = cache.queryChanges(userId, "/PDVD/", CloudDatabase.SortOrder.ASC, 400, offset).items;
            if (list.size() == 0) break;
            for (Iterator<MediaItem> iterator = list.iterator(); iterator.hasNext(); ) {
                MediaItem item = iterator.next();
                deleteCacheFile(item);
            }
        }
        // clear local changes
        list = Collections.emptyList();
        SQLiteDatabase db = cache.database;
        db.beginTransaction();
            // A cutoff of revision 0 removes this user's change rows after revision 0 inside one
            // transaction.
            ChangesDbHelper.deleteChangesAfterRevision(db, userId, 0);
            SQLiteStatement statement = db.compileStatement("DELETE FROM changes WHERE userId = ? AND path = ? ");
            for (Iterator<MediaItem> iterator = list.iterator(); iterator.hasNext(); ) {
                MediaItem item = (MediaItem) iterator.next();
                if (item.getAction() == ActionType.DELETE) {
                    ChangesDbHelper.bindUserIdAndNullableString(statement, userId, item.getString("path"));
                } else {
                    ChangesDbHelper.upsertChange(db, "changes", userId, item);
                }
            }
            statement.close();

            db.setTransactionSuccessful();
        db.endTransaction();

        // Setting the cloud revision to 0 below sends fetchSyncMetadata's next pass into the
        // first-fetch branch and makes startSync skip delete records during the refetch.
        revisionStore.setCloudStartRevision(userId, startRevision);
        revisionStore.setCloudRevision(userId, 0);
        dispatchEvent(new ProgressEvent(this, userId));
    }

    /**
     * Removes the cached file of one item through CacheManager; used by the flush, the sync
     * cleanup and file deletion.
     */
    void deleteCacheFile(MediaItem mediaItem) {
        CacheManager.deleteCacheFile(context, mediaItem);
    }

    /**
     * With checkUser false the session is checked through restoreSession on every call; with true
     * that check runs only when no user id is known (userId <= 0). Completion with null means a
     * session is open, and failure carries the CloudException from restoreSession.
     */
    public final void checkSignedIn(final boolean checkUser, final Callback<Void, CloudException> callback) {
        Log.v(TAG, "isSignedIn");
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!checkUser || CloudManager.this.userId <= 0) {
                        restoreSession();
                    }
                    callback.complete(null);
                } catch (Exception e) {
                    Log.e(TAG, "isSignedIn failed: " + e.getMessage());
                    callback.fail(CloudException.fromException(e));
                }
            }
        });
    }

    /**
     * Initializes the client on the pool, then starts SignInActivity for a result from the given
     * activity; the same constant is sent as the sign-in type extra and as the request code, so
     * the caller's onActivityResult must compare against it. Errors are only logged.
     */
    public final void signIn(final Activity activity) {
        Log.v(TAG, "signIn");
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaCloudClient.getInstance(CloudManager.this.context).initialize();

                    Intent intent = new Intent(CloudManager.this.context, SignInActivity.class);
                    intent.putExtra("_intent_cse_sign_in_type_", 5203001);
                    activity.startActivityForResult(intent, 5203001);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot do sign-in flow", e);
                }
            }
        });
    }

    /**
     * Blocks on the client's authorize future, records the returned user as the signed-in users
     * row, sets userId and queues a sync, then returns the user info. On failure it clears
     * authFuture and userInfo; an INVALID_ACCESS_TOKEN error for a known user also signs that user
     * out locally and sets userId to -1 before the CloudException is rethrown.
     */
    final HeartbeatConfig authorize2(final String accessToken) throws CloudException {
        Log.v(TAG, "authorize(2)");

        // This exception is unchecked, so callers that catch only CloudException, such as
        // SignInTask, let it propagate.
        if (TextUtils.isEmpty(accessToken)) {
            throw new IllegalArgumentException("authorize without access token");
        }
        try {
            this.authFuture = MediaCloudClient.getInstance(this.context).authorize(accessToken);
            this.userInfo = this.authFuture.get();

            Log.v(TAG, "saveUserInfo");
            if (this.userInfo != null) {
                SQLiteDatabase db = this.cache.database;
                // Existing users are signed out before this user's row is written with isSignIn
                // set.
                UsersSchema.signOutUsers(db);
                ContentValues values = new ContentValues();
                values.put("userId", this.userInfo.getInt("userId"));
                values.put("displayName", this.userInfo.getString("email"));
                values.put("isSignIn", Boolean.TRUE);
                values.put("accessToken", this.userInfo.getString("accessToken"));
                try {
                    if (db.insertOrThrow("users", null, values) < 0L) {
                        Log.v(UsersSchema.TAG, "insert failed");
                    }
                } catch (SQLiteConstraintException constraintException) {
                    values.remove("userId");
                    if (db.update("users", values, "userId = ?", new String[]{String.valueOf(this.userInfo.getInt("userId"))}) <= 0) {
                        Log.v(UsersSchema.TAG, "No record update");
                    }
                }
                this.userId = this.userInfo.getInt("userId");
            }

            Log.v(TAG, "syncChanges after authorized");
            // startSync only submits the task, so authorize2 returns without waiting for the sync
            // to run.
            startSync();
            return this.userInfo;
        } catch (Exception e) {
            Log.e(TAG, "authorize failed: " + e.getMessage());
            this.authFuture = null;
            this.userInfo = null;

            CloudException ex = CloudException.fromException(e);
            // Only a rejected token drops the stored sign-in; network and other errors keep it so
            // a later restoreSession can retry with the same token.
            if (ex.code == ErrorCode.INVALID_ACCESS_TOKEN && this.userId > 0) {
                UsersSchema.signOutUsers(this.cache.database);
                this.userId = -1;
            }
            throw ex;
        }
    }

    private void stopAutoSyncTask() {
        if (this.autoSyncTask != null) {
            this.autoSyncTask.cancel();
            this.autoSyncTask = null;
        }
    }

    /**
     * Cancels the task, then the timer thread; purge drops cancelled tasks from the timer's queue.
     * Called before every reschedule, at the start of a sync, on sign-out and on release.
     */
    private void stopTimers() {
        stopAutoSyncTask();
        if (this.autoSyncTimer != null) {
            this.autoSyncTimer.cancel();
            this.autoSyncTimer.purge();
            this.autoSyncTimer = null;
        }
    }

    /**
     * Id of the current user, or -1 when none; read by queries and event dispatch, while sync code
     * reads the id from userInfo instead. It is set at startup from the users table and by
     * authorize2, and reset by signOut or a rejected token.
     */
    int userId = -1;
    /**
     * Synchronized so concurrent tasks authorize one at a time; returns at once when authFuture
     * and userInfo are both set, otherwise re-authorizes with the token stored in the database and
     * throws NOT_AUTHORIZE when none is stored.
     */
    final synchronized void restoreSession() throws CloudException {
        if (this.authFuture != null && this.userInfo != null) return;
        final String accessToken = this.cache.getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            throw new CloudException(ErrorCode.NOT_AUTHORIZE, "Last signed-in user not found");
        }
        this.userInfo = authorize2(accessToken);
    }

    /**
     * A lighter check than restoreSession: any known userId, including one read from the database
     * at startup before authorization finished, counts as signed in, so queries can read the local
     * copy without contacting the server.
     */
    final synchronized void ensureSession() throws CloudException {
        if (this.userId >= 0) return;
        restoreSession();
    }

    /**
     * Restores the session, then asks the server for a heartbeat relative to the locally stored
     * cloud revision; callers read hasChanged, latestRevision, startRevision and purgeTo from it.
     * Every failure is rethrown as a CloudException.
     */
    private HeartBeat fetchHeartBeat() throws CloudException {
        Log.v(TAG, "tickHeartBeat");

        HeartBeat heartBeat;
        try {
            restoreSession(); // ensure session.
            final int revision = this.revisionStore.getCloudRevision(this.userInfo.getInt("userId"));
            heartBeat = (HeartBeat) MediaCloudClient.getInstance(this.context).heartBeat(revision).get();
            if (heartBeat.getBoolean("hasChanged")) {
                Log.i(TAG, "Revision from " + revision + " changed to " + heartBeat.getInt("latestRevision") + " after heart beat");
            } else {
                Log.i(TAG, "Revision didn't change since " + revision + " after heart beat");
            }
        } catch (Exception e) {
            Log.e(TAG, "tickHeartBeat failed: " + e.getMessage());
            throw CloudException.fromException(e);
        }
        return heartBeat;
    }

    /**
     * Returns at once when no sync is running; otherwise blocks until it ends. Errors and
     * cancellation are only logged, so a failed sync does not fail the query that waited for it.
     */
    final void waitForSync() {
        // Wait for sync completed
        if (this.syncFuture != null) {
            try {
                this.syncFuture.get();
            } catch (Exception e) {
                Log.e(TAG, "_waitForSyncTask failed", e);
            }
        }
    }

    /**
     * Cancels a running sync with interruption and submits a new one. The task stops the timers,
     * sends CloseEvent, checks the heartbeat, fetches page 1 to learn the page count, fans pages
     * 2..n out to a six-thread pool, and waits on its own thread until ChangesApplier reports the
     * end. Its finally clears syncFuture and reschedules the timer whether the sync succeeded,
     * failed or found nothing to do.
     */
    public final void startSync() {
        Log.v(TAG, "syncChanges");

        if (this.syncFuture != null) {
            this.syncFuture.cancel(true);
        }
        this.syncFuture = this.executor.submit(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    stopTimers();
                    dispatchEvent(new CloseEvent(CloudManager.this, CloudManager.this.userId));

                    // 1. Check the cloud revision
                    HeartBeat heartBeat = CloudManager.this.fetchSyncMetadata();
                    // null means the local copy is already current and fetchSyncMetadata has
                    // already sent OpenEvent; the finally block still runs.
                    if (heartBeat == null) return null;

                    // 2. Fetch all the metadata when change detected
                    final int latestRevision = heartBeat.getInt("latestRevision");
                    final int purgeTo = heartBeat.getInt("purgeTo");
                    final int cloudRevision = CloudManager.this.revisionStore.getCloudRevision(CloudManager.this.userInfo.getInt("userId"));
                    // A cloud revision of 0 means a first full fetch, where delete records have
                    // nothing to remove locally and are skipped.
                    final boolean shouldSkipDeletedItems = cloudRevision == 0;
                    // This thread is the monitor that ChangesApplier notifies when the last page
                    // is applied or the sync is aborted.
                    final Thread syncThread = Thread.currentThread();
                    final ChangesApplier applier = new ChangesApplier(syncThread, shouldSkipDeletedItems, cloudRevision, latestRevision, purgeTo);

                    // 3. Fetch change list page by page.
                    final ExecutorService service = Executors.newFixedThreadPool(6, new PriorityThreadFactory("CLM-changes-thread-pool"));
                    // Handles pages 2..n: each page is applied to temp_changes, and a failed page
                    // aborts the whole sync.
                    final Callback<MediaItemList, CloudException> partialCallback = new Callback<MediaItemList, CloudException>() {
                        @Override
                        public void onComplete(MediaItemList partialResult) {
                            applier.applyChunk(partialResult);
                        }
                        @Override
                        public void onError(CloudException e) {
                            Log.w(TAG, "syncChanges warning: Abort cause of getPartialChanges failed");
                            applier.abortSync();
                        }
                    };
                    // 3-1. Fetch first page.
                    ChangesDbHelper.dropTempChanges(CloudManager.this.cache.database);

                    SQLiteDatabase db = CloudManager.this.cache.database;
                    // The columns must match changes in count and order, because the swap copies
                    // rows with INSERT OR REPLACE INTO changes SELECT * FROM temp_changes; path is
                    // compared case-insensitively, as is the /PDVD/ prefix test in applyChunk.
                    String createTable = "CREATE TABLE " +
                            "temp_changes" + " (" +
                            "userId" + " INTEGER NOT NULL, " +
                            "path" + " TEXT NOT NULL COLLATE NOCASE, " +
                            "revision" + " INTEGER NOT NULL, " +
                            "md5" + " TEXT COLLATE NOCASE, " +
                            "isDeleted" + " INTEGER, " +
                            "isDir" + " INTEGER, " +
                            "mediaType" + " TEXT COLLATE NOCASE, " +
                            "mimeType" + " TEXT COLLATE NOCASE, " +
                            "albumTitle" + " TEXT COLLATE NOCASE, " +
                            "albumArtist" + " TEXT COLLATE NOCASE, " +
                            "artist" + " TEXT COLLATE NOCASE, " +
                            "groupDate" + " TEXT, " +
                            "trackNumber" + " INTEGER, " +
                            "displayName" + " TEXT COLLATE NOCASE, " +
                            "metadata" + " TEXT, " +
                            "playlistType" + " TEXT COLLATE NOCASE, " +
                            "isSync" + " INTEGER, " +
                            "itemDate" + " INTEGER, " +
                            "PRIMARY KEY (" +
                            "userId" + ", " +
                            "path" +
                            ") " +
                            "); ";
                    String queryString = createTable;
                    db.execSQL(queryString);

                    // Page 1 is fetched on its own because its totalSize decides how many further
                    // pages to request.
                    CloudManager.this.submitPartialChanges(service, cloudRevision, heartBeat.getInt("latestRevision"), 1, new Callback<MediaItemList, CloudException>() {
                        @Override
                        public void onComplete(MediaItemList partialResult) {
                            if (applier.abort.get()) return;

                            int totalCount = partialResult.getInt("totalSize");
                            applier.setTotalCount(totalCount);

                            // Pages hold 400 items: totalSize 1001 gives 1001 / 400 = 2, plus one
                            // for the remainder of 201, so 3 pages. totalSize 0 gives 0 pages, and
                            // applyChunk then treats page 1 as the last.
                            int totalPage = totalCount / 400;
                            if (totalCount % 400 > 0) ++totalPage;
                            applier.setPageCount(totalPage);

                            // applyChunk returns false only while pages are outstanding; pages
                            // 2..n are then queued, and queueing stops as soon as an abort is
                            // seen.
                            if(!applier.applyChunk(partialResult)) {
                                for (int page=2; page <= applier.getPageCount(); ++page) {
                                    if (applier.abort.get()) {
                                        return;
                                    }
                                    CloudManager.this.submitPartialChanges(service, cloudRevision, latestRevision, page, partialCallback);
                                }
                            }
                        }

                        @Override
                        public void onError(CloudException e) {
                            Log.w(TAG, "syncChanges warning: Abort cause of getPartialChanges failed");
                            applier.abortSync();
                        }
                    });

                    // The loop checks waiting before each wait, so a notify sent before this
                    // thread starts waiting is not lost: waiting is already false and the loop
                    // does not wait.
                    synchronized (syncThread) {
                        try {
                            while (applier.waiting.get()) {
                                try {
                                    syncThread.wait();
                                } catch (InterruptedException e) {
                                    // Notify another thread to abort.
                                    applier.abort.set(true);
                                    // The interrupt comes, for example, from cancel(true) in
                                    // startSync or signOut; abort is set above so page callbacks
                                    // stop writing, and rethrowing skips the completion log.
                                    throw e;
                                }
                            }
                        } finally {
                            // Runs whether the sync finished, aborted or was interrupted:
                            // temp_changes is dropped and page threads still running are
                            // interrupted.
                            ChangesDbHelper.dropTempChanges(CloudManager.this.cache.database);
                            service.shutdownNow();
                        }
                    }

                    Log.i(TAG, "syncChanges complete");
                } catch (Exception e) {
                    Log.e(TAG, "syncChanges failed", e);
                } finally {
                    // Clearing syncFuture lets waitForSync return at once; the timer is
                    // rescheduled even after a failure, so the next attempt comes one heartbeat
                    // interval later.
                    CloudManager.this.syncFuture = null;
                    CloudManager.this.startAutoSync();
                }
                return null;
            }
        });
    }

    /**
     * Receives change pages from several pool threads, writes them into temp_changes and, after
     * the last one, swaps them into changes. Counters and flags are atomic because pages arrive
     * concurrently; waiting together with notify on syncThread wakes the sync task. finished is
     * set only by abortSync and makes later pages return at once; abort is set on interruption and
     * stops further writes and the swap.
     */
    private class ChangesApplier {

        ChangesApplier(Thread syncThread, boolean shouldSkipDeletedItems, int cloudRevision, int latestRevision, int purgeTo) {
            this.syncThread = syncThread;
            this.shouldSkipDeletedItems = shouldSkipDeletedItems;
            this.cloudRevision = cloudRevision;
            this.latestRevision = latestRevision;
            this.purgeTo = purgeTo;
            this.isConsistent = new AtomicBoolean(true);
            this.finished = new AtomicBoolean(false);
            this.waiting = new AtomicBoolean(true);
            this.totalSize = new AtomicInteger(0);
            this.pageCount = new AtomicInteger(0);
            this.returnedPages = new AtomicInteger(0);
            this.abort = new AtomicBoolean(false);
        }
        // the thread waiting for the sync to finish
        private Thread syncThread;
        /**
         * Revision window and purge point from the heartbeat; every page is checked against them
         * to detect a server change during the fetch.
         */
        private int cloudRevision;
        private int latestRevision;
        private int purgeTo;
        /**
         * True on a first fetch (cloud revision 0), where delete records are not stored.
         */
        private boolean shouldSkipDeletedItems;
        /**
         * Once false it stays false, so every later page aborts as well.
         */
        private AtomicBoolean isConsistent;
        /**
         * Item count reported by page 1; pageCount is derived from it, and the page that brings
         * returnedPages up to pageCount performs the swap.
         */
        private AtomicInteger totalSize;
        private AtomicInteger pageCount;
        private AtomicInteger returnedPages;
        private AtomicBoolean finished;
        /**
         * Cleared under the syncThread monitor when the sync ends either way; the sync task waits
         * while it is true.
         */
        public AtomicBoolean waiting;
        private AtomicBoolean abort;

        public void setTotalCount(int totalCount) {
            totalSize.set(totalCount);
        }
        public void setPageCount(int pageCount) {
            this.pageCount.set(pageCount);
        }
        public int getPageCount() {
            return pageCount.get();
        }

        /**
         * Returns true when the caller should stop queueing pages (aborted, finished, stale or
         * last page) and false while pages remain. Pages may arrive in any order; only the number
         * applied decides when the swap runs.
         */
        boolean applyChunk(MediaItemList partialResult) {
            if (abort.get()) return true; // break out.
            if (finished.get()) return true;

            // A page is stale when the server's latest revision or total size changed since the
            // heartbeat, or its purge point moved past the local revision. Example: heartbeat
            // latestRevision 120 and a page reporting 121 aborts this sync, and the next timer run
            // starts over.
            if (isConsistent.get() && (
                    latestRevision != partialResult.getInt("latestRevision") ||
                    (purgeTo != partialResult.getInt("purgeTo") &&
                            cloudRevision < partialResult.getInt("purgeTo")) ||
                    totalSize.get() != partialResult.getInt("totalSize"))) {
                Log.w(TAG, "syncChanges warning: revision is out of date");
                isConsistent.set(false);
            }
            if (isConsistent.get() == false) {
                abortSync();
                return true;
            }

            // 4. Collect into temp database
            int currentUserId = CloudManager.this.userInfo.getInt("userId");
            SQLiteDatabase db = CloudManager.this.cache.database;
            // Each page is written in its own transaction.
            db.beginTransaction();
            for (MediaItem item : partialResult.items) {
                // Stores only items whose path starts with /PDVD/ in any letter case, 6 being the
                // prefix length; on a first fetch, delete records are dropped as well.
                if (item.getString("path").regionMatches(true, 0, "/PDVD/", 0, 6)
                        && (!shouldSkipDeletedItems || item.getAction() != ActionType.DELETE)) {
                    ChangesDbHelper.upsertChange(db, "temp_changes", currentUserId, item);
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            // incrementAndGet gives each page a distinct count, so only one page reaches pageCount
            // even when pages finish together.
            final int returned = returnedPages.incrementAndGet();
            Log.v(TAG, "syncChanges returnedPages: " + returned);

            if (returned < pageCount.get()) {
                // continue fetching other pages.
                return false;
            }

            Log.v(TAG, "syncChanges data consistent");
            // An interrupt can set abort while the last page is being written; the swap is then
            // skipped but the waiting thread is still released below.
            if (!abort.get()) {
                // 5. Refresh local database with fetched results
                //   5-1. Clean up PDVD/ folder
                deleteLegacyCacheFiles();
                Log.v(TAG, "syncChanges cache files deleted");

                //   5-2. Update changes list.
                int swapUserId = CloudManager.this.userInfo.getInt("userId");
                SQLiteDatabase swapDb = CloudManager.this.cache.database;
                swapDb.beginTransaction();
                // deleteChangesAfterRevision runs with the local cloud revision inside the same
                // transaction as the copy, so the whole swap commits as one unit.
                ChangesDbHelper.deleteChangesAfterRevision(swapDb, swapUserId, cloudRevision);
                // Each fetched row starts as UNSYNC and then takes the isSync of an existing row
                // for the same user and path whose state is not UNSYNC; INSERT OR REPLACE then
                // copies the batch, and paths the batch marks deleted are removed. Example: a
                // playlist already SYNCED locally stays SYNCED after its metadata is refreshed.
                swapDb.execSQL("UPDATE temp_changes SET isSync = "
                        + PlaylistType.SyncState.UNSYNC.code);
                swapDb.execSQL("UPDATE temp_changes SET isSync = (SELECT changes.isSync FROM changes WHERE changes.userId = temp_changes.userId AND changes.path = temp_changes.path)  WHERE EXISTS (SELECT * FROM changes WHERE changes.userId = temp_changes.userId AND changes.path = temp_changes.path AND changes.isSync != "
                        + PlaylistType.SyncState.UNSYNC.code + ")");
                swapDb.execSQL("INSERT OR REPLACE INTO changes SELECT * FROM temp_changes");
                swapDb.execSQL("DELETE FROM changes WHERE EXISTS (SELECT * FROM temp_changes WHERE temp_changes.userId = changes.userId AND temp_changes.path = changes.path AND temp_changes.isDeleted != 0 )");
                swapDb.setTransactionSuccessful();
                swapDb.endTransaction();
                // Saved only after the transaction commits, so an interruption before this line
                // leaves the old revision and the next sync fetches the same range again.
                CloudManager.this.revisionStore.setCloudRevision(CloudManager.this.userInfo.getInt("userId"), latestRevision);

                // OpenEvent tells listeners the swapped data is readable; downloadSyncPlaylists
                // then resumes playlists still marked SYNCING against the new rows.
                dispatchEvent(new OpenEvent(CloudManager.this, CloudManager.this.userId));

                // 6. Refresh playlists to local.
                downloadSyncPlaylists();
            }
            // Sync complete, notify the thread.
            synchronized (syncThread) {
                // waiting is cleared under the monitor before notify so the sync task's wait loop
                // cannot miss the wakeup.
                waiting.set(false);
                syncThread.notify();
            }
            return true;
        }
        /**
         * Ends a sync without a swap: sends a SyncEvent the first time only and wakes the sync
         * task, whose finally drops temp_changes. Used for failed page fetches and stale pages.
         */
        void abortSync() {
            if (finished.getAndSet(true))
                return;
            dispatchEvent(new SyncEvent(CloudManager.this, CloudManager.this.userId));
            // Sync complete, notify the thread.
            synchronized (syncThread) {
                waiting.set(false);
                syncThread.notify();
            }
        }
    };

    /**
     * Clears authFuture, userInfo and the signed-in flag, signs the client out, cancels a running
     * sync, sends LogoutEvent, sets userId to -1 and stops the timers, all on the pool.
     */
    public final void signOut(final Callback<Void, Void> callback) {
        Log.v(TAG, "signOut");
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clear fields
                    CloudManager.this.authFuture = null;
                    CloudManager.this.userInfo = null;
                    UsersSchema.signOutUsers(CloudManager.this.cache.database);

                    MediaCloudClient.getInstance(CloudManager.this.context).signOut();
                    if (CloudManager.this.syncFuture != null) {
                        CloudManager.this.syncFuture.cancel(true);
                    }
                    // Sent before userId is reset so listeners receive the id of the user being
                    // signed out.
                    dispatchEvent(new LogoutEvent(CloudManager.this, CloudManager.this.userId));
                    CloudManager.this.userId = -1;
                    if (callback != null) {
                        callback.complete(null);
                    }
                    stopTimers();
                } catch (Exception e) {
                    Log.e(TAG, "signOut failed: " + e.getMessage());
                    if (callback != null) {
                        // fail gets null because the callback's error type is Void.
                        callback.fail(null);
                    }
                }
            }
        });
    }

    /**
     * Fetches the server metadata of a single path and marks it as an UPDATE; returns null when
     * the server reports no item or the request fails, errors being only logged.
     */
    private MediaItem getCloudMetadata(String path) {
        Log.v(TAG, "getCloudMetadata");

        MediaItem item = null;
        try {
            String[] paths = { path };
            MediaItemList result = (MediaItemList) MediaCloudClient.getInstance(this.context).getMetadata(paths).get();
            if (result.getInt("totalSize") > 0) {
                item = result.items.get(0);
                item.setAction(ActionType.UPDATE);
            }
        } catch (Exception e) {
            Log.e(TAG, "getCloudMetadata failed", e);
        }
        return item;
    }

    /**
     * Makes sure the upload folder that prefixes path exists. Returns false when path is under
     * none of the four video or photo upload and thumbnail-upload folders, when the folder is
     * already in the local copy, or when creating it fails; true only after it created the folder.
     * The first matching prefix wins, tested in the order below. A folder item created, or fetched
     * after a PATH_EXISTED error, is stored in the local copy by the finally block.
     */
    final boolean ensureUploadFolder(String path) throws CloudException {
        String folderPath = null;
        if (path.startsWith(PathUtils.getUploadPath(MediaType.Video))) {
            folderPath = PathUtils.getUploadPath(MediaType.Video);
        } else if (path.startsWith(PathUtils.getUploadPath(MediaType.Photo))) {
            folderPath = PathUtils.getUploadPath(MediaType.Photo);
        } else if (path.startsWith(PathUtils.getThumbUploadPath(MediaType.Video))) {
            folderPath = PathUtils.getThumbUploadPath(MediaType.Video);
        } else if (path.startsWith(PathUtils.getThumbUploadPath(MediaType.Photo))) {
            folderPath = PathUtils.getThumbUploadPath(MediaType.Photo);
        }
        if (folderPath == null) {
            // Not a valid upload path
            return false;
        }

        // getLocalItem runs ensureSession, so without a known user this throws a CloudException.
        MediaItem folder = getLocalItem(folderPath);
        if (folder != null) {
            return false;
        }
        try {
            Log.v(TAG, "createUploadFolder");

            MobileUploadPlaylist playlist = MobileUploadPlaylist.createUploadPlaylist();
            MediaItem item = (MediaItem) MediaCloudClient.getInstance(this.context).createFolder(folderPath, playlist, System.currentTimeMillis()).get();
            item.setAction(ActionType.UPDATE);
            folder = item;
        } catch (Exception e) {
            if (e instanceof CloudException && ((CloudException)e).code == ErrorCode.PATH_EXISTED) {
                folder = getCloudMetadata(folderPath);
            }
            // Every creation error returns false; only PATH_EXISTED also fetches the existing
            // folder so the finally block can store it.
            return false;
        } finally {
            if (folder != null) {
                cache.storeChange(userInfo.getInt("userId"), folder);
            }
        }
        return true;
    }

    /* Requests */

    final MediaItemList queryFiles(String path, CloudDatabase.SortOrder sortOrder, int limit, int offset) throws CloudException {
        // Checks the session, waits for a running sync, then reads one page of the directory's
        // children from the local copy; the path is normalised with normalizeDirPath before the
        // query.
        ensureSession();
        waitForSync();

        path = PathUtils.normalizeDirPath(path);
        MediaItemList items = this.cache.queryChanges(this.userId, path, sortOrder, limit, offset);
        return items;
    }

    final MediaItem getLocalItem(String path) throws CloudException {
        // Looks up one path in the local copy after ensureSession; callers treat a null result as
        // an absent path.
        ensureSession();
        return findLocalItem(this.userId, path);
    }

    private MediaItem findLocalItem(int userId, String path) {
        // Skips the session check; used where the user id is already known, such as while building
        // playlist views.
        MediaItem item = this.cache.loadMetadata(userId, path);
        return item;
    }

    public final void getMetadata(final String path, final boolean waitSync, final Callback<MediaItem, CloudException> callback) {
        // With waitSync false the lookup does not wait for a running sync. A path absent from the
        // local copy fails with PATH_NOT_EXISTED.
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (waitSync)
                        waitForSync();
                    MediaItem metadata = getLocalItem(path);
                    if (metadata == null) {
                        callback.fail(new CloudException(ErrorCode.PATH_NOT_EXISTED, "Path [" + path + "] doesn't exist"));
                        return ;
                    }
                    callback.complete(metadata);
                } catch (Exception e) {
                    Log.e(TAG, "getMetadata failed: " + e.getMessage());
                    callback.fail(CloudException.fromException(e));
                }
            }
        });
    }

    public final int getUserId() {
        // Reads the id from userInfo rather than the userId field, so it returns -1 until
        // authorization completes even when startup already found a signed-in user.
        if (this.userInfo == null)
            return -1;
        return this.userInfo.getInt("userId");
    }

    public final void getDownloadUrl(final String path, final Callback<String, CloudException> callback) {
        Log.v(TAG, "getDownloadUrl");

        // path is checked on the caller's thread and an empty one throws there; the URL is built
        // on the pool from the client's download request and returned as a string.
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("path is mandatory");
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    restoreSession(); // ensure session.
                    callback.complete(resolveDownloadUrl(path));
                } catch (Exception e) {
                    Log.e(TAG, "getDownloadUrl failed: " + e.getMessage());
                    callback.fail(CloudException.fromException(e));
                }
            }
        });
    }

    public final HttpUriRequest buildThumbnailRequest(String path, String dimension) {
        // Built synchronously with the access token stored in the database; no session restore
        // happens here, and cache must already be open.
        ApiRequest req = ApiRequest.create(ApiRequest.HttpMethod.POST, ApiMethod.THUMBNAIL.serverPath);
        req.addParam("accessToken", this.cache.getAccessToken());
        req.addParam("path", path);
        req.addParam("dimension", dimension);
        return req.buildRequest();
    }

    /**
     * Each entry point from here to getSignInUrl only queues its task on executor; results and
     * errors arrive through the callback on a pool thread.
     */
    public final void getSongs(final int offset, final Callback<MediaItemList, CloudException> callback) {
        Log.v(TAG, "getSongs");
        executor.execute(new GetSongsTask(this, offset, callback));
    }

    public final void getSongsByAlbum(String album, String artist, int offset, Callback<MediaItemList, CloudException> callback) {
        executor.execute(new GetSongsByAlbumTask(this, album, artist, offset, callback));
    }

    public final void getSongsByArtist(String artist, int offset, Callback<MediaItemList, CloudException> callback) {
        executor.execute(new GetSongsByArtistTask(this, artist, offset, callback));
    }

    public final void groupByAlbum(int offset, Callback<MetadataList, CloudException> callback) {
        executor.execute(new GroupByAlbumTask(this, offset, callback));
    }

    public final void groupByArtist(int offset, Callback<MetadataList, CloudException> callback) {
        executor.execute(new GroupByArtistTask(this, offset, callback));
    }

    public final void getPlaylists(PlaylistType playlistType, Callback<MediaItemList, CloudException> callback) {
        executor.execute(new GetPlaylistsTask(this, playlistType, callback));
    }

    public final void getSyncPlaylists(PlaylistType playlistType, Callback<MediaItemList, CloudException> callback) {
        executor.execute(new GetSyncPlaylistsTask(this, playlistType, callback));
    }

    public final void getPlaylistContent(String path, Callback<MediaItemList, CloudException> callback) {
        executor.execute(new GetPlaylistContentTask(this, path, callback));
    }

    public final void getSyncPlaylistContent(String path, Callback<MediaItemList, CloudException> callback) {
        executor.execute(new GetSyncPlaylistContentTask(this, path, callback));
    }

    public final void getPlaylistsContent(String paths, Callback<MediaItemList, CloudException> callback) {
        executor.execute(new GetPlaylistsContentTask(this, paths, callback));
    }

    public final void getDates(String path, int offset, Callback<MetadataList, CloudException> callback) {
        executor.execute(new GetDatesTask(this, path, offset, callback));
    }

    public final void getFilesForDate(String path, String date, CloudDatabase.SortOrder sortOrder, int offset, Callback<MediaItemList, CloudException> callback) {
        executor.execute(new GetFilesForDateTask(this, path, date, sortOrder, offset, callback));
    }

    public final void getFiles(String path, int limit, int offset, Callback<MediaItemList, CloudException> callback) {
        executor.execute(new GetFilesTask(this, path, limit, offset, callback));
    }

    public final void getFolders(String path, int offset, Callback<MediaItemList, CloudException> callback) {
        executor.execute(new GetFoldersTask(this, path, offset, callback));
    }

    /**
     * The token is authorized by SignInTask, which calls authorize2 and then sends a LoginEvent.
     */
    public final void authorize(String accessToken, Callback<Void, CloudException> callback) {
        executor.execute(new SignInTask(this, accessToken, callback));
    }

    public final void getSignInUrl(Callback<String, CloudException> callback) {
        executor.execute(new GetSignInUrlTask(this, callback));
    }

    /**
     * Asks for the upload URLs of a file once the session is restored; GetUploadRequestTask
     * ensures the upload folder first.
     */
    public final void getUploadRequest(String path, long clientModified, MediaType mediaType, MediaMetadata metadata,
            int partCount, long size, Callback<ConfigModel, CloudException> callback) {
        // The task is itself a Callback: complete(null) runs its request logic on this pool thread
        // once the session is restored, while a session failure goes to its onError, which
        // forwards it to callback. clientModified, partCount and size are handed over positionally
        // as its fileSize, playerVersion and startAgain parameters.
        final GetUploadRequestTask task = new GetUploadRequestTask(this, path, clientModified, mediaType, metadata, partCount, size, callback);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    restoreSession();
                    task.complete(null);
                } catch (Exception e) {
                    task.fail(CloudException.fromException(e));
                }
            }
        });
    }

    public final void listUpload(String url, Callback<Set<Integer>, CloudException> callback) {
        executor.execute(new ListUploadTask(this, url, callback));
    }

    public final void completeUpload(String url, int partCount, Callback<Boolean, CloudException> callback) {
        executor.execute(new CompleteUploadTask(this, url, partCount, callback));
    }

    public final void abortUrl(String url, Callback<Boolean, CloudException> callback) {
        executor.execute(new AbortUrlTask(this, url, callback));
    }

    /**
     * paths is a raw Collection whose elements DeleteFilesTask casts to String; downloads and
     * uploads stay paused while the deletions run.
     */
    public final void deleteFiles(ResultCallback callback, Collection paths) {
        executor.execute(new DeleteFilesTask(this, callback, DownloadManager.getInstance(), UploadManager.getInstance(context), paths));
    }

    /**
     * Adds to each playlist row its child count, a media-store id and a cover thumbnail path. For
     * playlists not UNSYNC, the first entry resolving to a media-store id above 0 is stored in
     * item.count. Music playlists get a cover combined from up to four distinct album thumbnails
     * already cached, falling back to the first entry's thumbnail path; other types use the
     * thumbnail path of the first entry whose local item has thumbPath set. Playlists with an
     * empty or null media list are not given a thumbnail here.
     */
    MediaItemList queryPlaylists(int userId, PlaylistType playlistType, boolean isSynced) {
        MediaItemList playlists = ChangesDbHelper.getPlaylists(cache.database, userId, playlistType, isSynced);
        for (MediaItem item : playlists.items) {
            String[] mediaList = item.metadata.getMediaList();

            if (mediaList != null) {
                item.metadata.setChildCount(mediaList.length);
            }
            if (mediaList != null && mediaList.length > 0) {
                if (item.getSyncState() != PlaylistType.SyncState.UNSYNC) {
                    // try to find the item in local media lib
                    for (String mediaPath : mediaList) {
                        MediaItem metadata = findLocalItem(userId, mediaPath);
                        int id = updateThumbnail(userId, metadata);
                        if (id > 0) {
                            item.count = id;
                            break;
                        }
                    }
                }
                String thumbPath = null;
                if (playlistType == PlaylistType.Music) {
                    // Example: cached thumbnails for songs from albums A, A, B, C, D, E give
                    // covers for A, B, C and D; the second A is skipped and the loop stops at
                    // four.
                    int thumbCount = 4;
                    int fileIndex = 0;
                    List<String> albumIds = new ArrayList<String>();
                    List<String> thumbPaths = new ArrayList<String>();
                    for (String filePath : mediaList) {
                        MediaItem fileMetadata = findLocalItem(userId, filePath);
                        if (fileMetadata == null)
                            continue;
                        MediaMetadata metadata = fileMetadata.metadata;
                        String thumbUrl = metadata.getThumbnailUrl();
                        if (TextUtils.isEmpty(thumbUrl))
                            continue;

                        // Songs are grouped by albumTitle_albumArtist when either is set,
                        // otherwise by thumbnail URL, so one album contributes one thumbnail.
                        String albumId = thumbUrl;
                        if (!TextUtils.isEmpty(metadata.getString("albumTitle")) || !TextUtils.isEmpty(metadata.getAlbumArtist())) {
                            albumId = metadata.getString("albumTitle") + "_" + metadata.getAlbumArtist();
                        }
                        if (albumIds.contains(albumId))
                            continue;
                        // A null cache file means the thumbnail is not downloaded yet, and the
                        // song is passed over.
                        File cacheFile = MediaResourceHelper.getCacheFile(context, thumbUrl, DownloadTypes.DownloadType.THUMBNAIL, null);
                        if (cacheFile != null) {
                            albumIds.add(albumId);
                            thumbPaths.add(cacheFile.getPath());
                            fileIndex++;
                            if (fileIndex >= thumbCount) break;
                        }
                    }
                    // With no cached thumbnail, the thumbnail path of the first entry is used.
                    if (fileIndex == 0) { // no thumbnail found
                        thumbPath = PathUtils.toThumbnailPath(mediaList[0]);
                    } else {
                        thumbPath = BitmapUtil.getPlaylistCoverPath(new ArrayList<String>(thumbPaths), context);
                    }
                } else {
                    for (String mediaPath : mediaList) {
                        MediaItem metadata = findLocalItem(userId, mediaPath);
                        if (metadata != null && !TextUtils.isEmpty(metadata.metadata.getString("thumbPath"))) {
                            thumbPath = PathUtils.toThumbnailPath(mediaPath);
                            break;
                        }
                    }
                }
                item.metadata.setThumbPath(thumbPath);
            }
        }
        return playlists;
    }

    /**
     * Downloads the playlist's items without auto-download, then creates a media-store playlist
     * under a unique name from the downloaded paths. Returns at once for a null or empty path; an
     * unknown playlist makes downloadMediaItemsInPlaylist throw, which the catch below logs.
     */
    public final void downloadPlaylist(final String playlistPath) {
        Log.v(TAG, "downloadPlaylist");

        if (playlistPath == null || playlistPath.isEmpty()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final MediaItem localItem = getLocalItem(playlistPath);
                    downloadMediaItemsInPlaylist(localItem, false, new Callback<String[], CloudException>() {
                        @Override
                        public void onComplete(String[] results) {
                            // Write to DB
                            PlaylistType playlistType = localItem.metadata.getPlaylistType();
                            final Context appContext = context;
                            final String playlistName = localItem.getName();
                            final int mediaType;
                            // Music, Video and Photo map to the numeric media types 1, 2 and 3
                            // passed to PlaylistStore; any other playlist type throws inside
                            // onComplete.
                            switch (playlistType) {
                                case Music:
                                    mediaType = 1;
                                    break;
                                case Video:
                                    mediaType = 2;
                                    break;
                                case Photo:
                                    mediaType = 3;
                                    break;
                                default:
                                    throw new IllegalArgumentException("Cannot recognize playlistType: " + playlistType);
                            }
                            final String[] filePaths = results;
                            List<Integer> mediaIds = PlaylistStore.findMediaIds(appContext, PlaylistStore.getMediaUri(mediaType), filePaths);
                            // No playlist is created when none of the downloaded paths is found in
                            // the media store.
                            if (mediaIds.size() != 0) {
                                PlaylistStore.createPlaylist(appContext, mediaType, PlaylistStore.uniquePlaylistName(appContext, mediaType, playlistName), mediaIds);
                            }
                        }
                        @Override
                        public void onError(CloudException e) {
                            Log.e(TAG, "downloadPlaylist failed");
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "downloadPlaylist failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Queues syncPlaylist for each playlist returned with isSynced true whose state is SYNCING,
     * resuming their downloads after a sync or an up-to-date heartbeat; a failure for one playlist
     * type is logged and the remaining types are still processed.
     */
    private void downloadSyncPlaylists() {
        Log.v(TAG, "downloadSyncPlaylists");
        PlaylistType[] playlistTypes = PlaylistType.values();
        for (PlaylistType playlistType : playlistTypes) {
            try {
                MediaItemList playlists = queryPlaylists(userId, playlistType, true);
                for (MediaItem item : playlists.items) {
                    if (item.getSyncState() == PlaylistType.SyncState.SYNCING) {
                        syncPlaylist(item.getString("path"), item.getSyncState());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "downloadSyncPlaylists failed with PlaylistType: "+playlistType, e);
            }
        }
    }

    /**
     * Saves the requested sync state on the playlist row; only SYNCING starts downloading its
     * items with auto-download, and on completion the row becomes SYNCED. A null or empty path
     * returns at once.
     */
    public final void syncPlaylist(final String path, final PlaylistType.SyncState state) {
        Log.v(TAG, "syncPlaylist");

        if (path == null || path.isEmpty()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    restoreSession(); // ensure session.
                    // Waits for a running sync so the playlist row and its media list are current.
                    waitForSync();

                    MediaItem localItem = getLocalItem(path);
                    localItem.setSyncState(state);
                    cache.saveMetadata(userId, localItem);
                    if (localItem.getSyncState() != PlaylistType.SyncState.SYNCING)
                        return ;

                    downloadMediaItemsInPlaylist(localItem, true, new Callback<String[], CloudException>() {
                        @Override
                        public void onComplete(String[] results) {
                            Log.i(TAG, "Download auto-sync playlist completely");
                            try {
                                MediaItem localItem = getLocalItem(path);
                                // The row is read again, so a state changed during the download,
                                // for example to UNSYNC, is not overwritten with SYNCED.
                                if (localItem.getSyncState() == PlaylistType.SyncState.SYNCING) {
                                    localItem.setSyncState(PlaylistType.SyncState.SYNCED);
                                    cache.saveMetadata(userId, localItem);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "syncPlaylist#onComplete failed", e);
                            }
                        }
                        @Override
                        public void onError(CloudException e) {
                            Log.e(TAG, "syncPlaylist#onError failed");
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "syncPlaylist failed: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Returns the media-store id of the item's local file, resolved from the item and its parent
     * folder, or -1 when the item is null or its path is not a file path; otherwise the value is
     * what PlaylistStore.findMediaId returns.
     */
    private int updateThumbnail(int userId, MediaItem localItem) {
        int id = -1;
        if (localItem != null && PathUtils.isFilePath(localItem.getString("path"))) {
            String parentPath = PathUtils.getParentDirectory(localItem.getString("path"));
            MediaItem parentLocalItem = findLocalItem(userId, parentPath);
            File localPath = PathUtils.resolveLocalFile(localItem, parentLocalItem);
            id = PlaylistStore.findMediaId(context, localItem.getMediaType(), localPath.getPath());
        }
        return id;
    }

    /**
     * Builds the list from the playlist's stored media list, in its order, skipping entries absent
     * from the local copy or not file paths; for playlists not UNSYNC each file's count is set to
     * its media-store id when one above 0 is found. Throws PATH_NOT_EXISTED when the playlist row
     * is absent; no session check is made.
     */
    MediaItemList getPlaylistContent(int userId, String path) throws CloudException {
        String normalizedPath = PathUtils.normalizeDirPath(path);
        MediaItem playlistMetadata = findLocalItem(userId, normalizedPath);
        if (playlistMetadata == null) {
            throw new CloudException(ErrorCode.PATH_NOT_EXISTED, "Playlist [" + path + "] not found");
        }
        MediaItemList items = new MediaItemList();
        String[] mediaList = playlistMetadata.metadata.getMediaList();
        if (mediaList != null && mediaList.length > 0) {
            for (String filePath : mediaList) {
                MediaItem fileMetadata = findLocalItem(userId, filePath);
                if (fileMetadata == null || !PathUtils.isFilePath(fileMetadata.getString("path")))
                    continue;
                if (playlistMetadata.getSyncState() != PlaylistType.SyncState.UNSYNC) {
                    int id = updateThumbnail(userId, fileMetadata);
                    if (id > 0) {
                        fileMetadata.count = id;
                    }
                }
                items.addItem(fileMetadata);
            }
        }
        return items;
    }

    MediaItemList queryFilesForDate(String path, String date, CloudDatabase.SortOrder sortOrder, int limit, int offset) {
        // Uses the userId field with no session check; the date tasks call ensureSession before
        // this.
        path = PathUtils.normalizeDirPath(path);
        MediaItemList items = ChangesDbHelper.getFilesForDate(cache.database, userId, path, date, sortOrder, limit, offset);
        return items;
    }

    private void downloadMediaItemsInPlaylist(MediaItem playlistMetadata, boolean autoDownload, Callback<String[], CloudException> callback) {
        // Throws on the calling thread for null metadata; otherwise the download runs as
        // DownloadPlaylistItemsTask on the pool and reports through callback.
        Log.v(TAG, "downloadMediaItemsInPlaylist");
        if (playlistMetadata == null) {
            throw new IllegalArgumentException("downloadMediaItemsInPlaylist without playlist metadata");
        }
        executor.execute(new DownloadPlaylistItemsTask(this, callback, playlistMetadata, autoDownload));
    }

    /* Private methods */

    private HeartBeat fetchSyncMetadata() throws CloudException {
        // Loops until the local revisions line up with the server. With a local revision above 0
        // it flushes and retries when the server's start revision grew or its purge point passed
        // the local revision; on a first fetch it stores the server's start revision. Returns the
        // heartbeat when hasChanged is set; when up to date it sends OpenEvent, resumes syncing
        // playlists and returns null; any other mismatch flushes and loops again.
        HeartBeat heartBeat;
        while (true) {
            heartBeat = fetchHeartBeat();
            int cloudRevision = revisionStore.getCloudRevision(userInfo.getInt("userId"));
            int cloudStartRevision = revisionStore.getCloudStartRevision(userInfo.getInt("userId"));
            // Example: local revision 50 and start 10, heartbeat start 12: the server history
            // restarted, so the local copy is flushed, the revision becomes 0 and the next pass
            // takes the first-fetch branch.
            if (cloudRevision > 0) {
                if (heartBeat.getInt("startRevision") > cloudStartRevision) {
                    Log.i(TAG, "syncChanges restart: local start revision[" + cloudStartRevision
                            + "] vs cloud start revision[" + heartBeat.getInt("startRevision") + "]. local db will be flushed.");
                    flushCloudDatabase(heartBeat.getInt("startRevision"));
                    continue;
                }
                if (heartBeat.getInt("purgeTo") > cloudRevision) {
                    Log.i(TAG, "syncChanges purged: local revision[" + cloudRevision + "] vs cloud purged["
                            + heartBeat.getInt("purgeTo") + "]. local db will be flushed.");
                    flushCloudDatabase(heartBeat.getInt("startRevision"));
                    continue;
                }
            } else if (heartBeat.getInt("startRevision") > 0) {
                revisionStore.setCloudStartRevision(userInfo.getInt("userId"), heartBeat.getInt("startRevision"));
            }
            if (heartBeat.getBoolean("hasChanged")) {
                break;
            }
            // With no change reported, a local revision at or below the server's latest, or a
            // server latest below its start, counts as up to date. Example: local 80 and latest 80
            // returns null; local 90 and latest 80 with start 10 is a conflict and flushes.
            if (cloudRevision <= heartBeat.getInt("latestRevision") || heartBeat.getInt("latestRevision") < heartBeat.getInt("startRevision")) {
                Log.i(TAG, "syncChanges abort: revision[" + heartBeat.getInt("latestRevision") + "] is up to date");
                dispatchEvent(new OpenEvent(this, userInfo.getInt("userId")));
                downloadSyncPlaylists();
                return null;
            }
            Log.e(TAG, "syncChanges conflict: local revision[" + cloudRevision + "] vs cloud revision["
                    + heartBeat.getInt("latestRevision") + "]. local db will be flushed.");
            flushCloudDatabase(heartBeat.getInt("startRevision"));
        }
        Log.i(TAG, "syncChanges start: the latest revision on cloud is " + heartBeat.getInt("latestRevision"));
        return heartBeat;
    }

    private void deleteLegacyCacheFiles() {
        // Delete cache files of items under PDVD/
        Log.v(TAG, "deleteLegacyCacheFiles");

        int userId = this.userInfo.getInt("userId");
        // Reads /PDVD/ items through getTempSyncItems at increasing offsets until an empty result.
        for (int offset = 0; ; ++offset) {
            List<MediaItem> items = ChangesDbHelper.getTempSyncItems(this.cache.database, userId, "/PDVD/", offset).items;
            if (items.size() == 0) break;
            for (Iterator<MediaItem> iterator = items.iterator(); iterator.hasNext(); ) {
                MediaItem mediaItem = iterator.next();
                deleteCacheFile(mediaItem);
            }
        }
    }

    /**
     * Queues one page fetch on the sync's own pool rather than executor, so the sync's shutdownNow
     * interrupts outstanding fetches.
     */
    private Future<Void> submitPartialChanges(final ExecutorService service, final int cloudRevision, final int latestRevision, final int page, final Callback<MediaItemList, CloudException> callback) {
        Log.v(TAG, "getPartialChanges: " + cloudRevision + " ~ " + latestRevision + " > " + page);
        return service.submit(new GetPartialChangesTask(this, cloudRevision, latestRevision, page, callback));
    }

    /**
     * Replaces any timer with a new one whose first run comes one heartbeat interval from now and
     * then repeats at that interval; needs a non-null userInfo for the interval. Each call creates
     * a new Timer thread after cancelling the old one.
     */
    private void startAutoSync() {
        stopTimers();

        stopAutoSyncTask();
        this.autoSyncTask = new AutoSyncTimerTask(this);

        this.autoSyncTimer = new Timer("CloudManager AutoSyncTimer");
        this.autoSyncTimer.schedule(this.autoSyncTask, this.userInfo.getHeartbeatInterval(), this.userInfo.getHeartbeatInterval());
    }

    private String resolveDownloadUrl(String path) throws InterruptedException, ExecutionException {
        // Blocks on the client's download request and returns the URI of the HTTP request it
        // builds.
        return ((ApiRequest) MediaCloudClient.getInstance(this.context).getDownloadRequest(path).get()).buildRequest().getURI().toString();
    }

    /**
     * Runs one DeleteFileTask on the pool that DeleteFilesTask created for the batch.
     */
    void submitDeleteFile(ExecutorService service, String path, Callback<Void, CloudException> callback) {
        service.execute(new DeleteFileTask(this, path, callback));
    }
}
