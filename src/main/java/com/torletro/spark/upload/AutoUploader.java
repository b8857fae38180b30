/*
 * Uploads new photos and videos from the public DCIM folder to the cloud account of the user who
 * is logged in. Starting either kind spawns a thread that first queries the media store for files
 * added since a scan time saved per user, then watches every visible folder in the DCIM tree with
 * its own file observer. Each upload candidate passes through uploadIfNew, which checks the
 * history database before queueing the upload with the upload service. Observer events schedule a
 * delayed upload per path through the timer map, and a successful upload adds a user-and-path row
 * to the history. Scan times are kept in preferences under keys prefixed with the user id, and
 * login events clear them.
 */
package com.torletro.spark.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.torletro.callback.Callback;
import com.torletro.mediacloud.CloudManager;
import com.torletro.mediacloud.events.EventHandler;
import com.torletro.mediacloud.events.LoginEvent;
import com.torletro.mediacloud.events.ProgressEvent;
import com.torletro.wonton.CloudPreferences;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AutoUploader {

    private final static String TAG = "a";
    private final static String[] VIDEO_EXTENSIONS = new String[]{".mp4"};
    private final static String[] IMAGE_EXTENSIONS = new String[]{".jpg"};
    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static AutoUploader instance = null;

    private Context context = null;
    private CloudManager mediaCloud = null;
    private UploadHistoryDb historyDb = null;
    /**
     * Holds one timer per absolute file path while its delayed upload waits, so repeated events
     * for the same file within the delay collapse into one upload.
     */
    private HashMap<String, Timer> pendingTimers = new HashMap<String, Timer>();
    /**
     * Keyed by absolute folder path and guarded by locking the map itself; a present key means the
     * folder already has an observer.
     */
    private HashMap<String, FileObserver> observers = new HashMap<String, FileObserver>();

    /**
     * Volatile because caller threads write these flags while observer and timer threads read
     * them.
     */
    private volatile boolean photoUploadEnabled = false;
    private volatile boolean videoUploadEnabled = false;

    /**
     * Groups the image column names and content URI so that queryNewMedia can run one query shape
     * against images or videos.
     */
    private MediaSource photoSource = new MediaSource(MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    private MediaSource videoSource = new MediaSource(MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

    /**
     * The listeners are registered before historyDb is assigned, which is why userDeletedListener
     * checks it for null.
     */
    private AutoUploader(Context appContext) {
        context = appContext;
        mediaCloud = CloudManager.getInstance(context);
        mediaCloud.addListener(userDeletedListener);
        mediaCloud.addListener(userChangedListener);
        historyDb = new UploadHistoryDb(context);
    }

    /**
     * Synchronized so that concurrent first calls build one instance; later calls ignore their
     * context argument and reuse the first one.
     */
    public synchronized static AutoUploader getInstance(Context context) {
        if (instance == null) {
            instance = new AutoUploader(context);
        }
        return instance;
    }

    /**
     * Observers are torn down only when both flags are false, so stopping photos while videos stay
     * enabled keeps every folder watched.
     */
    public void stopPhotoUpload() {
        photoUploadEnabled = false;
        stopWatchingAll();
    }

    public void stopVideoUpload() {
        videoUploadEnabled = false;
        stopWatchingAll();
    }

    /**
     * Runs on a new thread because the media store query, the file checks and the tree walk all do
     * I/O.
     */
    public void startPhotoUpload() {
        photoUploadEnabled = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                String[] prevNewMedia = null;
                long queryEpochSec = getLastScanTime("AUTO_UPLOADER_LAST_SCAN_PHOTO_DATE");
                // A negative value means no user is logged in, so the catch-up is skipped and only
                // the watchers are set up.
                if (queryEpochSec >= 0) {
                    prevNewMedia = queryNewMedia(photoSource, queryEpochSec);
                    // The scan time is saved right after the query and before the uploads, so the
                    // next start only looks for media added after this moment.
                    saveLastScanTime("AUTO_UPLOADER_LAST_SCAN_PHOTO_DATE", new Date().getTime() / 1000);
                    if (prevNewMedia != null && prevNewMedia.length > 0) {
                        for (String path : prevNewMedia) {
                            uploadIfNew(path);
                        }
                    }
                }
                // Watching starts even without a user, because uploadIfNew rejects files later
                // while the user id is not positive.
                File dcimDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM);
                watchDirectoryTree(dcimDir);
            }
        }).start();
    }

    /**
     * Mirrors startPhotoUpload with the video key and columns; both walk the same DCIM tree, and
     * watchFolder skips folders already watched.
     */
    public void startVideoUpload() {
        videoUploadEnabled = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                String[] prevNewMedia = null;
                long queryEpochSec = getLastScanTime("AUTO_UPLOADER_LAST_SCAN_VIDEO_DATE");
                if (queryEpochSec >= 0) {
                    prevNewMedia = queryNewMedia(videoSource, queryEpochSec);
                    saveLastScanTime("AUTO_UPLOADER_LAST_SCAN_VIDEO_DATE", new Date().getTime() / 1000);
                    if (prevNewMedia != null && prevNewMedia.length > 0) {
                        for (String path : prevNewMedia) {
                            uploadIfNew(path);
                        }
                    }
                }
                File dcimDir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DCIM);
                watchDirectoryTree(dcimDir);
            }
        }).start();
    }

    private void stopWatchingAll() {
        if (photoUploadEnabled || videoUploadEnabled) {
            return;
        }
        synchronized (observers) {
            for (FileObserver observer : observers.values()) {
                if (observer != null) {
                    observer.stopWatching();
                }
            }
            observers.clear();
        }
    }

    /**
     * The stored time only moves forward and never passes the current time: if 1000 is saved and
     * 900 is passed, 1000 stays; if 5000 is passed when now is 4000, 4000 is stored.
     */
    private void saveLastScanTime(String key, long lastScanSec) {
        int userId = mediaCloud.getUserId();
        if (userId == -1) {
            return;
        }
        long nextEpochSec = getLastScanTime(key);
        // Also returns when no user is logged in, because getLastScanTime gives -1 then.
        if (nextEpochSec < 0) {
            return;
        }
        if (lastScanSec >= nextEpochSec) {
            nextEpochSec = lastScanSec;
        }
        long nowSec = new Date().getTime() / 1000;
        if (nextEpochSec > nowSec) {
            nextEpochSec = nowSec;
        }
        // The user id prefix keeps each account's scan times apart.
        key = userId + "_" + key;
        CloudPreferences prefs = CloudPreferences.getInstance(context);
        prefs.setAutoUploadLastScantime(key, nextEpochSec);
        prefs.release();
    }

    /**
     * Returns -1 with no logged-in user, otherwise the stored seconds, with 0 passed to the
     * preference getter as the default.
     */
    private long getLastScanTime(String key) {
        int userId = mediaCloud.getUserId();
        if (userId == -1) {
            return -1;
        }
        key = userId + "_" + key;
        CloudPreferences prefs = CloudPreferences.getInstance(context);
        long value = prefs.getAutoUploadLastScantime(key, 0);
        prefs.release();
        return value;
    }

    /**
     * Selects rows whose file path starts with the DCIM path and whose date added is strictly
     * after lastScanSec, ordered by date added. With lastScanSec 1000, a row added at 1000 is
     * skipped and one added at 1001 is returned. Returns null when the cursor is null, empty or
     * cannot move to its first row.
     */
    private String[] queryNewMedia(MediaSource source, long lastScanSec) {
        File dcimDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);
        Log.v(TAG, "DCIM directory exists: " + dcimDir.exists());
        Cursor cursor = context.getContentResolver().query(source.contentUri,
                new String[] {source.dataColumn, source.bucketIdColumn,
                    source.bucketNameColumn, source.dateAddedColumn},
                source.dataColumn + " LIKE ? AND "
                + source.dateAddedColumn + " > ? ",
                new String[] {dcimDir.getAbsolutePath() + "%",
                    String.valueOf(lastScanSec)},
                MediaStore.Images.Media.DATE_ADDED);
        if (cursor == null) {
            Log.w(TAG, "cursor is null");
            return null;
        } else if (cursor.getCount() <= 0) {
            Log.v(TAG, "No new media file");
            cursor.close();
            return null;
        }

        if (!cursor.moveToFirst()) {
            Log.v(TAG, "Cannot move cursor to the first");
            cursor.close();
            return null;
        }
        // Only the data column feeds the result; the bucket and date columns are read for logging.
        int dataIndex = cursor.getColumnIndexOrThrow(source.dataColumn);
        int bucketIdIndex = cursor.getColumnIndexOrThrow(source.bucketIdColumn);
        int bucketDisplayNameIndex = cursor.getColumnIndexOrThrow(source.bucketNameColumn);
        int dateAddedIndex = cursor.getColumnIndexOrThrow(source.dateAddedColumn);
        int nCursor = cursor.getCount();
        // Sized from the row count, and the loop fills one entry per row until moveToNext fails.
        String[] paths = new String[nCursor];
        Log.v(TAG, "cursor.getCount() = " + nCursor);
        int cursorIndex = 0;
        while (true) {
            String bucketId = cursor.getString(bucketIdIndex);
            String bucketDisplayName = cursor.getString(bucketDisplayNameIndex);
            long dateAddedSec = cursor.getLong(dateAddedIndex);
            Date dateAdded = new Date(dateAddedSec * 1000);
            String data = cursor.getString(dataIndex);
            Log.v(TAG, " > index: " + cursorIndex);
            Log.v(TAG, " > bucketId: " + bucketId);
            Log.v(TAG, " > bucketName: " + bucketDisplayName);
            Log.v(TAG, " > dateAdded: " + dateAdded);
            Log.v(TAG, " > data: " + data);
            paths[cursorIndex++] = data;
            if (!cursor.moveToNext()) {
                break;
            }
        }
        cursor.close();
        return paths;
    }

    /**
     * Case-sensitive suffix match, so "IMG.JPG" does not match ".jpg".
     */
    private static boolean endsWithAny(String name, String[] subFixs) {
        for (String subFix : subFixs) {
            if (name.endsWith(subFix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips empty or absent files and requires a positive user id. The file is queued only if the
     * history table has no row for this user and path, and the path column's NOCASE collation
     * makes that match ignore case. If waitForService returns false, the file is not queued and
     * nothing is recorded.
     */
    private void uploadIfNew(String path) {
        File uploadFile = new File(path);
        if (uploadFile.length() == 0) {
            Log.v(TAG, "Abort. Upload file size = 0: " + path);
            return;
        } else if (!uploadFile.exists()) {
            Log.v(TAG, "Abort. Upload file didn't exist: " + path);
            return;
        }
        int userId = mediaCloud.getUserId();
        if (userId <= 0) {
            return;
        }
        Cursor cursor = historyDb.database.query("history", new String[] {"*"},
                "userId = ? AND path = ?", new String[] {String.valueOf(userId), path},
                null, null, null);
        boolean hadUploaded = (cursor != null && cursor.getCount() > 0);
        if (cursor != null) {
            cursor.close();
        }
        if (!hadUploaded) {
            UploadManager uploadManager = UploadManager.getInstance(context);
            if (uploadManager.waitForService()) {
                uploadManager.service.enqueueUpload(uploadFile, UploadJob.UploadMode.AUTO, uploadCallback);
            }
        } else {
            Log.v(TAG, "Abort. File had been uploaded before: " + path);
        }
    }

    /**
     * The check and the registration share one lock, so two start threads walking the same tree
     * attach only one observer per folder.
     */
    private void watchFolder(String filePath) {
        synchronized (observers) {
            if (observers.containsKey(filePath)) {
                return;
            }
            FileObserver observer = new WatchedFolderObserver(filePath);
            observers.put(filePath, observer);
            Log.v(TAG, "Start watching folder: " + filePath);
            observer.startWatching();
        }
    }

    /**
     * Recursion is depth-first, so subfolders get their observers before their parent; hidden dot
     * folders and their subtrees are skipped.
     */
    private void watchDirectoryTree(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] subDirs = dir.listFiles(new VisibleDirFilter());
        if (subDirs != null && subDirs.length > 0) {
            for (File subDir : subDirs) {
                watchDirectoryTree(subDir);
            }
        }
        watchFolder(dir.getAbsolutePath());
    }

    final class MediaSource {
        public String dataColumn;
        public String bucketIdColumn;
        public String bucketNameColumn;
        public String dateAddedColumn;
        public Uri contentUri;

        MediaSource(String dataColumn, String bucketIdColumn, String bucketNameColumn,
                String dateAddedColumn, Uri contentUri)
        {
            this.dataColumn = dataColumn;
            this.bucketIdColumn = bucketIdColumn;
            this.bucketNameColumn = bucketNameColumn;
            this.dateAddedColumn = dateAddedColumn;
            this.contentUri = contentUri;
        }
    }


    /**
     * Accepts only directories whose names do not start with a dot.
     */
    final class VisibleDirFilter implements FileFilter {
         @Override
         public boolean accept(File pathname) {
             return (pathname != null
                     && pathname.isDirectory()
                     && !pathname.getName().startsWith("."));
         }
     }


    /**
     * A FileObserver covers a single folder, so each folder needs one of these, and folders
     * created later are added from onEvent.
     */
    final class WatchedFolderObserver extends FileObserver {
        private String path;

        public WatchedFolderObserver(String path) {
            // CLOSE_WRITE and CREATE are requested, although onEvent also accepts CLOSE_NOWRITE.
            super(path, FileObserver.CLOSE_WRITE | FileObserver.CREATE);
            this.path = path;
        }



        @Override
        public void onEvent(int event, String name) {
            // React once a file in the folder has been closed, or when an entry is created
            boolean fileCreated = ((event & FileObserver.CLOSE_NOWRITE) ==
                    FileObserver.CLOSE_NOWRITE) || ((event & FileObserver.CLOSE_WRITE) ==
                            FileObserver.CLOSE_WRITE);
            boolean entryCreated = (event & FileObserver.CREATE) == FileObserver.CREATE;
            if (!fileCreated && !entryCreated) {
                return;
            }
            if (TextUtils.isEmpty(name)) {
                return;
            }
            // The event name is relative to the watched folder, so it is resolved against path.
            final File file = new File(path, name);
            if (!file.exists()) {
                return;
            }
            final String filePath = file.getAbsolutePath();
            // A new visible directory gets its own observer; hidden ones are ignored.
            if (file.isDirectory()) {
                if (!name.startsWith(".")) {
                    watchFolder(filePath);
                }
                return;
            }
            // A plain CREATE of a file is not enough, so the upload waits for a close event after
            // the file is written.
            if (!fileCreated) {
                return;
            }
            Log.v(TAG, "Observe new file: " + filePath);
            // The enable flags are read when the event arrives, so a .jpg closed while photo
            // upload is disabled is ignored.
            final boolean photo = (AutoUploader.this.photoUploadEnabled
                    && AutoUploader.endsWithAny(name, IMAGE_EXTENSIONS));
            final boolean video = (AutoUploader.this.videoUploadEnabled
                    && AutoUploader.endsWithAny(name, VIDEO_EXTENSIONS));
            if (photo || video) {
                synchronized (pendingTimers) {
                    Timer prevTimer = pendingTimers.get(filePath);
                    // If a timer is already pending for this path, the event is dropped.
                    if (prevTimer == null) {
                        Timer timer = new Timer();
                        // After a 3000 ms delay, the file's modification time in seconds is saved
                        // as the scan time before uploading, so a later catch-up query can pass
                        // over files this observer already handled.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                long lastScanSec = file.lastModified() / 1000;
                                if (photo) {
                                    saveLastScanTime("AUTO_UPLOADER_LAST_SCAN_PHOTO_DATE",
                                            lastScanSec);
                                } else if (video) {
                                    saveLastScanTime("AUTO_UPLOADER_LAST_SCAN_VIDEO_DATE",
                                            lastScanSec);
                                }
                                Log.v(TAG, "Upload new file: " + filePath);
                                uploadIfNew(filePath);
                                // Removing the entry lets a later event for the same path schedule
                                // another upload.
                                pendingTimers.remove(filePath);
                            }

                        }, 3000);
                        pendingTimers.put(filePath, timer);
                    }
                }
            }
        }

    }

    /**
     * A success inserts a user-and-path row, and the composite primary key allows one row per
     * pair. A failure records nothing, so the file stays eligible for a later scan or event.
     */
    private Callback<String, Exception> uploadCallback = new Callback<String, Exception>() {

        @Override
        public void onSuccess(String path) {
            Log.v(TAG, "Upload complete: " + path);
            int userId = mediaCloud.getUserId();
            if (userId > 0) {
                ContentValues values = new ContentValues(2);
                values.put("userId", userId);
                values.put("path", path);
                historyDb.database.insert("history", null, values);
            }
        }

        @Override
        public void onFailure(Exception e) {
        }

    };

    /**
     * Deletes every history row whose userId equals the event's type value.
     */
    private EventHandler<ProgressEvent> userDeletedListener = new EventHandler<ProgressEvent>(ProgressEvent.class) {
        @Override
        public void handle(ProgressEvent e) {
            if (historyDb != null) {
                historyDb.database.delete("history", "userId = " + e.type, null);
            }
        }
    };

    /**
     * Removes both scan times for the user id carried in the event's type, so that user's next
     * catch-up query starts from the getter's default.
     */
    private EventHandler<LoginEvent> userChangedListener = new EventHandler<LoginEvent>(LoginEvent.class) {

        @Override
        public void handle(LoginEvent e) {
            int userId = e.type;
            CloudPreferences prefs = CloudPreferences.getInstance(context);
            prefs.removeAutoUploadLastScanTime(userId + "_AUTO_UPLOADER_LAST_SCAN_PHOTO_DATE");
            prefs.removeAutoUploadLastScanTime(userId + "_AUTO_UPLOADER_LAST_SCAN_VIDEO_DATE");
            prefs.release();
        }

    };

}
